/*
 * Edits one section of a shared GxConfig, optionally with a subsection, and exposes it both as raw
 * strings and as typed options. String reads and writes go straight to the config, and list writes
 * unset the key first so the new values replace the old ones. Typed access goes through
 * GxTypeParser and is limited to options of this section's category. Rule helpers store ref rules
 * as raw strings in multi-valued keys, with key-value rules kept under the lower-cased action type
 * name. Commit renames the subsection to the name the subclass generates.
 */
package org.tmatesoft.gitx.config;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.gitx.options.GxOption;
import org.tmatesoft.gitx.options.GxOptions;
import org.tmatesoft.gitx.options.GxOptionsEditor;
import org.tmatesoft.gitx.options.GxRefAction;
import org.tmatesoft.gitx.options.ref.GxRefKeyValueRule;
import org.tmatesoft.gitx.options.ref.GxRefValueRule;
import org.tmatesoft.util.GxUtil;
import org.tmatesoft.util.error.GxException;

public abstract
class GxSection<T extends GxSection<T>>
        implements GxOptionsEditor, GxRawOptions {

    public static final String CORE = "core";
    public static final String MODULE = "module";
    public static final String MAPPING = "map";

    public static final String OBJECT = "object";
    public static final String PARENT = "parent";

    @NotNull
    private final GxConfig config;

    @NotNull
    private final String section;

    /**
     * This field is not final because renameSubsection changes it, and commit calls
     * renameSubsection; null stands for a section without a subsection.
     */
    @Nullable
    private String subsection;

    @NotNull
    private final GxOption.Category category;

    @NotNull
    private final GxOptions defaults;

    public
    GxSection(@NotNull GxConfig config,
              @NotNull String section, @Nullable String subsection,
              @NotNull GxOption.Category category,
              @NotNull GxOptions defaults) {
        this.config = config;
        this.section = section;
        this.subsection = subsection;
        this.category = category;
        this.defaults = defaults;
    }

    @NotNull
    public GxConfig getConfig() {
        return config;
    }

    @NotNull
    public String getSection() {
        return section;
    }

    @Nullable
    public String getSubsection() {
        return subsection;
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
    public List<GxRefValueRule> getValueRules(@NotNull String name) {
        // Each stored string is parsed into a rule, in the order the config returns them.
        return getConfig().getStringList(getSection(), getSubsection(), name)
                .stream()
                .map(GxRefValueRule::parse)
                .collect(Collectors.toList());
    }

    public void setValueRules(@NotNull String name,
                              @NotNull List<GxRefValueRule> rules) {
        List<String> values = rules.stream()
                .map(GxRefValueRule::getRawRule)
                .collect(Collectors.toList());
        // The key is unset first so the written list replaces the old values instead of adding to
        // them.
        getConfig().unset(getSection(), getSubsection(), name);
        getConfig().setStringList(
                getSection(), getSubsection(), name, values);
    }

    @NotNull
    public List<GxRefKeyValueRule> getKeyValueRules(@NotNull GxRefAction.Type type) {
        // The key name is the enum constant in lower case, using Locale.ROOT so the result does
        // not depend on the default locale; a Turkish locale, for instance, would lower-case "I"
        // to a dotless i.
        String name = type.name().toLowerCase(Locale.ROOT);
        return getConfig().getStringList(getSection(), getSubsection(), name)
                .stream()
                .map(GxRefKeyValueRule::parse)
                .collect(Collectors.toList());
    }

    public void setKeyValueRules(@NotNull GxRefAction.Type type,
                                 @NotNull List<GxRefKeyValueRule> rules) {
        String name = type.name().toLowerCase(Locale.ROOT);
        List<String> values = rules.stream()
                .map(GxRefKeyValueRule::getRawRule)
                .collect(Collectors.toList());
        getConfig().unset(getSection(), getSubsection(), name);
        getConfig().setStringList(
                getSection(), getSubsection(), name, values);
    }

    @Override
    public void delete() throws GxException {
        // This removes the whole section with all its keys, not only the keys of known options.
        unset();
    }

    public void unset() {
        config.unsetSection(section, getSubsection());
    }

    public void renameSubsection(@Nullable String subsection) {
        // The config is renamed using the old subsection name before the field is updated;
        // reversing these two steps would ask the config to rename from the new name.
        config.renameSubsection(section, this.subsection, subsection);
        this.subsection = subsection;
    }

    @Nullable
    @Override
    public String getString(@NotNull String name) {
        return config.getString(section, subsection, name);
    }

    @Override
    public void setString(@NotNull String name, @Nullable String value) {
        // A null value removes the key instead of storing an empty value.
        if (value == null) {
            config.unset(section, subsection, name);
        } else {
            config.setString(section, subsection, name, value);
        }
    }

    @NotNull
    @Override
    public List<String> getStringList(@NotNull String name) {
        return config.getStringList(section, subsection, name);
    }

    @Override
    public void setStringList(@NotNull String name, @NotNull List<String> values) {
        config.unset(section, subsection, name);
        config.setStringList(section, subsection, name, values);
    }

    @Nullable
    @Override
    public <V> V getNoDefault(@NotNull GxOption<V> option) throws GxException {
        // Options outside this section's category read as unset rather than raising an error.
        if (!option.hasCategory(category)) {
            return null;
        }
        return GxTypeParser.getParser(option.getType())
                .<GxSection<?>, V>get(
                        this,
                        option.getName(),
                        option.getType(),
                        null);
    }

    @NotNull
    @Override
    public <V> T set(@NotNull GxOption<V> option, @Nullable V value) throws GxException {
        // Options of another category are skipped without error, and self is still returned.
        if (option.hasCategory(category)) {
            GxTypeParser.getParser(option.getType())
                    .set(this, option.getName(), value);
        }
        return self();
    }

    @NotNull
    public String generateSectionUUID() {
        // derived from the section content without the subsection name
        byte[] data = toConfig(false)
                .toCanonicalText().getBytes(StandardCharsets.UTF_8);
        // Because the subsection is left out, two sections holding identical keys and values yield
        // the same UUID, whatever their subsection names are.
        return GxUtil.uuid(data).toString();
    }

    @NotNull
    private GxConfig toConfig(boolean withSubsection) {
        // When withSubsection is false, the copy is written with no subsection, while values are
        // still read from the real subsection.
        String subsection = withSubsection ? getSubsection() : null;
        GxConfig config = GxConfig.newEmptyConfig();
        // Every key of this section is copied into a fresh empty config, so the result holds
        // nothing else from the shared config.
        for (String name : getConfig().getNames(getSection(), getSubsection())) {
            List<String> values = getConfig().getStringList(getSection(), getSubsection(), name);
            config.setStringList(getSection(), subsection, name, values);
        }
        return config;
    }

    @Override
    public
    String toString() {
        // The text form includes the subsection, unlike the copy used for the UUID.
        return toConfig(true).toText();
    }

    @Override
    public
    boolean equals(Object object) {
        if (this == object) return true;
        if (!(object instanceof GxOptions)) return false;
        GxOptions o = (GxOptions) object;
        return this.equals(o);
    }

    @Override
    public
    int hashCode() {
        return this.getHashCode();
    }

    @Nullable
    protected abstract String generateName();

    protected abstract T self();

    @NotNull
    @Override
    public T commit() throws GxException {
        // The subsection is renamed in the shared config to whatever generateName returns; a null
        // result leaves the section without a subsection.
        renameSubsection(generateName());
        return self();
    }
}
