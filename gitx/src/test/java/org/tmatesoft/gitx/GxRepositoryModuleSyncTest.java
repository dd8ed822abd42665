/*
 * Runs a module sync end to end over bare repositories on disk, and holds the repository helpers
 * that the discovery and pull request tests import. initBare and commit build history through
 * throwaway JGit clones, addModule records a module with a master sync action, and read takes a
 * file at a ref tip straight from a bare repository. The sync test adds a module and checks the
 * stored options, then calls createModuleSync three times. Module commits must land under "lib" in
 * the parent, and parent commits under "lib" must land at the module root.
 */
package org.tmatesoft.gitx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.ResetCommand.ResetType;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.eclipse.jgit.transport.RefSpec;
import org.eclipse.jgit.transport.URIish;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.tmatesoft.git.util.GxPath;
import org.tmatesoft.git.util.GxUrl;
import org.tmatesoft.gitx.options.GxModuleOptions;
import org.tmatesoft.gitx.options.GxModuleOptionsEditor;
import org.tmatesoft.gitx.options.GxRefAction;
import org.tmatesoft.gitx.options.GxRepositoryOptions;
import org.tmatesoft.gitx.options.GxRepositoryOptionsEditor;
import org.tmatesoft.util.event.GxProgressMonitor;

/**
 * A module added through the options editor and synced both ways by
 * createModuleSync with the mediated module manager, in each repository access mode; the CLI's
 * sync test runs the remote manager.
 */
class GxRepositoryModuleSyncTest {

    /**
     * A full ref name. The commit helper strips the "refs/heads/" prefix to find the
     * remote-tracking ref, so any branch given to it must carry that prefix.
     */
    static final String MASTER = "refs/heads/master";

    @ParameterizedTest
    @ValueSource(strings = {"cmdline", "file"})
    void addedModuleSyncsBothWays(String access, @TempDir Path tmp) throws Exception {
        final Path parentBare = initBare(tmp, "parent.git");
        final Path moduleBare = initBare(tmp, "module.git");
        commit(tmp, parentBare, "README", "parent");
        commit(tmp, moduleBare, "a.txt", "a");

        // Only the access mode varies between the two runs; the repository kind and the mediated
        // module manager stay fixed.
        final GxRepositoryFactory factory = GxRepositoryFactory.create("git", access, "mediated");
        try (GxRepository repository = factory.createRepository(GxUrl.fromPath(parentBare))) {
            addModule(repository, GxUrl.fromPath(moduleBare), "lib");
            // Before any sync, the options are read back to check that addModule stored exactly
            // one module on master with the given path and URL.
            try (GxRepositoryOptions options = repository.loadRepositoryOptions()) {
                final List<? extends GxModuleOptions> modules = options.getModulesByRef(MASTER);
                assertEquals(1, modules.size());
                assertEquals(GxPath.create("lib"), modules.get(0).getPath());
                assertEquals(GxUrl.fromPath(moduleBare), modules.get(0).getUrl());
            }

            // The first sync copies the module's a.txt into the parent under "lib" and leaves the
            // parent's own README in place.
            repository.createModuleSync().run(GxProgressMonitor.newMonitor());
            assertEquals("a", read(parentBare, "lib/a.txt"));
            assertEquals("parent", read(parentBare, "README"));

            // A new module commit arrives with the next sync.
            commit(tmp, moduleBare, "b.txt", "b");
            repository.createModuleSync().run(GxProgressMonitor.newMonitor());
            assertEquals("b", read(parentBare, "lib/b.txt"));

            // A parent commit under the module path reaches the module repository, outside it does not.
            commit(tmp, parentBare, "lib/c.txt", "c");
            commit(tmp, parentBare, "other.txt", "o");
            repository.createModuleSync().run(GxProgressMonitor.newMonitor());
            // The module repository receives the file at its root, without the "lib" prefix, and
            // its earlier a.txt stays.
            assertEquals("c", read(moduleBare, "c.txt"));
            assertNull(read(moduleBare, "other.txt"));
            assertEquals("a", read(moduleBare, "a.txt"));
        }
    }

