/*
 * Checks that module discovery keeps the modules stored on a commit that has no parents. It builds
 * a one-commit parent repository with the shared helpers of GxRepositoryModuleSyncTest and stores
 * a module at "lib" on that root commit through an options editor. A GxGraph and a
 * GxModuleDiscovery then read that editor to produce a module log, whose entry for the root must
 * list exactly the path "lib".
 */
package org.tmatesoft.gitx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.tmatesoft.gitx.GxRepositoryModuleSyncTest.commit;
import static org.tmatesoft.gitx.GxRepositoryModuleSyncTest.initBare;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.jgit.lib.ObjectId;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.tmatesoft.git.util.GxPath;
import org.tmatesoft.git.util.GxUrl;
import org.tmatesoft.gitx.graph.GxGraph;
import org.tmatesoft.gitx.module.GxModuleLog;
import org.tmatesoft.gitx.options.GxModuleOptions;
import org.tmatesoft.gitx.options.GxModuleOptionsEditor;
import org.tmatesoft.gitx.options.GxRepositoryOptionsEditor;
import org.tmatesoft.util.event.GxProgressMonitor;

/**
 * Module discovery over a parent whose objects carry stored module options.
 */
class GxModuleDiscoveryTest {

    @Test
    void objectWithoutParentsKeepsItsStoredModules(@TempDir Path tmp) throws Exception {
        final Path parentBare = initBare(tmp, "parent.git");
        final ObjectId root = commit(tmp, parentBare, "README", "parent");
        try (GxRepository repository = GxRepositoryFactory.create("git", "file", "mediated").createRepository(GxUrl.fromPath(parentBare));
             GxRepositoryOptionsEditor editor = repository.createOptionsEditor()) {
            // addModuleToObject ties the module to the commit id rather than to a ref. No
            // editor.apply follows; the graph and the discovery are both handed this same open
            // editor.
            final GxModuleOptionsEditor module = editor.addModuleToObject(root);
            module.setUrl(GxUrl.fromPath(tmp.resolve("module.git")));
            module.setPath("lib");
            module.commit();
            try (GxGraph graph = new GxGraph(repository.createRepositoryView(), repository.newObjectReader(), editor)) {
                final GxModuleLog log = new GxModuleDiscovery(editor, graph).run(GxProgressMonitor.newMonitor());
                final List<GxPath> paths = log.getLogEntry(root).getModules().stream().map(GxModuleOptions::getPath).collect(Collectors.toList());
                assertEquals(List.of(GxPath.create("lib")), paths);
            }
        }
    }
}
