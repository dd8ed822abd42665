package org.tmatesoft.gitx.synclog;

/**
 * Names what started a sync run, as stored in a module record.
 */
public enum GxSyncTrigger {

    /**
     * triggered with carrier push repo action
     */
    PUSH,

    /**
     * triggered by user's synchronization call
     */
    SYNC,

    /**
     * triggered by module's post-receive hook
     */
    MODULE_POST_RECEIVE

}
