/*
 * A JGit ObjectReader that looks objects up across several module readers. The readers are kept in
 * a list ordered most recently successful first. Each module reader owns a flag, and when a commit
 * or tag is read through a reader, the graph node for that id gets the reader's flag. Later
 * lookups of that id try the flagged readers first and only then scan every reader. The flags
 * field holds the union of all reader flags, so a single hasAnyFlag call tells whether a node
 * carries any hint.
 */
package org.tmatesoft.gitx.graph;

import java.io.IOException;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Set;

import org.eclipse.jgit.errors.MissingObjectException;
import org.eclipse.jgit.lib.AbbreviatedObjectId;
import org.eclipse.jgit.lib.AnyObjectId;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectLoader;
import org.eclipse.jgit.lib.ObjectReader;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.gitx.sync.GxModuleDescriptor;
import org.tmatesoft.util.error.GxException;

public class GxCompositeObjectReader extends ObjectReader {

    @NotNull
    private final GxGraph graph;

    @NotNull
    private final LinkedList<GxModuleObjectReader> recentlyUsedReaders;

    @NotNull
    private final GxGraphFlagSet flags;

    public GxCompositeObjectReader(@NotNull GxGraph graph, @NotNull GxModuleObjectReader parentReader) {
        this.graph = graph;
        this.recentlyUsedReaders = new LinkedList<>();
        this.flags = new GxGraphFlagSet();
        // The first reader added starts at the front of the list.
        addModuleReader(parentReader);
    }

    public GxCompositeObjectReader(@NotNull GxGraph graph, @NotNull GxCompositeObjectReader compositeObjectReader) {
        this.graph = graph;
        this.recentlyUsedReaders = new LinkedList<>();
        this.flags = new GxGraphFlagSet();
        // The copy takes the source's current order, and both composites share the same module
        // reader instances. A close on either composite reaches those readers.
        for (GxModuleObjectReader reader : compositeObjectReader.recentlyUsedReaders) {
            addModuleReader(reader);
        }
    }

    public void addModuleReader(@NotNull GxModuleObjectReader reader) {
        // A new reader goes to the end, with the lowest priority, until it serves a read. Its flag
        // joins the union.
        recentlyUsedReaders.add(reader);
        flags.add(reader.getFlag());
    }

    @Nullable
    public GxModuleObjectReader getModuleObjectReader(@NotNull GxModuleDescriptor moduleDescriptor) {
        // Matches by descriptor equality and returns the first match in current order, or null if
        // none matches.
        for (GxModuleObjectReader reader : recentlyUsedReaders) {
            if (reader.getDescriptor().equals(moduleDescriptor)) {
                return reader;
            }
        }
        return null;
    }

    private void markRecentlyUsed(@NotNull GxModuleObjectReader reader) {
        // The head of the list is the most recent reader, so no reordering is needed when it
        // served the read. Otherwise the reader moves to the front: with [A,B,C], a read served by
        // C gives [C,A,B].
        GxModuleObjectReader mostRecentReader = recentlyUsedReaders.peek();
        if (reader != mostRecentReader) {
            recentlyUsedReaders.remove(reader);
            recentlyUsedReaders.addFirst(reader);
        }
    }

    @NotNull
    public ObjectReader getParentObjectReader() {
        // Returns the delegate of the first reader whose descriptor is the parent module, and
        // throws if no reader qualifies.
        for (GxModuleObjectReader reader : recentlyUsedReaders) {
            if (reader.getDescriptor().isParentModule()) {
                return reader.getDelegate();
            }
        }
        throw new GxException("Failed to find an object reader for the parent repository");
    }

    @Override
    public ObjectReader newReader() {
        return new GxCompositeObjectReader(graph, this);
    }

    @Override
    public Collection<ObjectId> resolve(AbbreviatedObjectId id) throws IOException {
        // The LinkedHashSet removes ids that several modules resolve and keeps reader order.
        Set<ObjectId> result = new LinkedHashSet<>();
        for (GxModuleObjectReader reader : recentlyUsedReaders) {
            Collection<ObjectId> resolved = reader.resolve(id);
            if (!resolved.isEmpty()) {
                result.addAll(resolved);
            }
        }
        return result;
    }

    @Override
    public ObjectLoader open(AnyObjectId id, int typeHint) throws IOException {
        // Only commits and tags use the flag hints; every other type goes straight to the full
        // scan.
        switch (typeHint) {
            case Constants.OBJ_COMMIT:
            case Constants.OBJ_TAG:
                return openGraphObject(id, typeHint);
            default:
                return openAnyObject(id, typeHint);
        }
    }

