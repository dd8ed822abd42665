/*
 * Turns a ref action type into display text: SYNC becomes "pull+push", any other type its
 * lowercase enum name.
 */
package org.tmatesoft.gitx.cli;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.gitx.options.GxRefAction;

public class GxActionTypeConverter {
    @NotNull
    public static String convert(@NotNull final GxRefAction.Type actionType)
    {
        if (actionType == GxRefAction.Type.SYNC) {
            return "pull+push";
        } else {
            // Locale.ENGLISH keeps the lowercasing independent of the user's default locale.
            return actionType.name().toLowerCase(Locale.ENGLISH);
        }
    }
}
