/*
 * Parent filter that rejects a parent whose object id equals the id of any mapping in the list;
 * the child object and parent index are ignored.
 */
package org.tmatesoft.gitx.graph;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.gitx.options.GxObjectMapping;

public class GxMappingParentFilter implements GxParentFilter {

    @NotNull
    private final List<? extends GxObjectMapping> objectMappings;

    public GxMappingParentFilter(@NotNull List<? extends GxObjectMapping> objectMappings) {
        this.objectMappings = objectMappings;
    }

    @Override
    public boolean accept(@NotNull GxGraphObject object, @NotNull GxGraphObject parent, int idx) {
        // Linear scan on each call; an empty list accepts every parent.
        return objectMappings.stream().noneMatch(mapping -> mapping.getObjectId().equals(parent.getObjectId()));
    }
}
