/*
 * Demonstrates splitting a monorepository into per-project repositories. It unpacks one bare
 * monorepo from a bundled resource. For each of three apps it creates an empty bare repository and
 * points master at an initial commit with an empty tree. It then either adds the monorepo's
 * directory of the same name as a module with --subtree, followed by sync and install, or prints a
 * cd and the equivalent gx add-module command. The bare-name, factory and command-printing helpers
 * come from GxProductRepoScenario, so both demos lay out and print repositories the same way.
 */
package org.tmatesoft.gitx.cli.demo;

import java.io.IOException;
import java.nio.file.Path;

import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.jetbrains.annotations.NotNull;
import org.tmatesoft.git.ref.GxRefSpec;
import org.tmatesoft.git.tree.GxTree;
import org.tmatesoft.git.util.GxPath;
import org.tmatesoft.git.util.GxUrl;
import org.tmatesoft.gitx.GxRepository;
import org.tmatesoft.gitx.cli.GxCommandLineAddModule;
import org.tmatesoft.gitx.cli.install.GxRepositoryInstall;
import org.tmatesoft.gitx.options.GxSquashRule;
import org.tmatesoft.gitx.options.ref.GxMergeType;
import org.tmatesoft.util.GxUtil;
import org.tmatesoft.util.GxZipUtil;
import org.tmatesoft.util.error.GxException;
import org.tmatesoft.util.event.GxProgressMonitor;

public class GxSplitMonorepoScenario {

    private static final String RESOURCE_ROOT = "/org/tmatesoft/gitx/demo/split-monorepo/c/";

    private static final String MONOREPO = "monorepo";

    private static final String APP1 = "app1";

    private static final String APP2 = "app2";

    private static final String APP3 = "app3";

    private static final String MONOREPO_RESOURCE = RESOURCE_ROOT + MONOREPO + ".git.zip";

    /**
     * A fixed identity, used as both author and committer of each app's initial commit.
     */
    public static final PersonIdent DEMO_PERSON_IDENT = new PersonIdent("Git X-Modules Demo", "<demo@demo.example>");

    @NotNull
    private final Path path;

    @NotNull
    private final GxMergeType mergeType;

    @NotNull
    private final GxSquashRule squashRule;

    private final boolean pullOnly;

    private final boolean addModules;

    public GxSplitMonorepoScenario(@NotNull Path path, @NotNull GxMergeType mergeType,
                                   @NotNull GxSquashRule squashRule, boolean pullOnly, boolean addModules) {
        this.path = path;
        this.mergeType = mergeType;
        this.squashRule = squashRule;
        this.pullOnly = pullOnly;
        this.addModules = addModules;
    }

