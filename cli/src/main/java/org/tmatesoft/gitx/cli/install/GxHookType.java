/*
 * Lists supported hook kinds, each with the name used for templates.
 */
package org.tmatesoft.gitx.cli.install;

public enum GxHookType {
    PRE_RECEIVE("pre-receive");

    private final String name;

    GxHookType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