    /**
     * Records a module on master the way the add-module command does.
     */
    static void addModule(GxRepository repository, GxUrl moduleUrl, String path) {
        try (GxRepositoryOptionsEditor editor = repository.createOptionsEditor()) {
            final GxModuleOptionsEditor module = editor.addModuleToRef(MASTER);
            module.setUrl(moduleUrl);
            module.setPath(path);
            module.ifRef(MASTER).setRefAction(new GxRefAction(GxRefAction.Type.SYNC, MASTER));
            module.commit();
            // apply runs only after module.commit() has put the module into the editor; the editor
            // is closed last, through try-with-resources.
            editor.apply(GxProgressMonitor.newMonitor());
        }
    }

    static Path initBare(Path tmp, String name) throws Exception {
        final Path bare = tmp.resolve(name);
        // The initial branch is set to master, so that HEAD of the new repository names the same
        // branch as MASTER.
        Git.init().setBare(true).setInitialBranch("master").setDirectory(bare.toFile()).call().close();
        return bare;
    }

    /**
     * Commits one file onto master of a bare repository through a fresh clone and returns the
     * commit.
     */
    static ObjectId commit(Path tmp, Path bare, String file, String content) throws Exception {
        return commit(tmp, bare, MASTER, file, content);
    }

    static ObjectId commit(Path tmp, Path bare, String branch, String file, String content) throws Exception {
        // Each call works in a new temporary directory under tmp, so commits never share a working
        // tree.
        final Path work = Files.createTempDirectory(tmp, "wc");
        // The local branch is named "work", not master; the push below names its target branch
        // explicitly, so the local name plays no part.
        try (Git git = Git.init().setInitialBranch("work").setDirectory(work.toFile()).call()) {
            git.remoteAdd().setName("origin").setUri(new URIish(bare.toUri().toURL())).call();
            git.fetch().setRemote("origin").call();
            // In a new bare repository the branch does not exist yet: base is null and the commit
            // becomes a root commit. Otherwise the hard reset moves the working tree to the branch
            // tip, so the new commit has that tip as its parent.
            final ObjectId base = git.getRepository().resolve("refs/remotes/origin/" + branch.substring("refs/heads/".length()));
            if (base != null) {
                git.reset().setMode(ResetType.HARD).setRef(base.name()).call();
            }
            final Path target = work.resolve(file);
            // Creates parent directories for nested paths such as "lib/c.txt".
            Files.createDirectories(target.getParent());
            Files.writeString(target, content);
            git.add().addFilepattern(file).call();
            // A fixed author and committer keep the commit independent of any user configuration.
            final PersonIdent ident = new PersonIdent("Tester", "tester@example.com");
            final ObjectId id = git.commit().setMessage("Add " + file).setAuthor(ident).setCommitter(ident).call();
            git.push().setRemote("origin").setRefSpecs(new RefSpec("HEAD:" + branch)).call();
            return id;
        }
    }

    /**
     * The content of a file at the tip of a branch (master by default), or null.
     */
    static String read(Path bare, String file) throws Exception {
        return read(bare, MASTER, file);
    }

    static String read(Path bare, String ref, String file) throws Exception {
        try (Repository repository = new FileRepositoryBuilder().setGitDir(bare.toFile()).build();
             RevWalk walk = new RevWalk(repository)) {
            final ObjectId tip = repository.resolve(ref);
            // A missing ref fails the test, with the ref name as the message, whereas a missing
            // file returns null below.
            assertNotNull(tip, ref);
            try (TreeWalk treeWalk = TreeWalk.forPath(repository, file, walk.parseCommit(tip).getTree())) {
                // TreeWalk.forPath returns null when the path is not in the commit's tree; a blob
                // that is found is decoded as UTF-8.
                return treeWalk == null ? null : new String(repository.open(treeWalk.getObjectId(0)).getBytes(), StandardCharsets.UTF_8);
            }
        }
    }
}
