/*
 * Lists six named conflict resolution choices; the enum attaches no behavior to them.
 */
package org.tmatesoft.gitx.options.ref;

public enum GxConflictResolution {
    PULL,
    PUSH,
    REQUEST_PULL,
    REQUEST_PUSH,
    FAIL,
    SKIP
}
