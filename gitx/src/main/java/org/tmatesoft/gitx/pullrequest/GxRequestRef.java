/*
 * Maps between a name under refs/gx/request/ and its target ref, path and operation. parseOrNull
 * splits a full name into these parts, and toString with getRefPrefix builds it back in the same
 * layout. A three-segment target ref is written as is; any other length turns its first segment
 * into refs-N, so the parser knows where the ref ends and the path begins.
 */
package org.tmatesoft.gitx.pullrequest;

import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.git.util.GxPath;
import org.tmatesoft.git.util.GxRefUtil;
import org.tmatesoft.gitx.options.ref.GxOperation;
import org.tmatesoft.util.GxUtil;

public class GxRequestRef {

    public static final String PREFIX = "refs/gx/request/";
    /**
     * PREFIX holds 3 slashes, so the target ref starts at index 3 of the split full name.
     */
    public static final int PREFIX_SEGMENTS_COUNT = (int) PREFIX.chars().filter(ch -> ch == '/').count();

    /**
     * Group 2 captures the N of a refs-N segment; without it the target ref is taken to have three
     * segments.
     */
    private static final Pattern REQUEST_REF_PATTERN = Pattern.compile("refs/gx/request/refs(-(\\d+))?/.+");
    private static final int DEFAULT_REF_SEGMENTS_COUNT = 3;

    @NotNull
    private final String ref;
    @NotNull
    private final GxPath path;
    @NotNull
    private final GxOperation operation;

    @Nullable
    public static GxRequestRef parseOrNull(@NotNull String fullRef) {
        Matcher matcher = REQUEST_REF_PATTERN.matcher(fullRef);
        if (!matcher.matches()) {
            return null;
        }
        String countString = matcher.group(2);
        int segmentsCount = countString == null ? DEFAULT_REF_SEGMENTS_COUNT : GxUtil.parseInteger(countString);
        // Example: refs/gx/request/refs-4/remotes/origin/main/x splits into 8 segments with start
        // 3, end 7 and operation index 7. That gives ref refs/remotes/origin/main, an empty path
        // and operation x.
        String[] segments = fullRef.split("/");
        int refSegmentsStartIdx = PREFIX_SEGMENTS_COUNT;
        int refSegmentsEndIdx = refSegmentsStartIdx + segmentsCount;
        int operationSegmentsIdx = segments.length - 1;
        // Rejects names too short to hold the whole target ref plus a final operation segment.
        if (refSegmentsEndIdx > operationSegmentsIdx) {
            return null;
        }
        // Puts refs back in place of refs-N so the returned ref is the real name.
        segments[refSegmentsStartIdx] = "refs";
        String ref = GxUtil.concatSegments(segments, refSegmentsStartIdx, refSegmentsEndIdx);
        String path = GxUtil.concatSegments(segments, refSegmentsEndIdx, operationSegmentsIdx);
        String operation = segments[operationSegmentsIdx];
        return new GxRequestRef(ref, GxRefUtil.decodePath(path), GxOperation.fromString(operation));
    }

    public GxRequestRef(@NotNull String ref, @NotNull GxPath path, @NotNull GxOperation operation) {
        this.ref = ref;
        this.path = path;
        this.operation = operation;
    }

    @NotNull
    public String getRef() {
        return ref;
    }

    @NotNull
    public GxPath getPath() {
        return path;
    }

    @NotNull
    public GxOperation getOperation() {
        return operation;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof GxRequestRef)) {
            return false;
        }
        GxRequestRef other = (GxRequestRef) o;
        return ref.equals(other.ref) && path.equals(other.path) && operation == other.operation;
    }

    @Override
    public int hashCode() {
        return Objects.hash(ref, path, operation);
    }

    @Override
    public String toString() {
        // A root path adds no segment. Locale.US keeps the lowercased operation independent of the
        // default locale.
        String encodedPath = path.isRoot() ? "" : GxRefUtil.encodePath(path) + "/";
        return getRefPrefix(ref) + "/" + encodedPath + operation.toString().toLowerCase(Locale.US);
    }

    @NotNull
    public static String getRefPrefix(@NotNull String ref) {
        return PREFIX + getRefRepresentation(ref);
    }

    // Refs with a non-default number of segments carry that number in the first segment ("refs-N")
    @NotNull
    private static String getRefRepresentation(@NotNull String ref) {
        String[] segments = ref.split("/");
        // Example: refs/heads/main stays as is, while refs/stash becomes refs-2/stash.
        if (segments.length == DEFAULT_REF_SEGMENTS_COUNT) {
            return ref;
        }
        segments[0] = "refs-" + segments.length;
        return GxUtil.concatSegments(segments, 0, segments.length);
    }
}
