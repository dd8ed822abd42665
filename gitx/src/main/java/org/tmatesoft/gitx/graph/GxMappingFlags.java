/*
 * Builds and queries the graph flags that track, for each tree action in a fixed chain from MODULE
 * to REPOSITORY, which objects are on the repository side, on the module side, a base, a base
 * ancestor, last synced or new. newInstance creates one State per action, each holding six
 * permanent flags made on the graph, and the Builder indexes those states into module and
 * repository source and target maps plus sets of carry and interesting flags. During a walk,
 * updateMapFlags and updateCarryFlags gather flags into a flag set for an object, and
 * updateBaseFlags marks objects that hold both side flags of a state. The getters pick a source or
 * target state by operation: PULL reads the module maps, PUSH the repository maps.
 */
package org.tmatesoft.gitx.graph;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tmatesoft.gitx.options.GxBasicTreeAction;
import org.tmatesoft.gitx.options.GxCompositeTreeAction;
import org.tmatesoft.gitx.options.GxTreeAction;
import org.tmatesoft.gitx.options.ref.GxOperation;
import org.tmatesoft.util.error.GxAssert;
import org.tmatesoft.util.error.GxException;

/**
 * <p>
 * Mark sources as base:
 * When an object contains both Repository flag and Module flag of a state then:
 * <ul>
 * <li>Add Base flag to the object</li>
 * <li>Also add Base ancestor flag to the object</li>
 * </ul>
 */

public class GxMappingFlags {

  private static final Logger LOG = LoggerFactory.getLogger(GxMappingFlags.class);

  /**
   * The five actions form a chain in which each adds one basic action to the one before, from
   * MODULE with none up to REPOSITORY with all four.
   */
  public static final GxTreeAction MODULE = GxCompositeTreeAction.create();
  public static final GxTreeAction MODULE_INTERIM = GxCompositeTreeAction.create(GxBasicTreeAction.EXTRACT_TREE);
  public static final GxTreeAction SYMMETRICAL = GxCompositeTreeAction.create(GxBasicTreeAction.EXTRACT_TREE, GxBasicTreeAction.EXCLUDE);
  public static final GxTreeAction REPOSITORY_INTERIM = GxCompositeTreeAction.create(GxBasicTreeAction.EXTRACT_TREE, GxBasicTreeAction.EXCLUDE, GxBasicTreeAction.INCLUDE);
  public static final GxTreeAction REPOSITORY = GxCompositeTreeAction.create(GxBasicTreeAction.EXTRACT_TREE, GxBasicTreeAction.EXCLUDE, GxBasicTreeAction.INCLUDE, GxBasicTreeAction.EXPAND_MODULE);

  /**
   * The order here fixes the order in which states are created and registered, and so the
   * iteration order of the states map used by toString, updateBaseFlags, isBase and
   * isBaseAncestor.
   */
  private static final List<GxTreeAction> ACTIONS = Arrays.asList(
      MODULE,
      MODULE_INTERIM,
      SYMMETRICAL,
      REPOSITORY_INTERIM,
      REPOSITORY);

  @NotNull
  private final GxGraphFlag moduleFlag;
  @NotNull
  private final GxGraphFlag repositoryFlag;

  /**
   * Keyed by each state's module-to-repository action, so it holds exactly the states added
   * through the builder.
   */
  @NotNull
  private final Map<GxTreeAction, State> states;
  /**
   * The four maps below can hold several keys for one state (an action and its sub-actions); where
   * two states claim the same key, the one added later wins.
   */
  @NotNull
  private final Map<GxTreeAction, State> repositorySourceMap;
  @NotNull
  private final Map<GxTreeAction, State> repositoryTargetMap;
  @NotNull
  private final Map<GxTreeAction, State> moduleSourceMap;
  @NotNull
  private final Map<GxTreeAction, State> moduleTargetMap;
  /**
   * Holds the repository, module and base ancestor flags of every state; base, new and last sync
   * flags are not carried.
   */
  @NotNull
  private final Set<GxGraphFlag> carryFlags;
  /**
   * Holds every state's flags except the last sync flag.
   */
  @NotNull
  private final Set<GxGraphFlag> interestingFlags;

