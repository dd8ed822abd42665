/*
 * Checks module option groups before they are added or updated. validate first reads each option
 * of every module through tryWrapErrorMessage, which turns any failure into a GxException naming
 * the option and module path. It then compares every module's path (or root) pairwise and rejects
 * the set if one path lies inside another.
 */
package org.tmatesoft.gitx.options;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.git.util.GxPath;
import org.tmatesoft.util.error.GxException;

public class GxOptionsValidator {
	
	public static GxOptionsValidator create
			(@NotNull GxRepositoryOptions repositoryOptions, @NotNull String ref) {
		// Validates only the modules that the repository options list for the given ref.
		return new GxOptionsValidator(repositoryOptions.getModulesByRef(ref));
	}
	
	private final @NotNull List<? extends GxModuleOptions> modules;
	
	public GxOptionsValidator(@NotNull List<? extends GxModuleOptions> modules) {
		this.modules = modules;
	}
	
	public void validate() throws GxException {
		for (GxModuleOptions module : modules)
			validateModule(module);
		GxPath[] modulePaths = modules.stream().map(GxModuleOptions::getPathOrRoot).toArray(GxPath[]::new);
		GxPath[] nestedPaths = findNestedPaths(modulePaths);
		if (nestedPaths != null)
			throw new GxException("Cannot add/update module, the following modules paths (insertion points) are nested:\n\t" +
					nestedPaths[0] + "\n\t" + nestedPaths[1] + "\nNested paths are not allowed.");
	}
	
	private void validateModule(@NotNull GxModuleOptions module) throws GxException {
		GxPath moduleName = module.getPathOrRoot();
		// Each getter is used as a Runnable: its value is discarded, and only whether reading it
		// throws matters.
		tryWrapErrorMessage(module::getUrl, moduleName, GxOption.URL);
		tryWrapErrorMessage(module::getPathOrNull, moduleName, GxOption.PATH);
		tryWrapErrorMessage(module::getSubtreeOrNull, moduleName, GxOption.SUBTREE);
		tryWrapErrorMessage(module::getExcludePath, moduleName, GxOption.EXCLUDE_PATH);
		tryWrapErrorMessage(module::getAllRefOptions, moduleName, GxOption.REF);
	}
	
	private void tryWrapErrorMessage(@NotNull Runnable runnable, @NotNull GxPath modulePath, @NotNull GxOption<?> optionName)
			throws GxException {
		try {
			runnable.run();
		}
		catch (Throwable t) {
			// Only the message of the caught Throwable is kept; a null message yields the shorter
			// form without the trailing detail.
			String message = t.getMessage();
			if (message == null) {
				throw new GxException("Invalid option '%s' of module at '%s'", optionName, modulePath);
			}
			else {
				throw new GxException("Invalid option '%s' of module at '%s': %s", optionName, modulePath, message);
			}
		}
	}
	
	/**
	 * Returns the first nested pair in index order, ancestor first, or null if there is none; for
	 * example, paths a, b, a/c give {a, a/c}. Empty or one-element input returns null.
	 */
	private static @Nullable GxPath @Nullable [] findNestedPaths(@NotNull GxPath[] paths) {
		for (int i = 0; i < paths.length; i++) {
			GxPath path1 = paths[i];
			for (int j = i + 1; j < paths.length; j++) {
				GxPath path2 = paths[j];
				boolean isPath1Ancestor = path1.isAncestorOf(path2, false);
				boolean isPath2Ancestor = path2.isAncestorOf(path1, false);
				if (isPath1Ancestor || isPath2Ancestor) {
					if (isPath1Ancestor) return new GxPath[] {path1, path2};
					if (isPath2Ancestor) return new GxPath[] {path2, path1};
				}
			}
		}
		return null;
	}
}
