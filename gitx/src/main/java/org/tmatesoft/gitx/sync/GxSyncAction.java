/*
 * Sync outcomes; isPull and isPush are true only for plain PULL and PUSH, not their REQUEST_
 * forms.
 */
package org.tmatesoft.gitx.sync;

public enum GxSyncAction {
    SKIP,
    PULL,
    PUSH,
    REQUEST_PULL,
    REQUEST_PUSH,
    FAIL,
    ;

    public boolean isPull() {
        return this == PULL;
    }

    public boolean isPush() {
        return this == PUSH;
    }
}