  /**
   * The instance-wide module flag is the MODULE state's module flag and the repository flag is the
   * REPOSITORY state's repository flag, so both states must exist in ACTIONS.
   */
  public static GxMappingFlags newInstance(@NotNull GxGraph graph) {
    Builder builder = new Builder();
    for (GxTreeAction action : ACTIONS) {
      State state = newState(graph, action);
      builder.addState(state);
    }
    // This lookup works because newState stores the passed action as the state's
    // module-to-repository action, which is the states map key.
    GxGraphFlag moduleFlag = builder.states.get(MODULE).moduleFlag;
    GxGraphFlag repositoryFlag = builder.states.get(REPOSITORY).repositoryFlag;
    builder.setRepositoryFlag(repositoryFlag);
    builder.setModuleFlag(moduleFlag);
    return builder.build();
  }

  /**
   * Flags are named after the readable action name, e.g. the SYMMETRICAL state gets "symmetrical:
   * base"; with five actions each instance creates thirty permanent flags on the graph.
   */
  private static State newState(@NotNull GxGraph graph,
                                @NotNull GxTreeAction action) {
    String name = toString(action);
    // The part of the full repository action not covered by this action, reversed
    GxTreeAction oppositeAction = REPOSITORY.getRemainingAction(action).reverse();
    GxGraphFlag repositoryFlag = graph.newPermanentFlag(name + ": repository");
    GxGraphFlag moduleFlag = graph.newPermanentFlag(name + ": module");
    GxGraphFlag baseFlag = graph.newPermanentFlag(name + ": base");
    GxGraphFlag baseAncestorFlag = graph.newPermanentFlag(name + ": base ancestor");
    GxGraphFlag lastSyncFlag = graph.newPermanentFlag(name + ": last sync");
    GxGraphFlag newFlag = graph.newPermanentFlag(name + ": new");
    return new State(
        action,
        oppositeAction,
        repositoryFlag,
        moduleFlag,
        baseFlag,
        baseAncestorFlag,
        lastSyncFlag,
        newFlag);
  }

  /**
   * Lists the flags the object holds, state by state in registration order, each followed by ", "
   * including the last; used only for trace logging.
   */
  private String toString(@NotNull GxGraphObject object) {
    StringBuilder buffer = new StringBuilder();
    for (State s : states.values()) {
      appendFlag(object, s.getBaseFlag(), buffer);
      appendFlag(object, s.getBaseAncestorFlag(), buffer);
      appendFlag(object, s.getModuleFlag(), buffer);
      appendFlag(object, s.getRepositoryFlag(), buffer);
      appendFlag(object, s.getNewFlag(), buffer);
    }
    return buffer.toString();
  }

  private StringBuilder appendFlag(@NotNull GxGraphObject object,
                                   @NotNull GxGraphFlag flag,
                                   @NotNull StringBuilder buffer) {
    if (object.hasFlag(flag)) {
      buffer.append(flag);
      buffer.append(", ");
    }
    return buffer;
  }

  /**
   * Compares by identity, so only the five constants get readable names; any other action falls
   * back to its own toString.
   */
  private static String toString(@NotNull GxTreeAction action) {
    String result;
    if (action == MODULE) {
      result = "module";
    } else if (action == MODULE_INTERIM) {
      result = "module interim";
    } else if (action == SYMMETRICAL) {
      result = "symmetrical";
    } else if (action == REPOSITORY_INTERIM) {
      result = "repository interim";
    } else if (action == REPOSITORY) {
      result = "repository";
    } else {
      result = action.toString();
    }
    return result;
  }

