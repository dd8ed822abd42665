/*
 * Looks up the module options that apply to a commit for a given operation; the result is never
 * null.
 */
package org.tmatesoft.gitx.sync;

import org.eclipse.jgit.lib.ObjectId;
import org.jetbrains.annotations.NotNull;
import org.tmatesoft.gitx.options.GxModuleOptions;
import org.tmatesoft.gitx.options.ref.GxOperation;

public interface GxModuleOptionsProvider {

    @NotNull GxModuleOptions getModuleOptions(@NotNull ObjectId commitId, @NotNull GxOperation operation);
}
