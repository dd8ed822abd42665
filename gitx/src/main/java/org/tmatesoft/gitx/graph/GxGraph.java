/*
 * Wraps a JGit RevWalk built on a GxGraphObjectReader so that commits, tags, trees and blobs from
 * the parent repository and from any modules added later can be loaded as GxGraphObject instances,
 * flagged and walked. The walk makes every commit a GxGraphCommit, while tags, trees and blobs are
 * wrapped through a GxGraphObjectTable, and commit and tag bodies are held in size-bounded caches.
 * Permanent flags take indices from a counter, and temporary flags are RevWalk flags. On top of
 * loading, the class follows object mappings from the repository options across parent objects,
 * finds tails and merge bases, and builds composite mappings along tree actions. It also
 * classifies how two objects relate. The walk is shared state: findTails, findMergeBase and
 * getObjectUpdate reset it, so a walk a caller has in progress does not survive them.
 */
package org.tmatesoft.gitx.graph;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.jgit.lib.AnyObjectId;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.revwalk.RevBlob;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevFlag;
import org.eclipse.jgit.revwalk.RevFlagSet;
import org.eclipse.jgit.revwalk.RevObject;
import org.eclipse.jgit.revwalk.RevTag;
import org.eclipse.jgit.revwalk.RevTree;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.revwalk.filter.RevFilter;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.git.repository.GxGitRepository;
import org.tmatesoft.git.repository.GxObjectType;
import org.tmatesoft.gitx.options.GxBasicTreeAction;
import org.tmatesoft.gitx.options.GxModuleOptions;
import org.tmatesoft.gitx.options.GxObjectMapping;
import org.tmatesoft.gitx.options.GxOption;
import org.tmatesoft.gitx.options.GxOptions;
import org.tmatesoft.gitx.options.GxPlainObjectMapping;
import org.tmatesoft.gitx.options.GxRepositoryOptions;
import org.tmatesoft.gitx.options.GxTreeAction;
import org.tmatesoft.gitx.options.ref.GxOperation;
import org.tmatesoft.gitx.sync.GxCompositeMapping;
import org.tmatesoft.gitx.sync.GxModuleDescriptor;
import org.tmatesoft.gitx.sync.GxObjectUpdate;
import org.tmatesoft.gitx.sync.GxRefsView;
import org.tmatesoft.util.cache.GxCache;
import org.tmatesoft.util.cache.GxCacheEntry;
import org.tmatesoft.util.error.GxAssert;
import org.tmatesoft.util.error.GxException;

/**
 * Owns the walk and the graph reader, and close releases both, so one instance serves one session
 * of loading and walking.
 */
public class GxGraph implements AutoCloseable {

    /**
     * 20 * 1024 * 1024 = 20,971,520, measured in whatever units GxGraphCommit.SizeEstimator
     * reports for each body.
     */
    public static final int COMMIT_CACHE_LIMIT = 20 * 1024 * 1024;
    /**
     * 4 * 1024 * 1024 = 4,194,304, measured by GxGraphTag.SizeEstimator.
     */
    public static final int TAG_CACHE_LIMIT = 4 * 1024 * 1024;

    @NotNull
    private final GxRefsView parentView;
    @NotNull
    private final GxRepositoryOptions repositoryOptions;

    @NotNull
    private final GxGraphObjectReader graphReader;

    @NotNull
    private final RevWalk walk;

    @NotNull
    private final GxCache<GxGraphCommit.Body> commitCache;
    private final GxCache<GxGraphTag.Body> tagCache;
    @NotNull
    private final GxGraphObjectTable graphObjectTable;

    /**
     * Holds the parent flag plus one flag per added module; package code reads it through
     * getCarryFlags.
     */
    @NotNull
    private final GxGraphFlagSet carryFlags;
    /**
     * Starts with the parent flag only; the first addModule call removes it, and after that the
     * set stays empty.
     */
    @NotNull
    private final GxGraphFlagSet stickyFlags;
    /**
     * Last index handed out for a permanent flag; index 0 belongs to PARSED, and each
     * newPermanentFlag call pre-increments, so indices run 1, 2, 3 and so on without ever being
     * reused.
     */
    private int flagOffset;
    @NotNull
    public static final GxGraphFlag PARSED = new GxGraphFlag.Permanent(0, "parsed");
    /**
     * Created in the constructor as the first permanent flag, so it gets index 1.
     */
    @NotNull
    private final GxGraphFlag parentFlag;