  /**
   * The builder's maps and sets are taken as they are, not copied, so adding states to the builder
   * after build changes this instance too.
   */
  private GxMappingFlags(Builder builder) {
    moduleFlag = builder.moduleFlag;
    repositoryFlag = builder.repositoryFlag;
    states = builder.states;
    repositorySourceMap = builder.repositorySourceMap;
    repositoryTargetMap = builder.repositoryTargetMap;
    moduleSourceMap = builder.moduleSourceMap;
    moduleTargetMap = builder.moduleTargetMap;
    carryFlags = builder.carryFlags;
    interestingFlags = builder.interestingFlags;
  }

  @NotNull
  public GxGraphFlag getRepositoryFlag() {
    return repositoryFlag;
  }

  @NotNull
  public GxGraphFlag getModuleFlag() {
    return moduleFlag;
  }

  /*
   * Propagates the repository and module flags of the object from the source state
   * of the given action to the target state of that action.
   */
  public void updateMapFlags(@NotNull GxGraphObject object,
                             @NotNull GxTreeAction action,
                             @NotNull GxGraphFlagSet flagSet) {
    // Each side is looked up on its own, so an action found in only one side's maps propagates
    // only that side's flag.
    updateRepositoryFlags(object, action, flagSet);
    updateModuleFlags(object, action, flagSet);
  }

  private void updateModuleFlags(@NotNull GxGraphObject object,
                                 @NotNull GxTreeAction action,
                                 @NotNull GxGraphFlagSet flagSet) {
    // Both the source and target state must be registered for the action; otherwise nothing is
    // added. The flag goes into the flag set, not onto the object.
    State sourceState = moduleSourceMap.get(action);
    State targetState = moduleTargetMap.get(action);
    if (sourceState != null && targetState != null) {
      if (object.hasFlag(sourceState.getModuleFlag())) {
        flagSet.add(targetState.getModuleFlag());
      }
    }
  }

  private void updateRepositoryFlags(@NotNull GxGraphObject object,
                                     @NotNull GxTreeAction action,
                                     @NotNull GxGraphFlagSet flagSet) {
    State sourceState = repositorySourceMap.get(action);
    State targetState = repositoryTargetMap.get(action);
    if (sourceState != null && targetState != null) {
      if (object.hasFlag(sourceState.getRepositoryFlag())) {
        flagSet.add(targetState.getRepositoryFlag());
      }
    }
  }

  /**
   * Copies into the flag set those carry flags the object already holds, in the carry set's
   * insertion order.
   */
  public void updateCarryFlags(@NotNull GxGraphObject object,
                               @NotNull GxGraphFlagSet flagSet) {
    for (GxGraphFlag flag : carryFlags) {
      if (object.hasFlag(flag)) {
        flagSet.add(flag);
      }
    }
  }

  /**
   * Adds the base and base ancestor flags directly to the object for each state whose repository
   * and module flags it holds. Returns JUST_DISCOVERED if any such state's base flag was new,
   * ALREADY_MARKED_AS_BASE if every matching state already had it, and NOT_A_BASE if no state
   * matches, even when an old base flag is present.
   */
  public BaseUpdateType updateBaseFlags(@NotNull GxGraphObject object) {
    if (LOG.isTraceEnabled()) {
      LOG.trace("{} flags: {}", object.getObjectId().name(), toString(object));
    }
    boolean isBase = false;
    boolean justDiscovered = false;
    // The loop does not stop at the first match, so every matching state is marked; e.g. matching
    // SYMMETRICAL with a base flag already set and REPOSITORY without one still yields
    // JUST_DISCOVERED.
    for (State state : states.values()) {
      if (object.hasFlag(state.getRepositoryFlag())
          && object.hasFlag(state.getModuleFlag())) {
        boolean hasBaseFlag = object.hasFlag(state.getBaseFlag());
        object.addFlag(state.getBaseFlag());
        object.addFlag(state.getBaseAncestorFlag());
        isBase = true;
        if (!hasBaseFlag) {
          justDiscovered = true;
          LOG.debug("{} marked with {}", object.getObjectId().name(), state.getBaseFlag());
        }
      }
    }
    if (isBase) {
      return justDiscovered ? BaseUpdateType.JUST_DISCOVERED : BaseUpdateType.ALREADY_MARKED_AS_BASE;
    } else {
      return BaseUpdateType.NOT_A_BASE;
    }
  }

