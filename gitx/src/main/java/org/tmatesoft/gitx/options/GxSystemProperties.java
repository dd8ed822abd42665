/*
 * Reads option values from a Properties object, by default the JVM system properties, under keys
 * prefixed with "gx.", and falls back to a separately supplied set of defaults. Options are split
 * into six sections (core, module, ref wildcard, and pull, push and sync actions), each an Options
 * view that adds its own key segment before the option name. All six views share one Properties
 * object, so a write through any section lands directly in it. Typed reads and writes go through
 * GxTypeParser, which works on the string accessors of each view.
 */
package org.tmatesoft.gitx.options;

import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.gitx.config.GxRawOptions;
import org.tmatesoft.gitx.config.GxTypeParser;
import org.tmatesoft.util.error.GxException;
import org.tmatesoft.util.error.GxNotImplementedException;

public class GxSystemProperties implements GxDefaults {
    private static final String PREFIX = "gx.";

    /**
     * The shared instance wraps the live object returned by System.getProperties, so values
     * written through its sections change the JVM's system properties.
     */
    private static final GxSystemProperties INSTANCE = new GxSystemProperties(System.getProperties(), GxRuntimeDefaults.getInstance());

    public static GxSystemProperties getInstance() {
        return INSTANCE;
    }

    private final Options coreOptions;

    private final Options moduleOptions;
    private final Options refWildcardOptions;
    private final Options pullActionOptions;
    private final Options pushActionOptions;
    private final Options syncActionOptions;

    public GxSystemProperties(@NotNull Properties properties, @NotNull GxDefaults defaults) {
        // Core options use the bare prefix, so option "x" is read from "gx.x", while a pull option
        // "x" is read from "gx.pull.x".
        coreOptions = new Options(PREFIX, properties, defaults.getCoreOptions());
        moduleOptions = new Options(PREFIX + "module.", properties, defaults.getModuleOptions());
        refWildcardOptions = new Options(PREFIX + "ref.", properties, defaults.getRefWildcardOptions());
        pullActionOptions = new Options(PREFIX + "pull.", properties, defaults.getRefActionOptions(GxRefAction.Type.PULL));
        pushActionOptions = new Options(PREFIX + "push.", properties, defaults.getRefActionOptions(GxRefAction.Type.PUSH));
        syncActionOptions = new Options(PREFIX + "sync.", properties, defaults.getRefActionOptions(GxRefAction.Type.SYNC));
    }

    @NotNull
    @Override
    public GxOptions getCoreOptions() {
        return coreOptions;
    }

    @NotNull
    @Override
    public GxOptions getModuleOptions() {
        return moduleOptions;
    }

    @NotNull
    @Override
    public GxOptions getRefWildcardOptions() {
        return refWildcardOptions;
    }

    @NotNull
    @Override
    public GxOptions getRefActionOptions(@NotNull GxRefAction.Type type) {
        // Each ref action type has its own section; the default branch throws for any type not
        // handled here.
        switch (type) {
            case PUSH:
                return pushActionOptions;
            case PULL:
                return pullActionOptions;
            case SYNC:
                return syncActionOptions;
            default:
                throw new GxException("Unknown ref action type %s", type);
        }
    }

    /**
     * One section's view: the stored prefix is joined to every option name before the Properties
     * object is touched, and defaults are kept only for getDefaults.
     */
    private static class Options implements GxRawOptions {
        @NotNull
        private final GxOptions defaults;

        @NotNull
        private final Properties properties;

        @NotNull
        private final String prefix;

        public Options(@NotNull String prefix, @NotNull Properties properties, @NotNull GxOptions defaults) {
            this.defaults = defaults;
            this.properties = properties;
            this.prefix = prefix;
        }

        @NotNull
        @Override
        public GxOptions getDefaults() {
            return defaults;
        }

        @Nullable
        @Override
        public String getString(@NotNull String option) {
            // Returns null when no property exists under the prefixed key.
            return properties.getProperty(prefix + option);
        }

        @Override
        public void setString(@NotNull String option, @Nullable String value) {
            // A null value removes the property, since Properties rejects null values.
            if (value == null) {
                properties.remove(prefix + option);
            } else {
                properties.setProperty(prefix + option, value);
            }
        }

        /**
         * When the property is absent this returns a one-element list holding null, not an empty
         * list.
         */
        @NotNull
        @Override
        public List<String> getStringList(@NotNull String option) {
            // a system property holds a single value
            return Collections.singletonList(getString(option));
        }

        /**
         * An empty list changes nothing, so any earlier value stays in place.
         */
        @Override
        public void setStringList(@NotNull String option, @NotNull List<String> values) {
            // each value overwrites the previous one, so only the last is kept
            for (String value : values) {
                setString(option, value);
            }
        }

        @NotNull
        @Override
        public <T> GxOptionsEditor set(@NotNull GxOption<T> option, @Nullable T value) throws GxException {
            // The parser is chosen by the option's type and receives this section with the bare
            // option name; the prefix is added only inside this class's string accessors.
            GxTypeParser.getParser(option.getType())
                    .set(this, option.getName(), value);

            // Returning this lets callers chain several set calls before commit.
            return this;
        }

        @Override
        public void delete() throws GxException {
            throw new GxNotImplementedException("Unable to remove system properties");
        }

        @NotNull
        @Override
        public GxOptions commit() throws GxException {
            // Writes are already applied to the Properties object as they happen, so there is
            // nothing to flush and the same view is returned.
            return this;
        }

        @Nullable
        @Override
        public <T> T getNoDefault(@NotNull GxOption<T> option) throws GxException {
            // The last argument is null and the defaults are not passed in, so this read does not
            // consult getDefaults.
            return GxTypeParser.getParser(option.getType())
                    .get(this, option.getName(), option.getType(), null);
        }
    }
}
