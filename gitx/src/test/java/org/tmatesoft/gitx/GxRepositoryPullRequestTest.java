/*
 * Covers two ways module changes reach a parent repository without moving master. One is an
 * explicit pull request run onto a named branch; the other is a request ref, written when a module
 * set to REQUEST_PULL conflicts with a parent change. Both tests set up a parent and a module bare
 * repository with the helpers of GxRepositoryModuleSyncTest and add the module at "lib". Each then
 * runs one sync first, so master already holds the module before the behaviour under test.
 */
package org.tmatesoft.gitx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.tmatesoft.gitx.GxRepositoryModuleSyncTest.MASTER;
import static org.tmatesoft.gitx.GxRepositoryModuleSyncTest.addModule;
import static org.tmatesoft.gitx.GxRepositoryModuleSyncTest.commit;
import static org.tmatesoft.gitx.GxRepositoryModuleSyncTest.initBare;
import static org.tmatesoft.gitx.GxRepositoryModuleSyncTest.read;

import java.nio.file.Path;
import java.util.List;

import org.eclipse.jgit.lib.ObjectId;
import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.tmatesoft.git.util.GxPath;
import org.tmatesoft.git.util.GxUrl;
import org.tmatesoft.gitx.graph.GxGraphObject;
import org.tmatesoft.gitx.graph.GxRefFilter;
import org.tmatesoft.gitx.options.GxModuleOptionsEditor;
import org.tmatesoft.gitx.options.GxRepositoryOptionsEditor;
import org.tmatesoft.gitx.options.ref.GxConflictResolution;
import org.tmatesoft.gitx.options.ref.GxOperation;
import org.tmatesoft.gitx.pullrequest.GxRequestRef;
import org.tmatesoft.util.event.GxProgressMonitor;

/**
 * Pull request runs and request refs of GxRepository.
 */
class GxRepositoryPullRequestTest {

    private static final String PR = "refs/heads/pr";

    /**
     * Accepts every repository ref and every module ref, so the pull request runs below are not
     * narrowed by ref.
     */
    private static final GxRefFilter ALL = new GxRefFilter() {
        @Override
        public boolean acceptRepositoryRef(@NotNull String refName, @NotNull GxGraphObject graphObject) {
            return true;
        }

        @Override
        public boolean acceptModuleRef(@NotNull String refName, @NotNull GxGraphObject graphObject) {
            return true;
        }
    };

    @Test
    void pullRequestSyncLandsOnThePullRequestRef(@TempDir Path tmp) throws Exception {
        final Path parentBare = initBare(tmp, "parent.git");
        final Path moduleBare = initBare(tmp, "module.git");
        commit(tmp, parentBare, "README", "parent");
        commit(tmp, moduleBare, "a.txt", "a");
        try (GxRepository repository = GxRepositoryFactory.DEFAULT.createRepository(GxUrl.fromPath(parentBare))) {
            addModule(repository, GxUrl.fromPath(moduleBare), "lib");
            repository.createModuleSync().run(GxProgressMonitor.newMonitor());
            // Master's tip after the initial sync, compared again once the pull request runs have
            // finished.
            final ObjectId master = repository.resolve(MASTER);

            // The first run creates the pull request ref, the next one moves it on.
            commit(tmp, moduleBare, "b.txt", "b");
            repository.createPullRequest(MASTER, PR, ALL).run(GxProgressMonitor.newMonitor());
            assertEquals("b", read(parentBare, PR, "lib/b.txt"));
            commit(tmp, moduleBare, "c.txt", "c");
            repository.createPullRequest(MASTER, PR, ALL).run(GxProgressMonitor.newMonitor());
            assertEquals("c", read(parentBare, PR, "lib/c.txt"));
            // Neither pull request run moved master; it still points at the commit recorded after
            // the first sync.
            assertEquals(master, repository.resolve(MASTER));

            // The parent ref still receives the module commits with a plain sync.
            repository.createModuleSync().run(GxProgressMonitor.newMonitor());
            // The plain sync brings in both module commits that until now were only on the pull
            // request branch.
            assertEquals("b", read(parentBare, "lib/b.txt"));
            assertEquals("c", read(parentBare, "lib/c.txt"));
        }
    }

    @Test
    void conflictResolvedByRequestPullWritesARequestRef(@TempDir Path tmp) throws Exception {
        final Path parentBare = initBare(tmp, "parent.git");
        final Path moduleBare = initBare(tmp, "module.git");
        commit(tmp, parentBare, "README", "parent");
        commit(tmp, moduleBare, "a.txt", "a");
        try (GxRepository repository = GxRepositoryFactory.DEFAULT.createRepository(GxUrl.fromPath(parentBare))) {
            addModule(repository, GxUrl.fromPath(moduleBare), "lib");
            repository.createModuleSync().run(GxProgressMonitor.newMonitor());

            // A recorded module edited through the options editor.
            try (GxRepositoryOptionsEditor editor = repository.createOptionsEditor()) {
                // The only module recorded on master, the one addModule created. Its conflict
                // resolution for master becomes REQUEST_PULL, and apply stores the change.
                final GxModuleOptionsEditor module = editor.getModulesByRef(MASTER).get(0);
                module.ifRef(MASTER).setResolutionType(GxConflictResolution.REQUEST_PULL);
                module.commit();
                editor.apply(GxProgressMonitor.newMonitor());
            }

            // Both sides change the module: the module side goes to a request ref, not to master.
            commit(tmp, moduleBare, "b.txt", "b");
            // This parent commit touches the module path, so both the module and the parent have
            // changed "lib" since the last sync.
            final ObjectId master = commit(tmp, parentBare, "lib/d.txt", "d");
            repository.createModuleSync().run(GxProgressMonitor.newMonitor());
            // After the sync, master is still the parent's own commit, and d.txt has not reached
            // the module repository.
            assertEquals(master, repository.resolve(MASTER));
            assertNull(read(moduleBare, "d.txt"));

            // The expected request ref is keyed by parent ref, module path and operation. It must
            // be the only one in the repository and the only one for master, and it must be absent
            // for another branch.
            final GxRequestRef requestRef = new GxRequestRef(MASTER, GxPath.create("lib"), GxOperation.PULL);
            assertEquals(List.of(requestRef), repository.getRequestRefs());
            assertEquals(List.of(requestRef), repository.getRequestRefs(MASTER));
            assertEquals(List.of(), repository.getRequestRefs("refs/heads/other"));
            // toString gives a ref name that read can resolve in the parent repository, and that
            // ref holds the module's b.txt under "lib".
            assertEquals("b", read(parentBare, requestRef.toString(), "lib/b.txt"));
        }
    }
}
