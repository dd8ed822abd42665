/*
 * Sets up a demo in which three bare repositories, unpacked from bundled zip resources, become
 * modules of a fourth, parent bare repository. run() unpacks all four archives into the target
 * directory. For each module it then either adds the module to the parent directly, followed by a
 * module sync and an install, or, when addModules is false, only prints the matching gx add-module
 * command. The merge type, squash rule and pull-only flag fixed at construction feed both paths.
 * The static helpers for bare-repository naming, the repository factory and command printing are
 * reused by the split-monorepo scenario.
 */
package org.tmatesoft.gitx.cli.demo;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.git.ref.GxRefSpec;
import org.tmatesoft.git.util.GxPath;
import org.tmatesoft.git.util.GxUrl;
import org.tmatesoft.gitx.GxRepository;
import org.tmatesoft.gitx.GxRepositoryFactory;
import org.tmatesoft.gitx.cli.GxCommandLineAddModule;
import org.tmatesoft.gitx.cli.GxMergeTypeConverter;
import org.tmatesoft.gitx.cli.GxSquashRuleConverter;
import org.tmatesoft.gitx.cli.install.GxRepositoryInstall;
import org.tmatesoft.gitx.options.GxSquashRule;
import org.tmatesoft.gitx.options.ref.GxMergeType;
import org.tmatesoft.util.GxUtil;
import org.tmatesoft.util.GxZipUtil;
import org.tmatesoft.util.error.GxException;
import org.tmatesoft.util.event.GxProgressMonitor;

public class GxProductRepoScenario {

    /**
     * Target directory; every repository is unpacked to or resolved as path/<name>.git inside it.
     */
    @NotNull
    private final Path path;

    @NotNull
    private final GxMergeType mergeType;

    @NotNull
    private final GxSquashRule squashRule;

    /**
     * Passed to add-module through setPullOnly, or printed as --pull-only.
     */
    private final boolean pullOnly;

    /**
     * Chooses between adding the modules now and printing the commands for the user to run.
     */
    private final boolean addModules;

    public GxProductRepoScenario(@NotNull Path path, @NotNull GxMergeType mergeType,
                                 @NotNull GxSquashRule squashRule, boolean pullOnly, boolean addModules) {
        this.path = path;
        this.mergeType = mergeType;
        this.squashRule = squashRule;
        this.pullOnly = pullOnly;
        this.addModules = addModules;
    }

    /**
     * Each name is the base of its zip resource and of its bare repository directory, and for the
     * three modules it is also the module path inside the parent.
     */
    public static final String LIBRARY_A = "libraryA";

    public static final String LIBRARY_B = "libraryB";

    public static final String APP = "app";

    public static final String PARENT = "parent";

    private static final String RESOURCE_ROOT = "/org/tmatesoft/gitx/demo/product-repo/java/";

    /**
     * For example, libraryA resolves to RESOURCE_ROOT followed by libraryA.git.zip.
     */
    private static final String LIBRARY_A_RESOURCE = RESOURCE_ROOT + LIBRARY_A + ".git.zip";

    private static final String LIBRARY_B_RESOURCE = RESOURCE_ROOT + LIBRARY_B + ".git.zip";

    private static final String APP_RESOURCE = RESOURCE_ROOT + APP + ".git.zip";

    private static final String PARENT_RESOURCE = RESOURCE_ROOT + PARENT + ".git.zip";

