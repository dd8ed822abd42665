/*
 * Builds the repository factory the rest of the program uses, choosing how Git repositories are
 * reached (on-disk files or a git command line) and which module manager factory to use (remote or
 * mediated). The shared DEFAULT instance is configured from system properties when the class is
 * initialised, and create lets callers pick explicitly. One git command factory is built per
 * create call and shared by the command-line repository access and both module manager kinds.
 * Every GxRepository produced by one factory shares the same options manager, descriptor generator
 * and module manager factory.
 */
package org.tmatesoft.gitx;

import java.io.IOException;
import java.nio.file.Files;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.git.cmdline.GxCmdlineRepositoryFactory;
import org.tmatesoft.git.cmdline.GxDefaultGitCommandFactory;
import org.tmatesoft.git.cmdline.GxGitCommandFactory;
import org.tmatesoft.git.repository.GxFileRepositoryFactory;
import org.tmatesoft.git.repository.GxGitRepository;
import org.tmatesoft.git.repository.GxGitRepositoryFactory;
import org.tmatesoft.git.util.GxUrl;
import org.tmatesoft.gitx.meta.GxMetadataManager;
import org.tmatesoft.gitx.options.GxOptionsManager;
import org.tmatesoft.gitx.sync.GxCommandLineModuleController;
import org.tmatesoft.gitx.sync.GxDefaultModuleDescriptorGenerator;
import org.tmatesoft.gitx.sync.GxMediatedModuleManagerFactory;
import org.tmatesoft.gitx.sync.GxModuleDescriptorGenerator;
import org.tmatesoft.gitx.sync.GxModuleManagerFactory;
import org.tmatesoft.gitx.sync.GxRemoteModuleManagerFactory;
import org.tmatesoft.util.error.GxException;

public class GxRepositoryFactory {
    private static final String SYSTEM_PROPERTY_PREFIX = "gx.";

    /**
     * Built during class initialisation by reading the gx.* system properties, so changing those
     * properties later does not affect this instance; an unknown access or manager value makes the
     * GxException escape class initialisation.
     */
    public static final GxRepositoryFactory DEFAULT = initialize();

    private static final String GIT_EXECUTABLE_SYSTEM_PROPERTY = SYSTEM_PROPERTY_PREFIX + "gitExecutable";
    private static final String REPOSITORY_ACCESS_SYSTEM_PROPERTY = SYSTEM_PROPERTY_PREFIX + "repositoryAccess";
    private static final String MODULE_MANAGER_SYSTEM_PROPERTY = SYSTEM_PROPERTY_PREFIX + "moduleManager";

    /**
     * Values accepted for gx.repositoryAccess, matched without regard to case, so "CmdLine"
     * selects the same mode as "cmdline".
     */
    public static final String CMDLINE = "cmdline";
    public static final String FILE = "file";

    /**
     * Values accepted for gx.moduleManager, also matched without regard to case.
     */
    public static final String REMOTE = "remote";
    public static final String MEDIATED = "mediated";

    private static final String DEFAULT_REPOSITORY_ACCESS = CMDLINE;
    private static final String DEFAULT_MODULE_MANAGER = MEDIATED;
    private static final String DEFAULT_GIT_EXECUTABLE = "git";

    @NotNull
    public static String getModuleManagerType() {
        return System.getProperty(MODULE_MANAGER_SYSTEM_PROPERTY, DEFAULT_MODULE_MANAGER);
    }

    @NotNull
    public static String getRepositoryAccessType() {
        return System.getProperty(REPOSITORY_ACCESS_SYSTEM_PROPERTY, DEFAULT_REPOSITORY_ACCESS);
    }

    @NotNull
    public static String getGitExecutable() {
        return System.getProperty(GIT_EXECUTABLE_SYSTEM_PROPERTY, DEFAULT_GIT_EXECUTABLE);
    }