    public void run() throws GxException {
        System.out.println("This demo scenario demonstrates how a large monorepository with multiple projects");
        System.out.println("can be split into smaller Git repositories, each one containing a single project.");

        try {
            GxZipUtil.unzipResource(MONOREPO_RESOURCE, path);
        } catch (IOException e) {
            throw GxException.wrap(e);
        }

        System.out.println();
        System.out.println("Demo Git repositories created.");

        String master = "refs/heads/master";

        // For example, /tmp/demo/monorepo.git; this absolute path becomes the module URL for every
        // app.
        Path monorepoRepositoryRoot = path.resolve(GxProductRepoScenario.getBareRepositoryName(MONOREPO)).toAbsolutePath();

        String[] apps = {APP1, APP2, APP3};

        System.out.println(GxUtil.format("The monorepository is path '%s'.", monorepoRepositoryRoot));
        System.out.println("The app repositories are:");
        System.out.println();

        for (String app : apps) {
            Path appRepositoryPath = getAppRepositoryPath(app);
            System.out.println("\t" + appRepositoryPath.toAbsolutePath());
        }

        System.out.println();
        // Only the first Run heading is printed here; each app's cd and add-module lines follow
        // from the loop.
        if (!addModules) {
            System.out.println("Run");
        }

        for (String app : apps) {
            Path appRepositoryPath = getAppRepositoryPath(app);

            // Bare, with the git directory set to the app path, and mustExist false so that
            // building accepts a directory that is not there yet; create(true) then initialises it
            // as a bare repository.
            FileRepositoryBuilder repositoryBuilder = new FileRepositoryBuilder();
            repositoryBuilder.setBare();
            repositoryBuilder.setGitDir(appRepositoryPath.toFile());
            repositoryBuilder.setMustExist(false);

            // This JGit handle is only used to create the repository and is closed at once; the
            // repository is reopened below as a GxRepository.
            try (Repository repository = repositoryBuilder.build()) {
                repository.create(true);
            } catch (IOException e) {
                throw GxException.wrap(e);
            }

            // All three apps use the same monorepo URL; the module path and the subtree both equal
            // the app name, so the monorepo's app1 directory appears as app1 inside app1.git.
            GxUrl moduleUrl = GxUrl.fromPath(monorepoRepositoryRoot);
            GxPath modulePath = GxPath.create(app);
            GxPath subtree = GxPath.create(app);

            try (final GxRepository repository = GxProductRepoScenario.getRepositoryFactory().createRepository(GxUrl.fromPath(appRepositoryPath))) {
                // The commit is written first and master is then set to it, so each app repository
                // has a master before the module is added or the command is printed.
                ObjectId commitId = createInitialCommit(repository);
                repository.updateRef(master, commitId, ObjectId.zeroId());

                if (addModules) {
                    GxCommandLineAddModule addModule = new GxCommandLineAddModule(
                            repository,
                            GxRefSpec.parse(master + ":" + master),
                            moduleUrl,
                            modulePath
                    );
                    addModule.setSubtree(subtree);
                    addModule.setPullOnly(pullOnly);
                    addModule.setSquashRule(squashRule);
                    addModule.setMergeType(mergeType);
                    addModule.run();

                    // As in the product demo, sync and install follow each add, here against the
                    // app repository rather than a shared parent.
                    GxProgressMonitor monitor = GxProgressMonitor.newMonitor();

                    repository.createModuleSync().run(monitor);

                    GxRepositoryInstall repositoryInstall = new GxRepositoryInstall(appRepositoryPath.toAbsolutePath());
                    repositoryInstall.run(monitor);
                } else {
                    System.out.println();
                    System.out.println(GxUtil.format("\tcd %s", appRepositoryPath.toAbsolutePath()));
                    // Unlike the product demo's single cd, each app is its own repository, so
                    // every app gets a cd line before its command.
                    GxProductRepoScenario.printAddModuleCommand(moduleUrl, modulePath, mergeType, squashRule, pullOnly, subtree);
                }
            }
        }

        // The closing text depends on whether the commands were printed or already run; the later
        // instructions are printed in both modes.
        if (!addModules) {
            System.out.println();
            System.out.println("to extract projects from the monorepo to the separate Git repositories.");
        } else {
            System.out.println(GxUtil.format("Demo repositories created in '%s'.", path));
            System.out.println("Each app contains a directory from the monorepository as an X-Module");
            System.out.println(GxUtil.format("with '--subtree' option set to '%s', '%s', and '%s' respectively.", APP1, APP2, APP3));
            System.out.println();
        }
        System.out.println("Run");
        System.out.println();

        System.out.println(GxUtil.format("\t%s %s", "gx", "status"));
        System.out.println();
        System.out.println("inside each of:");
        System.out.println();
        for (String app : apps) {
            Path appRepositoryPath = getAppRepositoryPath(app);
            System.out.println("\t" + appRepositoryPath.toAbsolutePath());
        }
        System.out.println();
        System.out.println("to see a part of the monorepo as the X-Module.");

        System.out.println("Run");
        System.out.println();
        System.out.println("\tgit ls-tree master");
        System.out.println();
        System.out.println("inside each of:");
        System.out.println();
        for (String app : apps) {
            Path appRepositoryPath = getAppRepositoryPath(app);
            System.out.println("\t" + appRepositoryPath.toAbsolutePath());
        }
        System.out.println();
        System.out.println("to see the directories inside the Git trees.");

        System.out.println();
        System.out.println("You can also clone and push to each app repository");
        System.out.println("and see how it is synchronized to the monorepository.");
        System.out.println("If you push to the monorepository, it is not synchronized automatically,");
        System.out.println(GxUtil.format("only after running '%s %s' command on the corresponding app repository.", "gx", "sync"));
    }

    /**
     * Returns a path relative to however path was given; callers call toAbsolutePath() where the
     * result is printed or turned into a URL.
     */
    @NotNull
    private Path getAppRepositoryPath(String app) {
        return path.resolve(GxProductRepoScenario.getBareRepositoryName(app));
    }

    /**
     * Builds a parentless commit over an empty tree with the demo identity, UTF-8 encoding and a
     * fixed message, and returns its id; the inserter is closed by try-with-resources, and an
     * IOException is wrapped in GxException.
     */
    private ObjectId createInitialCommit(@NotNull GxRepository repository) {
        try (final ObjectInserter inserter = repository.newObjectInserter()) {
            CommitBuilder commitBuilder = new CommitBuilder();

            // The tree is written before the commit because the commit has to record the tree's
            // id.
            ObjectId treeId = GxTree.newEmptyTree().write(inserter);

            commitBuilder.setCommitter(DEMO_PERSON_IDENT);
            commitBuilder.setAuthor(DEMO_PERSON_IDENT);
            commitBuilder.setEncoding("UTF-8");
            commitBuilder.setTreeId(treeId);
            commitBuilder.setMessage("Initial commit.");

            return inserter.insert(commitBuilder);
        } catch (IOException e) {
            throw GxException.wrap(e);
        }
    }

}
