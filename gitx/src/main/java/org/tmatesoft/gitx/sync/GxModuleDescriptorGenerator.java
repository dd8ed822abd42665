/*
 * Declares how descriptors are made: one parent descriptor for a repository, and a list of module
 * descriptors derived from a parent and a set of URLs.
 */
package org.tmatesoft.gitx.sync;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.git.util.GxUrl;
import org.tmatesoft.gitx.GxRepository;

public interface GxModuleDescriptorGenerator {

    @NotNull
    GxModuleDescriptor createParentDescriptor(@NotNull GxRepository repository);

    @NotNull
    List<GxModuleDescriptor> generateModuleDescriptors(@NotNull GxModuleDescriptor parent, @NotNull Set<GxUrl> urls);

}
