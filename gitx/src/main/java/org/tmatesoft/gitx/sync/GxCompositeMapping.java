/*
 * Represents a tree of object mappings rooted at a source object and a tree action: each segment
 * pairs a head mapping with a nested composite mapping whose source equals the head's object id. A
 * mapping whose action is EMPTY is final and stands for its own source. getTargets walks the tree
 * breadth-first collecting final sources, getLastTarget follows the last segment at each level,
 * and getSubMapping narrows the tree to a prefix of the action. Instances come only from Builder,
 * which checks the head/tail id link when a segment is added and again on build; the built mapping
 * holds the builder's own segment list.
 */
package org.tmatesoft.gitx.sync;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;

import org.eclipse.jgit.lib.ObjectId;
import org.jetbrains.annotations.NotNull;
import org.tmatesoft.gitx.options.GxBasicTreeAction;
import org.tmatesoft.gitx.options.GxObjectMapping;
import org.tmatesoft.gitx.options.GxObjectMappingEditor;
import org.tmatesoft.gitx.options.GxPlainObjectMapping;
import org.tmatesoft.gitx.options.GxTreeAction;
import org.tmatesoft.util.error.GxAssert;
import org.tmatesoft.util.error.GxException;

public class GxCompositeMapping {

    /**
     * A final mapping has the EMPTY action and no segments, so getTargets returns just source and
     * getLastTarget returns source.
     */
    public static GxCompositeMapping newFinalMapping(@NotNull ObjectId source) {
        return new Builder(source, GxBasicTreeAction.EMPTY).build();
    }

    @NotNull
    private final ObjectId source;

    @NotNull
    private final GxTreeAction treeAction;

    @NotNull
    private final List<Segment> segments;

    private GxCompositeMapping(@NotNull Builder builder) {
        source = builder.source;
        treeAction = builder.treeAction;
        segments = builder.segments;
    }

    @NotNull
    public ObjectId getSource() {
        return source;
    }

    @NotNull
    public GxTreeAction getTreeAction() {
        return treeAction;
    }

    public boolean isFinal() {
        return (treeAction == GxBasicTreeAction.EMPTY);
    }

    @NotNull
    public Set<ObjectId> getTargets() {
        // A final mapping is its own single target; its segments are never walked.
        if (isFinal())
            return Collections.singleton(source);

        // Insertion order keeps targets in breadth-first discovery order, and the set drops
        // duplicates when several branches end at the same object.
        Set<ObjectId> targets = new LinkedHashSet<>();
        Queue<Segment> mappings = new LinkedList<>(segments);

        // Breadth-first walk down to the final mappings.
        while (true) {
            Segment segment = mappings.poll();
            if (segment == null) break;

            if (segment.getTails().isFinal())
                targets.add(segment.getTails().getSource());
            else
                mappings.addAll(segment.getTails().getSegments());
        }

        return targets;
    }

    @NotNull
    public ObjectId getLastTarget() {
        if (isFinal())
            return source;

        // A non-final mapping with no segments has no last target to descend to.
        if (segments.isEmpty())
            throw new GxException("Mapping segment is missing for source object: %s", source.name());

        // The last added segment is followed at every level until a final mapping returns its
        // source; for segments [A, B] where B's tails are final at X, the result is X.
        Segment headSegment = segments.get(segments.size() - 1);

        return headSegment.getTails().getLastTarget();
    }

