/*
 * Base class for graph nodes that wrap a JGit RevObject. Each node is an ObjectIdOwnerMap entry
 * keyed by the wrapped object's id. Flags live in a per-node GxGraphFlagSet, and every flag query
 * or update delegates to it. Subclasses inherit defaults: an unbounded timestamp, parents that
 * count as already loaded, and a parent count taken from getParentObjects. The static addChild
 * helper grows child arrays without duplicates, comparing by object id.
 */
package org.tmatesoft.gitx.graph;

import java.util.BitSet;

import org.eclipse.jgit.lib.AnyObjectId;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectIdOwnerMap;
import org.eclipse.jgit.revwalk.RevObject;
import org.jetbrains.annotations.NotNull;
import org.tmatesoft.git.repository.GxObjectType;

public abstract class GxAbstractObject<O extends RevObject> extends ObjectIdOwnerMap.Entry implements GxGraphObject {

    @NotNull
    protected final GxGraphObjectTable table;
    @NotNull
    protected final O revObject;
    @NotNull
    protected final GxGraphFlagSet flags;

    public GxAbstractObject(@NotNull GxGraphObjectTable table,
                            @NotNull O revObject) {
        // The entry's id comes from the wrapped object, so the node is keyed under the same id as
        // its RevObject.
        super(revObject);
        this.table = table;
        this.revObject = revObject;
        this.flags = new GxGraphFlagSet();
    }

    @NotNull
    @Override
    public ObjectId getObjectId() {
        // Returns a plain ObjectId copy rather than the RevObject itself, so callers hold only the
        // id and not the walk node.
        return revObject.copy();
    }

    @NotNull
    @Override
    public O asRevObject() {
        return revObject;
    }

    @NotNull
    @Override
    public GxObjectType getObjectType() {
        return GxObjectType.fromObjectType(revObject.getType());
    }

    @Override
    public long getTimestamp() {
        // Nodes with no time of their own report the largest long value; subclasses that have a
        // date can override this.
        return Long.MAX_VALUE;
    }

    @NotNull
    @Override
    public BitSet getBits() {
        return this.flags.getBits();
    }

    @Override
    public boolean hasFlag(@NotNull GxGraphFlag flag) {
        return flags.has(flag);
    }

    @Override
    public void addFlag(@NotNull GxGraphFlag flag) {
        flags.add(flag);
    }

    @Override
    public boolean parentsLoaded() {
        return true;
    }

    @Override
    public int getParentCount() {
        // Counts by building the full parent array, so it costs whatever getParentObjects costs.
        return getParentObjects().length;
    }

    @Override
    public boolean hasFlags(@NotNull GxGraphFlagSet flags) {
        return this.flags.hasAll(flags);
    }

    @Override
    public boolean hasAnyFlag(@NotNull GxGraphFlagSet flags) {
        return this.flags.hasAny(flags);
    }

    @Override
    public void carryPermanentFlags(@NotNull GxGraphObject parent, @NotNull GxGraphFlagSet flags) {
        // The parameter shadows the field, so the passed set does the work, with this node and the
        // parent as arguments; this node's own flag set is not consulted here.
        flags.carryPermanentFlags(this, parent);
    }

    @Override
    public void addFlags(@NotNull GxGraphFlagSet flags) {
        this.flags.addAll(flags);
    }

    @Override
    public void removeFlag(@NotNull GxGraphFlag flag) {
        flags.remove(flag);
    }

    @Override
    @NotNull
    public GxAbstractObject<O> parse(@NotNull GxGraph graph) {
        // The graph fills in the wrapped RevObject's body in place; returning this lets callers
        // chain, as the boundary walk does right after flagging a parent.
        graph.parseObjectBody(revObject);
        return this;
    }

    @NotNull
    static GxGraphObject[] addChild(@NotNull GxGraphObject[] children,
                                    @NotNull GxGraphObject child) {
        // Callers must keep the returned array. For [A,B] plus C it is a new [A,B,C]; for [A,B]
        // plus A it is the same array instance; for an empty array it is a new [C].
        GxGraphObject[] newChildren;
        if (children.length == 0) {
            newChildren = new GxGraphObject[] { child };
        }
        else if (hasChild(children, child)) {
            newChildren = children;
        }
        else {
            newChildren = new GxGraphObject[children.length + 1];
            System.arraycopy(children, 0, newChildren, 0, children.length);
            newChildren[newChildren.length - 1] = child;
        }

        return newChildren;
    }

    private static boolean hasChild(@NotNull GxGraphObject[] children, @NotNull GxGraphObject child) {
        for (GxGraphObject existingChild : children) {
            // Matches by object id, not by reference, so two wrappers for the same id count as one
            // child.
            if (AnyObjectId.equals(child.getObjectId(), existingChild.getObjectId())) {
                return true;
            }
        }
        return false;
    }

}
