/*
 * Wraps another command scheduler and rewrites each command it yields so that the command's result
 * is tied to one ref. nextCommand pulls from the wrapped scheduler, and updateCommand checks the
 * object mappings and then dispatches on the command type. Commit commands get their parents
 * re-prioritized against the ref's current object, lose module mappings that the mandatory parent
 * already holds, and gain a ref-update callback when a mandatory parent exists or there are no
 * parents. Tag, tree and blob commands always get a ref update. Every variant also receives a
 * module update mode derived from the operation, the tree action and the graph.
 */
package org.tmatesoft.gitx.sync;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.eclipse.jgit.lib.ObjectId;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.gitx.graph.GxGraph;
import org.tmatesoft.gitx.graph.GxGraphObject;
import org.tmatesoft.gitx.options.GxBasicTreeAction;
import org.tmatesoft.gitx.options.GxModuleOptions;
import org.tmatesoft.gitx.options.GxObjectMapping;
import org.tmatesoft.gitx.options.GxTreeAction;
import org.tmatesoft.gitx.options.ref.GxOperation;
import org.tmatesoft.util.error.GxAssert;
import org.tmatesoft.util.error.GxException;

public class GxRefScheduler implements GxSyncCommandScheduler {

@NotNull
private final GxSyncCommandScheduler scheduler;
@NotNull
private final GxGraph graph;
@NotNull
private final GxTreeAction treeAction;
@NotNull
private final String ref;
@NotNull
private final GxRefsView view;
/**
 * Loaded once in the constructor and null when the view has no object for the ref.
 * isFastForwardParent uses it, while updateParents re-reads the ref from the view, so the two can
 * differ if the view changes after construction.
 */
@Nullable
private final GxGraphObject refObject;


public GxRefScheduler(@NotNull final GxSyncCommandScheduler scheduler, @NotNull final GxGraph graph,
    @NotNull final GxTreeAction treeAction, @NotNull final String ref, @NotNull final GxRefsView view) {
  this.scheduler = scheduler;
  this.graph = graph;
  this.treeAction = treeAction;
  this.ref = ref;
  this.view = view;
  final ObjectId refObjectId = view.getRefs().getObjectId(ref);
  refObject = refObjectId == null ? null : graph.loadObject(refObjectId);
}


@NotNull
@Override
public GxOperation getOperation() {
  return scheduler.getOperation();
}


@Nullable
@Override
public GxSyncCommand nextCommand() {
  // Keeps pulling while updateCommand returns null, so such commands are skipped; only a null from
  // the wrapped scheduler ends the stream.
  for (; ; ) {
    final GxSyncCommand command = scheduler.nextCommand();
    if (command == null) {
      return null;
    }
    final GxSyncCommand updatedCommand = updateCommand(command);
    if (updatedCommand != null) {
      return updatedCommand;
    }
  }
}


@Nullable
private GxSyncCommand updateCommand(@NotNull final GxSyncCommand command) {
  // Each mapping's tree action, reversed, must equal this scheduler's tree action, otherwise the
  // assertion fails before any rewriting.
  for (GxObjectMapping objectMapping : command.getObjectMappings()) {
    GxAssert.assertEquals(treeAction, objectMapping.getTreeAction().reverse());
  }
  if (command instanceof GxCommitCommand commitCommand) {
    return updateCommitCommand(commitCommand);
  }
  if (command instanceof GxTagCommand tagCommand) {
    return updateTagCommand(tagCommand);
  }
  if (command instanceof GxTreeCommand treeCommand) {
    return updateTreeCommand(treeCommand);
  }
  if (command instanceof GxBlobCommand blobCommand) {
    return updateBlobCommand(blobCommand);
  }
  // Any command type other than the four handled above is rejected with an exception.
  throw new GxException("Unknown command type: %s", command.getClass().getSimpleName());
}


@Nullable
private GxSyncCommand updateCommitCommand(@NotNull final GxCommitCommand command) {
  // Parents are computed first because whether a mandatory parent results decides if the ref
  // update callback is added, and which mappings that parent already holds and are dropped.
  final List<GxCommandParent> parents = updateParents(command);
  final List<GxModuleMapping> moduleMappings = updateModuleMappings(command.getModuleMappings(), parents);
  final List<? extends Consumer<GxCommandResult>> resultCallbacks = updateResultCallbacks(command, parents);
  // Computed after the parents but independent of them; it depends only on the operation, the tree
  // action and the graph.
  final GxModuleUpdateMode moduleUpdateMode = getModuleUpdateMode();
  final List<? extends GxModuleOptions> overrideModules = getOverrideModules(moduleUpdateMode);
  return command.toBuilder()
      .setResultCallbacks(resultCallbacks)
      .setParents(parents)
      .setModuleMappings(moduleMappings)
      .setModuleUpdateMode(moduleUpdateMode)
      .setOverrideModules(overrideModules)
      .build();
}


// The parent matching the current ref becomes mandatory; former mandatory parents are demoted to high priority.
private List<GxCommandParent> updateParents(GxCommitCommand command) {
  // Read fresh from the view on every command rather than taken from refObject.
  final ObjectId currentRefObjectId = view.getRefs().getObjectId(ref);
  // With no parents, the ref's current object, with tags resolved through the graph, becomes the
  // single mandatory, active parent. If the ref has no object, the commit stays parentless.
  if (command.getParents().isEmpty()) {
    if (currentRefObjectId == null) {
      return Collections.emptyList();
    }
    final ObjectId resolvedParentId = graph.maybeResolveTag(currentRefObjectId);
    final GxCommandParent refParent = new GxCommandParent(resolvedParentId, GxCommandParent.Priority.MANDATORY, true);
    return Collections.singletonList(refParent);
  }
  final List<GxCommandParent> newParents = new ArrayList<>();
  for (final GxCommandParent parent : command.getParents()) {
    final GxCommandParent newParent;
    final GxCommandParent.Priority priority;
    final boolean active;
    // Example: with parents A (MANDATORY) and B, and the ref at B, B becomes MANDATORY and active.
    // A is demoted to HIGH and is active if it already was or if it is a fast-forward from
    // refObject.
    if (parent.getParentId().equals(currentRefObjectId)) {
      priority = GxCommandParent.Priority.MANDATORY;
      active = true;
    } else if (parent.getPriority() == GxCommandParent.Priority.MANDATORY) {
      priority = GxCommandParent.Priority.HIGH;
      active = parent.isActive() || isFastForwardParent(parent);
    } else {
      priority = parent.getPriority();
      active = parent.isActive() || isFastForwardParent(parent);
    }
    newParent = new GxCommandParent(parent.getParentId(), priority, active);
    newParents.add(newParent);
  }
  return newParents;
}


@NotNull
private List<? extends Consumer<GxCommandResult>> updateResultCallbacks(
    final GxCommitCommand command, final List<GxCommandParent> parents) {
  final GxCommandParent mandatoryParent = findMandatoryParent(parents);
  // No parents means a root commit, so the ref is updated too. Otherwise the ref is updated only
  // when some parent matched the ref's current object.
  if (mandatoryParent != null || parents.isEmpty()) {
    final GxRefCommand refCommand = GxRefCommand.update(ref, view);
    // Avoids copying the list when the incoming command has no callbacks; otherwise the ref update
    // is appended after the existing ones.
    if (command.getResultCallbacks().isEmpty()) {
      return Collections.singletonList(refCommand);
    }
    final List<Consumer<GxCommandResult>> newCallbacks = new ArrayList<>(command.getResultCallbacks());
    newCallbacks.add(refCommand);
    return newCallbacks;
  }
  return command.getResultCallbacks();
}


private List<GxModuleMapping> updateModuleMappings(
    @NotNull final List<GxModuleMapping> moduleMappings, @NotNull final List<GxCommandParent> parents) {
  // Only the mandatory parent's mappings are consulted. Without such a parent, the list is
  // returned unchanged.
  final GxCommandParent parent = findMandatoryParent(parents);
  if (parent == null) {
    return moduleMappings;
  }
  // A module mapping is dropped when an equal object mapping is already recorded for the mandatory
  // parent in the graph.
  final List<? extends GxObjectMapping> parentMappings = graph.getObjectMappings(parent.getParentId());
  return moduleMappings.stream()
      .filter(mapping -> parentHasNoMapping(parentMappings, mapping.getObjectMapping()))
      .collect(Collectors.toList());
}


// Without a current ref object every parent counts as a fast-forward.
private boolean isFastForwardParent(@NotNull final GxCommandParent parent) {
  if (refObject == null) {
    return true;
  }
  final GxGraphObject parentObject = graph.loadObject(parent.getParentId());
  // Asks the graph how the ref object relates to the parent. NONE or LEFT_TO_RIGHT counts as a
  // fast-forward, and any other type does not.
  final GxObjectUpdate.Type type = graph.getObjectUpdate(refObject, parentObject).getType();
  return type == GxObjectUpdate.Type.NONE || type == GxObjectUpdate.Type.LEFT_TO_RIGHT;
}


@Nullable
private GxCommandParent findMandatoryParent(final List<GxCommandParent> parents) {
  if (parents.isEmpty()) {
    return null;
  }
  // Returns the first MANDATORY parent in list order; updateParents can yield more than one only
  // if several parents share the ref's id.
  return parents.stream()
      .filter(parent -> parent.getPriority() == GxCommandParent.Priority.MANDATORY)
      .findFirst()
      .orElse(null);
}


private boolean parentHasNoMapping(
    @NotNull final List<? extends GxObjectMapping> parentMappings, @NotNull final GxObjectMapping objectMapping) {
  return parentMappings.stream().noneMatch(parentMapping -> parentMapping.equals(objectMapping));
}


@NotNull
private GxModuleUpdateMode getModuleUpdateMode() {
  // OVERRIDE requires a PULL whose tree action includes EXPAND_MODULE and a graph that reports
  // module updates for the ref. The same pull without updates gives INHERIT, and anything else
  // gives IGNORE.
  if (getOperation() == GxOperation.PULL && treeAction.includes(GxBasicTreeAction.EXPAND_MODULE)) {
    if (graph.hasModuleUpdates(ref)) {
      return GxModuleUpdateMode.OVERRIDE;
    } else {
      return GxModuleUpdateMode.INHERIT;
    }
  } else {
    return GxModuleUpdateMode.IGNORE;
  }
}


@NotNull
private List<? extends GxModuleOptions> getOverrideModules(@NotNull final GxModuleUpdateMode moduleUpdateMode) {
  // Override modules are looked up in the graph only for OVERRIDE; every other mode gets an empty
  // list.
  if (moduleUpdateMode == GxModuleUpdateMode.OVERRIDE) {
    return graph.getModulesByRef(ref);
  } else {
    return Collections.emptyList();
  }
}


@NotNull
private GxSyncCommand updateTagCommand(@NotNull final GxTagCommand command) {
  // The ref update is added to the tag command's existing callbacks through the builder rather
  // than replacing them.
  final GxRefCommand refCommand = GxRefCommand.update(ref, view);
  final GxModuleUpdateMode moduleUpdateMode = getModuleUpdateMode();
  return command.toBuilder()
      .addResultCallback(refCommand)
      .setModuleUpdateMode(moduleUpdateMode)
      .setOverrideModules(getOverrideModules(moduleUpdateMode))
      .build();
}


@NotNull
private GxSyncCommand updateTreeCommand(@NotNull final GxTreeCommand command) {
  // The command is rebuilt instead of copied, so the only things taken from the incoming command
  // are its module mappings. The ref update becomes its sole callback.
  final List<GxRefCommand> refCommands = Collections.singletonList(GxRefCommand.update(ref, view));
  final GxModuleUpdateMode moduleUpdateMode = getModuleUpdateMode();
  return new GxTreeCommand(getOperation(), refCommands, command.getModuleMappings(), moduleUpdateMode,
      getOverrideModules(moduleUpdateMode));
}


@NotNull
private GxSyncCommand updateBlobCommand(@NotNull final GxBlobCommand command) {
  // Mirrors the tree case: a new blob command keeps only the incoming module mappings, with the
  // ref update as its only callback.
  final List<GxRefCommand> refCommands = Collections.singletonList(GxRefCommand.update(ref, view));
  final GxModuleUpdateMode moduleUpdateMode = getModuleUpdateMode();
  return new GxBlobCommand(getOperation(), refCommands, command.getModuleMappings(), moduleUpdateMode,
      getOverrideModules(moduleUpdateMode));
}
}
