/*
 * Models a transfer direction as pull or push. Each constant supplies its opposite through reverse
 * and maps itself to the matching ref action type. fromString turns user text into a constant.
 */
package org.tmatesoft.gitx.options.ref;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.gitx.options.GxRefAction;
import org.tmatesoft.util.error.GxException;

public enum GxOperation {
    PULL {
        @Override
        public GxOperation reverse() {
            return PUSH;
        }

        @Override
        public GxRefAction.Type getRefActionType() {
            return GxRefAction.Type.PULL;
        }
    },
    PUSH {
        @Override
        public GxOperation reverse() {
            return PULL;
        }

        @Override
        public GxRefAction.Type getRefActionType() {
            return GxRefAction.Type.PUSH;
        }
    };

    @NotNull
    public static GxOperation fromString(@NotNull String value) {
        // Matching ignores case, so "Pull" and "PULL" both give PULL; any text naming neither
        // constant falls through to the exception.
        for (GxOperation operation : values()) {
            if (operation.name().equalsIgnoreCase(value)) {
                return operation;
            }
        }
        throw new GxException("Unknown operation: %s", value);
    }

    /**
     * Each constant overrides this, so applying reverse twice returns the original operation.
     */
    public abstract GxOperation reverse();

    public abstract GxRefAction.Type getRefActionType();
}
