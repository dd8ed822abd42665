package org.tmatesoft.git.ref;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.eclipse.jgit.lib.ObjectId;
import org.jetbrains.annotations.NotNull;
import org.tmatesoft.util.GxUtil;
import org.tmatesoft.util.error.GxException;

/**
 * A change of one ref: its old and new object ids, where the zero id means the ref is absent.
 */
public final class GxRefDelta implements Serializable {

    private static final long serialVersionUID = 1L;

    @NotNull
    private final String refName;
    @NotNull
    private final ObjectId oldObjectId;
    @NotNull
    private final ObjectId newObjectId;

    public GxRefDelta(@NotNull String refName, @NotNull ObjectId oldObjectId, @NotNull ObjectId newObjectId) {
        this.refName = refName;
        this.oldObjectId = oldObjectId.copy();
        this.newObjectId = newObjectId.copy();
    }

    /**
     * Reads git's pre-receive (or post-receive) input: one {@code <old-id> SP <new-id> SP <ref>}
     * line per ref. Blank lines are skipped; any other line that does not fit throws.
     */
    @NotNull
    public static List<GxRefDelta> parseRefDeltas(@NotNull InputStream in) throws GxException {
        final List<GxRefDelta> deltas = new ArrayList<>();
        final BufferedReader reader = new BufferedReader(new InputStreamReader(in, GxUtil.DEFAULT_ENCODING));
        try {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                if (line.endsWith("\r")) {
                    line = line.substring(0, line.length() - 1);
                }
                if (line.isEmpty()) {
                    continue;
                }
                final String[] parts = line.split(" ", 3);
                if (parts.length != 3 || !ObjectId.isId(parts[0]) || !ObjectId.isId(parts[1]) || parts[2].isEmpty()) {
                    throw new GxException("Malformed ref update line: '%s'", line);
                }
                deltas.add(new GxRefDelta(parts[2], ObjectId.fromString(parts[0]), ObjectId.fromString(parts[1])));
            }
        } catch (IOException e) {
            throw GxException.wrap(e);
        }
        return deltas;
    }

    /**
     * Writes the deltas back in the format {@link #parseRefDeltas} reads, one line each.
     */
    @NotNull
    public static String asRawString(@NotNull List<GxRefDelta> deltas) {
        final StringBuilder sb = new StringBuilder();
        for (GxRefDelta delta : deltas) {
            sb.append(delta).append('\n');
        }
        return sb.toString();
    }

    @NotNull
    public String getRefName() {
        return refName;
    }

    @NotNull
    public ObjectId getOldObjectId() {
        return oldObjectId;
    }

    @NotNull
    public ObjectId getNewObjectId() {
        return newObjectId;
    }

    /**
     * The ref is created: it was absent and gets a value.
     */
    public boolean isAddition() {
        return isZero(oldObjectId) && !isZero(newObjectId);
    }

    /**
     * The ref is removed (the new id is zero).
     */
    public boolean isDeletion() {
        return isZero(newObjectId);
    }

    /**
     * The ref exists before and after and changes its value.
     */
    public boolean isRegularUpdate() {
        return !isZero(oldObjectId) && !isZero(newObjectId) && !oldObjectId.equals(newObjectId);
    }

    public boolean isNoChange() {
        return oldObjectId.equals(newObjectId);
    }

    /**
     * A degenerate delta: an absent ref that stays absent.
     */
    public boolean isBogusChange() {
        return isZero(oldObjectId) && isZero(newObjectId);
    }

    private static boolean isZero(@NotNull ObjectId id) {
        return ObjectId.zeroId().equals(id);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof GxRefDelta)) {
            return false;
        }
        final GxRefDelta that = (GxRefDelta) o;
        return refName.equals(that.refName) && oldObjectId.equals(that.oldObjectId) && newObjectId.equals(that.newObjectId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(refName, oldObjectId, newObjectId);
    }

    /**
     * The raw line {@code <old-id> SP <new-id> SP <ref>}.
     */
    @Override
    public String toString() {
        return oldObjectId.name() + " " + newObjectId.name() + " " + refName;
    }
}
