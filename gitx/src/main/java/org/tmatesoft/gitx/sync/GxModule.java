/*
 * Builds a module from a descriptor and two ref views, and pairs it with the refs it should
 * follow. The Builder gathers the progress monitor, graph, module log, descriptor, repository
 * options, parent view and module view, and build() hands itself to the private constructor. The
 * constructor copies the descriptor and views, then derives the ref pairs. For each ref name
 * visible in the parent view, the repository options supply module options. Only those whose URL
 * is one of the descriptor's URLs are kept, and each becomes a ref pair unless its options do not
 * match that ref.
 */
package org.tmatesoft.gitx.sync;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.gitx.graph.GxGraph;
import org.tmatesoft.gitx.graph.GxMappingFlags;
import org.tmatesoft.gitx.graph.GxRefPair;
import org.tmatesoft.gitx.module.GxModuleLog;
import org.tmatesoft.gitx.options.GxModuleOptions;
import org.tmatesoft.gitx.options.GxRefPairOptions;
import org.tmatesoft.gitx.options.GxRepositoryOptions;
import org.tmatesoft.util.event.GxProgressMonitor;

public class GxModule {

    @NotNull
    private final GxModuleDescriptor descriptor;
    @NotNull
    private final GxRefsView parentView;
    @NotNull
    private final GxRefsView moduleView;
    @NotNull
    private final List<GxRefPair> refPairs;

    private GxModule(@NotNull Builder builder) {
        this.descriptor = builder.descriptor;
        this.parentView = builder.parentView;
        this.moduleView = builder.moduleView;
        // This has to stay after the assignments above, because collectRefPairs reads
        // this.parentView and this.descriptor, which would still be null if it ran earlier.
        this.refPairs = collectRefPairs(builder);
    }

    @NotNull
    private List<GxRefPair> collectRefPairs(@NotNull Builder builder) {
        // Only refs visible in the parent view are considered, so an empty set gives an empty list
        // of ref pairs.
        Set<String> refs = parentView.getVisibleRefs().getRefNames();
        return builder.repositoryOptions.getModulesByRefs(refs).entrySet().stream().flatMap(e -> {
            String ref = e.getKey();
            List<? extends GxModuleOptions> refModules = e.getValue();
            return refModules.stream().filter(moduleOptions -> {
                // Module options whose URL is not among this descriptor's URLs are dropped here.
                return this.descriptor.getModuleUrls().contains(moduleOptions.getUrl());
            }).map(moduleOptions -> {
                // createRefPair returns null when the options have no mapping for this ref, and
                // the nonNull filter that follows removes those, so the list holds only matched
                // pairs.
                return createRefPair(ref, builder.monitor, builder.graph, moduleOptions, builder.moduleLog);
            }).filter(Objects::nonNull);
        }).collect(Collectors.toList());
    }

    /**
     * This method is called from the constructor, so the module handed to the pair does not yet
     * have its refPairs field set. The pair shares the graph, monitor and log passed in.
     */
    @Nullable
    private GxRefPair createRefPair(@NotNull String parentRef, @NotNull GxProgressMonitor monitor, @NotNull GxGraph graph, @NotNull GxModuleOptions moduleOptions, @NotNull GxModuleLog moduleLog) {
        GxRefPairOptions refPairOptions = moduleOptions.matchRef(parentRef);
        if (refPairOptions == null) {
            return null;
        }

        GxRefPair.Builder builder = new GxRefPair.Builder();
        builder.setModule(this);
        builder.setGraph(graph);
        builder.setMonitor(monitor);
        builder.setModuleLog(moduleLog);
        builder.setRefPairOptions(refPairOptions);
        // newInstance is called once for every pair built.
        builder.setFlags(GxMappingFlags.newInstance(graph));
        return builder.build();
    }


    @NotNull
    public GxModuleDescriptor getDescriptor() {
        return descriptor;
    }

    @NotNull
    public GxRefsView getParentView() {
        return parentView;
    }

    @NotNull
    public GxRefsView getModuleView() {
        return moduleView;
    }

    @NotNull
    public List<GxRefPair> getRefPairs() {
        // Returns the list computed once in the constructor; it is not recomputed if the parent
        // view changes later.
        return refPairs;
    }


    /**
     * The setters store values without checks. build() needs parentView, descriptor and
     * repositoryOptions, because the constructor dereferences them immediately. Monitor, graph and
     * moduleLog are passed on to every ref pair.
     */
    public static final class Builder {

        private GxProgressMonitor monitor;
        private GxGraph graph;
        private GxModuleLog moduleLog;

        private GxModuleDescriptor descriptor;
        private GxRepositoryOptions repositoryOptions;

        private GxRefsView parentView;
        private GxRefsView moduleView;


        public Builder setMonitor(GxProgressMonitor monitor) {
            this.monitor = monitor;
            return this;
        }

        public Builder setGraph(GxGraph graph) {
            this.graph = graph;
            return this;
        }

        public Builder setModuleLog(GxModuleLog moduleLog) {
            this.moduleLog = moduleLog;
            return this;
        }


        public Builder setDescriptor(GxModuleDescriptor descriptor) {
            this.descriptor = descriptor;
            return this;
        }

        public Builder setRepositoryOptions(GxRepositoryOptions repositoryOptions) {
            this.repositoryOptions = repositoryOptions;
            return this;
        }


        public Builder setParentView(GxRefsView parentView) {
            this.parentView = parentView;
            return this;
        }

        public Builder setModuleView(GxRefsView moduleView) {
            this.moduleView = moduleView;
            return this;
        }

        public GxModule build() {
            return new GxModule(this);
        }
    }
}
