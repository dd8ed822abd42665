/*
 * Combines several filters into one object that is both a GxMappingFilter and a GxParentFilter,
 * answering with AND or OR over its children's answers. Each static factory fills only one of the
 * two lists and leaves the other empty. The accept method for the empty side therefore gets an
 * empty stream: AND yields true and OR yields false.
 */
package org.tmatesoft.gitx.graph;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.gitx.options.GxObjectMapping;

public class GxCompositeFilter implements GxMappingFilter, GxParentFilter {

    private final List<GxMappingFilter> objectFilters;
    private final List<GxParentFilter> parentFilters;
    private final Operator operator;

    /**
     * Overloads pick the list by argument type: mapping filters here, parent filters in the two
     * factories below.
     */
    public static GxMappingFilter or(@NotNull GxMappingFilter... objectFilters) {
        return new GxCompositeFilter(Arrays.asList(objectFilters), Collections.emptyList(), Operator.OR);
    }

    public static GxMappingFilter and(@NotNull GxMappingFilter... objectFilters) {
        return new GxCompositeFilter(Arrays.asList(objectFilters), Collections.emptyList(), Operator.AND);
    }

    public static GxParentFilter or(@NotNull GxParentFilter... parentFilters) {
        return new GxCompositeFilter(Collections.emptyList(), Arrays.asList(parentFilters), Operator.OR);
    }

    public static GxParentFilter and(@NotNull GxParentFilter... parentFilters) {
        return new GxCompositeFilter(Collections.emptyList(), Arrays.asList(parentFilters), Operator.AND);
    }

    /**
     * The lists are kept as given; from the factories they are Arrays.asList views over the
     * varargs arrays.
     */
    public GxCompositeFilter(@NotNull List<GxMappingFilter> objectFilters,
                             @NotNull List<GxParentFilter> parentFilters,
                             @NotNull Operator operator) {
        this.objectFilters = objectFilters;
        this.parentFilters = parentFilters;
        this.operator = operator;
    }

    @Override
    public boolean accept(@NotNull GxGraphObject object, @NotNull GxObjectMapping objectMapping) {
        // map is lazy and allMatch/anyMatch stop at the first deciding value. For example, an OR
        // over [f1 returning true, f2] never calls f2.
        return operator.apply(objectFilters.stream().map(filter -> filter.accept(object, objectMapping)));
    }

    @Override
    public boolean accept(@NotNull GxGraphObject object, @NotNull GxGraphObject parent, int idx) {
        return operator.apply(parentFilters.stream().map(filter -> filter.accept(object, parent, idx)));
    }

    /**
     * Implementing Function lets each constant take the stream of child answers directly.
     */
    private enum Operator implements Function<Stream<Boolean>, Boolean> {
        AND {
            @Override
            public Boolean apply(Stream<Boolean> stream) {
                // True only if every child accepts; true for no children.
                return stream.allMatch(v -> v);
            }
        },
        OR {
            @Override
            public Boolean apply(Stream<Boolean> stream) {
                // True if any child accepts; false for no children.
                return stream.anyMatch(v -> v);
            }
        }
    }
}