    public GxGraph(@NotNull GxRefsView parentView, @NotNull ObjectReader reader,
                   @NotNull GxRepositoryOptions repositoryOptions) {
        this.parentView = parentView;

        this.repositoryOptions = repositoryOptions;
        // The reader gets this graph, and the walk is built on that reader, so all object reads go
        // through graphReader, including the module readers added later.
        graphReader = new GxGraphObjectReader(this, reader);
        walk = createWalk(graphReader);
        commitCache = new GxCache<GxGraphCommit.Body>(new GxGraphCommit.SizeEstimator(), COMMIT_CACHE_LIMIT);
        tagCache = new GxCache<GxGraphTag.Body>(new GxGraphTag.SizeEstimator(), TAG_CACHE_LIMIT);
        graphObjectTable = new GxGraphObjectTable();
        flagOffset = 0;
        carryFlags = new GxGraphFlagSet();

        stickyFlags = new GxGraphFlagSet();
        // flagOffset must already be 0 here so that the parent flag gets index 1, just above
        // PARSED.
        parentFlag = newPermanentFlag(parentView.getDescriptor().getDisplayName());
        carryFlags.add(parentFlag);
        stickyFlags.add(parentFlag);
    }

    private static RevWalk createWalk(@NotNull final GxGraphObjectReader reader) {
        // Overriding createCommit makes every commit the walk creates a GxGraphCommit, which the
        // casts in lookupCommit, getCachedObject, findMergeBase and getObjectUpdate rely on.
        return new RevWalk(reader) {
            @Override
            protected RevCommit createCommit(AnyObjectId id) {
                return new GxGraphCommit(id);
            }
        };
    }

    @NotNull
    RevWalk getWalk() {
        return walk;
    }

    @NotNull
    public GxRefsView getParentView() {
        return parentView;
    }

    @NotNull
    public GxModuleDescriptor getParentDescriptor() {
        return getParentView().getDescriptor();
    }

    @NotNull
    GxGraphFlag getParentFlag() {
        return parentFlag;
    }

    @NotNull
    public GxRepositoryOptions getRepositoryOptions() {
        return repositoryOptions;
    }

    @NotNull
    public GxGraphObjectReader getObjectReader() {
        return graphReader;
    }

    @NotNull
    GxGraphFlagSet getCarryFlags() {
        return carryFlags;
    }

    @NotNull
    GxGraphFlagSet getStickyFlags() {
        return stickyFlags;
    }

    /**
     * Each module gets its own permanent flag named after the module, and that flag becomes a
     * carry flag; removing the parent flag from the sticky set more than once has no further
     * effect. The new ObjectReader is handed to a module reader registered on graphReader, so
     * later loads can also reach that repository.
     */
    public void addModule(@NotNull GxModuleDescriptor module, @NotNull GxGitRepository repository) {
        final GxGraphFlag carryFlag = newPermanentFlag(module.getDisplayName());
        stickyFlags.remove(parentFlag);
        carryFlags.add(carryFlag);
        final ObjectReader reader = repository.newObjectReader();
        final GxModuleObjectReader moduleReader = new GxModuleObjectReader(module, reader, carryFlag);
        this.graphReader.addModuleReader(moduleReader);
    }

    /**
     * Every call makes a new index, even for a name already used; for example, the first call
     * after construction yields index 2.
     */
    public GxGraphFlag newPermanentFlag(@NotNull String name) {
        return new GxGraphFlag.Permanent(++flagOffset, name);
    }

    /**
     * Backed by RevWalk.newFlag, and RevWalk has only a limited number of flag slots, so temporary
     * flags should be released through disposeFlags.
     */
    public GxGraphFlag newTemporaryFlag(@NotNull String name) {
        return new GxGraphFlag.Temporary(walk.newFlag(name));
    }

    /**
     * Each flag disposes of itself and may call back into disposeFlag to free its RevWalk slot.
     */
    public void disposeFlags(@NotNull GxGraphFlag... flags) {
        for (GxGraphFlag flag : flags) {
            flag.dispose(this);
        }
    }

    void disposeFlag(@NotNull RevFlag flag){
        walk.disposeFlag(flag);
    }

    /**
     * With no arguments this is a full walk.reset(). Otherwise each flag adds its own RevFlag
     * form, if it has one, to a set, and the walk keeps only those flags on its objects.
     */
    public void resetRetain(@NotNull GxGraphFlag... flags) {
        if (flags.length == 0) {
            walk.reset();
        } else {
            final RevFlagSet flagSet = new RevFlagSet();
            for (GxGraphFlag flag : flags) {
                flag.addAsRevFlag(flagSet);
            }
            walk.resetRetain(flagSet);
        }
    }

