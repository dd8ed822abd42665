/*
 * Immutable value that ties a ref pair to the module options and object mapping applied to it. It
 * compares by all three fields, and its text form shows the options and the pretty-printed
 * mapping.
 */
package org.tmatesoft.gitx.sync;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.gitx.graph.GxRefPair;
import org.tmatesoft.gitx.options.GxModuleOptions;
import org.tmatesoft.gitx.options.GxObjectMapping;

public class GxModuleMapping {

    @NotNull
    private final GxRefPair refPair;

    @NotNull
    private final GxModuleOptions moduleOptions;

    @NotNull
    private final GxObjectMapping objectMapping;

    public GxModuleMapping(
            @NotNull GxRefPair refPair,
            @NotNull GxModuleOptions moduleOptions,
            @NotNull GxObjectMapping objectMapping
    ) {
        this.refPair = refPair;
        this.moduleOptions = moduleOptions;
        this.objectMapping = objectMapping;
    }

    @NotNull
    public GxRefPair getRefPair() {
        return refPair;
    }

    @NotNull
    public GxModuleOptions getModuleOptions() {
        return moduleOptions;
    }

    @NotNull
    public GxObjectMapping getObjectMapping() {
        return objectMapping;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // An instanceof check rather than a class comparison lets subclasses compare equal to this
        // type.
        if (!(o instanceof GxModuleMapping)) return false;
        GxModuleMapping that = (GxModuleMapping) o;
        return refPair.equals(that.refPair) &&
                moduleOptions.equals(that.moduleOptions) &&
                objectMapping.equals(that.objectMapping);
    }

    @Override
    public int hashCode() {
        // The hash uses only the options and the mapping; equal objects still share a hash, and
        // mappings that differ only in ref pair simply land in the same bucket.
        return Objects.hash(moduleOptions, objectMapping);
    }

    @Override
    public String toString() {
        // The ref pair is left out of the text, so two mappings that differ only in ref pair print
        // the same.
        return "{" +
                "module=" + moduleOptions +
                "; mapping " + objectMapping.toPrettyString() +
                '}';
    }
}