  /**
   * True when the object holds the base flag of any state, whichever state set it.
   */
  public boolean isBase(@NotNull GxGraphObject object) {
    for (State flags : states.values()) {
      if (object.hasFlag(flags.getBaseFlag())) {
        return true;
      }
    }
    return false;
  }

  /**
   * True when the object holds any state's base ancestor flag; these flags also spread through
   * updateCarryFlags, so this can be true for objects never marked by updateBaseFlags.
   */
  public boolean isBaseAncestor(@NotNull GxGraphObject object) {
    for (State flags : states.values()) {
      if (object.hasFlag(flags.getBaseAncestorFlag())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Checks the flag set, not an object; a set holding only last sync flags is not interesting.
   */
  public boolean hasInterestingFlags(@NotNull GxGraphFlagSet flagSet) {
    for (GxGraphFlag flag : interestingFlags) {
      if (flagSet.has(flag)) {
        return true;
      }
    }
    return false;
  }

  /**
   * PULL takes the module flag of the module-side source state, PUSH the repository flag of the
   * repository-side source state; null when no state is registered for the action.
   */
  @Nullable
  public GxGraphFlag getSourceFlag(@NotNull GxOperation operation,
                                   @NotNull GxTreeAction treeAction) {
    State sourceState = getSourceState(operation, treeAction);
    if (sourceState == null) return null;
    GxGraphFlag sourceFlag;
    switch (operation) {
      case PULL:
        sourceFlag = sourceState.getModuleFlag();
        break;
      case PUSH:
        sourceFlag = sourceState.getRepositoryFlag();
        break;
      default:
        throw new GxException("Unknown operation: %s", operation);
    }
    return sourceFlag;
  }

  /**
   * Mirrors getSourceFlag using the target maps: PULL gives the target state's module flag, PUSH
   * its repository flag.
   */
  @Nullable
  public GxGraphFlag getTargetFlag(@NotNull GxOperation operation,
                                   @NotNull GxTreeAction treeAction) {
    State targetState = getTargetState(operation, treeAction);
    if (targetState == null) return null;
    GxGraphFlag targetFlag;
    switch (operation) {
      case PULL:
        targetFlag = targetState.getModuleFlag();
        break;
      case PUSH:
        targetFlag = targetState.getRepositoryFlag();
        break;
      default:
        throw new GxException("Unknown operation: %s", operation);
    }
    return targetFlag;
  }

  /**
   * Returns the base flag of whichever state getSourceState picks for the operation, or null if
   * none.
   */
  @Nullable
  public GxGraphFlag getSourceBase(@NotNull GxOperation operation,
                                   @NotNull GxTreeAction treeAction) {
    State sourceState = getSourceState(operation, treeAction);
    if (sourceState == null) return null;
    return sourceState.getBaseFlag();
  }

  /**
   * Returns the base flag of the target state chosen for the operation, or null if the action is
   * not indexed.
   */
  @Nullable
  public GxGraphFlag getTargetBase(@NotNull GxOperation operation,
                                   @NotNull GxTreeAction treeAction) {
    State targetState = getTargetState(operation, treeAction);
    if (targetState == null) return null;
    return targetState.getBaseFlag();
  }

  /**
   * Same state choice as getSourceBase, returning that state's base ancestor flag instead.
   */
  @Nullable
  public GxGraphFlag getSourceBaseAncestor(@NotNull GxOperation operation,
                                           @NotNull GxTreeAction treeAction) {
    State sourceState = getSourceState(operation, treeAction);
    if (sourceState == null) return null;
    return sourceState.getBaseAncestorFlag();
  }

  /**
   * Same state choice as getTargetBase, returning the base ancestor flag.
   */
  @Nullable
  public GxGraphFlag getTargetBaseAncestor(@NotNull GxOperation operation,
                                           @NotNull GxTreeAction treeAction) {
    State targetState = getTargetState(operation, treeAction);
    if (targetState == null) return null;
    return targetState.getBaseAncestorFlag();
  }

  /**
   * Returns the target state's new flag, or null when the action has no target state for the
   * operation.
   */
  @Nullable
  public GxGraphFlag getTargetNewFlag(@NotNull GxOperation operation,
                                      @NotNull GxTreeAction treeAction) {
    State targetState = getTargetState(operation, treeAction);
    if (targetState == null) return null;
    return targetState.getNewFlag();
  }

  /**
   * Returns the last sync flag of the source state chosen for the operation, or null.
   */
  @Nullable
  public GxGraphFlag getSourceLastSyncFlag(@NotNull GxOperation operation,
                                           @NotNull GxTreeAction treeAction) {
    State sourceState = getSourceState(operation, treeAction);
    if (sourceState == null) return null;
    return sourceState.getLastSyncFlag();
  }

  /**
   * Returns the last sync flag of the target state chosen for the operation, or null.
   */
  @Nullable
  public GxGraphFlag getTargetLastSyncFlag(@NotNull GxOperation operation,
                                           @NotNull GxTreeAction treeAction) {
    State targetState = getTargetState(operation, treeAction);
    if (targetState == null) return null;
    return targetState.getLastSyncFlag();
  }

  /**
   * Source side: PULL reads moduleSourceMap, PUSH repositorySourceMap.
   */
  @Nullable
  private State getSourceState(@NotNull GxOperation operation,
                               @NotNull GxTreeAction action) {
    return getState(operation, action, moduleSourceMap, repositorySourceMap);
  }

  /**
   * Target side: PULL reads moduleTargetMap, PUSH repositoryTargetMap.
   */
  @Nullable
  private State getTargetState(@NotNull GxOperation operation,
                               @NotNull GxTreeAction action) {
    return getState(operation, action, moduleTargetMap, repositoryTargetMap);
  }

  /**
   * Looks up by module-to-repository action; the assertion limits callers to REPOSITORY, EMPTY or
   * a same-source sub-action of REPOSITORY, and the result is null if no state was registered
   * under that key.
   */
  State getState(@NotNull GxTreeAction action) {
    GxAssert.assertTrue(REPOSITORY.equals(action)
        || GxBasicTreeAction.EMPTY.equals(action)
        || REPOSITORY.getSameSourceSubActions().contains(action));
    return states.get(action);
  }

  /**
   * Shared by the source and target lookups: the caller passes the matching pair of maps and the
   * operation picks the side, with any operation other than PULL or PUSH raising GxException.
   */
  @Nullable
  private State getState(@NotNull GxOperation operation,
                         @NotNull GxTreeAction action,
                         @NotNull Map<GxTreeAction, State> moduleMap,
                         @NotNull Map<GxTreeAction, State> repositoryMap) {
    State treeActionState;
    switch (operation) {
      case PULL:
        treeActionState = moduleMap.get(action);
        break;
      case PUSH:
        treeActionState = repositoryMap.get(action);
        break;
      default:
        throw new GxException("Unknown operation: %s", operation);
    }
    return treeActionState;
  }

  /**
   * Result of updateBaseFlags, telling whether the object is a base and whether that was found in
   * this call.
   */
  public enum BaseUpdateType {
    JUST_DISCOVERED,
    ALREADY_MARKED_AS_BASE,
    NOT_A_BASE
  }

  /**
   * One action's flag group: the module-to-repository action is the action itself and the
   * repository-to-module action is the part of REPOSITORY it leaves out, reversed, as computed in
   * newState.
   */
  public static class State {

    @NotNull
    private final GxTreeAction moduleToRepositoryAction;
    @NotNull
    private final GxTreeAction repositoryToModuleAction;
    @NotNull
    private final GxGraphFlag repositoryFlag;
    @NotNull
    private final GxGraphFlag moduleFlag;
    @NotNull
    private final GxGraphFlag baseFlag;
    @NotNull
    private final GxGraphFlag baseAncestorFlag;
    @NotNull
    private final GxGraphFlag lastSyncFlag;
    @NotNull
    private final GxGraphFlag newFlag;

    public State(@NotNull GxTreeAction moduleToRepositoryAction,
                 @NotNull GxTreeAction repositoryToModuleAction,
                 @NotNull GxGraphFlag repositoryFlag,
                 @NotNull GxGraphFlag moduleFlag,
                 @NotNull GxGraphFlag baseFlag,
                 @NotNull GxGraphFlag baseAncestorFlag,
                 @NotNull GxGraphFlag lastSyncFlag,
                 @NotNull GxGraphFlag newFlag) {
      this.moduleToRepositoryAction = moduleToRepositoryAction;
      this.repositoryToModuleAction = repositoryToModuleAction;
      this.moduleFlag = moduleFlag;
      this.repositoryFlag = repositoryFlag;
      this.baseFlag = baseFlag;
      this.baseAncestorFlag = baseAncestorFlag;
      this.lastSyncFlag = lastSyncFlag;
      this.newFlag = newFlag;
    }

    @NotNull
    public GxTreeAction getModuleToRepositoryAction() {
      return moduleToRepositoryAction;
    }

    @NotNull
    public GxTreeAction getRepositoryToModuleAction() {
      return repositoryToModuleAction;
    }

    @NotNull
    public GxGraphFlag getRepositoryFlag() {
      return repositoryFlag;
    }

    @NotNull
    public GxGraphFlag getModuleFlag() {
      return moduleFlag;
    }

    @NotNull
    public GxGraphFlag getBaseFlag() {
      return baseFlag;
    }

    @NotNull
    public GxGraphFlag getBaseAncestorFlag() {
      return baseAncestorFlag;
    }

    @NotNull
    public GxGraphFlag getLastSyncFlag() {
      return lastSyncFlag;
    }

    @NotNull
    public GxGraphFlag getNewFlag() {
      return newFlag;
    }

  }

  /**
   * Collects states and derives the lookup maps and flag sets as each state is added; the module
   * and repository flags must be set before build, which passes them through unchecked.
   */
  public static final class Builder {

    /**
     * All collections are insertion-ordered, so iteration follows the order of addState calls.
     */
    private final Map<GxTreeAction, State> states;
    private final Map<GxTreeAction, State> repositorySourceMap;
    private final Map<GxTreeAction, State> repositoryTargetMap;
    private final Map<GxTreeAction, State> moduleSourceMap;
    private final Map<GxTreeAction, State> moduleTargetMap;
    private final Set<GxGraphFlag> carryFlags;
    private final Set<GxGraphFlag> interestingFlags;

    private GxGraphFlag moduleFlag;

    private GxGraphFlag repositoryFlag;

    public Builder() {
      states = new LinkedHashMap<>();
      repositorySourceMap = new LinkedHashMap<>();
      repositoryTargetMap = new LinkedHashMap<>();
      moduleSourceMap = new LinkedHashMap<>();
      moduleTargetMap = new LinkedHashMap<>();
      carryFlags = new LinkedHashSet<>();
      interestingFlags = new LinkedHashSet<>();
    }

    public Builder setModuleFlag(GxGraphFlag moduleFlag) {
      this.moduleFlag = moduleFlag;
      return this;
    }

    public Builder setRepositoryFlag(GxGraphFlag repositoryFlag) {
      this.repositoryFlag = repositoryFlag;
      return this;
    }

    public Builder addState(@NotNull State state) {

      // Each module-to-repository action may be registered only once; a second state with the same
      // action fails this assertion.
      GxAssert.assertTrue(!states.containsKey(state.getModuleToRepositoryAction()));

      states.put(state.getModuleToRepositoryAction(), state);

      // Sources and targets are indexed on every add, so a later state overwrites earlier entries
      // for any shared key.
      addSources(state);
      addTargets(state);

      carryFlags.add(state.getRepositoryFlag());
      carryFlags.add(state.getModuleFlag());
      carryFlags.add(state.getBaseAncestorFlag());

      interestingFlags.add(state.getRepositoryFlag());
      interestingFlags.add(state.getModuleFlag());
      interestingFlags.add(state.getBaseFlag());
      interestingFlags.add(state.getBaseAncestorFlag());
      interestingFlags.add(state.getNewFlag());

      return this;
    }

    /**
     * A state is the module-side source for the part of REPOSITORY its own action leaves out, and
     * for that part's same-source sub-actions; the repository side repeats this with REPOSITORY
     * reversed and the state's reversed action.
     */
    private void addSources(@NotNull State state) {

      GxTreeAction moduleToRepositoryAction = state.getModuleToRepositoryAction();
      // EMPTY is keyed only here, when the state's own action is EMPTY, because an EMPTY remainder
      // is skipped below.
      if (GxBasicTreeAction.EMPTY.equals(moduleToRepositoryAction)) {
        moduleSourceMap.put(moduleToRepositoryAction, state);
      }
      GxTreeAction remainingActionPart = REPOSITORY.getRemainingAction(moduleToRepositoryAction);
      if (!GxBasicTreeAction.EMPTY.equals(remainingActionPart)) {
        moduleSourceMap.put(remainingActionPart, state);
      }
      for (GxTreeAction subAction : remainingActionPart.getSameSourceSubActions()) {
        moduleSourceMap.put(subAction, state);
      }

      // The reversed REPOSITORY action is the whole chain seen from the repository side, so the
      // remainder below is what the state's repository-to-module action does not cover.
      GxTreeAction oppositeFinalAction = REPOSITORY.reverse();
      GxTreeAction repositoryToModuleAction = state.getRepositoryToModuleAction();
      if (GxBasicTreeAction.EMPTY.equals(repositoryToModuleAction)) {
        repositorySourceMap.put(repositoryToModuleAction, state);
      }
      GxTreeAction oppositeRemainingActionPart = oppositeFinalAction.getRemainingAction(repositoryToModuleAction);
      if (!GxBasicTreeAction.EMPTY.equals(oppositeRemainingActionPart)) {
        repositorySourceMap.put(oppositeRemainingActionPart, state);
      }
      for (GxTreeAction subAction : oppositeRemainingActionPart.getSameSourceSubActions()) {
        repositorySourceMap.put(subAction, state);
      }
    }

    /**
     * A state is the target for its own action and every same-target sub-action of it, on both the
     * module and the repository side.
     */
    private void addTargets(@NotNull State state) {
      GxTreeAction moduleToRepositoryAction = state.getModuleToRepositoryAction();
      moduleTargetMap.put(moduleToRepositoryAction, state);
      for (GxTreeAction subAction : moduleToRepositoryAction.getSameTargetSubActions()) {
        moduleTargetMap.put(subAction, state);
      }
      GxTreeAction repositoryToModuleAction = state.getRepositoryToModuleAction();
      repositoryTargetMap.put(repositoryToModuleAction, state);
      for (GxTreeAction subAction : repositoryToModuleAction.getSameTargetSubActions()) {
        repositoryTargetMap.put(subAction, state);
      }
    }

    /**
     * Builds an instance that shares this builder's collections.
     */
    public GxMappingFlags build() {
      return new GxMappingFlags(this);
    }

  }

}