    /**
     * Objects the table already wraps are parsed and returned directly. Otherwise parseAny reads
     * the object header from the repository. A missing or unreadable object surfaces as a
     * GxException wrapping the IOException.
     */
    public @NotNull GxGraphObject loadObject(@NotNull ObjectId objectId) {
        final GxGraphObject cachedObject = graphObjectTable.getCachedGraphObject(objectId);
        if (cachedObject != null) {
            cachedObject.parse(this);
            return cachedObject;
        }
        final RevObject revObject;
        try {
            revObject = walk.parseAny(objectId);
        } catch (IOException e) {
            throw GxException.wrap(e);
        }
        // Commits come from createWalk and are already GxGraphObject instances, so they are only
        // parsed.
        if (revObject instanceof GxGraphCommit) {
            final GxGraphCommit commit = (GxGraphCommit) revObject;
            commit.parse(this);
            return commit;
        }
        // A tag is wrapped and parsed, and any chain of tags it points to is registered too, so
        // maybeResolveTag can walk through wrapped objects.
        if (revObject instanceof RevTag) {
            final RevTag revTag = (RevTag) revObject;
            final GxGraphObject tag = graphObjectTable.getGraphObject(revTag);
            tag.parse(this);
            ensureTargetTagsInTable(revTag);
            return tag;
        }
        // Trees and blobs are wrapped without any further parsing.
        if (revObject instanceof RevTree) {
            return graphObjectTable.getGraphObject(revObject);
        }
        if (revObject instanceof RevBlob) {
            return graphObjectTable.getGraphObject(revObject);
        }
        throw new GxException("Object %s has unknown type '%s'", objectId.name(), Constants.typeString(revObject.getType()));
    }

    /**
     * Answers only from what is already in memory, and never reads the repository: a GxGraphCommit
     * passed as the id is returned as itself, and lookupOrNull returns null for ids the walk has
     * never created.
     */
    @Nullable
    public GxGraphObject getCachedObject(@NotNull ObjectId objectId) {
        if (objectId instanceof GxGraphCommit) {
            return (GxGraphObject) objectId;
        }
        final RevObject revObject = walk.lookupOrNull(objectId);
        if (revObject == null) {
            return null;
        }
        return getGraphObject(revObject);
    }

    /**
     * Package-level hook for parsing an object's body through the walk, with the same tag-chain
     * registration that loadObject performs.
     */
    void parseObjectBody(@NotNull RevObject object) {
        try {
            walk.parseBody(object);
        } catch (IOException e) {
            throw GxException.wrap(e);
        }
        if (object instanceof RevTag) {
            ensureTargetTagsInTable((RevTag) object);
        }
    }

    /**
     * For a chain where tag A points to tag B, which points to commit C, the loop wraps and parses
     * B and then stops at C; the final non-tag target is not wrapped here.
     */
    private void ensureTargetTagsInTable(@NotNull RevTag tag) {
        RevObject target = tag.getObject();
        while (target instanceof RevTag) {
            final GxGraphObject targetTag = graphObjectTable.getGraphObject(target);
            targetTag.parse(this);
            target = ((RevTag) target).getObject();
        }
    }

    /**
     * The returned entry ties the body to the commit cache, whose total size is limited by
     * COMMIT_CACHE_LIMIT.
     */
    @NotNull
    GxCacheEntry<GxGraphCommit.Body> addToCache(@NotNull GxGraphCommit.Body content) {
        return commitCache.add(content);
    }

    /**
     * When the commit holds no body in memory, the body is parsed again through the walk.
     */
    @NotNull
    public GxGraphCommit.Body getCommitBody(@NotNull GxGraphCommit commit) {
        final GxGraphCommit.Body body = commit.getBody();
        if (body != null) {
            return body;
        }
        return commit.parseCommitBody(walk);
    }

    /**
     * Same as the commit overload, but uses the tag cache and TAG_CACHE_LIMIT.
     */
    @NotNull
    GxCacheEntry<GxGraphTag.Body> addToCache(@NotNull GxGraphTag.Body content) {
        return tagCache.add(content);
    }

    /**
     * When the tag holds no body, the tag parses it again using this graph.
     */
    @NotNull
    public GxGraphTag.Body getTagBody(@NotNull GxGraphTag tag) {
        final GxGraphTag.Body body = tag.getBody();
        if (body != null) {
            return body;
        }
        return tag.parseTagBody(this);
    }

