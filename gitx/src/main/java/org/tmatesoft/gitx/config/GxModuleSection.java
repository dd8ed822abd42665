/*
 * Exposes a "module" config section as an editable set of module options, with nested editors for
 * options scoped to one ref wildcard (RefOptions) and for one action type under that wildcard
 * (RefActionOptions). Each nested editor keeps its parent and forwards ifRef, getRefActionOptions
 * and apply upward, so every change lands in the same module section and apply always runs the
 * module's applier. Defaults come from the GxDefaults passed in, split per level: module, ref
 * wildcard and ref action. Editors are built anew on each request and are not cached.
 */
package org.tmatesoft.gitx.config;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.gitx.options.GxDefaults;
import org.tmatesoft.gitx.options.GxModuleOptions;
import org.tmatesoft.gitx.options.GxModuleOptionsEditor;
import org.tmatesoft.gitx.options.GxOption;
import org.tmatesoft.gitx.options.GxOptions;
import org.tmatesoft.gitx.options.GxRefAction;
import org.tmatesoft.gitx.options.GxRefActionOptionsEditor;
import org.tmatesoft.gitx.options.GxRefPairOptions;
import org.tmatesoft.gitx.options.GxRefWildcardOptions;
import org.tmatesoft.gitx.options.GxRefWildcardOptionsEditor;
import org.tmatesoft.gitx.options.ref.GxRefKeyValueRule;
import org.tmatesoft.gitx.options.ref.GxRefValueRule;
import org.tmatesoft.gitx.options.ref.GxRefWildcard;
import org.tmatesoft.util.error.GxException;
import org.tmatesoft.util.event.GxProgressMonitor;

