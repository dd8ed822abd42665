/*
 * Records which module options apply to each graph object that has none stored yet, taking them
 * from the object's own stored options or inheriting them from its parents. A predicate walk hands
 * objects to updateModules, which reads the object's entry from the module log and writes either
 * its modules or an initial options marker into the editor. The log is built with a
 * ParentPathMatcher that reads the graph's stored modules and, for parents without them, entries
 * already in the same log, so parent results feed child results. apply adds a final editor.apply
 * call after this.
 */
package org.tmatesoft.gitx;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.eclipse.jgit.treewalk.filter.PathFilterGroup;
import org.eclipse.jgit.treewalk.filter.TreeFilter;
import org.jetbrains.annotations.NotNull;
import org.tmatesoft.git.ref.GxResolvedRef;
import org.tmatesoft.git.util.GxPath;
import org.tmatesoft.gitx.event.GxModuleDiscoveryActivity;
import org.tmatesoft.gitx.graph.GxGraph;
import org.tmatesoft.gitx.graph.GxGraphBlob;
import org.tmatesoft.gitx.graph.GxGraphCommit;
import org.tmatesoft.gitx.graph.GxGraphObject;
import org.tmatesoft.gitx.graph.GxGraphTree;
import org.tmatesoft.gitx.graph.GxMappingParentFilter;
import org.tmatesoft.gitx.graph.GxPredicateWalk;
import org.tmatesoft.gitx.module.GxModuleEntry;
import org.tmatesoft.gitx.module.GxModuleLog;
import org.tmatesoft.gitx.module.GxModuleLogEntry;
import org.tmatesoft.gitx.module.GxModuleMatcher;
import org.tmatesoft.gitx.options.GxModuleOptions;
import org.tmatesoft.gitx.options.GxRepositoryOptionsEditor;
import org.tmatesoft.util.error.GxAssert;
import org.tmatesoft.util.error.GxException;
import org.tmatesoft.util.event.GxProgressMonitor;

public class GxModuleDiscovery {

  @NotNull private final GxRepositoryOptionsEditor editor;
  @NotNull private final GxGraph graph;
  @NotNull private final GxModuleLog log;

  public GxModuleDiscovery(@NotNull GxRepositoryOptionsEditor editor, @NotNull GxGraph graph) {
    this.editor = editor;
    this.graph = graph;
    this.log = new GxModuleLog(new ParentPathMatcher());  
  }
  
  /**
   * Updates the repository options with modules detected in this graph and applies changes to the backing repository.
   */
  @NotNull
  public GxModuleLog apply(GxProgressMonitor monitor) {
    // run only records options in the editor; editor.apply comes afterwards so the repository
    // receives the complete set at once.
    final GxModuleLog log = run(monitor);
    editor.apply(monitor);
    return log;
  }
  
  /**
   * Detects modules in the graph and creates the module log. 
   */
  @NotNull
  public GxModuleLog run(GxProgressMonitor monitor) {
    return monitor.run(new GxModuleDiscoveryActivity(), this::doRun);
  }

  @NotNull
  private GxModuleLog doRun() {
    // updateModules asserts the object has no stored modules, so the walk must only hand it
    // objects for which this predicate is false.
    final GxPredicateWalk walk = new GxPredicateWalk(graph, graph::hasModulesByObject);
    walk.run(this::updateModules);
    return log;
  }
  
  private void updateModules(@NotNull GxGraphObject object) {
    GxAssert.assertTrue(!graph.hasModulesByObject(object.getObjectId()));
    final GxModuleLogEntry logEntry = log.getLogEntry(object.getObjectId());
    if (logEntry.getModules().isEmpty()) {
      // no module options found, mark object as processed
      editor.getObjectOptionsEditor(object.getObjectId()).setInitial().commit();
    } else {
      // Each module in the entry is added to the object as a separate options record copied from
      // it.
      for (GxModuleOptions module : logEntry.getModules()) {
        editor.addModuleToObject(object.getObjectId())
            .copyFrom(module)
            .commit();
      }
    }
  }

  /**
   * Computes module log entries by path. Modules of a ref or object are paired with parent
   * modules, and objects without stored modules inherit parent modules whose paths exist in their
   * tree.
   */
  private class ParentPathMatcher implements GxModuleMatcher {

    @NotNull
    @Override
    public GxModuleLogEntry matchRef(@NotNull GxResolvedRef resolvedRef) {
      // The ref's modules are matched against the modules the log holds for the ref's target
      // object, with that object standing in as the parent.
      final List<? extends GxModuleOptions> refModules = graph.getModulesByRef(resolvedRef.getName());
      final ObjectId objectId = resolvedRef.getObjectId();
      final GxModuleLogEntry objectEntry = log.getLogEntry(objectId);
      return GxModuleLogEntry.matchParentByPath(refModules, objectEntry.getModules(), objectId);
    }

    @NotNull
    @Override
    public GxModuleLogEntry matchObject(@NotNull ObjectId objectId) {
      if (graph.hasModulesByObject(objectId)) {
        return matchModules(objectId, graph.getModulesByObject(objectId));
      }
      // otherwise, try to take paths of parent modules into account
      return inheritModules(objectId);    
    }
    
