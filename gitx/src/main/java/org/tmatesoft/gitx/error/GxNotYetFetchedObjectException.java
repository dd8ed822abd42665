/*
 * Error reporting that a module ref has not been applied to a repository ref, keeping both refs
 * and the module's options for handlers. The constructor builds the message from the same three
 * values before storing them, so the text and the getters always agree.
 */
package org.tmatesoft.gitx.error;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.gitx.options.GxModuleOptions;
import org.tmatesoft.util.GxUtil;
import org.tmatesoft.util.error.GxException;

public class GxNotYetFetchedObjectException extends GxException {

    @NotNull
    private final String repositoryRef;

    @NotNull
    private final String moduleRef;

    @NotNull
    private final GxModuleOptions moduleOptions;

    public GxNotYetFetchedObjectException(@NotNull String repositoryRef, @NotNull String moduleRef, @NotNull GxModuleOptions moduleOptions) {
        super(generateMessage(repositoryRef, moduleRef, moduleOptions));
        this.repositoryRef = repositoryRef;
        this.moduleRef = moduleRef;
        this.moduleOptions = moduleOptions;
    }

    @NotNull
    public String getRepositoryRef() {
        return repositoryRef;
    }

    @NotNull
    public String getModuleRef() {
        return moduleRef;
    }

    @NotNull
    public GxModuleOptions getModuleOptions() {
        return moduleOptions;
    }

    /**
     * Static because it runs inside the super call, before any field is set. Example: module ref
     * "main", repository ref "refs/heads/dev" and path "lib" give "Module ref 'main' is not yet
     * applied to repository ref 'refs/heads/dev' at 'lib'".
     */
    private static String generateMessage(@NotNull String repositoryRef, @NotNull String moduleRef, @NotNull GxModuleOptions moduleOptions) {
        return GxUtil.format("Module ref '%s' is not yet applied to repository ref '%s' at '%s'", moduleRef, repositoryRef, moduleOptions.getPath());
    }
}