    private ObjectLoader openGraphObject(AnyObjectId id, int typeHint) throws IOException {
        GxGraphObject object = graph.getCachedObject(id.toObjectId());
        // Only cached nodes are consulted. An uncached node, or one without any reader flag, skips
        // to the full scan.
        if (object != null && object.hasAnyFlag(flags)) {
            for (GxModuleObjectReader reader : recentlyUsedReaders) {
                if (object.hasFlag(reader.getFlag())) {
                    try {
                        // A MissingObjectException from a flagged reader moves on to the next
                        // flagged reader and then to openAnyObject, which tries every reader
                        // again. Other IOExceptions propagate to the caller.
                        ObjectLoader objectLoader = reader.open(id, typeHint);
                        markRecentlyUsed(reader);
                        return objectLoader;
                    } catch (MissingObjectException e) {
                        // not in this module, try the next reader
                    }
                }
            }
        }
        return openAnyObject(id, typeHint);
    }

    private ObjectLoader openAnyObject(AnyObjectId id, int typeHint) throws IOException {
        for (GxModuleObjectReader reader : recentlyUsedReaders) {
            try {
                ObjectLoader objectLoader = reader.open(id, typeHint);
                markRecentlyUsed(reader);
                // The switch has no default, so only commits and tags record which module held
                // them.
                switch (typeHint) {
                    case Constants.OBJ_COMMIT:
                    case Constants.OBJ_TAG:
                        // The node is looked up with the type the loader reports, and it is
                        // flagged with this reader's flag so the next open of this id starts here.
                        GxGraphObject object = graph.lookupObject(id.toObjectId(), objectLoader.getType());
                        object.addFlag(reader.getFlag());
                }
                return objectLoader;
            } catch (MissingObjectException e) {
                // not in this module, try the next reader
            }
        }

        // Reached only when every reader reported the object missing.
        throw new MissingObjectException(id.toObjectId(), typeHint);
    }

    @Nullable
    public GxModuleObjectReader getModuleObjectReader(@NotNull ObjectId objectId, int typeHint) {
        // Finds which module reader can open the object without reordering the list. Each
        // candidate is tested by opening the object and discarding the loader.
        switch (typeHint) {
            case Constants.OBJ_COMMIT:
            case Constants.OBJ_TAG:
                return getGraphObjectReader(objectId, typeHint);
            default:
                return getAnyObjectReader(objectId, typeHint);
        }
    }

    @Nullable
    private GxModuleObjectReader getGraphObjectReader(ObjectId objectId, int typeHint) {
        GxGraphObject object = graph.getCachedObject(objectId);
        if (object != null && object.hasAnyFlag(flags)) {
            for (GxModuleObjectReader reader : recentlyUsedReaders) {
                if (object.hasFlag(reader.getFlag())) {
                    try {
                        // Unlike open, any IOException here counts as "not in this module" and
                        // moves on.
                        reader.open(objectId, typeHint);
                        return reader;
                    } catch (IOException e) {
                        // not readable from this module, try the next reader
                    }
                }
            }
        }
        return getAnyObjectReader(objectId, typeHint);
    }

    @Nullable
    private GxModuleObjectReader getAnyObjectReader(ObjectId objectId, int typeHint) {
        for (GxModuleObjectReader reader : recentlyUsedReaders) {
            try {
                ObjectLoader objectLoader = reader.open(objectId, typeHint);
                switch (typeHint) {
                    case Constants.OBJ_COMMIT:
                    case Constants.OBJ_TAG:
                        GxGraphObject object = graph.lookupObject(objectId, objectLoader.getType());
                        // As in openAnyObject, a successful commit or tag read records a hint for
                        // later lookups.
                        object.addFlag(reader.getFlag());
                }
                return reader;
            } catch (IOException e) {
                // not readable from this module, try the next reader
            }
        }
        // Null means no reader could open the object.
        return null;
    }

    @Override
    public Set<ObjectId> getShallowCommits() throws IOException {
        // Unions the shallow commits of all readers, with duplicates removed.
        Set<ObjectId> result = new LinkedHashSet<>();
        for (ObjectReader reader : recentlyUsedReaders) {
            result.addAll(reader.getShallowCommits());
        }
        return result;
    }

    @Override
    public void close() {
        for (ObjectReader reader : recentlyUsedReaders) {
            reader.close();
        }
    }

}
