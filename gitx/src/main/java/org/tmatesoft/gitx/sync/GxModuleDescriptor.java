/*
 * Identifies one module by an id, a display name and a set of repository URLs, and picks the URL
 * that a caller's predicate treats as local. A descriptor counts as the parent module when any of
 * its URLs is a self URL. The constructor requires at least one URL that is not a self URL.
 * Equality and hashing cover id, name and URL set, while toString gives only the display name.
 */
package org.tmatesoft.gitx.sync;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.git.util.GxUrl;
import org.tmatesoft.util.error.GxAssert;
import org.tmatesoft.util.error.GxException;

public class GxModuleDescriptor {

    @NotNull
    private final String id;
    @NotNull
    private final String displayName;
    @NotNull
    private final Set<GxUrl> moduleUrls;

    public GxModuleDescriptor(@NotNull String id, @NotNull String displayName, GxUrl... urls) {
        GxAssert.assertTrue(urls != null);
        // This rejects a list of only self URLs, and also an empty one, because anyMatch over no
        // elements is false.
        GxAssert.assertTrue(Arrays.stream(urls).anyMatch(url -> !url.isSelfUrl()));

        this.id = id;
        this.displayName = displayName;
        // LinkedHashSet drops duplicate URLs but keeps the given order, and that order decides
        // which URL getLocalUrlOrNull returns first.
        this.moduleUrls = new LinkedHashSet<>(Arrays.asList(urls));
    }

    @NotNull
    public GxUrl getLocalUrl(@NotNull Predicate<GxUrl> localPredicate) {
        // The only difference from getLocalUrlOrNull is that no match raises a GxException naming
        // the display name.
        GxUrl localUrl = getLocalUrlOrNull(localPredicate);
        if (localUrl == null) {
            throw new GxException("Failed to locate repository '%s'", getDisplayName());
        }
        return localUrl;
    }

    @Nullable
    public GxUrl getLocalUrlOrNull(@NotNull Predicate<GxUrl> localPredicate) {
        return moduleUrls.stream().filter(localPredicate).findFirst().orElse(null);
    }

    @NotNull
    public String getModuleId() {
        return id;
    }

    @NotNull
    public String getDisplayName() {
        return displayName;
    }

    @NotNull
    public Set<GxUrl> getModuleUrls() {
        return moduleUrls;
    }

    /**
     * Since the constructor also demands a non-self URL, a descriptor for which this returns true
     * holds both kinds of URL.
     */
    public boolean isParentModule() {
        return moduleUrls.stream().anyMatch(GxUrl::isSelfUrl);
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        GxModuleDescriptor that = (GxModuleDescriptor) o;

        if (!id.equals(that.id)) return false;
        if (!displayName.equals(that.displayName)) return false;
        return moduleUrls.equals(that.moduleUrls);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, displayName, moduleUrls);
    }

    @Override
    public String toString() {
        return displayName;
    }
}
