/*
 * Presents the option values that apply to one ref wildcard inside an underlying section, as if
 * they formed a section of their own. Each key of the underlying section holds value rules that
 * pair a wildcard with a value. Reads filter those rules down to this view's wildcard. Writes
 * rebuild the list, keeping the rules of other wildcards and appending new ones for this wildcard.
 * Typed option access goes through GxTypeParser and is limited to options of this view's category,
 * and commit delegates to the shared section.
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
import org.tmatesoft.gitx.options.ref.GxRefValueRule;
import org.tmatesoft.gitx.options.ref.GxRefWildcard;
import org.tmatesoft.util.error.GxException;

/**
 * T is the owning section type and S is the concrete subclass, which set and commit return so that
 * calls can chain.
 */
public abstract
class GxRefSection<T extends GxSection<T>, S extends GxRefSection<T, S>>
        implements GxOptionsEditor, GxRawOptions {

    @NotNull
    private final T section;

    @NotNull
    private final GxRefWildcard refWildcard;

    @NotNull
    private final GxOption.Category category;

    @NotNull
    private final GxOptions defaults;

    public
    GxRefSection(@NotNull T section,
                 @NotNull GxRefWildcard refWildcard,
                 @NotNull GxOption.Category category,
                 @NotNull GxOptions defaults) {

        this.section = section;
        this.refWildcard = refWildcard;
        this.category = category;
        this.defaults = defaults;
    }

    @NotNull
    public T getSection() {
        return section;
    }

    @NotNull
    public GxRefWildcard getRefWildcard() {
        return refWildcard;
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

    /**
     * Subclasses return themselves, so set and commit can hand back the concrete type without a
     * cast.
     */
    protected abstract S self();

    @Nullable
    @Override
    public String getString(@NotNull String name) {
        // Only the first rule whose wildcard equals this view's wildcard counts, and the result is
        // null when none match; for example, rules [a->1, b->2, b->3] read for b give "2".
        return section.getValueRules(name)
                .stream()
                .filter(rule -> rule.getRefWildcard().equals(refWildcard))
                .findFirst()
                .map(GxRefValueRule::getValue)
                .orElse(null);
    }

    @Override
    public void setString(@NotNull String name, @Nullable String value) {
        // keep rules of other wildcards, replace the ones of this wildcard
        List<GxRefValueRule> rules = new ArrayList<>();
        for (GxRefValueRule rule : section.getValueRules(name)) {
            if (!rule.getRefWildcard().equals(refWildcard)) {
                rules.add(rule);
            }
        }
        // A null value only drops this wildcard's rules and leaves the rules of other wildcards in
        // place.
        if (value != null) {
            rules.add(new GxRefValueRule(refWildcard, value));
        }
        // The new rule is placed after all kept rules, so the order of rules in the config can
        // change even when the value is rewritten unchanged.
        section.setValueRules(name, rules);
    }

    @NotNull
    @Override
    public List<String> getStringList(@NotNull String name) {
        return section.getValueRules(name)
                .stream()
                .filter(rule -> rule.getRefWildcard().equals(refWildcard))
                .map(GxRefValueRule::getValue)
                .collect(Collectors.toList());
    }

    @Override
    public void setStringList(@NotNull String name, @NotNull List<String> values) {
        // This is the same rebuild as setString, but each given value becomes its own rule; an
        // empty list removes all of this wildcard's rules for the key.
        List<GxRefValueRule> rules = new ArrayList<>();
        for (GxRefValueRule rule : section.getValueRules(name)) {
            if (!rule.getRefWildcard().equals(refWildcard)) {
                rules.add(rule);
            }
        }
        for (String value : values) {
            rules.add(new GxRefValueRule(refWildcard, value));
        }
        section.setValueRules(name, rules);
    }

    @Nullable
    @Override
    public <V> V getNoDefault(@NotNull GxOption<V> option) throws GxException {
        // Options outside this view's category read as unset here instead of failing.
        if (!option.hasCategory(category)) {
            return null;
        }
        return GxTypeParser.getParser(option.getType())
                .<GxRefSection<?, ?>, V>get(
                        this,
                        option.getName(),
                        option.getType(),
                        null);
    }

    @NotNull
    @Override
    public <V> S set(@NotNull GxOption<V> option,
                     @Nullable V value) throws GxException {

        // Options outside the category are ignored without error, yet self is still returned so
        // chaining continues.
        if (option.hasCategory(category)) {
            GxTypeParser.getParser(option.getType())
                    .set(this, option.getName(), value);
        }
        return self();
    }

    @Override
    public void delete() throws GxException {
        // Setting each option to null clears only this wildcard's rules for options of this
        // category; other wildcards' rules and the section itself stay.
        for (GxOption<?> option : GxOption.getAllOptions()) {
            set(option, null);
        }
    }

    @NotNull
    @Override
    public S commit() throws GxException {
        // Writes land in the shared section, so this commits the whole section, including changes
        // made through other wildcards.
        section.commit();
        return self();
    }
}
