/*
 * Tracks, while a tree is walked, which parent indexes remain possible object mappings for each
 * nested module path. A caller first calls reset with the known modules, then for each module
 * calls startTrackingObjectMapping, narrows the candidates with removeObjectMappings and calls
 * finishTrackingObjectMappings to store the result. Between start and finish, the current module's
 * exclude settings answer isExcludedInCurrentModule per parent index.
 */
package org.tmatesoft.gitx.sync;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.eclipse.jgit.annotations.NonNull;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.git.util.GxPath;
import org.tmatesoft.gitx.options.GxModuleOptions;
import org.tmatesoft.gitx.tree.exclude.GxExcludeConfiguration;
import org.tmatesoft.util.error.GxAssert;

public class GxObjectMappingsTracking {

	/**
	 * Result map from module path to the parent indexes that survived narrowing; it is filled by
	 * finishTrackingObjectMappings and putObjectMappings and emptied only by reset.
	 */
	@NotNull
	private final Map<GxPath, Set<Integer>> objectMappings = new HashMap<>();

	/**
	 * Known modules by path, each with an options array indexed by parent; null means no modules
	 * are known.
	 */
	@Nullable
	private Map<GxPath, GxModuleOptions[]> modulesByPaths;

	@Nullable
	private GxPath currentModulePath;

	@Nullable
	private GxModuleOptions[] currentModuleOptions;

	@Nullable
	private GxExcludeConfiguration[] currentModuleExcludeConfigurations;

	/**
	 * Candidate parent indexes for the module being tracked; null whenever no module is being
	 * tracked.
	 */
	@Nullable
	private Set<Integer> possibleObjectMappings;

	public boolean isInsideOtherModule() {
		return currentModulePath != null;
	}

	@Nullable
	public GxPath getCurrentModulePath() {
		return currentModulePath;
	}

	/**
	 * Seeds the candidates with every parent index, for example 0, 1 and 2 when parentsCount is 3.
	 * If the path has no entry among the known modules, the options and exclude configurations
	 * stay null, so nothing is treated as excluded. A null options entry yields a null
	 * configuration for that parent.
	 */
	public void startTrackingObjectMapping(@NotNull GxPath modulePath, int parentsCount) {
		this.currentModulePath = modulePath;
		this.currentModuleOptions = (modulesByPaths == null) ? null : modulesByPaths.get(modulePath);
		this.currentModuleExcludeConfigurations = (currentModuleOptions == null) ? null : Arrays.stream(currentModuleOptions)
			.map(options -> options == null ? null : GxExcludeConfiguration.create(options.getExcludePath()))
			.toArray(GxExcludeConfiguration[]::new);
		this.possibleObjectMappings = new HashSet<>(parentsCount);
		IntStream.range(0, parentsCount).forEach(possibleObjectMappings::add);
	}

	/**
	 * Stores the candidate set under the current path, then clears the per-module state so that
	 * isInsideOtherModule becomes false. Calling it without a prior start would store null under a
	 * null key.
	 */
	public void finishTrackingObjectMappings() {
		objectMappings.put(currentModulePath, possibleObjectMappings);
		currentModulePath = null;
		currentModuleOptions = null;
		currentModuleExcludeConfigurations = null;
		possibleObjectMappings = null;
	}

	public void reset(@Nullable Map<GxPath, GxModuleOptions[]> modulesByPaths) {
		this.modulesByPaths = modulesByPaths;
		this.possibleObjectMappings = null;
		this.currentModulePath = null;
		this.currentModuleOptions = null;
		this.currentModuleExcludeConfigurations = null;
		this.objectMappings.clear();
	}

	/**
	 * Must be called between start and finish, because the assertion requires a current module
	 * path.
	 */
	public boolean anyMappingObjectMatches(@NotNull Predicate<Integer> matchCondition) {
		GxAssert.assertTrue(isInsideOtherModule());
		return possibleObjectMappings != null && possibleObjectMappings.stream().anyMatch(matchCondition);
	}

	/**
	 * Narrows the candidates in place, and the stored result map receives this same set at finish.
	 * For example, with candidates 0, 1 and 2, a predicate matching 1 leaves 0 and 2.
	 */
	public void removeObjectMappings(@NotNull Predicate<Integer> matchCondition) {
		GxAssert.assertTrue(isInsideOtherModule());
		if (possibleObjectMappings != null) {
			possibleObjectMappings.removeIf(matchCondition);
		}
	}

	/**
	 * Returns the known module paths for which modulePath.isAncestorOf(path, false) holds; it is
	 * empty when reset was given null.
	 */
	public List<GxPath> getModulesInside(@NotNull GxPath modulePath) {
		if (modulesByPaths == null) {
			return Collections.emptyList();
		}
		return modulesByPaths.keySet().stream()
			.filter(otherModulesPath -> modulePath.isAncestorOf(otherModulesPath, false))
			.collect(Collectors.toList());
	}

	/**
	 * Every key is mapped to the same set instance, so a later change through one key shows under
	 * all of them.
	 */
	public void putObjectMappings(List<GxPath> keys, Set<Integer> objectMappings) {
		keys.forEach(key -> this.objectMappings.put(key, objectMappings));
	}

	@NotNull
	public Map<GxPath, Set<Integer>> getObjectMappings() {
		return objectMappings;
	}

	/**
	 * Looks up the configuration by parentIndex, so the index must fall within the current options
	 * array. A missing array or a null entry means the path is not excluded.
	 */
	public boolean isExcludedInCurrentModule(
		@NonNull GxPath relativePath,
		int parentIndex) {
		if (currentModuleExcludeConfigurations == null) {
			return false;
		}
		GxExcludeConfiguration excludeConfig = currentModuleExcludeConfigurations[parentIndex];
		return excludeConfig != null && excludeConfig.shouldExclude(relativePath);
	}
}