    @NotNull
    public static GxRepositoryFactory create(@NotNull String gitExecutable,
                                             @NotNull String repositoryAccessType,
                                             @NotNull String moduleManagerType) {
        // The same runner factory, carrying the chosen git executable, is passed to the cmdline
        // repository factory and to whichever module manager factory is built below.
        final GxGitCommandFactory runnerFactory = new GxDefaultGitCommandFactory(gitExecutable);
        final GxOptionsManager optionsManager = new GxMetadataManager();
        final GxModuleDescriptorGenerator descriptorGenerator = new GxDefaultModuleDescriptorGenerator();

        final GxGitRepositoryFactory repositoryFactory;
        if (FILE.equalsIgnoreCase(repositoryAccessType)) {
            repositoryFactory = new GxFileRepositoryFactory();
        } else if (CMDLINE.equalsIgnoreCase(repositoryAccessType)) {
            // The temp key is ignored; each call creates a new empty file in the default temporary
            // directory, and an IOException is rethrown wrapped in a GxException.
            repositoryFactory = new GxCmdlineRepositoryFactory(runnerFactory, tempKey -> {
                try {
                    return Files.createTempFile(null, null);
                } catch (IOException e) {
                    throw GxException.wrap(e);
                }
            });
        } else {
            // Rejects unrecognised modes instead of falling back to a default.
            throw new GxException("Unknown repository access mode: %s", repositoryAccessType);
        }

        // Built after the repository factory because the mediated variant needs it.
        final GxModuleManagerFactory moduleManagerFactory;
        if (moduleManagerType.equalsIgnoreCase(REMOTE)) {
            moduleManagerFactory = new GxRemoteModuleManagerFactory(new GxCommandLineModuleController(runnerFactory));
        } else if (moduleManagerType.equalsIgnoreCase(MEDIATED)) {
            moduleManagerFactory = new GxMediatedModuleManagerFactory(repositoryFactory, runnerFactory);
        } else {
            throw new GxException("Unknown module manager type: %s", moduleManagerType);
        }

        // The options manager and descriptor generator created at the top of this method become
        // shared by every repository this factory creates.
        return new GxRepositoryFactory(repositoryFactory, optionsManager, descriptorGenerator,
                moduleManagerFactory);
    }

    @NotNull
    private static GxRepositoryFactory initialize() {
        final String gitExecutable = getGitExecutable();
        final String repositoryAccessType = getRepositoryAccessType();
        final String moduleManagerType = getModuleManagerType();

        return create(gitExecutable, repositoryAccessType, moduleManagerType);
    }

    @NotNull
    private final GxGitRepositoryFactory gitRepositoryFactory;
    @NotNull
    private final GxOptionsManager optionsManager;
    @NotNull
    private final GxModuleDescriptorGenerator descriptorGenerator;
    @NotNull
    private final GxModuleManagerFactory managerFactory;

    public GxRepositoryFactory(@NotNull GxGitRepositoryFactory gitRepositoryFactory,
                               @NotNull GxOptionsManager optionsManager,
                               @NotNull GxModuleDescriptorGenerator descriptorGenerator,
                               @NotNull GxModuleManagerFactory managerFactory) {
        this.gitRepositoryFactory = gitRepositoryFactory;
        this.optionsManager = optionsManager;
        this.descriptorGenerator = descriptorGenerator;
        this.managerFactory = managerFactory;
    }

    @NotNull
    public GxRepository createRepository(@NotNull GxUrl url) {

        // URL resolution is delegated to whichever Git repository factory was selected, file or
        // cmdline.
        final GxGitRepository gitRepository = gitRepositoryFactory.createGitRepository(url);

        return createRepository(gitRepository);
    }

    @NotNull
    public GxRepository createRepository(@NotNull GxGitRepository gitRepository) {

        // Wraps an existing Git repository with this factory's shared collaborators, so
        // repositories from either overload are configured identically.
        return new GxRepository(gitRepository, descriptorGenerator, optionsManager, managerFactory);
    }

}
