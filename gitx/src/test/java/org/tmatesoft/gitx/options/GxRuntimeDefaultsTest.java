/*
 * Tests message templates over the default placeholders, system-property options and the build
 * version round-trip. Templates are parsed against the known placeholder set. Known placeholders
 * are listed once each, and expansion replaces only those given a value. The merge-message test
 * expands the inner layout first and feeds its result into the outer template, as the comment
 * above the class describes. Further tests check that clearing an option removes its property,
 * that bad values fail only when read, and that component names survive toConfig and load.
 */
package org.tmatesoft.gitx.options;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.tmatesoft.util.error.GxException;
import org.tmatesoft.util.template.GxMessagePlaceholder;
import org.tmatesoft.util.template.GxMessageTemplate;
import org.tmatesoft.util.version.GxComponentVersion;

/**
 * Message templates over the default placeholders, expanded the way the sync schedulers do.
 */
class GxRuntimeDefaultsTest {

    @Test
    void defaultTemplateExpandsThroughNestedPlaceholders() {
        // the default merge message template is the placeholder's own text
        GxMessageTemplate template = GxMessageTemplate.parse(GxRuntimeDefaults.DEFAULT_MERGE_MESSAGE.toString(),
                GxRuntimeDefaults.DEFAULT_PLACEHOLDERS);
        assertEquals(List.of(GxRuntimeDefaults.DEFAULT_MERGE_MESSAGE), List.copyOf(template.getPlaceholders()));

        // The layout is the subject, a blank line, and then the details.
        String layout = GxRuntimeDefaults.MERGE_SUBJECT + "\n\n" + GxRuntimeDefaults.DEFAULT_MERGE_DETAILS;
        GxMessageTemplate nested = GxMessageTemplate.parse(layout, GxRuntimeDefaults.DEFAULT_PLACEHOLDERS);
        assertEquals(List.of(GxRuntimeDefaults.MERGE_SUBJECT, GxRuntimeDefaults.DEFAULT_MERGE_DETAILS), List.copyOf(nested.getPlaceholders()));
        Map<GxMessagePlaceholder, Object> values = new HashMap<>();
        values.put(GxRuntimeDefaults.MERGE_SUBJECT, "Pull updates");
        values.put(GxRuntimeDefaults.DEFAULT_MERGE_DETAILS, "");
        // The details are empty, so the expansion is "Pull updates" plus two newlines, and trim
        // leaves "Pull updates".
        String message = nested.expand(values).trim();

        assertEquals("Pull updates", template.expand(Map.of(GxRuntimeDefaults.DEFAULT_MERGE_MESSAGE, message)).trim());
    }

    @Test
    void repeatedAndUnknownPlaceholders() {
        // The text holds a repeated known placeholder, an unknown one, a "$ {" form broken by a
        // space, and a known placeholder that gets no value.
        String text = "${squashSubject} x ${squashSubject} ${nope} $ {squashFooter} ${originalMessage}";
        GxMessageTemplate template = GxMessageTemplate.parse(text, GxRuntimeDefaults.DEFAULT_PLACEHOLDERS);
        // Known placeholders are listed once each, in the order they appear; ${nope} and the
        // spaced form are not placeholders.
        assertEquals(List.of(GxRuntimeDefaults.SQUASH_SUBJECT, GxRuntimeDefaults.ORIGINAL_MESSAGE), List.copyOf(template.getPlaceholders()));
        // The integer 7 fills both squashSubject slots, and everything without a value stays as
        // literal text.
        assertEquals("7 x 7 ${nope} $ {squashFooter} ${originalMessage}",
                template.expand(Map.of(GxRuntimeDefaults.SQUASH_SUBJECT, 7)));
    }

    @Test
    void systemPropertiesAreClearedAndBadValuesRejected() {
        Properties properties = new Properties();
        properties.setProperty("gx.enabled", "true");
        // The core options object is also an editor, and it writes through to the given
        // Properties.
        GxOptionsEditor core = (GxOptionsEditor) new GxSystemProperties(properties, GxDefaults.EMPTY).getCoreOptions();
        core.set(GxOption.ENABLED, null);
        // Setting an option to null removes its property entirely.
        assertNull(properties.getProperty("gx.enabled"));

        properties.setProperty("gx.enabled", "maybe");
        // The bad value is stored after the editor was made and fails only when read, so values
        // are parsed at get time.
        assertThrows(GxException.class, () -> core.get(GxOption.ENABLED));
    }

    @Test
    void buildVersionKeepsComponentNamesThroughConfig() {
        // A single component version whose NAME field is "org.tmatesoft.util" and whose other
        // fields are all "1.0".
        GxBuildVersion version = new GxBuildVersion(List.of(GxComponentVersion.getVersion(
                field -> field == GxComponentVersion.NAME ? "org.tmatesoft.util" : "1.0")));
        GxBuildVersion loaded = GxBuildVersion.load(version.toConfig());
        assertEquals("org.tmatesoft.util", loaded.getComponents().get(0).get(GxComponentVersion.NAME));
    }
}