    /**
     * lookupCommit reads nothing from the repository; the parse call is what loads the commit
     * data.
     */
    public @NotNull GxGraphCommit loadCommit(@NotNull ObjectId commitId) {
        final GxGraphCommit commit = lookupCommit(commitId);
        return commit.parse(this);
    }

    /**
     * lookupCommit creates or finds the commit object without reading it; the cast holds because
     * of createWalk.
     */
    private @NotNull GxGraphCommit lookupCommit(@NotNull ObjectId commitId) {
        return (GxGraphCommit) walk.lookupCommit(commitId);
    }

    /**
     * type is a JGit object type constant. lookupAny creates an unparsed object of that type
     * without reading it, and the object is then wrapped.
     */
    @NotNull
    GxGraphObject lookupObject(@NotNull ObjectId objectId, int type) {
        final RevObject revObject = walk.lookupAny(objectId, type);
        return getGraphObject(revObject);
    }

    /**
     * Commits are already GxGraphObject subclasses and are returned as they are, while other known
     * types go through the table; any other type throws with the type's name.
     */
    private @NotNull GxGraphObject getGraphObject(@NotNull RevObject object) {
        if (object instanceof GxGraphCommit) {
            return (GxGraphCommit) object;
        }
        if (object instanceof RevTag) {
            return graphObjectTable.getGraphObject(object);
        }
        if (object instanceof RevTree) {
            return graphObjectTable.getGraphObject(object);
        }
        if (object instanceof RevBlob) {
            return graphObjectTable.getGraphObject(object);
        }
        throw new GxException("Object %s has unknown type '%s'", object.name(), Constants.typeString(object.getType()));
    }

    /**
     * Same as resetRetain() called with no flags.
     */
    public void reset() {
        walk.reset();
    }

    /**
     * A RevWalk built on an existing reader does not close that reader, so graphReader is closed
     * separately after the walk.
     */
    @Override
    public void close() {
        walk.close();
        graphReader.close();
    }

    /**
     * Parses each tag to reach its target and peels until a non-tag is reached; for example, tag
     * T1 pointing to tag T2 pointing to commit C returns C, and a non-tag object is returned
     * unchanged.
     */
    public @NotNull GxGraphObject maybeResolveTag(@NotNull GxGraphObject object) {
        while (object instanceof GxGraphTag) {
            object.parse(this);
            final GxGraphTag tag = (GxGraphTag) object;
            object = tag.getTarget();
        }
        return object;
    }

    /**
     * Unlike the object overload, this one first loads the id, so it reads the repository when the
     * object is not yet known.
     */
    public @NotNull ObjectId maybeResolveTag(@NotNull ObjectId object) {
        GxGraphObject gxGraphObject = loadObject(object);
        gxGraphObject = maybeResolveTag(gxGraphObject);
        return gxGraphObject.getObjectId();
    }

    public boolean hasModuleUpdates(@NotNull String ref) throws GxException {
        return repositoryOptions.hasModuleUpdates(ref);
    }

    public @NotNull List<? extends GxModuleOptions> getModulesByRef(@NotNull String ref) {
        return repositoryOptions.getModulesByRef(ref);
    }

    public boolean hasModulesByObject(@NotNull ObjectId objectId) throws GxException {
        return repositoryOptions.hasModulesByObject(objectId);
    }

    public @NotNull List<? extends GxObjectMapping> getObjectMappings(@NotNull ObjectId objectId) {
        return repositoryOptions.getObjectAndSelfMappings(objectId);
    }

    /**
     * Mappings depend only on the object's id, so this just delegates to the ObjectId overload.
     */
    public @NotNull List<? extends GxObjectMapping> getObjectMappings(@NotNull GxGraphObject object) {
        return getObjectMappings(object.getObjectId());
    }

    public @NotNull List<? extends GxModuleOptions> getModulesByObject(@NotNull ObjectId objectId) throws GxException {
        return repositoryOptions.getModulesByObject(objectId);
    }

    /**
     * A null filter means every mapping is kept; otherwise the filter sees each mapping together
     * with the source object.
     */
    public @NotNull List<? extends GxObjectMapping> getObjectMappings(@NotNull GxGraphObject object, @Nullable GxMappingFilter filter) {
        if (filter == null) {
            return getObjectMappings(object);
        }
        return getObjectMappings(object).stream().filter((it) -> filter.accept(object, it)).collect(Collectors.toList());
    }

    public @NotNull Iterable<? extends GxObjectMapping> walkObjectMappings(@NotNull GxGraphObject object, @NotNull GxObjectMapping mapping) {
        return walkObjectMappings(object, Collections.singletonList(mapping));
    }

