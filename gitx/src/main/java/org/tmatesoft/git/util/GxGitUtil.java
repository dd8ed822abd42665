package org.tmatesoft.git.util;

import java.io.IOException;
import java.security.MessageDigest;
import java.time.Instant;

import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.revwalk.RevWalk;
import org.jetbrains.annotations.NotNull;
import org.tmatesoft.util.GxUtil;
import org.tmatesoft.util.error.GxException;

/**
 * Small JGit helpers. IOExceptions are rethrown wrapped in {@link GxException}.
 */
public final class GxGitUtil {

    private GxGitUtil() {
    }

    /**
     * A copy of the ident, with the same name, email and time zone, dated now.
     */
    @NotNull
    public static PersonIdent updateTimestamps(@NotNull PersonIdent ident) {
        return new PersonIdent(ident, Instant.now());
    }

    @NotNull
    public static ObjectId treeIdByCommit(@NotNull RevWalk walk, @NotNull ObjectId commitId) {
        try {
            return walk.parseCommit(commitId).getTree().copy();
        } catch (IOException e) {
            throw GxException.wrap(e);
        }
    }

    @NotNull
    public static ObjectId writeBlob(@NotNull ObjectInserter inserter, @NotNull byte[] content) {
        try {
            return inserter.insert(Constants.OBJ_BLOB, content);
        } catch (IOException e) {
            throw GxException.wrap(e);
        }
    }

    /**
     * The blob's content decoded as UTF-8; a missing or unreadable blob throws.
     */
    @NotNull
    public static String loadBlob(@NotNull ObjectId blobId, @NotNull ObjectReader reader) {
        try {
            return GxUtil.decode(reader.open(blobId, Constants.OBJ_BLOB).getCachedBytes(Integer.MAX_VALUE));
        } catch (IOException e) {
            throw GxException.wrap(e);
        }
    }

    /**
     * The SHA-1 of the data, as 40 hex digits.
     */
    @NotNull
    public static String hash(@NotNull byte[] data) {
        final MessageDigest digest = Constants.newMessageDigest();
        return ObjectId.fromRaw(digest.digest(data)).name();
    }

    /**
     * A ref as commit messages show it: the full name, e.g. "refs/heads/main".
     */
    @NotNull
    public static String formatRef(@NotNull String ref) {
        return ref;
    }

    /**
     * "Name &lt;email&gt;".
     */
    @NotNull
    public static String format(@NotNull PersonIdent ident) {
        return ident.getName() + " <" + ident.getEmailAddress() + ">";
    }
}
