package org.tmatesoft.util.version;

import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The version record of a component: its name, version, build number and build time. Each field
 * may be absent.
 * <p>
 * Ordering ({@link #compareTo}): versions compare segment by segment, numerically where both
 * segments are numbers ("1.0.10" is newer than "1.0.9", a missing segment counts as 0). The text
 * after the first '-' is a qualifier: a release is newer than any qualified version of the same
 * numbers ("1.0.0" is newer than "1.0.0-SNAPSHOT"), and two qualifiers compare as text, ignoring
 * case. A missing version is older than any version. Equal versions are ordered by build number,
 * where a missing or non-numeric build counts as -1. The build time is not compared.
 */
public class GxComponentVersion implements Comparable<GxComponentVersion> {

    /**
     * A field of the version record; {@link #getName()} is its key in properties and configs.
     */
    public enum Field {
        NAME("name"),
        VERSION("version"),
        BUILD_NUMBER("build"),
        BUILD_TIME("timestamp");

        @NotNull
        private final String name;

        Field(@NotNull String name) {
            this.name = name;
        }

        @NotNull
        public String getName() {
            return name;
        }
    }

    public static final Field NAME = Field.NAME;

    /**
     * The version of a class read from outside a jar, when nothing else gives one.
     */
    private static final String DEFAULT_VERSION = "1.0.0-SNAPSHOT";

    private static final String PRODUCT_NAME = "Product-Name";
    private static final String PRODUCT_VERSION = "Product-Version";
    private static final String PRODUCT_BUILD_NUMBER = "Product-Build-Number";
    private static final String PRODUCT_BUILD_TIME = "Product-Build-Time";

    @NotNull
    private final Map<Field, String> values;

    private GxComponentVersion(@NotNull Map<Field, String> values) {
        this.values = values;
    }

    /**
     * Reads the version from the manifest of the jar holding the class: Product-Name,
     * Product-Version (or Implementation-Version), Product-Build-Number and Product-Build-Time.
     * Outside a jar the version falls back to the package's implementation version, then to
     * "1.0.0-SNAPSHOT".
     */
    @NotNull
    public static GxComponentVersion getVersion(@NotNull Class<?> c) {
        final URL resource = c.getResource("/" + c.getName().replace('.', '/') + ".class");
        final Map<Field, String> values = readManifest(resource);
        if (!values.containsKey(Field.VERSION)) {
            final Package p = c.getPackage();
            final String implementationVersion = p == null ? null : p.getImplementationVersion();
            values.put(Field.VERSION, implementationVersion != null ? implementationVersion : DEFAULT_VERSION);
        }
        return new GxComponentVersion(values);
    }

    /**
     * Reads the version of a package from the manifest of the jar holding it. The name is the
     * package name; a package that is not in a jar, or not on the classpath at all, gives a version
     * with the name alone.
     */
    @NotNull
    public static GxComponentVersion getVersion(@NotNull String packageName) {
        final String path = packageName.replace('.', '/');
        final ClassLoader classLoader = GxComponentVersion.class.getClassLoader();
        URL resource = classLoader == null ? null : classLoader.getResource(path);
        if (resource == null) {
            // A jar without directory entries, such as the fat jar that gx installs, has no
            // resource for the package itself: look for the package's entries in this class's jar.
            final URL own = GxComponentVersion.class.getResource(GxComponentVersion.class.getSimpleName() + ".class");
            try {
                if (own != null && own.openConnection() instanceof JarURLConnection connection
                        && connection.getJarFile().stream().anyMatch(entry -> entry.getName().startsWith(path + "/"))) {
                    resource = own;
                }
            } catch (IOException e) {
                // Then the package is treated as one outside a jar.
            }
        }
        final Map<Field, String> values = readManifest(resource);
        values.put(Field.NAME, packageName);
        return new GxComponentVersion(values);
    }

    /**
     * Builds a version from the reader's value for each field; null values are left out.
     */
    @NotNull
    public static GxComponentVersion getVersion(@NotNull Function<Field, String> fieldReader) {
        final Map<Field, String> values = new EnumMap<>(Field.class);
        for (Field field : Field.values()) {
            final String value = fieldReader.apply(field);
            if (value != null) {
                values.put(field, value);
            }
        }
        return new GxComponentVersion(values);
    }

    @NotNull
    public static GxComponentVersion fromProperties(@NotNull Properties properties) {
        return getVersion(field -> properties.getProperty(field.getName()));
    }

    /**
     * The present fields, keyed by field name; {@link #fromProperties} reads them back.
     */
    @NotNull
    public Properties toProperties() {
        final Properties properties = new Properties();
        save((field, value) -> properties.setProperty(field.getName(), value));
        return properties;
    }

    @Nullable
    public String get(@NotNull Field field) {
        return values.get(field);
    }

    /**
     * Passes each present field with its value to the writer, in field order.
     */
    public void save(@NotNull BiConsumer<Field, String> writer) {
        values.forEach(writer);
    }

    /**
     * The version, followed by the build number when there is one, e.g. "1.0.0 (build 12)"; it also
     * names the installed fat jar, so the build time stays out.
     */
    @NotNull
    public String toVersionString() {
        final String version = get(Field.VERSION);
        final String buildNumber = get(Field.BUILD_NUMBER);
        return (version == null ? "unknown version" : version) + (buildNumber == null ? "" : " (build " + buildNumber + ")");
    }

    /**
     * Positive when this version is newer than the other; see the class description.
     */
    @Override
    public int compareTo(@NotNull GxComponentVersion other) {
        final int result = compareVersions(get(Field.VERSION), other.get(Field.VERSION));
        if (result != 0) {
            return result;
        }
        return Long.compare(parseBuildNumber(get(Field.BUILD_NUMBER)), parseBuildNumber(other.get(Field.BUILD_NUMBER)));
    }

    private static int compareVersions(@Nullable String version, @Nullable String otherVersion) {
        if (version == null || otherVersion == null) {
            return version == null ? (otherVersion == null ? 0 : -1) : 1;
        }
        final int dash = version.indexOf('-');
        final int otherDash = otherVersion.indexOf('-');
        final String[] segments = (dash < 0 ? version : version.substring(0, dash)).split("\\.");
        final String[] otherSegments = (otherDash < 0 ? otherVersion : otherVersion.substring(0, otherDash)).split("\\.");
        for (int i = 0; i < Math.max(segments.length, otherSegments.length); i++) {
            final String segment = i < segments.length ? segments[i] : "0";
            final String otherSegment = i < otherSegments.length ? otherSegments[i] : "0";
            final int result = compareSegments(segment, otherSegment);
            if (result != 0) {
                return result;
            }
        }
        if (dash < 0 || otherDash < 0) {
            return dash < 0 ? (otherDash < 0 ? 0 : 1) : -1;
        }
        return version.substring(dash + 1).toLowerCase(Locale.ROOT)
                .compareTo(otherVersion.substring(otherDash + 1).toLowerCase(Locale.ROOT));
    }

    private static int compareSegments(@NotNull String segment, @NotNull String otherSegment) {
        try {
            return Long.compare(Long.parseLong(segment), Long.parseLong(otherSegment));
        } catch (NumberFormatException e) {
            return segment.compareTo(otherSegment);
        }
    }

    private static long parseBuildNumber(@Nullable String buildNumber) {
        if (buildNumber == null) {
            return -1;
        }
        try {
            return Long.parseLong(buildNumber.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * The version fields found in the manifest of the jar the resource comes from; empty for a
     * resource outside a jar or a jar without a manifest.
     */
    @NotNull
    private static Map<Field, String> readManifest(@Nullable URL resource) {
        final Map<Field, String> values = new EnumMap<>(Field.class);
        if (resource == null) {
            return values;
        }
        final Manifest manifest;
        try {
            final URLConnection connection = resource.openConnection();
            if (!(connection instanceof JarURLConnection)) {
                return values;
            }
            manifest = ((JarURLConnection) connection).getManifest();
        } catch (IOException e) {
            return values;
        }
        if (manifest == null) {
            return values;
        }
        final Attributes attributes = manifest.getMainAttributes();
        put(values, Field.NAME, attributes.getValue(PRODUCT_NAME), attributes.getValue(Attributes.Name.IMPLEMENTATION_TITLE));
        put(values, Field.VERSION, attributes.getValue(PRODUCT_VERSION), attributes.getValue(Attributes.Name.IMPLEMENTATION_VERSION));
        put(values, Field.BUILD_NUMBER, attributes.getValue(PRODUCT_BUILD_NUMBER), null);
        put(values, Field.BUILD_TIME, attributes.getValue(PRODUCT_BUILD_TIME), null);
        return values;
    }

    private static void put(@NotNull Map<Field, String> values, @NotNull Field field,
                            @Nullable String value, @Nullable String fallback) {
        final String v = value != null ? value : fallback;
        if (v != null) {
            values.put(field, v);
        }
    }
}