    @NotNull
    private List<? extends GxModuleOptions> getModules(ObjectId objectId) {
      // Prefers a parent's stored options and falls back to its computed log entry, so a parent
      // without stored modules still passes on inherited ones.
      return graph.hasModulesByObject(objectId)
          ? graph.getModulesByObject(objectId) 
          : log.getLogEntry(objectId).getModules();
    }
    
    private GxModuleLogEntry matchModules(@NotNull ObjectId objectId, List<? extends GxModuleOptions> modules) {
      if (modules.isEmpty()) {
        return GxModuleLogEntry.EMPTY;
      }
      final GxModuleLogEntry.Builder builder = new GxModuleLogEntry.Builder();
      final GxGraphObject object = graph.loadObject(objectId);
      // Only parents accepted by the filter built from this object's mappings are compared; other
      // parents add nothing to the entry.
      final GxMappingParentFilter parentFilter = new GxMappingParentFilter(graph.getObjectMappings(objectId));
      // Each module is recorded once, even if the object has no parents or no parent has a module
      // at its path; each matching parent is then added to it.
      modules.forEach(builder::addEntry);
      for (GxGraphObject parent : object.getParentObjects(parentFilter)) {
        final List<? extends GxModuleOptions> parentModules = getModules(parent.getObjectId());
        // Parent links from matchParentByPath are re-added to the shared builder, so links from
        // every accepted parent accumulate on the same module entries.
        final GxModuleLogEntry singleParentEntry = GxModuleLogEntry.matchParentByPath(modules, parentModules, parent.getObjectId());
        for (GxModuleEntry singleModuleEntry : singleParentEntry.getEntries()) {
          for (GxModuleEntry.Parent p : singleModuleEntry.getParents()) {
            builder.addEntry(singleModuleEntry.getModule(), p.getObjectId(), p.getParentModule());
          }
        }  
      }
      return builder.build();
    }

    @NotNull
    private GxModuleLogEntry inheritModules(@NotNull ObjectId objectId) {
      final GxGraphObject object = graph.loadObject(objectId);
      if (object.getParentCount() == 0) {
        // root object (without parents), has no modules 
        return GxModuleLogEntry.EMPTY;
      }
      // resolve tags to get at the underlying tree
      final GxGraphObject resolvedObject = graph.maybeResolveTag(object);
      if (resolvedObject instanceof GxGraphBlob) {
        // blobs have no modules
        return GxModuleLogEntry.EMPTY;
      }
      final ObjectId treeId;
      if (resolvedObject instanceof GxGraphTree) {
        treeId = resolvedObject.getObjectId();
      } else if (resolvedObject instanceof GxGraphCommit) {
        // A commit is searched through its root tree, copied out as a plain ObjectId.
        treeId = ((GxGraphCommit) resolvedObject).getTree().copy();
      } else {
        throw new GxException("Unexpected object type: %s", object.getObjectType().toShortString());
      }
      // build path to parent index
      final Map<GxPath, List<GxModuleEntry.Parent>> pathToParents = new HashMap<>();
      for (GxGraphObject parentObject : object.getParentObjects()) {
        for (GxModuleOptions parentModule : getModules(parentObject.getObjectId())) {
          List<GxModuleEntry.Parent> entries = pathToParents.computeIfAbsent(
              parentModule.getPath(), (path) -> new ArrayList<>());
          entries.add(new GxModuleEntry.Parent(parentObject.getObjectId(), parentModule));
        }
      }
      if (pathToParents.isEmpty()) {
        return GxModuleLogEntry.EMPTY;
      }
      return mergeModules(treeId, pathToParents);    
    }
    
    @NotNull
    private GxModuleLogEntry mergeModules(@NotNull ObjectId treeId, 
                                          @NotNull Map<GxPath, List<GxModuleEntry.Parent>> pathToParents) {
      final GxModuleLogEntry.Builder builder = new GxModuleLogEntry.Builder();
      try (TreeWalk walk = new TreeWalk(graph.getObjectReader())) {
        walk.addTree(treeId);
        // The group filter also passes the directories leading to each path, so for lib/a the walk
        // first sees lib and must step into it.
        final TreeFilter filter = PathFilterGroup.createFromStrings(
            pathToParents.keySet().stream().map(GxPath::toString).collect(Collectors.toList()));
        walk.setFilter(filter);
        // The walk is not recursive and only goes deeper through enterSubtree. A matched path is
        // never entered, so a module path nested under another matched one is not reached, and
        // index paths absent from the tree produce no entry.
        while (walk.next()) {
          final GxPath path = GxPath.create(walk.getRawPath());
          final List<GxModuleEntry.Parent> parents = pathToParents.get(path);
          if (parents != null && !parents.isEmpty()) {
            // The first parent's module options become the inherited module, and every parent with
            // a module at this path, the first included, is linked to it.
            final GxModuleEntry.Parent firstParent = parents.get(0);
            final GxModuleOptions moduleOptions = firstParent.getParentModule();
            builder.addEntry(moduleOptions);
            for (GxModuleEntry.Parent parent : parents) {
              builder.addEntry(moduleOptions, parent.getObjectId(), parent.getParentModule());
            }   
          } else {
            // entry path has no parent modules in the index, descend into the tree
            walk.enterSubtree();
          }
        }
      } catch (IOException ex) {
        throw GxException.wrap(ex);
      }
      return builder.build();
    }
  }

}
