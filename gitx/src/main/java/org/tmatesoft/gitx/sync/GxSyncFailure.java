/*
 * Failure kinds a GxSyncIntent can record for its ref pair.
 */
package org.tmatesoft.gitx.sync;

public enum GxSyncFailure {

    CONFLICT,
    PUSH_TO_READONLY_MODULE;
}
