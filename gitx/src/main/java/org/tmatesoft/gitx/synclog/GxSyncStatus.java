package org.tmatesoft.gitx.synclog;

/**
 * Synchronization outcome
 */
public enum GxSyncStatus {
    /**
     * clean run that finished without errors
     */
    OK,

    /**
     * error has occurred and was handled elegantly
     */
    ERROR,

    /**
     * conflict state in repository
     */
    CONFLICT
}
