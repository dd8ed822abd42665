/*
 * Checks how the options editor keeps commits reachable that no ref points at. Each edit adds
 * commits to the commit protector and changes one object's options, so that applying the edit
 * writes a new commit on refs/gx/metadata. The test creates 22 unrelated root commits with plain
 * JGit and runs four edits in order. It then walks the metadata history to check the protector
 * commits each edit added. Each metadata commit takes the previous one as its base, and the
 * protection already held by that base decides what a later edit adds.
 */
package org.tmatesoft.gitx.meta;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.tmatesoft.git.util.GxUrl;
import org.tmatesoft.gitx.GxRepository;
import org.tmatesoft.gitx.GxRepositoryFactory;
import org.tmatesoft.gitx.options.GxRepositoryOptionsEditor;
import org.tmatesoft.util.event.GxProgressMonitor;

/**
 * Commits no ref reaches are kept reachable from refs/gx/metadata through protector commits.
 */
class GxMetadataEditorTest {

    @TempDir
    Path dir;

    @Test
    void protectorCommitsKeepAddedCommitsReachable() throws Exception {
        Path repoDir = dir.resolve("parent.git");
        List<ObjectId> dangling = new ArrayList<>();
        // The repository is created bare through plain JGit, and this handle is closed before the
        // factory opens the same directory.
        try (Repository git = FileRepositoryBuilder.create(repoDir.toFile())) {
            git.create(true);
            try (ObjectInserter inserter = git.newObjectInserter()) {
                // This makes 22 parentless commits, c0 to c21; their distinct messages keep their
                // ids distinct even though they share an empty tree.
                for (int i = 0; i < 22; i++) {
                    dangling.add(insertCommit(inserter, "c" + i));
                }
                // A single flush after all 22 inserts makes them readable before the GxRepository
                // is opened.
                inserter.flush();
            }
        }
        GxRepositoryFactory factory = GxRepositoryFactory.create("git", GxRepositoryFactory.FILE, GxRepositoryFactory.REMOTE);
        try (GxRepository repository = factory.createRepository(GxUrl.fromPath(repoDir))) {
            // 20 commits need two chained protector commits of at most 16 parents
            ObjectId first = edit(repository, dangling.subList(0, 20), dangling.get(0));
            // the first metadata commit has no base, so its protector is its only parent
            ObjectId second = edit(repository, dangling.subList(20, 21), dangling.get(1));
            // c20 is covered by the base's protector commit, so only c21 is protected anew
            ObjectId third = edit(repository, dangling.subList(20, 22), dangling.get(2));
            // nothing new to protect: the metadata commit only has its base as parent
            ObjectId fourth = edit(repository, dangling.subList(21, 22), dangling.get(3));

            try (RevWalk walk = repository.newRevWalk()) {
                // The first metadata commit's only parent is its top protector. Twenty commits in
                // chunks of at most 16 give one full protector of 16, and the top holds the other
                // 4 plus that link: 4 + 1 = 5 parents.
                RevCommit top = walk.parseCommit(walk.parseCommit(first).getParent(0));
                assertEquals(5, top.getParentCount());
                // The link to the full protector is the top's first parent.
                assertEquals(16, walk.parseCommit(top.getParent(0)).getParentCount());
                // Walking down from the top, the only root commits reached are exactly c0 to c19.
                assertEquals(new HashSet<>(dangling.subList(0, 20)), reachable(walk, top));

                RevCommit secondCommit = walk.parseCommit(second);
                // From the second edit on, parent 0 is the base metadata commit and parent 1 is
                // the new protector.
                assertEquals(first, secondCommit.getParent(0));
                assertEquals(Set.of(dangling.get(20)), parents(walk, secondCommit.getParent(1)));

                RevCommit thirdCommit = walk.parseCommit(third);
                assertEquals(Set.of(dangling.get(21)), parents(walk, thirdCommit.getParent(1)));

                // The fourth edit protects nothing new, so no protector parent is added.
                assertEquals(1, walk.parseCommit(fourth).getParentCount());
            }
        }
    }

    /**
     * Adds the given commits to the protector, marks changedObject's options as changed and
     * applies the edit. It then returns whatever refs/gx/metadata now resolves to. The monitor and
     * editor are closed when the try block ends.
     */
    private static ObjectId edit(GxRepository repository, List<ObjectId> toProtect, ObjectId changedObject) {
        try (GxProgressMonitor monitor = GxProgressMonitor.newMonitor();
             GxRepositoryOptionsEditor editor = repository.createOptionsEditor()) {
            toProtect.forEach(editor.getCommitProtector()::addCommit);
            // some metadata change, so that a new metadata commit is written
            editor.getObjectOptionsEditor(changedObject).setInitial().commit();
            editor.apply(monitor);
        }
        return repository.resolve("refs/gx/metadata");
    }

    private static ObjectId insertCommit(ObjectInserter inserter, String message) throws Exception {
        CommitBuilder builder = new CommitBuilder();
        // The tree is inserted as raw empty tree content rather than built with a formatter.
        builder.setTreeId(inserter.insert(Constants.OBJ_TREE, new byte[0]));
        builder.setAuthor(new PersonIdent("A", "a@example.com"));
        builder.setCommitter(new PersonIdent("A", "a@example.com"));
        builder.setMessage(message);
        return inserter.insert(builder);
    }

    private static Set<ObjectId> parents(RevWalk walk, ObjectId commitId) throws Exception {
        Set<ObjectId> parents = new HashSet<>();
        for (RevCommit parent : walk.parseCommit(commitId).getParents()) {
            // copy() stores plain ids that do not depend on the walk, which is reused and reset
            // later.
            parents.add(parent.copy());
        }
        return parents;
    }

    /**
     * The commits with no parents reachable from the given one, i.e. the protected commits.
     */
    private static Set<ObjectId> reachable(RevWalk walk, RevCommit start) throws Exception {
        // reset clears what the earlier parseCommit calls left on the walk, so next() starts fresh
        // from the top.
        walk.reset();
        walk.markStart(start);
        Set<ObjectId> result = new HashSet<>();
        for (RevCommit commit; (commit = walk.next()) != null; ) {
            // Protector commits always have parents, so the root commits met here are the
            // protected ones.
            if (commit.getParentCount() == 0) {
                result.add(commit.copy());
            }
        }
        return result;
    }
}
