/*
 * Read view of one module's options, with typed getters for URL, path, subtree and exclude rules
 * on top of the generic option lookup from GxOptions. Getters come in three forms: OrNull returns
 * null when unset, OrRoot or the empty-string variant supplies a default, and the plain form goes
 * through getNotNull. Options scoped to ref wildcards are kept as separate sets, and equality and
 * hashing add them to the base option comparison. The static equal compares two module lists
 * without regard to order.
 */
package org.tmatesoft.gitx.options;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.git.util.GxPath;
import org.tmatesoft.git.util.GxUrl;
import org.tmatesoft.gitx.options.ref.GxRefWildcard;

public interface GxModuleOptions extends GxOptions {
    /**
     * Sizes must match, then each element of l1 must equal some element of l2. Duplicates are not
     * counted, so [a, a, b] and [a, b, b] compare equal. o1.equals(o2) resolves at compile time to
     * the equals(GxModuleOptions) overload below.
     */
    static boolean equal(@NotNull List<? extends GxModuleOptions> l1, @NotNull List<? extends GxModuleOptions> l2) {
        if (l1.size() != l2.size())
            return false;

        for (GxModuleOptions o1 : l1) {
            boolean found = false;
            for (GxModuleOptions o2 : l2) {
                if (o1.equals(o2)) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                return false;
            }
        }

        return true;
    }

    default @Nullable GxUrl getUrlOrNull() {
        return get(GxOption.URL);
    }

    default @NotNull GxUrl getUrl() {
        return getNotNull(GxOption.URL);
    }

    default @Nullable GxPath getPathOrNull() {
        return get(GxOption.PATH);
    }

    default @NotNull GxPath getPathOrRoot() {
        return get(GxOption.PATH, GxPath.ROOT);
    }

    default @NotNull GxPath getPath() {
        return getNotNull(GxOption.PATH);
    }

    default @Nullable GxPath getSubtreeOrNull() {
        return get(GxOption.SUBTREE);
    }

    default @NotNull GxPath getSubtreeOrRoot() {
        return get(GxOption.SUBTREE, GxPath.ROOT);
    }

    default @NotNull GxPath getSubtree() {
        return getNotNull(GxOption.SUBTREE);
    }

    default @Nullable String getExcludePathOrNull() {
        return get(GxOption.EXCLUDE_PATH);
    }

    default @NotNull String getExcludePath() {
        return get(GxOption.EXCLUDE_PATH, "");
    }

    /**
     * The tree action is checked first, so paths are compared only for actions that extract a
     * module. A mapping without a path never matches, since a path is never equal to null.
     */
    default boolean matchesObjectMapping(@NotNull GxObjectMapping objectMapping) {
        return objectMapping.getTreeAction().extractsModule() && getPath().equals(objectMapping.getPathOrNull());
    }

    @NotNull List<? extends GxRefWildcardOptions> getAllRefOptions();

    /**
     * Keys each ref option by its wildcard; Collectors.toMap throws IllegalStateException if two
     * entries share a wildcard.
     */
    default @NotNull Map<GxRefWildcard, GxRefWildcardOptions> getAllRefOptionsMap() {
        return getAllRefOptions().stream()
            .collect(Collectors.toMap(GxRefWildcardOptions::getRefWildcard, ro -> ro));
    }

    @Nullable GxRefPairOptions matchRef(@NotNull String refName);

    /**
     * An overload rather than an override of Object.equals, so it is chosen only when the
     * argument's static type is GxModuleOptions. Comparing maps means the order of ref options
     * does not matter here.
     */
    default boolean equals(@NotNull GxModuleOptions options) {
        if (!GxOptions.super.equals(options))
            return false;

        // ref options are kept apart from the plain options, so compare them too
        Map<GxRefWildcard, GxRefWildcardOptions> refOptions = getAllRefOptionsMap();
        Map<GxRefWildcard, GxRefWildcardOptions> otherRefOptions = options.getAllRefOptionsMap();

        return refOptions.equals(otherRefOptions);
    }

    @Override
    default int getHashCode() {
        // Starts from the base options' hash and folds in each ref option's hash in list order.
        // For example, base 7 with ref hashes 2 and 5 gives (31*7+2)*31+5 = 6794.
        int result = GxOptions.super.getHashCode();

        for (GxRefWildcardOptions ro : getAllRefOptions()) {
            result = 31 * result + ro.hashCode();
        }

        return result;
    }
}
