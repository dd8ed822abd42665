/*
 * Enumerates states of a meta object; INITIAL is its only constant.
 */
package org.tmatesoft.gitx.options;

public enum GxMetaObjectState {
    INITIAL,
}
