package org.tmatesoft.util.error;

import org.jetbrains.annotations.NotNull;

/**
 * Thrown from branches that are not implemented.
 */
public class GxNotImplementedException extends GxException {

    public GxNotImplementedException() {
        this("Not implemented");
    }

    public GxNotImplementedException(@NotNull String message) {
        super("%s", message);
    }
}
