/*
 * Three update modes a module may be set to.
 */
package org.tmatesoft.gitx.sync;

public enum GxModuleUpdateMode {
    INHERIT,
    OVERRIDE,
    IGNORE
}
