/*
 * Builds a refs view for a parent repository from its refs before a push plus the updates parsed
 * from pre-receive input, and checks what the view reports. The original refs are the state after
 * the push, while the pre-push map is kept as given. getRefUpdates lists only later forceUpdate
 * calls, each as a delta from the original value. parseRefDeltas reads lines of old id, new id and
 * ref name.
 */
package org.tmatesoft.gitx.sync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;

import org.eclipse.jgit.lib.ObjectId;
import org.junit.jupiter.api.Test;
import org.tmatesoft.git.ref.GxRefDelta;
import org.tmatesoft.git.ref.GxRefMap;
import org.tmatesoft.git.ref.GxResolvedRef;
import org.tmatesoft.git.util.GxUrl;
import org.tmatesoft.gitx.GxPushDetails;
import org.tmatesoft.util.error.GxException;

class GxRefsViewTest {

    /**
     * The all-zero id, in hex, is what pre-receive input uses for the side on which a ref does not
     * exist.
     */
    private static final String ZERO = ObjectId.zeroId().name();
    private static final ObjectId A = ObjectId.fromString("1111111111111111111111111111111111111111");
    private static final ObjectId B = ObjectId.fromString("2222222222222222222222222222222222222222");

    @Test
    void pushedRefUpdatesFormTheViewBaseline() {
        // Pre-receive input: one ref created, one deleted.
        final String input = ZERO + " " + A.name() + " refs/heads/new\n" + A.name() + " " + ZERO + " refs/heads/gone\n";
        final GxPushDetails pushDetails = new GxPushDetails(parse(input), null);

        final GxRefMap prePush = new GxRefMap.Builder().addRef(new GxResolvedRef("refs/heads/gone", A)).build();
        final GxRefsView view = new GxRefsView(new GxModuleDescriptor("parent", "parent", GxUrl.parse("/srv/parent.git")), prePush, pushDetails);
        // Applying the push to the pre-push map removes refs/heads/gone and adds refs/heads/new,
        // so only the new ref remains.
        assertEquals(Set.of("refs/heads/new"), view.getOriginalRefs().getRefNames());
        assertEquals(prePush, view.getPrePushRefs());
        // The push's own updates are never listed, only later changes.
        assertTrue(view.getRefUpdates().isEmpty());
        view.forceUpdate("refs/heads/new", B);
        view.forceUpdate("refs/heads/gone", B);
        // The gone ref is reported from zeroId because the push deleted it. The expected list has
        // gone before new, the reverse of the order of the forceUpdate calls.
        assertEquals(List.of(new GxRefDelta("refs/heads/gone", ObjectId.zeroId(), B), new GxRefDelta("refs/heads/new", A, B)), view.getRefUpdates());
    }

    @Test
    void malformedPreReceiveLineIsRejected() {
        // The second line lacks its ref name, and the whole parse fails even though the first line
        // is well formed.
        assertThrows(GxException.class, () -> parse(ZERO + " " + A.name() + " refs/heads/ok\n" + ZERO + " " + A.name() + "\n"));
    }

    private static List<GxRefDelta> parse(String input) {
        return GxRefDelta.parseRefDeltas(new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)));
    }
}
