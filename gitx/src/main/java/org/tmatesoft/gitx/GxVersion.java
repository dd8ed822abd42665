/*
 * Holds the library, product and support details (name, version, build number and time, support
 * email and tracker) as sections of a GxConfig, filled from the jar manifest, a Properties object
 * or another config. Each value is described by an Option that ties a config section and name to a
 * manifest property key and a default; OPTIONS lists them and drives every conversion. The
 * singleton is read once from the manifest of the jar containing this class, falling back to
 * defaults when there is no jar or reading fails. Values missing from the config fall back to the
 * Option default on read. compareLibraryVersionTo orders versions by their numeric parts, then
 * suffix, then build number.
 */
package org.tmatesoft.gitx;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jgit.lib.PersonIdent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.gitx.config.GxConfig;
import org.tmatesoft.util.error.GxException;

public class GxVersion {
    public static final String LIBRARY_SECTION = "library";
    public static final String PRODUCT_SECTION = "product";
    public static final String SUPPORT_SECTION = "support";

    public static final String NAME_OPTION = "name";
    public static final String VERSION_OPTION = "version";
    public static final String BUILD_NUMBER_OPTION = "build";
    public static final String BUILD_TIME_OPTION = "timestamp";

    public static final String EMAIL_OPTION = "email";
    public static final String TRACKER_OPTION = "tracker";

    public static final String LIBRARY_NAME_PROPERTY = "Library-Name";
    public static final String LIBRARY_VERSION_PROPERTY = "Library-Version";
    public static final String LIBRARY_BUILD_TIME_PROPERTY = "Library-Build-Time";
    public static final String LIBRARY_BUILD_NUMBER_PROPERTY = "Library-Build-Number";

    public static final String PRODUCT_NAME_PROPERTY = "Product-Name";
    public static final String PRODUCT_VERSION_PROPERTY = "Product-Version";
    public static final String PRODUCT_BUILD_TIME_PROPERTY = "Product-Build-Time";
    public static final String PRODUCT_BUILD_NUMBER_PROPERTY = "Product-Build-Number";

    public static final String ISSUES_TRACKER_URL_PROPERTY = "Issues-Tracker-URL";
    public static final String SUPPORT_EMAIL_PROPERTY = "Support-Email";

    public static final String DEFAULT_LIBRARY_NAME = "gitx";
    public static final String DEFAULT_PRODUCT_NAME = "Git X-Modules";
    public static final String DEFAULT_LIBRARY_VERSION = "1.0.0-SNAPSHOT";
    public static final String DEFAULT_PRODUCT_VERSION = "1.0.0-SNAPSHOT";

    public static final String DEFAULT_EMAIL = "support@vendor.example";
    public static final String DEFAULT_TRACKER = "https://issues.vendor.example/issues/GF";

    public static final Option LIBRARY_NAME_OPTION = new Option(LIBRARY_SECTION, NAME_OPTION,
            LIBRARY_NAME_PROPERTY, DEFAULT_LIBRARY_NAME);
    public static final Option LIBRARY_VERSION_OPTION = new Option(LIBRARY_SECTION, VERSION_OPTION,
            LIBRARY_VERSION_PROPERTY, DEFAULT_LIBRARY_VERSION);
    public static final Option LIBRARY_BUILD_NUMBER_OPTION = new Option(LIBRARY_SECTION, BUILD_NUMBER_OPTION,
            LIBRARY_BUILD_NUMBER_PROPERTY, null);
    public static final Option LIBRARY_BUILD_TIME_OPTION = new Option(LIBRARY_SECTION, BUILD_TIME_OPTION,
            LIBRARY_BUILD_TIME_PROPERTY, null);
    public static final Option PRODUCT_NAME_OPTION = new Option(PRODUCT_SECTION, NAME_OPTION,
            PRODUCT_NAME_PROPERTY, DEFAULT_PRODUCT_NAME);
    public static final Option PRODUCT_VERSION_OPTION = new Option(PRODUCT_SECTION, VERSION_OPTION,
            PRODUCT_VERSION_PROPERTY, DEFAULT_PRODUCT_VERSION);
    public static final Option PRODUCT_BUILD_NUMBER_OPTION = new Option(PRODUCT_SECTION, BUILD_NUMBER_OPTION,
            PRODUCT_BUILD_NUMBER_PROPERTY, null);
    public static final Option PRODUCT_BUILD_TIME_OPTION = new Option(PRODUCT_SECTION, BUILD_TIME_OPTION,
            PRODUCT_BUILD_TIME_PROPERTY, null);
    public static final Option SUPPORT_EMAIL_OPTION = new Option(SUPPORT_SECTION, EMAIL_OPTION,
            SUPPORT_EMAIL_PROPERTY, DEFAULT_EMAIL);
    public static final Option SUPPORT_TRACKER_OPTION = new Option(SUPPORT_SECTION, TRACKER_OPTION,
            ISSUES_TRACKER_URL_PROPERTY, DEFAULT_TRACKER);