    @NotNull
    public GxCompositeMapping getSubMapping(@NotNull GxTreeAction treeAction) {
        if (treeAction == GxBasicTreeAction.EMPTY)
            return newFinalMapping(source);

        // equals, not identity, so an equal but distinct action object also returns this
        // unchanged.
        if (this.treeAction.equals(treeAction))
            return this;

        // The requested action must be a prefix of this mapping's action; any other action cannot
        // be cut out of this tree.
        if (!this.treeAction.startsWith(treeAction))
            throw new GxException("Action %s does not start with %s", this.treeAction, treeAction);

        // A single null segment is rebuilt for the sub-action instead of being filtered.
        if (segments.size() == 1 && segments.get(0).getHead().isNull()) {
            GxObjectMapping originalNullMapping = segments.get(0).getHead();

            Builder builder = new Builder(source, treeAction);

            GxObjectMappingEditor nullMappingEditor = new GxPlainObjectMapping()
                    .setTreeAction(treeAction)
                    .setNullObjectId();

            // Only the options relevant to the sub-action are carried over from the original null
            // mapping.
            nullMappingEditor.copyFrom(originalNullMapping, treeAction.getRelevantOptions());

            builder.addNullSegment(nullMappingEditor.commit());

            return builder.build();
        }

        Builder builder = new Builder(source, treeAction);

        // Segments whose head action is not a prefix of the requested action are dropped; each
        // kept tail is narrowed recursively to what remains of the action after the head's part,
        // so recursion ends when the remainder is EMPTY or equals the tail's own action.
        segments.stream()
                .filter(s -> treeAction.startsWith(s.getHead().getTreeAction()))
                .forEach(s -> {
                    GxTreeAction subAction = treeAction.getRemainingAction(s.getHead().getTreeAction());
                    builder.addSegment(s.getHead(), s.getTails().getSubMapping(subAction));
                });

        return builder.build();
    }

    @NotNull
    public List<Segment> getSegments() {
        return segments;
    }

    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();

        buffer.append(source.name());
        buffer.append(" ");
        buffer.append(treeAction);
        buffer.append(" => ");

        // Only the tails are printed, each recursively in braces; head mappings do not appear.
        for (Segment segment : segments) {
            buffer.append(" {");
            buffer.append(segment.getTails());
            buffer.append("} ");
        }

        return buffer.toString();
    }

    /**
     * Links one head mapping to the composite mapping that continues from the head's object id.
     */
    public static class Segment {

        @NotNull
        private final GxObjectMapping head;

        @NotNull
        private final GxCompositeMapping tails;

        public Segment(@NotNull GxObjectMapping head, @NotNull GxCompositeMapping tails) {
            this.head = head;
            this.tails = tails;
        }

        @NotNull
        public GxObjectMapping getHead() {
            return head;
        }

        @NotNull
        public GxCompositeMapping getTails() {
            return tails;
        }

    }

    /**
     * Collects segments for one source and action; build hands the same list to the mapping, so
     * the builder should not be reused afterwards.
     */
    public static final class Builder {

        @NotNull
        private final ObjectId source;

        @NotNull
        private final GxTreeAction treeAction;

        @NotNull
        private final List<Segment> segments;

        public Builder(@NotNull ObjectId source, @NotNull GxTreeAction treeAction) {
            this.source = source;
            this.treeAction = treeAction;

            segments = new ArrayList<>();
        }

        @NotNull
        public ObjectId getSource() {
            return source;
        }

        @NotNull
        public Builder addSegment(@NotNull GxObjectMapping head, @NotNull GxCompositeMapping tails) {
            // The tail must start at the object the head maps to, or the tree would not connect.
            GxAssert.assertTrue(head.getObjectId().equals(tails.getSource()));
            segments.add(new Segment(head, tails));
            return this;
        }

        @NotNull
        public Builder addNullSegment(@NotNull GxObjectMapping nullMapping) {
            GxAssert.assertTrue(nullMapping.isNull());
            // The tail is a final mapping at the zero id, so build's link check passes only if the
            // null mapping's object id is the zero id.
            segments.add(new Segment(nullMapping, GxCompositeMapping.newFinalMapping(ObjectId.zeroId())));
            return this;
        }

        public GxCompositeMapping build() {
            // Repeats the link check over every segment, covering both add methods.
            for (Segment segment : segments) {
                GxAssert.assertTrue(segment.getHead().getObjectId().equals(segment.getTails().getSource()));
            }

            return new GxCompositeMapping(this);
        }

    }

}