    public @NotNull Iterable<? extends GxObjectMapping> walkObjectMappings(@NotNull final GxGraphObject object, @Nullable GxMappingFilter filter) {
        final List<? extends GxObjectMapping> mappings = getObjectMappings(object, filter);
        return walkObjectMappings(object, mappings);
    }

    /**
     * Lazy breadth-first expansion over a single queue that is created once per call, so the
     * returned Iterable can really be consumed only once: a second iterator continues from
     * whatever the first one left in the queue.
     */
    private @NotNull Iterable<? extends GxObjectMapping> walkObjectMappings(@NotNull final GxGraphObject object, final List<? extends GxObjectMapping> mappings) {
        final Queue<GxObjectMapping> queue = new LinkedList<GxObjectMapping>(mappings);
        return new Iterable<GxObjectMapping>() {
            @Override
            public Iterator<GxObjectMapping> iterator() {
                return new Iterator<GxObjectMapping>() {
                    @Override
                    public boolean hasNext() {
                        // Ends once the queue is empty; next() would then return null instead of
                        // throwing.
                        return queue.peek() != null;
                    }

                    @Override
                    public GxObjectMapping next() {
                        final GxObjectMapping mapping = queue.poll();
                        if (mapping == null){
                            return null;
                        }
                        // Null mappings are returned as they are and are never expanded into
                        // parents.
                        if (mapping.isNull()){
                            return mapping;
                        }
                        // Loads the mapped object and enqueues a copy of the mapping for each
                        // parent that maps back to the original object with the same options. For
                        // example, if object O maps to X, and X's parent P also maps to O with
                        // equal options, then after X the walk yields the same mapping pointing at
                        // P. There is no visited set, so a parent reached along two paths is
                        // yielded once for each path.
                        final GxGraphObject mapped = loadObject(mapping.getObjectId());
                        for (GxGraphObject parent : mapped.getParentObjects()) {
                            final List<? extends GxObjectMapping> parentMappings =
                                    getObjectMappings(parent, getReverseMappingFilter(object, mapping));
                            if (!parentMappings.isEmpty()) {
                                final GxPlainObjectMapping parentMapping = GxPlainObjectMapping.copy(mapping);
                                parentMapping.setObjectId(parent.getObjectId());
                                queue.add(parentMapping);
                            }
                        }
                        return mapping;
                    }
                };
            }
        };
    }

    /**
     * Accepts a mapping only if it points at object's id and matches mapping in every option
     * except OBJECT_ID, which lets walkObjectMappings recognise that a parent maps to the same
     * place in the same way.
     */
    private @NotNull GxMappingFilter getReverseMappingFilter(@NotNull final GxGraphObject object, @NotNull final GxObjectMapping mapping) {
        return (parent, it) -> it.getObjectId().equals(object.getObjectId()) &&
                GxOptions.equal(it, mapping, GxOption.getAllOptionsExcept(GxOption.OBJECT_ID));
    }

    /**
     * Uses only objects already in memory, so an id the walk has not seen yet reports false and is
     * not read from the repository.
     */
    public boolean hasFlag(@NotNull final ObjectId objectId, @NotNull final GxGraphFlag flag) {
        final GxGraphObject object = getCachedObject(objectId);
        return object != null && object.hasFlag(flag);
    }

    /**
     * Loads the object and adds the flag to it; the zero id is ignored.
     */
    public void addFlag(@NotNull final ObjectId objectId, @NotNull final GxGraphFlag flag) {
        // Because loadObject reads the object, an id that is not in the repository fails with a
        // GxException instead of being skipped.
        if (!ObjectId.zeroId().equals(objectId)) {
            final GxGraphObject object = loadObject(objectId);
            object.addFlag(flag);
        }
    }

    public GxSyncBaseFinder newSyncBaseFinder(@NotNull GxMappingFlags mappingFlags) {
        return new GxSyncBaseFinder(this, mappingFlags);
    }

    /**
     * Same as the full overload, with a consumer that does nothing.
     */
    public @NotNull List<GxGraphObject> findTails(
            @NotNull List<GxGraphObject> sources,
            @NotNull Predicate<GxGraphObject> sourcePredicate,
            @NotNull Predicate<GxGraphObject> basePredicate,
            @NotNull Predicate<Stream<GxGraphObject>> tailPredicate) {
        return findTails(sources, sourcePredicate, basePredicate, tailPredicate, (it) -> {
        });
    }

