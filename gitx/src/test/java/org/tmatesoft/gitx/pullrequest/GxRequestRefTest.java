/*
 * Verifies that a request ref, made of a target ref, a module path and an operation, round-trips
 * through toString and parseOrNull. The encoded name is refs/gx/request/, then the target ref,
 * then the path segments, then the operation. When the target ref is longer than three segments,
 * its first segment carries a "-N" count so the parser knows where the ref ends and the path
 * begins. Path characters that a ref name cannot hold are encoded so that JGit still accepts the
 * name.
 */
package org.tmatesoft.gitx.pullrequest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.jgit.lib.Repository;
import org.junit.jupiter.api.Test;
import org.tmatesoft.git.util.GxPath;
import org.tmatesoft.gitx.options.ref.GxOperation;
import org.tmatesoft.util.error.GxException;

/**
 * Request refs pack a target ref, an encoded path and an operation into one valid ref name.
 */
class GxRequestRefTest {

    @Test
    void rootPathAndDefaultRefLength() {
        GxRequestRef request = new GxRequestRef("refs/heads/master", GxPath.ROOT, GxOperation.PULL);
        // The root path adds no segments, so the operation follows directly after the
        // three-segment ref.
        assertEquals("refs/gx/request/refs/heads/master/pull", request.toString());
        assertEquals(request, GxRequestRef.parseOrNull(request.toString()));
    }

    @Test
    void pathOfSeveralSegmentsRoundTripsAsValidRefName() {
        GxRequestRef plain = new GxRequestRef("refs/heads/feature/x", GxPath.create("lib/core"), GxOperation.PUSH);
        // refs-4 tells the parser that the target ref spans refs, heads, feature and x, which
        // leaves lib/core as the path and push as the operation.
        assertEquals("refs/gx/request/refs-4/heads/feature/x/lib/core/push", plain.toString());
        assertEquals(plain, GxRequestRef.parseOrNull(plain.toString()));

        // characters, dots and suffixes that a ref name cannot hold as they are
        GxPath path = GxPath.create("a b/.hidden/x..y/z./dir.lock/q?*[~^:\\/@{1}/50%2F/\u00e9t\u00e9");
        GxRequestRef request = new GxRequestRef("refs/heads/main", path, GxOperation.PUSH);
        String name = request.toString();
        assertTrue(Repository.isValidRefName(name), name);
        GxRequestRef parsed = GxRequestRef.parseOrNull(name);
        assertEquals(request, parsed);
        assertEquals(path, parsed.getPath());
    }

    @Test
    void malformedRefs() {
        assertNull(GxRequestRef.parseOrNull("refs/heads/master"));
        assertNull(GxRequestRef.parseOrNull("refs/gx/request/other/heads/master/push"));
        // the declared ref length leaves no segment for the operation
        assertNull(GxRequestRef.parseOrNull("refs/gx/request/refs-5/heads/feature/x/push"));
        // Here the last segment, merge, makes parseOrNull throw GxException instead of returning
        // null, so callers must handle both outcomes.
        assertThrows(GxException.class, () -> GxRequestRef.parseOrNull("refs/gx/request/refs/heads/master/lib/merge"));
    }
}