    /**
     * Drives addMissingOptions, fromProperties and toProperties; an Option not added here is
     * ignored by all three even though its getter still returns its default.
     */
    private static final List<Option> OPTIONS = new ArrayList<>();

    static {
        OPTIONS.add(LIBRARY_NAME_OPTION);
        OPTIONS.add(LIBRARY_VERSION_OPTION);
        OPTIONS.add(LIBRARY_BUILD_NUMBER_OPTION);
        OPTIONS.add(LIBRARY_BUILD_TIME_OPTION);
        OPTIONS.add(PRODUCT_NAME_OPTION);
        OPTIONS.add(PRODUCT_VERSION_OPTION);
        OPTIONS.add(PRODUCT_BUILD_NUMBER_OPTION);
        OPTIONS.add(PRODUCT_BUILD_TIME_OPTION);
        OPTIONS.add(SUPPORT_EMAIL_OPTION);
        OPTIONS.add(SUPPORT_TRACKER_OPTION);
    }

    // Must be created after OPTIONS is filled, otherwise the manifest values are ignored
    private static final GxVersion INSTANCE = createFromJarManifest();

    /**
     * Used when the manifest cannot be read: starts from an empty config and fills each option
     * with its default.
     */
    private GxVersion() {
        this.config = GxConfig.newEmptyConfig();
        addMissingOptions();
    }

    /**
     * Writes each option's default only where the config has no value, so values already present,
     * including those read from properties, are kept.
     */
    private void addMissingOptions() {
        for (Option option : OPTIONS) {
            String value = config.getString(option.section, null, option.name);
            if (value == null) {
                config.setString(option.section, null, option.name, option.defaultValue);
            }
        }
    }

    /**
     * Works on a copy, so later changes to the caller's config, or the defaults added here, never
     * touch the argument.
     */
    private GxVersion(@NotNull GxConfig config) {
        this.config = config.copy();
        addMissingOptions();
    }

    @NotNull
    private final GxConfig config;

    /**
     * The config is copied again by the private constructor, so the caller keeps no link to the
     * stored config.
     */
    public static GxVersion fromConfig(@NotNull GxConfig config) {
        return new GxVersion(config.copy());
    }

    /**
     * Any GxException while reading or converting the manifest yields a version made only of
     * defaults rather than failing class initialisation.
     */
    @NotNull
    private static GxVersion createFromJarManifest() {
        try {
            Properties properties = new Properties();
            readManifest(properties);
            return fromProperties(properties);
        } catch (GxException e) {
            return new GxVersion();
        }
    }

    /**
     * Copies every main manifest attribute into the properties under its attribute name, for
     * example Library-Version, which fromProperties then looks up.
     */
    private static void readManifest(@NotNull Properties properties) {
        final Manifest manifest = loadJarManifest();

        final Attributes attr = manifest.getMainAttributes();
        if (attr != null) {
            for (Object key : attr.keySet()) {
                properties.put(key.toString(), attr.get(key));
            }
        }
    }

    /**
     * For each option the property value wins, otherwise its default; for example a missing
     * Library-Version gives the default version, while a missing Library-Build-Number leaves the
     * option unset because its default is null.
     */
    public static GxVersion fromProperties(@NotNull Properties properties) {
        final GxConfig config = GxConfig.newEmptyConfig();

        for (Option option : OPTIONS) {
            String value = properties.getProperty(option.property, option.defaultValue);
            if (value != null) {
                config.setString(option.section, null, option.name, value);
            }
        }

        return new GxVersion(config);
    }