    /**
     * Expands from sources through their parents, staying inside the set that sourcePredicate
     * accepts. Objects that match basePredicate are skipped without being marked or expanded. The
     * popped flag makes each object get processed at most once. The consumer sees every processed
     * object. An object is a tail when tailPredicate accepts the stream of its parents that are in
     * the source set; for example, with a predicate of s -> s.count() == 0, a root commit and a
     * commit whose parents all lie outside the set are both tails.
     */
    public @NotNull List<GxGraphObject> findTails(
            @NotNull List<GxGraphObject> sources,
            @NotNull Predicate<GxGraphObject> sourcePredicate,
            @NotNull Predicate<GxGraphObject> basePredicate,
            @NotNull Predicate<Stream<GxGraphObject>> tailPredicate,
            @NotNull Consumer<GxGraphObject> consumer) {
        final List<GxGraphObject> tails = new ArrayList<GxGraphObject>();
        // Each call takes a fresh permanent flag index, and the finally block disposes of that
        // flag.
        final GxGraphFlag popped = newPermanentFlag("popped");
        // Precondition: every source must itself satisfy sourcePredicate.
        GxAssert.assertTrue(sources.stream().allMatch(sourcePredicate));
        try {
            final GxDateQueue queue = new GxDateQueue();
            sources.forEach(queue::add);

            for (; ; ) {
                // Returns null once every queued object has been handed out, which ends the loop.
                final GxGraphObject object = queue.next();
                if (object == null) {
                    break;
                }
                if (basePredicate.test(object)) {
                    continue;
                }
                if (object.hasFlag(popped)) {
                    continue;
                }
                object.addFlag(popped);
                consumer.accept(object);
                if (!object.parentsLoaded()) {
                    object.parse(this);
                }
                final GxGraphObject[] parents = object.getParentObjects();
                // Parents that match basePredicate are still included in this stream; they are
                // only skipped later, when they come off the queue.
                boolean isTail = tailPredicate.test(Stream.of(parents).filter(sourcePredicate));
                for (GxGraphObject parent : parents) {
                    if (!sourcePredicate.test(parent)) {
                        continue;
                    }
                    if (parent.hasFlag(popped)) {
                        continue;
                    }
                    queue.add(parent);
                }
                if (isTail) {
                    tails.add(object);
                }
            }
        } finally {
            // Runs even if a predicate or a parse throws; the full reset also discards any walk
            // state a caller had built up before this call.
            disposeFlags(popped);
            resetRetain();
        }

        return tails;
    }

