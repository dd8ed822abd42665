/*
 * Lists two merge type constants, subtree and rebase, with no behavior attached.
 */
package org.tmatesoft.gitx.options.ref;

public enum GxMergeType {
    SUBTREE,
    REBASE
}
