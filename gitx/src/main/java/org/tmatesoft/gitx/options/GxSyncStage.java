/*
 * Defines two sync stage constants, UNKNOWN and SYNC, with no state or behaviour.
 */
package org.tmatesoft.gitx.options;

public enum GxSyncStage {
    UNKNOWN,
    SYNC,
}
