package org.tmatesoft.gitx.options;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;
import org.tmatesoft.util.error.GxException;

/**
 * The ref action grammar: an action type, whitespace, then a module ref template.
 */
class GxRefActionTest {

    @Test
    void typeAndTemplateAreParsedAndRoundTrip() {
        GxRefAction action = GxRefAction.parse("PULL refs/heads/{1}/x-{?} ");
        assertEquals(GxRefAction.Type.PULL, action.getType());
        assertEquals("refs/heads/{1}/x-{?}", action.getModuleRefTemplate());
        assertEquals(action, GxRefAction.parse(action.toString()));
        assertEquals(new GxRefAction(GxRefAction.Type.SYNC, "refs/heads/main"), GxRefAction.parse("sync\trefs/heads/main"));
    }

    @Test
    void badActionsAreRejected() {
        assertThrows(GxException.class, () -> GxRefAction.parse("fetch refs/heads/main"));
        assertThrows(GxException.class, () -> GxRefAction.parse("push"));
        assertThrows(GxException.class, () -> GxRefAction.parse(" push refs/heads/main"));
        assertThrows(GxException.class, () -> GxRefAction.parse("push refs/heads/*"));
        assertThrows(GxException.class, () -> GxRefAction.parse("push refs//main"));
        assertThrows(GxException.class, () -> GxRefAction.parse("push refs/{x}"));
        assertThrows(GxException.class, () -> GxRefAction.parse("push refs/heads/a b"));
    }
}