    /**
     * Finds the manifest of the jar this class was loaded from by asking for the URL of its own
     * class file.
     */
    private static Manifest loadJarManifest() {
        final String className = GxVersion.class.getSimpleName() + ".class";
        final String classPath = GxVersion.class.getResource(className).toExternalForm();

        final Manifest manifest = new Manifest();

        // A class loaded from a directory or other non-jar location yields an empty manifest, so
        // every option gets its default.
        if (!classPath.startsWith("jar:")) {
            return manifest;
        }

        // Keeps everything up to and including the last "!" and appends the manifest path; for
        // example "jar:file:/a/x.jar!/org/tmatesoft/gitx/GxVersion.class" becomes
        // "jar:file:/a/x.jar!/META-INF/MANIFEST.MF".
        final String manifestPath = classPath.substring(0, classPath.lastIndexOf("!") + 1) + "/META-INF/MANIFEST.MF";

        InputStream is = null;
        try {
            final URL manifestURL = new URL(manifestPath);
            is = manifestURL.openStream();
            if (is != null) {
                manifest.read(is);
            }
        } catch (IOException e) {
            // A manifest that cannot be opened or read is treated as empty instead of raising an
            // error.
            return manifest;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }

        return manifest;
    }

    /**
     * Returns the shared manifest-based instance created once at class initialisation.
     */
    public static GxVersion getInstance() {
        return INSTANCE;
    }

    @NotNull
    public GxConfig getConfig() {
        // Returns a copy so callers cannot change this version's stored values.
        return config.copy();
    }

    @NotNull
    public String getLibraryName() {
        return get(LIBRARY_NAME_OPTION);
    }

    /**
     * Falls back to the option default when the config has no value, which also covers versions
     * built by fromConfig from a partial config.
     */
    private String get(Option option) {
        String value = config.getString(option.section, null, option.name);
        if (value == null) {
            return option.defaultValue;
        }
        return value;
    }

    @NotNull
    public String getLibraryVersion() {
        return get(LIBRARY_VERSION_OPTION);
    }

    @Nullable
    public String getLibraryBuildNumber() {
        return get(LIBRARY_BUILD_NUMBER_OPTION);
    }

    @Nullable
    public String getLibraryBuildTime() {
        return get(LIBRARY_BUILD_TIME_OPTION);
    }

    @NotNull
    public String getProductVersion() {
        return get(PRODUCT_VERSION_OPTION);
    }

    @Nullable
    public String getProductBuildNumber() {
        return get(PRODUCT_BUILD_NUMBER_OPTION);
    }

    @Nullable
    public String getProductBuildTime() {
        return get(PRODUCT_BUILD_TIME_OPTION);
    }

    public String getIssueTrackerUrl() {
        return get(SUPPORT_TRACKER_OPTION);
    }

    @NotNull
    public PersonIdent getDefaultCommitter() {
        // Uses the product name and support email as the committer identity.
        return new PersonIdent(getProductName(), getSupportEmail());
    }

    @NotNull
    public String getProductName() {
        return get(PRODUCT_NAME_OPTION);
    }

    public String getSupportEmail() {
        return get(SUPPORT_EMAIL_OPTION);
    }

    @NotNull
    public Properties toProperties() {
        Properties properties = new Properties();
        toProperties(properties);
        return properties;
    }

    /**
     * Writes values under their manifest property names, the reverse of fromProperties, and skips
     * unset options such as a missing build time.
     */
    private void toProperties(@NotNull Properties properties) {
        for (Option option : OPTIONS) {
            String value = config.getString(option.section, null, option.name);
            if (value != null) {
                properties.put(option.property, value);
            }
        }
    }

    /**
     * Equality and hash both rest on the whole config, so two versions that differ only in build
     * time are unequal.
     */
    @Override
    public int hashCode() {
        return config.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        GxVersion otherVersion = (GxVersion) o;

        return config.equals(otherVersion.config);
    }

    @Override
    public String toString() {
        return config.toText();
    }