    /**
     * Parses the object first if its parents are not loaded yet. An object outside the source set
     * is never a tail, and a source object with no parents always is. Otherwise it is a tail only
     * when every parent is either outside the source set or a base. For example, parents P1 (in
     * the source set and a base) and P2 (outside the source set) give true.
     */
    public boolean isTail(@NotNull final GxGraphObject object,
                          @NotNull Predicate<GxGraphObject> sourcePredicate,
                          @NotNull Predicate<GxGraphObject> basePredicate) {
        if (!object.parentsLoaded()) {
            object.parse(this);
        }
        if (!sourcePredicate.test(object)) {
            return false;
        }
        final GxGraphObject[] parents = object.getParentObjects();
        if (parents.length == 0) {
            return true;
        }
        for (GxGraphObject parent : parents) {
            if (sourcePredicate.test(parent) && !basePredicate.test(parent)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Walks the given commits with the merge base filter; the walk is reset before and after.
     */
    public @NotNull List<GxGraphCommit> findMergeBase(@NotNull List<GxGraphCommit> commits) {
        final List<GxGraphCommit> results = new ArrayList<GxGraphCommit>();
        try {
            // The reset clears any earlier walk so that only the given commits are start points.
            walk.reset();
            // With RevFilter.MERGE_BASE, the walk yields the merge bases of all the start commits
            // instead of the commits themselves; an empty result means they share no ancestor.
            walk.setRevFilter(RevFilter.MERGE_BASE);
            for (GxGraphCommit start : commits) {
                walk.markStart(start);
            }
            for (GxGraphCommit rev; (rev = (GxGraphCommit) walk.next()) != null; ) {
                results.add(rev);
            }
        } catch (IOException e) {
            throw GxException.wrap(e);
        } finally {
            walk.reset();
        }
        return results;
    }

    /**
     * Builds a composite mapping for the source object along the given tree action,
     * following object mappings through targets accepted by the scope filter.
     */
    public @NotNull GxCompositeMapping getCompositeMapping(
            @NotNull GxGraphObject source,
            @NotNull GxMappingFilter scope,
            @NotNull GxTreeAction treeAction) {

        // An empty tree action needs no further steps, so the source itself is the final mapping.
        if (treeAction == GxBasicTreeAction.EMPTY) {
            return GxCompositeMapping.newFinalMapping(source.getObjectId());
        }
        final GxCompositeMapping.Builder builder =
                new GxCompositeMapping.Builder(source.getObjectId(), treeAction);
        final List<? extends GxObjectMapping> objectMappings = getObjectMappings(source);
        for (GxObjectMapping objectMapping : objectMappings) {
            if (objectMapping.isNull()) {
                continue;
            }
            final GxTreeAction nextAction = objectMapping.getTreeAction();
            // A mapping is followed only when the requested action starts with the mapping's own
            // action. The rest of the action, from getRemainingAction, is what the recursive call
            // must still complete from the mapping's target.
            if (!treeAction.startsWith(nextAction)) {
                continue;
            }
            if (scope.accept(source, objectMapping)) {
                final GxGraphObject target = loadObject(objectMapping.getObjectId());
                final GxCompositeMapping intermediateMapping = getCompositeMapping(
                        target, scope, treeAction.getRemainingAction(nextAction));
                // A segment is added only when the recursion either completed the whole action
                // (nothing left to do) or found further segments; branches that stop early are
                // dropped.
                if (intermediateMapping.getTreeAction().isEmpty() || !intermediateMapping.getSegments().isEmpty()) {
                    builder.addSegment(objectMapping, intermediateMapping);
                }
            } else {
                // iterate parent objects to find mappings that satisfy the filter
                final GxGraphObject target = loadObject(objectMapping.getObjectId());
                // Uses the mapping's ancestry from walkObjectMappings to find mappings that the
                // scope does accept, and each of those continues the recursion from its own
                // target. The segment is still recorded under the original objectMapping.
                final List<GxObjectMapping> targetMappings = findTargetMappings(target, objectMapping, scope);
                for (GxObjectMapping targetMapping : targetMappings) {
                    // The copies that walkObjectMappings produces keep every option except the
                    // object id, so the tree action is expected to stay the same.
                    GxAssert.assertTrue(targetMapping.getTreeAction().equals(nextAction));
                    final GxGraphObject targetMappingTarget = loadObject(targetMapping.getObjectId());
                    final GxCompositeMapping intermediateMapping = getCompositeMapping(
                            targetMappingTarget, scope, treeAction.getRemainingAction(nextAction));
                    if (intermediateMapping.getTreeAction().isEmpty() || !intermediateMapping.getSegments().isEmpty()) {
                        builder.addSegment(objectMapping, intermediateMapping);
                    }
                }
            }
        }
        return builder.build();
    }

    /**
     * Returns the mappings nearest along the walk that the scope accepts. Once a match is found,
     * that object's parents are marked uninteresting, and visiting a marked object pushes the mark
     * on to its own parents, so everything past the first match gets pruned.
     */
    private @NotNull List<GxObjectMapping> findTargetMappings(
            @NotNull GxGraphObject target,
            @NotNull GxObjectMapping targetMapping,
            @NotNull GxMappingFilter scope) {
        final List<GxObjectMapping> result = new ArrayList<GxObjectMapping>();
        final GxGraphFlag uninteresting = newPermanentFlag("uninteresting");
        for (GxObjectMapping parentMapping : walkObjectMappings(target, targetMapping)) {
            // Ids that the walk has never created are skipped.
            final GxGraphObject parent = getCachedObject(parentMapping.getObjectId());
            if (parent == null) {
                continue;
            }
            if (parent.hasFlag(uninteresting)) {
                for (GxGraphObject grandparent : parent.getParentObjects()) {
                    grandparent.addFlag(uninteresting);
                }
                continue;
            }
            if (scope.accept(target, parentMapping)) {
                result.add(parentMapping);
                for (GxGraphObject grandparent : parent.getParentObjects()) {
                    grandparent.addFlag(uninteresting);
                }
            }
        }
        // A match can be marked only after it was collected, when it turns out to be an ancestor
        // of another match, so the final filter drops those matches.
        return result.stream().filter(it -> !loadObject(it.getObjectId()).hasFlag(uninteresting)).collect(Collectors.toList());
    }

    /**
     * Returns the single target of the composite mapping that carries both the target flag and the
     * target-new flag for this operation and tree action. It returns null when there is no mapping
     * or no such target, and throws when the flags are not defined or when more than one target
     * matches. hasFlag looks only at objects already in memory, so targets that were never loaded
     * never match.
     */
    public @Nullable GxGraphObject getNewTarget(@NotNull GxMappingFlags mappingFlags, @Nullable GxCompositeMapping mapping,
                                                @NotNull GxOperation operation, @NotNull GxTreeAction treeAction) {
        if (mapping == null) {
            return null;
        }
        final GxGraphFlag targetFlag = mappingFlags.getTargetFlag(operation, treeAction);
        final GxGraphFlag targetNewFlag = mappingFlags.getTargetNewFlag(operation, treeAction);
        if (targetFlag == null || targetNewFlag == null) {
            throw new GxException("Internal error: tree action '%s' is not supported", treeAction);
        }
        final List<GxGraphObject> targets = mapping.getTargets().stream()
                .filter(it -> hasFlag(it, targetFlag) && hasFlag(it, targetNewFlag))
                .map(this::loadObject).collect(Collectors.toList());
        if (targets.isEmpty()) {
            return null;
        }
        if (targets.size() > 1) {
            throw new GxException("Internal error: multiple new objects generated for tree action '%s'", treeAction);
        }
        return targets.get(0);
    }

    /**
     * Like getNewTarget, but only the last-sync flag is checked, and when several targets match,
     * the first one in getTargets order wins instead of an error being thrown.
     */
    public @Nullable GxGraphObject getLastSyncTarget(@NotNull GxMappingFlags mappingFlags, @Nullable GxCompositeMapping mapping,
                                                     @NotNull GxOperation operation, @NotNull GxTreeAction treeAction) {
        if (mapping == null) {
            return null;
        }
        final GxGraphFlag targetFlag = mappingFlags.getTargetLastSyncFlag(operation, treeAction);
        if (targetFlag == null) {
            throw new GxException("Internal error: tree action '%s' is not supported", treeAction);
        }
        final List<GxGraphObject> targets = mapping.getTargets().stream()
                .filter(it -> hasFlag(it, targetFlag)).map(this::loadObject).collect(Collectors.toList());
        if (targets.isEmpty()) {
            return null;
        }
        return targets.get(0);
    }

    public @NotNull GxObjectUpdate getObjectUpdate(@NotNull final GxGraphObject left, @NotNull final GxGraphObject right) {
        // Identical ids mean there is nothing to update, whatever the object types.
        if (left.getObjectId().equals(right.getObjectId())) {
            return  new GxObjectUpdate(left, right, GxObjectUpdate.Type.NONE);
        }
        // Trees and blobs have no ancestry to compare, so any pair involving one of them counts as
        // diverged.
        if (left.getObjectType() == GxObjectType.TREE || left.getObjectType() == GxObjectType.BLOB ||
                right.getObjectType() == GxObjectType.TREE || right.getObjectType() == GxObjectType.BLOB) {
            return new GxObjectUpdate(left, right, GxObjectUpdate.Type.DIVERGED);
        } else
        if (left.getObjectType() == GxObjectType.TAG && right.getObjectType() == GxObjectType.TAG) {
            return new GxObjectUpdate(left, right, GxObjectUpdate.Type.DIVERGED);
        } else
        if (left.getObjectType() == GxObjectType.TAG) {
            return getObjectUpdate(maybeResolveTag(left), right);
        } else
        if (right.getObjectType() == GxObjectType.TAG) {
            return getObjectUpdate(left, maybeResolveTag(right));
        } else {
            // After the branches above, both sides are commits, which the walk always creates as
            // GxGraphCommit.
            final GxGraphCommit leftCommit = (GxGraphCommit) left;
            final GxGraphCommit rightCommit = (GxGraphCommit) right;
            // findMergeBase resets the shared walk before and after it runs.
            final List<GxGraphCommit> mergeBase = findMergeBase(Arrays.asList(leftCommit, rightCommit));
            if (mergeBase.isEmpty()) {
                return new GxObjectUpdate(left, right, GxObjectUpdate.Type.DIVERGED);
            } else if (mergeBase.size() == 1 && left.getObjectId().equals(mergeBase.get(0).getObjectId())) {
                return new GxObjectUpdate(left, right, GxObjectUpdate.Type.LEFT_TO_RIGHT);
            } else if (mergeBase.size() == 1 && right.getObjectId().equals(mergeBase.get(0).getObjectId())) {
                return new GxObjectUpdate(left, right, GxObjectUpdate.Type.RIGHT_TO_LEFT);
            } else {
                return new GxObjectUpdate(left, right, GxObjectUpdate.Type.DIVERGED);
            }
        }
    }
}