public class GxModuleSection
	extends GxSection<GxModuleSection>
	implements GxModuleOptionsEditor
{
	@NotNull
	private final Consumer<GxProgressMonitor> applier;
	@NotNull
	private final GxDefaults defaults;

	public GxModuleSection(@NotNull Consumer<GxProgressMonitor> applier,
	                       @NotNull GxConfig config,
	                       @Nullable String subsection,
	                       @NotNull GxDefaults defaults) {
		// The section is always named "module" with the given subsection, and module-level
		// defaults are taken from defaults.
		super(config, "module", subsection, GxOption.Category.MODULE, defaults.getModuleOptions());
		this.applier = applier;
		this.defaults = defaults;
	}

	public GxModuleSection(@NotNull GxConfig config,
	                       @Nullable String subsection,
	                       @NotNull GxDefaults defaults) {
		super(config, "module", subsection, GxOption.Category.MODULE, defaults.getModuleOptions());
		// Without an explicit applier, apply does nothing.
		this.applier = monitor -> {
			// empty
		};
		this.defaults = defaults;
	}

	@NotNull
	@Override
	protected GxModuleSection self() {
		return this;
	}

	@Override
	protected String generateName() {
		return generateSectionUUID();
	}

	@NotNull
	@Override
	public GxRefWildcardOptionsEditor ifRef(@NotNull GxRefWildcard refWildcard) {
		// A new editor is returned on each call; editors for the same wildcard are separate
		// objects.
		return new RefOptions(this, refWildcard, defaults);
	}

	@NotNull
	@Override
	public List<RefOptions> getAllRefOptions() {
		Set<GxRefWildcard> refWildcards = new LinkedHashSet<>();
		for (var option : GxOption.getAllOptions()) {
			if (option.hasCategory(GxOption.Category.REF)) {
				List<GxRefValueRule> rules = getValueRules(option.getName());
				for (GxRefValueRule rule : rules) {
					refWildcards.add(rule.getRefWildcard());
				}
			}
		}

		for (var type : GxRefAction.Type.values()) {
			List<GxRefKeyValueRule> rules = getKeyValueRules(type);
			for (GxRefKeyValueRule rule : rules) {
				refWildcards.add(rule.getRefWildcard());
			}
		}

		return refWildcards.stream()
				.map(refWc -> new RefOptions(this, refWc, defaults))
				.collect(Collectors.toList());
	}

	@Nullable
	@Override
	public GxRefPairOptions matchRef(@NotNull String ref) {
		// Returns whatever GxRefPairOptions.create gives for this ref against this section, which
		// may be null.
		return GxRefPairOptions.create(ref, this, defaults);
	}

	@Override
	public void apply(GxProgressMonitor monitor) {
		this.applier.accept(monitor);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// Any GxModuleOptions implementation can compare equal, not just another GxModuleSection;
		// the comparison is delegated to the typed equals(that) call, and hashCode uses the
		// matching getHashCode.
		if (!(o instanceof GxModuleOptions)) return false;

		GxModuleOptions that = (GxModuleOptions) o;

		return equals(that);
	}

	@Override
	public int hashCode() {
		return getHashCode();
	}

	/**
	 * Editor for options scoped to one ref wildcard in a module section. It keeps the full
	 * GxDefaults so each action editor can take its own per-type defaults.
	 */
	public static class RefOptions
		extends GxRefSection<GxModuleSection, RefOptions>
		implements GxRefWildcardOptionsEditor
	{
		private final GxDefaults defaults;

		public RefOptions(@NotNull GxModuleSection section, @NotNull GxRefWildcard refWildcard, GxDefaults defaults) {
			super(section, refWildcard, GxOption.Category.REF, defaults.getRefWildcardOptions());
			this.defaults = defaults;
		}

		@NotNull
		@Override
		protected RefOptions self() {
			return this;
		}

		@NotNull
		@Override
		public RefActionOptions getRefActionOptions(@NotNull GxRefAction.Type type) {
			// Each action type gets its own defaults from defaults.getRefActionOptions(type).
			return new RefActionOptions(this, type, defaults.getRefActionOptions(type));
		}

		@NotNull
		@Override
		public GxRefWildcardOptionsEditor ifRef(@NotNull GxRefWildcard refWildcard) {
			// Goes back to the module section, so the returned editor is a sibling wildcard rather
			// than one nested under this wildcard.
			return getSection().ifRef(refWildcard);
		}

		@Override
		public void delete() throws GxException {
			// After the wildcard's own options are deleted, the options of every action type for
			// this wildcard are cleared as well.
			super.delete();
			for (var type : GxRefAction.Type.values()) {
				getRefActionOptions(type).delete();
			}
		}

		@Override
		public void apply(GxProgressMonitor monitor) {
			// Runs the module section's applier.
			getSection().apply(monitor);
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (!(o instanceof GxRefWildcardOptions)) return false;

			GxRefWildcardOptions that = (GxRefWildcardOptions) o;

			return equals(that);
		}

		@Override
		public int hashCode() {
			return getHashCode();
		}
	}

	/**
	 * Editor for one action type under one wildcard; navigation and apply go to the parent
	 * RefOptions, which in turn defers to the module section.
	 */
	public static class RefActionOptions
		extends GxRefActionSection<GxModuleSection, RefOptions, RefActionOptions>
		implements GxRefActionOptionsEditor
	{
		public RefActionOptions(@NotNull RefOptions refSection, @NotNull GxRefAction.Type actionType, @NotNull GxOptions defaults) {
			super(refSection, actionType, GxOption.Category.REF_ACTION, defaults);
		}

		@NotNull
		@Override
		protected RefActionOptions self() {
			return this;
		}

		@NotNull
		@Override
		public GxRefActionOptionsEditor getRefActionOptions(@NotNull GxRefAction.Type refActionType) {
			// Switching action type goes through the parent, so the new editor stays bound to the
			// same wildcard.
			return getRefSection().getRefActionOptions(refActionType);
		}

		@NotNull
		@Override
		public GxRefWildcardOptionsEditor ifRef(@NotNull GxRefWildcard refWildcard) {
			return getRefSection().ifRef(refWildcard);
		}

		@Override
		public void apply(GxProgressMonitor monitor) {
			getRefSection().apply(monitor);
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (!(o instanceof GxOptions)) return false;

			GxOptions that = (GxOptions) o;

			return equals(that);
		}

		@Override
		public int hashCode() {
			return getHashCode();
		}
	}
}
