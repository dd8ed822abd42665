/*
 * Detects repeated commands by remembering the commands whose results were recorded and rejecting
 * any command already among them. Only the most recent 16 are kept, because the insertion-ordered
 * LinkedHashMap drops its eldest entry, so older commands are forgotten. Matching relies on
 * GxSyncCommand's equals and hashCode.
 */
package org.tmatesoft.gitx.sync;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.util.error.GxException;

public class GxCommandVerifier {
    private static final int SIZE_LIMIT = 16;

    private final Set<GxSyncCommand> commands = Collections.newSetFromMap(
            new LinkedHashMap<GxSyncCommand, Boolean>() {
                @Override
                protected boolean removeEldestEntry(final Map.Entry<GxSyncCommand, Boolean> eldest) {
                    // When the 17th command is added, the oldest one is evicted.
                    return size() > SIZE_LIMIT;
                }
            }
    );

    public void verifyCommand(@NotNull final GxSyncCommand command) {
        // This only checks and records nothing; a command is remembered only through
        // verifyCommandResult, so callers need both calls.
        if (commands.contains(command)) {
            throw new GxException(
                    "Internal error: potential infinite cycle detected while %s",
                    command.getDisplayName()
            );
        }
    }

    public void verifyCommandResult(@NotNull final GxCommandResult result) {
        commands.add(result.getCommand());
    }
}
