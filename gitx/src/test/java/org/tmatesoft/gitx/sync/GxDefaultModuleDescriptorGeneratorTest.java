/*
 * Checks that the default descriptor generator folds every reference to the parent repository into
 * the single parent descriptor, whether given as the self URL or as its own path. A descriptor is
 * built for each other module URL.
 */
package org.tmatesoft.gitx.sync;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.LinkedHashSet;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.tmatesoft.git.util.GxUrl;

class GxDefaultModuleDescriptorGeneratorTest {

    @Test
    void parentIsListedOnceAmongTheModules() {
        final GxUrl parentUrl = GxUrl.parse("/srv/parent.git");
        final GxModuleDescriptor parent = new GxModuleDescriptor("parent", "parent", GxUrl.SELF_URL, parentUrl);
        final GxUrl libUrl = GxUrl.parse("/srv/lib.git");

        // Modules of the parent itself, by the self URL and by its path, and one other module.
        final List<GxModuleDescriptor> descriptors = new GxDefaultModuleDescriptorGenerator()
                .generateModuleDescriptors(parent, new LinkedHashSet<>(List.of(GxUrl.SELF_URL, parentUrl, libUrl)));

        // For /srv/lib.git the expected name is lib and the path is the full URL text. The result
        // keeps the input order, with the parent first.
        assertEquals(List.of(parent, new GxModuleDescriptor("lib", "/srv/lib.git", libUrl)), descriptors);
    }
}
