/*
 * Records one new module in the repository's configuration. The constructor fixes the parent
 * repository, ref spec, module URL and module path, with defaults of two-way sync, NEVER squash
 * and SUBTREE merge. Setters override these and must be called before run(). run() opens an
 * options editor, adds the module to the parent-side ref and sets its URL, path, subtree and
 * excludes. It then sets a PULL or SYNC action toward the module-side ref with the pull squash and
 * merge settings, adds push settings unless pull-only, commits the module editor and applies the
 * options.
 */
package org.tmatesoft.gitx.cli;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.git.ref.GxRefSpec;
import org.tmatesoft.git.util.GxPath;
import org.tmatesoft.git.util.GxUrl;
import org.tmatesoft.gitx.GxRepository;
import org.tmatesoft.gitx.options.GxModuleOptionsEditor;
import org.tmatesoft.gitx.options.GxRefAction;
import org.tmatesoft.gitx.options.GxRefActionOptionsEditor;
import org.tmatesoft.gitx.options.GxRepositoryOptionsEditor;
import org.tmatesoft.gitx.options.GxSquashRule;
import org.tmatesoft.gitx.options.ref.GxMergeType;
import org.tmatesoft.util.event.GxProgressMonitor;

public class GxCommandLineAddModule {

	@NotNull
	private final GxRepository repository;

	@NotNull
	private final GxRefSpec refSpec;

	@NotNull
	private final GxUrl moduleRepositoryUrl;

	private final GxPath modulePath;

	@Nullable
	private GxPath subtree;

	@Nullable
	private List<String> excludePaths;

	private boolean pullOnly;

	@NotNull
	private GxSquashRule squashRule;

	@NotNull
	private GxMergeType mergeType;

	public GxCommandLineAddModule(@NotNull GxRepository repository, @NotNull GxRefSpec refSpec, @NotNull GxUrl moduleRepositoryUrl, @NotNull GxPath modulePath)
	{
		this.repository = repository;
		this.refSpec = refSpec;
		this.moduleRepositoryUrl = moduleRepositoryUrl;
		this.modulePath = modulePath;

		// Defaults for callers that skip the setters; GxAddModuleCommand always calls setPullOnly,
		// setSquashRule and setMergeType, replacing all three.
		this.pullOnly = false;
		this.squashRule = GxSquashRule.NEVER;
		this.mergeType = GxMergeType.SUBTREE;
	}

	public void setSubtree(@Nullable GxPath subtree)
	{
		this.subtree = subtree;
	}

	public void setExcludePaths(@Nullable List<String> excludePaths)
	{
		this.excludePaths = excludePaths;
	}

	public void setPullOnly(boolean pullOnly)
	{
		this.pullOnly = pullOnly;
	}

	public void setSquashRule(@NotNull GxSquashRule squashRule)
	{
		this.squashRule = squashRule;
	}

	public void setMergeType(@NotNull GxMergeType mergeType)
	{
		this.mergeType = mergeType;
	}

	public void run()
	{
		// try-with-resources closes the editor after apply, and also when any step throws.
		try(GxRepositoryOptionsEditor optionsEditor = repository.createOptionsEditor()) {
			String refInRepository = refSpec.getRepositoryPart();
			GxModuleOptionsEditor optionsModuleEditor = optionsEditor.addModuleToRef(refInRepository);
			optionsModuleEditor.setUrl(moduleRepositoryUrl);
			optionsModuleEditor.setPath(modulePath);
			optionsModuleEditor.setSubtree(subtree);
			if (excludePaths != null) {
				// The list is stored as one newline-separated string, e.g. ["*.iso", "/build"]
				// becomes "*.iso\n/build"; an empty list is written as an empty string, while null
				// leaves the setting untouched.
				optionsModuleEditor.setExcludePath(String.join("\n", excludePaths));
			}
			// The action targets the module-side ref; pull-only gives PULL, otherwise SYNC, and
			// the pull settings carry the chosen squash rule and merge type.
			GxRefActionOptionsEditor actionEditor = optionsModuleEditor.ifRef(refSpec.getRepositoryPart())
					.setRefAction(new GxRefAction(pullOnly ? GxRefAction.Type.PULL : GxRefAction.Type.SYNC, refSpec.getModulePart()))
					.ifAnyRef().pull()
					.setSquashRule(squashRule)
					.setMergeStrategy(mergeType);
			if (!pullOnly) {
				// Push settings are added only for two-way modules, and they never squash whatever
				// squash rule was chosen for pulls.
				actionEditor.ifAnyRef().push().squashNever();
			}
			// The module edits are committed before apply, which then runs with a new progress
			// monitor.
			optionsModuleEditor.commit();

			optionsEditor.apply(GxProgressMonitor.newMonitor());
		}
	}

}
