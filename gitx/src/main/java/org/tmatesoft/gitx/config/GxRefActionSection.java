/*
 * Edits the options of one ref action type for one ref wildcard by storing them as key-value rules
 * in the owning section's per-type rule list. Reads filter that list by wildcard and by key,
 * ignoring case. Writes rebuild the whole list, dropping the matching rules and appending new
 * ones, then store it back with setKeyValueRules. Typed get and set go through GxTypeParser on top
 * of these string methods, and commit is delegated to the section.
 */
package org.tmatesoft.gitx.config;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.gitx.options.GxOption;
import org.tmatesoft.gitx.options.GxOptions;
import org.tmatesoft.gitx.options.GxOptionsEditor;
import org.tmatesoft.gitx.options.GxRefAction;
import org.tmatesoft.gitx.options.ref.GxRefKeyValueRule;
import org.tmatesoft.gitx.options.ref.GxRefWildcard;
import org.tmatesoft.util.error.GxException;

public abstract class GxRefActionSection<T extends GxSection<T>, R extends GxRefSection<T, R>, S extends GxRefActionSection<T, R, S>>
		implements GxRawOptions, GxOptionsEditor
{
	@NotNull
	private final R refSection;
	@NotNull
	private final GxRefAction.Type type;
	@NotNull
	private final GxOption.Category category;
	@NotNull
	private final GxOptions defaults;

	public GxRefActionSection(@NotNull R refSection,
							  @NotNull GxRefAction.Type type,
							  @NotNull GxOption.Category category,
							  @NotNull GxOptions defaults) {
		this.refSection = refSection;
		this.type = type;
		this.category = category;
		this.defaults = defaults;
	}

	@NotNull
	public T getSection() {
		return refSection.getSection();
	}

	@NotNull
	public R getRefSection() {
		return refSection;
	}

	@NotNull
	public GxRefWildcard getRefWildcard() {
		return getRefSection().getRefWildcard();
	}

	@NotNull
	public GxRefAction.Type getRefActionType() {
		return type;
	}

	@NotNull
	public GxOption.Category getCategory() {
		return category;
	}

	@NotNull
	@Override
	public GxOptions getDefaults() {
		return defaults;
	}

	@NotNull
	protected abstract S self();

	@Nullable
	@Override
	public String getString(@NotNull String option) {
		// Returns the value of the first rule whose wildcard equals this one and whose key matches
		// ignoring case, or null when there is none.
		return getSection().getKeyValueRules(type).stream()
				.filter(rule -> rule.getRefWildcard().equals(getRefWildcard()))
				.filter(rule -> option.equalsIgnoreCase(rule.getKey()))
				.findFirst()
				.map(GxRefKeyValueRule::getValue)
				.orElse(null);
	}

	@Override
	public void setString(@NotNull String option, @Nullable String value) {
		// Copies every rule except those for this wildcard and key, which removes the old value
		// while rules for other wildcards keep their order.
		List<GxRefKeyValueRule> newRules = new ArrayList<>();
		for (var rule : getSection().getKeyValueRules(type)) {
			if (!rule.getRefWildcard().equals(getRefWildcard()) || !option.equalsIgnoreCase(rule.getKey())) {
				newRules.add(rule);
			}
		}

		// A null value only removes the option; otherwise the new rule goes at the end. Example:
		// with rules [A:k=1, B:k=2], setting k=3 on A gives [B:k=2, A:k=3].
		if (value != null) {
			var newRule = new GxRefKeyValueRule(getRefWildcard(), option, value);
			newRules.add(newRule);
		}

		getSection().setKeyValueRules(type, newRules);
	}

	@NotNull
	@Override
	public List<String> getStringList(@NotNull String option) {
		return getSection().getKeyValueRules(type).stream()
				.filter(rule -> rule.getRefWildcard().equals(getRefWildcard()))
				.filter(rule -> option.equalsIgnoreCase(rule.getKey()))
				.map(GxRefKeyValueRule::getValue)
				.collect(Collectors.toList());
	}

	@Override
	public void setStringList(@NotNull String option, @NotNull List<String> values) {
		List<GxRefKeyValueRule> newRules = new ArrayList<>();
		for (var rule : getSection().getKeyValueRules(type)) {
			if (!rule.getRefWildcard().equals(getRefWildcard()) || !option.equalsIgnoreCase(rule.getKey())) {
				newRules.add(rule);
			}
		}

		// An empty list removes the option entirely. Each value becomes its own rule in list
		// order, which is the order getStringList returns.
		for (var value : values) {
			var newRule = new GxRefKeyValueRule(getRefWildcard(), option, value);
			newRules.add(newRule);
		}

		getSection().setKeyValueRules(type, newRules);
	}

	@Nullable
	@Override
	public <V> V getNoDefault(@NotNull GxOption<V> option) throws GxException {
		// Options outside this editor's category read as null rather than failing.
		if (!option.hasCategory(category)) {
			return null;
		}
		return GxTypeParser.getParser(option.getType()).get(this, option.getName(), option.getType(), null);
	}

	@NotNull
	@Override
	public <V> S set(@NotNull GxOption<V> option, @Nullable V value) throws GxException {
		// Setting an option outside the category is silently ignored, but self is still returned
		// for chaining.
		if (option.hasCategory(category)) {
			GxTypeParser.getParser(option.getType()).set(this, option.getName(), value);
		}

		return self();
	}

	@Override
	public void delete() throws GxException {
		// Sets every known option to null; set skips those outside this category, so only
		// in-category options are removed.
		for (var option : GxOption.getAllOptions()) {
			set(option, null);
		}
	}

	@NotNull
	@Override
	public S commit() throws GxException {
		// Commit is delegated to the owning section, which holds all the rule lists.
		getSection().commit();
		return self();
	}
}
