/*
 * Tests the ref action grammar and the equality and option lookup of module ref options. parse and
 * toString round-trip, the type is matched regardless of case, and malformed actions throw
 * GxException. A GxModuleSection compares and hashes by the values stored in its config, not by
 * the defaults behind it. Merge types set under sync() apply to both push and pull before module
 * defaults.
 */
package org.tmatesoft.gitx.options;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Properties;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.tmatesoft.git.util.GxPath;
import org.tmatesoft.gitx.config.GxConfig;
import org.tmatesoft.gitx.config.GxModuleSection;
import org.tmatesoft.gitx.options.ref.GxMergeType;
import org.tmatesoft.util.error.GxException;

/**
 * The ref action grammar: an action type, whitespace, then a module ref template.
 */
class GxRefActionTest {

    @Test
    void typeAndTemplateAreParsedAndRoundTrip() {
        // The trailing space is dropped, and the placeholders {1} and {?} are accepted in the
        // template.
        GxRefAction action = GxRefAction.parse("PULL refs/heads/{1}/x-{?} ");
        assertEquals(GxRefAction.Type.PULL, action.getType());
        assertEquals("refs/heads/{1}/x-{?}", action.getModuleRefTemplate());
        assertEquals(action, GxRefAction.parse(action.toString()));
        // A lowercase type and a tab separator parse the same as the canonical form.
        assertEquals(new GxRefAction(GxRefAction.Type.SYNC, "refs/heads/main"), GxRefAction.parse("sync\trefs/heads/main"));
    }

    @Test
    void badActionsAreRejected() {
        // These are refused in order: an unknown type, a missing template, leading whitespace, a
        // '*' wildcard, an empty path component, an unknown {x} placeholder, and a space inside
        // the ref.
        assertThrows(GxException.class, () -> GxRefAction.parse("fetch refs/heads/main"));
        assertThrows(GxException.class, () -> GxRefAction.parse("push"));
        assertThrows(GxException.class, () -> GxRefAction.parse(" push refs/heads/main"));
        assertThrows(GxException.class, () -> GxRefAction.parse("push refs/heads/*"));
        assertThrows(GxException.class, () -> GxRefAction.parse("push refs//main"));
        assertThrows(GxException.class, () -> GxRefAction.parse("push refs/{x}"));
        assertThrows(GxException.class, () -> GxRefAction.parse("push refs/heads/a b"));
    }

    @Test
    void refOptionsCompareAndHashByStoredValues() {
        GxConfig config = GxConfig.newEmptyConfig();
        GxModuleSection plain = new GxModuleSection(config, "m", GxDefaults.EMPTY);
        plain.set(GxOption.PATH, GxPath.create("lib"));
        plain.ifRef("refs/heads/*").sync("refs/heads/{1}").sync().set(GxOption.MERGE_TYPE, GxMergeType.SUBTREE);
        Properties properties = new Properties();
        properties.setProperty("gx.module.url", "https://example.com/m.git");
        // The same config with a property-supplied URL default still compares and hashes equal,
        // because only stored values count.
        GxModuleSection withDefaults = new GxModuleSection(config, "m", new GxSystemProperties(properties, GxDefaults.EMPTY));
        assertEquals(plain, withDefaults);
        assertEquals(plain.hashCode(), withDefaults.hashCode());

        GxRefPairOptions pair = plain.matchRef("refs/heads/main");
        // Each matchRef call gives an equal pair with a stable hash, so a fresh match can be found
        // in a set.
        assertEquals(pair.hashCode(), pair.hashCode());
        assertEquals(pair, plain.matchRef("refs/heads/main"));
        assertTrue(Set.of(pair).contains(plain.matchRef("refs/heads/main")));
    }

    @Test
    void syncOptionsApplyToPushAndPullBeforeModuleDefaults() {
        Properties properties = new Properties();
        properties.setProperty("gx.module.merge", "rebase");
        GxModuleSection section = new GxModuleSection(GxConfig.newEmptyConfig(), "m", new GxSystemProperties(properties, GxDefaults.EMPTY));
        section.ifRef("refs/heads/*").sync("refs/heads/{1}").sync().set(GxOption.MERGE_TYPE, GxMergeType.SUBTREE);
        section.ifRef("refs/tags/*").sync("refs/tags/{1}");
        // refs/heads/main matches the first rule, whose sync-level SUBTREE overrides the "rebase"
        // default for both push and pull.
        assertEquals(GxMergeType.SUBTREE, section.matchRef("refs/heads/main").push().getMergeStrategy());
        assertEquals(GxMergeType.SUBTREE, section.matchRef("refs/heads/main").pull().getMergeStrategy());
        // The tags rule sets no merge type, so pull falls back to the module default parsed from
        // "rebase".
        assertEquals(GxMergeType.REBASE, section.matchRef("refs/tags/v1").pull().getMergeStrategy());
    }
}