    /**
     * Positive when this library version is newer, negative when older, zero when equal; a null
     * argument counts as older than this one.
     */
    public int compareLibraryVersionTo(@Nullable GxVersion version) {
        if (version == null) {
            return 1;
        }

        final ParsedVersion thisVersion = ParsedVersion.parse(getLibraryVersion());
        final ParsedVersion otherVersion = ParsedVersion.parse(version.getLibraryVersion());

        // A version string that does not parse counts as older than any parsable one, and two
        // unparsable versions are equal.
        if (thisVersion == null) {
            return otherVersion == null ? 0 : -1;
        } else if (otherVersion == null) {
            return 1;
        }

        final int versionComparison = thisVersion.compareTo(otherVersion);
        if (versionComparison != 0) {
            return versionComparison;
        }

        // Build numbers are compared only when the parsed versions tie, for example "1.2.0" builds
        // "15" and "12" give 3.
        final int buildNumber = getBuildNumberValue(getLibraryBuildNumber());
        final int otherBuildNumber = getBuildNumberValue(version.getLibraryBuildNumber());

        return buildNumber - otherBuildNumber;
    }

    /**
     * Treats a missing or non-numeric build number as -1, so any numeric build number of zero or
     * more sorts above it.
     */
    private static int getBuildNumberValue(@Nullable String buildNumber) {
        if (buildNumber == null) {
            return -1;
        }

        try {
            return Integer.parseInt(buildNumber);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Links one config entry (section and name) to its manifest property key and default value; a
     * null default means the value may be absent.
     */
    private static class Option {
        private final String section;
        private final String name;
        private final String property;
        private final String defaultValue;

        private Option(String section, String name, String property, String defaultValue) {
            this.section = section;
            this.name = name;
            this.property = property;
            this.defaultValue = defaultValue;
        }
    }

    public static class ParsedVersion implements Comparable<ParsedVersion> {
        /**
         * Needs three dot-separated digit groups at the start and captures everything after them
         * as the suffix; "1.0.0-SNAPSHOT" gives 1, 0, 0 and "-SNAPSHOT", while "1.0" does not
         * match.
         */
        private static final Pattern PATTERN = Pattern.compile("(\\p{Digit}+)\\.(\\p{Digit}+)\\.(\\p{Digit}+)(.*)");

        @Nullable
        public static ParsedVersion parse(@NotNull String version) {
            Matcher matcher = PATTERN.matcher(version);
            if (!matcher.matches()) {
                return null;
            }

            try {
                int major = Integer.parseInt(matcher.group(1));
                int minor = Integer.parseInt(matcher.group(2));
                int maintenance = Integer.parseInt(matcher.group(3));

                String suffix = matcher.group(4);

                return new ParsedVersion(major, minor, maintenance, suffix);
            } catch (NumberFormatException e) {
                return null;
            }
        }

        private final int major;
        private final int minor;
        private final int maintenance;
        private final String suffix;

        public ParsedVersion(int major, int minor, int maintenance, String suffix) {
            this.major = major;
            this.minor = minor;
            this.maintenance = maintenance;
            this.suffix = suffix;
        }

        public int getMajor() {
            return major;
        }

        public int getMinor() {
            return minor;
        }

        public int getMaintenance() {
            return maintenance;
        }

        public String getSuffix() {
            return suffix;
        }

        /**
         * Compares major, minor and maintenance numerically in that order, and uses the suffix
         * only when all three are equal.
         */
        @Override
        public int compareTo(@Nullable ParsedVersion o) {
            if (o == null) {
                return 1;
            }

            if (major != o.major) {
                return major - o.major;
            }

            if (minor != o.minor) {
                return minor - o.minor;
            }

            if (maintenance != o.maintenance) {
                return maintenance - o.maintenance;
            }

            // A version with no suffix is ranked above one with a suffix, so "1.0.0-SNAPSHOT"
            // compares lower than "1.0.0".
            if (suffix.compareTo(o.suffix) != 0 && ("".equals(o.suffix) || "".equals(suffix))) {
                return "".equals(o.suffix) ? -1 : 1;
            }

            // When both suffixes are non-empty, plain string order decides, for example "-alpha"
            // sorts before "-beta".
            return suffix.compareTo(o.suffix);
        }

        @Override
        public String toString() {
            // Rebuilds the text in the parsed form, so "1.0.0-SNAPSHOT" prints back unchanged.
            return major + "." + minor + "." + maintenance + suffix;
        }
    }
}
