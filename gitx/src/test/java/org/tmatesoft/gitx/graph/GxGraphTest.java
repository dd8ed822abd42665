/*
 * Builds small commit and tag histories in a bare temp repository with JGit and reads them back
 * through GxGraph. The graph is built over a refs view that holds a single resolved ref, a JGit
 * object reader and empty repository options. The tests cover the order in which GxPredicateWalk
 * visits commits, the timestamp reported for a loaded tag, and how permanent flags carry from a
 * child commit to its parent. The commit helper numbers its messages through an instance counter.
 * That way commits with the same parents and the same fixed ident still get distinct ids.
 */
package org.tmatesoft.gitx.graph;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.TagBuilder;
import org.eclipse.jgit.lib.TreeFormatter;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.tmatesoft.git.ref.GxRefMap;
import org.tmatesoft.git.ref.GxResolvedRef;
import org.tmatesoft.git.util.GxUrl;
import org.tmatesoft.gitx.options.GxDefaults;
import org.tmatesoft.gitx.options.GxEmptyRepositoryOptions;
import org.tmatesoft.gitx.sync.GxModuleDescriptor;
import org.tmatesoft.gitx.sync.GxRefsView;

/**
 * The commit graph read from a small repository: walks, flags and tag times.
 */
class GxGraphTest {

    /**
     * A fixed ident with a millisecond time of 1700000000123. The tag test expects 1700000000, so
     * the graph reports tagger time in whole seconds.
     */
    private static final PersonIdent IDENT = new PersonIdent("Tester", "tester@example.com", new Date(1700000000123L), TimeZone.getTimeZone("UTC"));

    /**
     * Left and right share their parent and ident, so only this counter ("commit 2" and "commit
     * 3") keeps them from being the same object.
     */
    private int commits;

    @Test
    void predicateWalkVisitsEachInterestingObjectOnceAfterItsParents(@TempDir Path tmp) throws Exception {
        try (Git git = Git.init().setBare(true).setDirectory(tmp.toFile()).call()) {
            final Repository repository = git.getRepository();
            final ObjectId root = commit(repository);
            final ObjectId left = commit(repository, root);
            final ObjectId right = commit(repository, root);
            // The merge lists left and then right as its parents, which closes a diamond back to
            // root.
            final ObjectId merge = commit(repository, left, right);
            final ObjectId tip = commit(repository, merge);
            // Only the tip is a ref; the graph reaches the other commits through parent links.
            try (GxGraph graph = newGraph(repository, new GxResolvedRef("refs/heads/master", tip))) {
                final List<ObjectId> visited = new ArrayList<>();
                // With root matched by the predicate, the walk leaves root out. It visits the
                // other four parents-first, and it visits the merge once even though two paths
                // reach it.
                new GxPredicateWalk(graph, root::equals).run(object -> visited.add(object.getObjectId()));
                assertEquals(List.of(left, right, merge, tip), visited);
            }
        }
    }

    @Test
    void tagKeepsItsTaggerTimeAfterParse(@TempDir Path tmp) throws Exception {
        try (Git git = Git.init().setBare(true).setDirectory(tmp.toFile()).call()) {
            final Repository repository = git.getRepository();
            final ObjectId target = commit(repository);
            // One tag carries a tagger and one has none; both point at the same commit.
            final ObjectId tagged = tag(repository, target, IDENT);
            final ObjectId untagged = tag(repository, target, null);
            // Only the tagged tag is a ref; the untagged one is loaded directly by its id.
            try (GxGraph graph = newGraph(repository, new GxResolvedRef("refs/tags/v1", tagged))) {
                assertEquals(1700000000L, graph.loadObject(tagged).getTimestamp());
                // A tag with no tagger reports Long.MAX_VALUE instead of a real time.
                assertEquals(Long.MAX_VALUE, graph.loadObject(untagged).getTimestamp());
            }
        }
    }

    /**
     * The commits are built from literal ids with no repository behind them, because flag carrying
     * needs only the in-memory objects.
     */
    @Test
    void carriedFlagsAreThoseTheChildHas() {
        final GxGraphFlag had = new GxGraphFlag.Permanent(1, "had");
        final GxGraphFlag missing = new GxGraphFlag.Permanent(2, "missing");
        final GxGraphCommit child = new GxGraphCommit(ObjectId.fromString("1111111111111111111111111111111111111111"));
        final GxGraphCommit parent = new GxGraphCommit(ObjectId.fromString("2222222222222222222222222222222222222222"));
        child.addFlag(had);
        // The parent receives only those flags from the offered set that the child already has:
        // "had" yes, "missing" no.
        child.carryPermanentFlags(parent, new GxGraphFlagSet(had, missing));
        assertTrue(parent.hasFlag(had));
        assertFalse(parent.hasFlag(missing));
    }

    private static GxGraph newGraph(Repository repository, GxResolvedRef ref) {
        // The module descriptor points at the repository's own directory, and the ref map holds
        // just the given ref.
        final GxRefsView view = new GxRefsView(new GxModuleDescriptor("parent", "parent", GxUrl.fromPath(repository.getDirectory().toPath())),
                new GxRefMap.Builder().addRef(ref).build());
        return new GxGraph(view, repository.newObjectReader(), new GxEmptyRepositoryOptions(GxDefaults.EMPTY));
    }

    private ObjectId commit(Repository repository, ObjectId... parents) throws Exception {
        try (ObjectInserter inserter = repository.newObjectInserter()) {
            final CommitBuilder builder = new CommitBuilder();
            builder.setTreeId(inserter.insert(new TreeFormatter()));
            builder.setParentIds(parents);
            builder.setAuthor(IDENT);
            builder.setCommitter(IDENT);
            // The pre-increment makes the first commit "commit 1" and gives every commit in a test
            // a distinct message.
            builder.setMessage("commit " + ++commits);
            final ObjectId id = inserter.insert(builder);
            inserter.flush();
            return id;
        }
    }

    /**
     * Writes an annotated tag on a commit, named "v0" when it has no tagger and "v1" when it has
     * one. The tagger header is set only when one is given.
     */
    private static ObjectId tag(Repository repository, ObjectId target, PersonIdent tagger) throws Exception {
        try (ObjectInserter inserter = repository.newObjectInserter()) {
            final TagBuilder builder = new TagBuilder();
            builder.setObjectId(target, Constants.OBJ_COMMIT);
            builder.setTag(tagger == null ? "v0" : "v1");
            if (tagger != null) {
                builder.setTagger(tagger);
            }
            builder.setMessage("tag");
            final ObjectId id = inserter.insert(builder);
            inserter.flush();
            return id;
        }
    }
}