    public void run() throws GxException {
        System.out.println("This demo scenario demonstrates how several separate Git repositories");
        System.out.println("can be inserted as X-Modules into one parent repository.");

        // All four archives are unpacked first, because the parent is opened below and each module
        // URL points at an unpacked repository; IOException is wrapped so that run() declares only
        // GxException.
        try {
            GxZipUtil.unzipResource(LIBRARY_A_RESOURCE, path);
            GxZipUtil.unzipResource(LIBRARY_B_RESOURCE, path);
            GxZipUtil.unzipResource(APP_RESOURCE, path);
            GxZipUtil.unzipResource(PARENT_RESOURCE, path);
        } catch (IOException e) {
            throw GxException.wrap(e);
        }

        // With path /tmp/demo this gives /tmp/demo/parent.git; the absolute form keeps the printed
        // cd line and the file URLs independent of the working directory.
        Path parentRepositoryRoot = path.resolve(getBareRepositoryName(PARENT)).toAbsolutePath();

        String[] modules = new String[]{LIBRARY_A, LIBRARY_B, APP};

        System.out.println();
        System.out.println(GxUtil.format("Demo Git repositories created in %s.", path));
        System.out.println(GxUtil.format("The parent repository is '%s'.", parentRepositoryRoot));
        System.out.println("The external repositories are");
        System.out.println();

        for (String module : modules) {
            Path moduleRepositoryRoot = path.resolve(getBareRepositoryName(module)).toAbsolutePath();
            System.out.println("\t" + moduleRepositoryRoot);
        }

        System.out.println();

        String master = "refs/heads/master";

        // In print-only mode the instructions start with one cd into the parent, and each loop
        // pass below then adds one gx add-module line.
        if (!addModules) {
            System.out.println("Run");
            System.out.println();
            System.out.println(GxUtil.format("\tcd %s", parentRepositoryRoot));
        }

        // The parent is opened once, even in print-only mode, and is closed by try-with-resources
        // only after every module has been handled.
        try (final GxRepository repository = getRepositoryFactory().createRepository(GxUrl.fromPath(parentRepositoryRoot))) {
            for (String module : modules) {
                Path moduleRepositoryRoot = path.resolve(getBareRepositoryName(module)).toAbsolutePath();

                GxUrl moduleUrl = GxUrl.fromPath(moduleRepositoryRoot);
                GxPath modulePath = GxPath.create(module);

                if (addModules) {
                    // The refspec string is refs/heads/master:refs/heads/master, the same for
                    // every module; only the URL and path vary.
                    GxCommandLineAddModule addModule = new GxCommandLineAddModule(
                            repository,
                            GxRefSpec.parse(master + ":" + master),
                            moduleUrl,
                            modulePath
                    );
                    addModule.setMergeType(mergeType);
                    addModule.setSquashRule(squashRule);
                    addModule.setPullOnly(pullOnly);
                    addModule.run();

                    // Sync and install run inside the loop, so they repeat after each module is
                    // added, all sharing one monitor.
                    GxProgressMonitor monitor = GxProgressMonitor.newMonitor();

                    repository.createModuleSync().run(monitor);

                    GxRepositoryInstall repositoryInstall = new GxRepositoryInstall(parentRepositoryRoot);
                    repositoryInstall.run(monitor);
                } else {
                    // The subtree is null here, so the printed line never has --subtree; with
                    // pullOnly true it reads gx add-module --merge-type <m> --squash-rule <s>
                    // --pull-only <url> libraryA.
                    String options = optionsAsString(mergeType, squashRule, pullOnly, null);
                    System.out.println(GxUtil.format("\t%s %s%s %s %s", "gx", "add-module", options.isEmpty() ? "" : (" " + options), moduleUrl, modulePath));
                }
            }
        }

        if (!addModules) {
            System.out.println();
            System.out.println("to add the modules.");
        }

        // These closing instructions are printed in both modes.
        System.out.println("Run");
        System.out.println();
        System.out.println(GxUtil.format("\t%s %s", "gx", "status"));
        System.out.println();
        System.out.println(GxUtil.format("from %s to see the modules.", parentRepositoryRoot));

        System.out.println("Run");
        System.out.println();
        System.out.println("\tgit ls-tree master");
        System.out.println();
        // The module names are joined as libraryA, libraryB, app.
        System.out.println(GxUtil.format("from %s to see the directories inside the Git tree: %s.", parentRepositoryRoot, Arrays.stream(modules).collect(Collectors.joining(", "))));

        System.out.println();
        System.out.println(GxUtil.format("You can also clone and push to %s", parentRepositoryRoot));
        System.out.println("and see how it is synchronized with external repositories.");
        System.out.println("If you push to an external repository, it is not synchronized automatically,");
        System.out.println(GxUtil.format("only after running '%s %s' command on the parent repository.", "gx", "sync"));
    }

    /**
     * Appends .git, so app becomes app.git, the directory name run() resolves under path; it is
     * package-private so the split-monorepo scenario builds the same names.
     */
    @NotNull
    static String getBareRepositoryName(@NotNull String repositoryName) {
        return repositoryName + ".git";
    }

    @NotNull
    static GxRepositoryFactory getRepositoryFactory() {
        return GxRepositoryFactory.DEFAULT;
    }

    /**
     * Prints the same tab-indented line as run()'s print-only branch, with an optional subtree
     * that adds --subtree when it is not null.
     */
    static void printAddModuleCommand(@NotNull GxUrl moduleUrl,
                                      GxPath modulePath,
                                      @NotNull GxMergeType mergeType, @NotNull GxSquashRule squashRule,
                                      boolean pullOnly, GxPath subtree) {
        String options = optionsAsString(mergeType, squashRule, pullOnly, subtree);
        System.out.println(GxUtil.format("\t%s %s%s %s %s", "gx", "add-module", options.isEmpty() ? "" : (" " + options), moduleUrl, modulePath));
    }

    @NotNull
    private static String optionsAsString(@NotNull GxMergeType mergeType, @NotNull GxSquashRule squashRule, boolean pullOnly, @Nullable GxPath subtree) {
        // Merge type and squash rule are always written, in their command-line form from the
        // converters, followed by the optional flags; for example, pullOnly false with subtree
        // app1 gives --merge-type <m> --squash-rule <s> --subtree app1.
        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append("--merge-type ");
        stringBuilder.append(GxMergeTypeConverter.convert(mergeType));
        stringBuilder.append(" --squash-rule ");
        stringBuilder.append(GxSquashRuleConverter.convert(squashRule));

        if (pullOnly) {
            stringBuilder.append(" --pull-only");
        }

        if (subtree != null) {
            stringBuilder.append(" --subtree ");
            stringBuilder.append(subtree);
        }

        return stringBuilder.toString();
    }

}
