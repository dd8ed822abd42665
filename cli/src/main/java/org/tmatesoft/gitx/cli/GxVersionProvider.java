/*
 * Supplies picocli's version output as a single line, built from the component version looked up
 * for the GitXCommand class.
 */
package org.tmatesoft.gitx.cli;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.util.version.GxComponentVersion;

import picocli.CommandLine;

public class GxVersionProvider implements CommandLine.IVersionProvider {

    public static final String GITLAB_SUPPORT_URL = "http://vendor.example/x-modules/gitlab";
    public static final String BITBUCKET_SUPPORT_URL = "http://vendor.example/x-modules/bitbucket";

    @Override
    public String[] getVersion() throws Exception {
        // product information
        String versionLine = getProductVersionString();
        return new String[]{
            versionLine
        };
    }

    /**
     * Static, so the version string can be obtained without a provider instance.
     */
    @NotNull
    public static String getProductVersionString() {
        return getProductVersion().toVersionString();
    }

    @NotNull
    public static GxComponentVersion getProductVersion() {
        // The lookup uses GitXCommand.class, not this provider's class.
        return GxComponentVersion.getVersion(GitXCommand.class);
    }
}
