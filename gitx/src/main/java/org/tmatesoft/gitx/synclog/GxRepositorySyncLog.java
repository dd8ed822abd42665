/*
 * Keeps the latest sync record for each parent ref as a config-text blob at "<parentRef>/.log" in
 * the tree of the commit on refs/gx/log, so the history of that ref is the log. Writes go through
 * edit: it resolves the current head, applies one tree change, commits only when the tree id
 * changed, then moves the ref with the old head passed along. Reads resolve the head and walk its
 * tree with a path filter, turning each ".log" blob back into a record through the serializer.
 * Roughly one new commit in 256 triggers rotate, which, past a commit limit, rewrites the newest
 * commits into a shorter first-parent chain. The RevWalk, ObjectReader and ObjectInserter are
 * opened once in create, shared by every method and released by close.
 */
package org.tmatesoft.gitx.synclog;

import static org.eclipse.jgit.lib.FileMode.REGULAR_FILE;
import static org.tmatesoft.util.error.GxAssert.assertNotNull;
import static org.tmatesoft.util.error.GxAssert.assertTrue;
import static org.tmatesoft.util.error.GxException.wrap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Stack;
import java.util.stream.Collectors;

import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.eclipse.jgit.treewalk.filter.PathFilter;
import org.eclipse.jgit.treewalk.filter.PathFilterGroup;
import org.eclipse.jgit.treewalk.filter.TreeFilter;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tmatesoft.git.tree.GxEntryContent;
import org.tmatesoft.git.tree.GxTreeEditor;
import org.tmatesoft.git.util.GxGitUtil;
import org.tmatesoft.git.util.GxPath;
import org.tmatesoft.gitx.GxRepository;
import org.tmatesoft.gitx.config.GxConfig;
import org.tmatesoft.gitx.options.GxRuntimeDefaults;
import org.tmatesoft.util.GxPathUtil;
import org.tmatesoft.util.GxUtil;
import org.tmatesoft.util.error.GxException;

/**
 * Vanilla git repository based {@link GxSyncLog sync log} implementation.
 * Employs git refs/gx/log to write and read sync records.
 */
public class GxRepositorySyncLog implements GxSyncLog {

  private static final Logger LOG = LoggerFactory.getLogger(GxRepositorySyncLog.class);

  public static final String REFS_GITX_LOG = "refs/gx/log";
  private static final String DOT_LOG = ".log";

  /**
   * Rotation cuts once the first-parent chain from the head reaches this many commits, keeping
   * NEW_COMMITS_COUNT of them, which must be smaller.
   */
  private static final int COMMITS_LIMIT = 10000;
  private static final int NEW_COMMITS_COUNT = 5000;

  @NotNull
  public static GxRepositorySyncLog create(@NotNull final GxRepository repository) {
    // The three JGit objects opened here belong to this instance and are released together in
    // close.
    return new GxRepositorySyncLog(repository, repository.newRevWalk(), repository.newObjectReader(), repository.newObjectInserter());
  }

  @NotNull private final GxRepository repository;
  @NotNull private final RevWalk revWalk;
  @NotNull private final ObjectReader objectReader;
  @NotNull private final ObjectInserter objectInserter;
  @NotNull private final GxSyncLogSerializer serializer;

  private GxRepositorySyncLog(@NotNull final GxRepository repository, @NotNull final RevWalk revWalk,
                              @NotNull final ObjectReader objectReader, @NotNull final ObjectInserter objectInserter) {
    this.repository = repository;
    this.revWalk = revWalk;
    this.objectReader = objectReader;
    this.objectInserter = objectInserter;

    serializer = new GxSyncLogSerializer();
  }

  @Override
  public void close() {
    revWalk.close();
    objectReader.close();
    objectInserter.close();
  }

  @Override
  public void addRecord(@NotNull final GxSyncRecord record) throws GxException {
    // The blob is inserted before the tree edit; when the record equals the stored one the blob id
    // matches, the tree id stays the same and edit makes no commit, which gives the 'Not adding'
    // log.
    final ObjectId configBlob = writeConfigBlob(record);
    final String commitMessage = generateCommitMessage(record);
    final GxPath parentRefPath = GxPath.create(getConfigPath(record.getParentRef()));

    final boolean added = edit(commitMessage, treeEditor -> treeEditor.replaceEntry(parentRefPath, new GxEntryContent(REGULAR_FILE, configBlob)));
    if (added) {
      LOG.info("Added 'sync log' record: {}", record);
    } else {
      LOG.info("Not adding 'sync log' record: {}", record);
    }
  }

  @Override
  public void deleteModule(@NotNull final String parentRef, @NotNull final String moduleRef) {
    // moduleRef only appears in the commit message and the logs; the whole .log entry of parentRef
    // is removed, and if the head tree has no such entry the tree is unchanged and nothing is
    // committed.
    final String commitMessage = generateDeleteModuleMessage(parentRef, moduleRef);
    final GxPath parentRefPath = GxPath.create(getConfigPath(parentRef));

    final boolean added = edit(commitMessage, treeEditor -> treeEditor.deleteEntry(parentRefPath));
    if (added) {
      LOG.info("Added module deletion 'sync log' record: parentRef={}, moduleRef={}", parentRef, moduleRef);
    } else {
      LOG.info("Not adding module deletion 'sync log' record: parentRef={}, moduleRef={}", parentRef, moduleRef);
    }
  }

  @Override
  @Nullable
  public GxSyncRecord getLastRecord(@NotNull final String parentRef) throws GxException {
    // The filter matches this one file path, so the list holds zero or one record.
    final List<GxSyncRecord> syncRecords = readRecords(PathFilter.create(getConfigPath(parentRef)));
    return syncRecords.isEmpty() ? null : syncRecords.get(0);
  }

  @Override
  @NotNull
  public List<GxSyncRecord> getLastRecords(@NotNull final Collection<String> refs) {
    // A path filter group needs at least one path; no refs means no records.
    if (refs.isEmpty()) {
      return new ArrayList<>();
    }
    // Records come back in tree-walk order rather than the order of refs, and refs without a .log
    // entry are simply absent.
    return readRecords(PathFilterGroup.createFromStrings(refs.stream().map(this::getConfigPath).collect(Collectors.toList())));
  }

  @Override
  public List<GxSyncRecord> getAllLastRecords() {
    // Every path is visited, but only regular files named .log become records.
    return readRecords(TreeFilter.ALL);
  }

  public void rotate(final int commitsLimit, final int newCommitsCount) {
    // Keeping at least as many commits as the limit would leave the chain no shorter after the
    // cut.
    assertTrue(newCommitsCount < commitsLimit);

    try {
      final ObjectId headId = repository.resolve(REFS_GITX_LOG);
      if (headId == null) {
        LOG.info("Not rotating empty 'sync log'");
        return;
      }

      // Filled newest first during the walk, so popping yields the oldest kept commit first, which
      // becomes the new root.
      final Stack<RevCommit> commits = new Stack<>();

      RevCommit commit = revWalk.parseCommit(headId);
      int commitCount = 0;
      do {
        commitCount++;

        // Only the newest newCommitsCount commits are stored; deeper ones are counted but not
        // kept.
        if (commits.size() < newCommitsCount) {
          commits.add(commit);
        }

        // With the defaults, reaching the 10000th commit from the head triggers the cut and keeps
        // the 5000 newest; a chain of 9999 commits runs out of parents first and is left alone.
        if (commitCount >= commitsLimit) {
          LOG.info("'sync log' commits count is >= {}, rotating, target commits count = {}", commitsLimit, newCommitsCount);
          cutLog(commits, newCommitsCount, headId);
          break;
        }

      } while ((commit = ((commit.getParentCount() == 0) ? null : revWalk.parseCommit(commit.getParent(0)))) != null);

      // commit is null only when the walk ran out of parents; after a cut the loop exits by break
      // with commit non-null.
      if (commit == null) {
        LOG.info("'sync log' commits count is {}, not rotating", commitCount);
      }
    }
    catch (final IOException x) {
      throw wrap(x);
    }
  }

  @Override
  public void rotate() {
    rotate(COMMITS_LIMIT, NEW_COMMITS_COUNT);
  }

  // Only a fraction of commits, picked by a byte of the commit id, triggers a rotation check.
  private boolean shouldRotate(@NotNull final ObjectId commitId) {
    // One fixed byte of the id must be zero, which for hash ids holds for roughly one commit in
    // 256.
    return commitId.getByte(10) == 0;
  }

  private void cutLog(final Stack<RevCommit> commits, final int newCommitsCount, final ObjectId headId) {
    assertTrue(newCommitsCount > 0);

    // The rewritten chain is published against the head that rotate walked, so the update fails
    // instead of dropping records another writer added since.
    try {
      ObjectId parentId = null;
      while (!commits.isEmpty()) {
        // Each kept commit is rebuilt with the same tree, message, encoding and identities but a
        // new parent, so contents are preserved while every id changes.
        final RevCommit commit = commits.pop();
        revWalk.parseBody(commit);
        final CommitBuilder commitBuilder = new CommitBuilder();
        commitBuilder.setMessage(commit.getFullMessage());
        commitBuilder.setTreeId(commit.getTree());
        commitBuilder.setEncoding(commit.getEncoding());
        commitBuilder.setAuthor(commit.getAuthorIdent());
        commitBuilder.setCommitter(commit.getCommitterIdent());

        // The first popped commit, the oldest kept, gets no parent and becomes the root of the new
        // chain.
        if (parentId != null) {
          commitBuilder.setParentId(parentId);
        }
        parentId = objectInserter.insert(commitBuilder);
      }

      // The head is always stored first because newCommitsCount is positive, so at least one
      // commit was rebuilt and the tip is set.
      assertNotNull(parentId);
      // The ref is updated from the walked head to the new tip.
      repository.updateRef(REFS_GITX_LOG, parentId, headId);
      LOG.info("'sync log' rotated, new commits count is {}", newCommitsCount);
    }
    catch (final IOException x) {
      throw wrap(x);
    }
  }

  private boolean edit(@NotNull final String commitMessage, @NotNull final EditCallback editCallback) {
    // A null base means the log ref does not exist yet, so the edit starts from an empty tree and
    // the new commit gets no parent.
    final ObjectId baseCommitId = repository.resolve(REFS_GITX_LOG);
    final ObjectId baseTreeId = baseCommitId == null ? null : GxGitUtil.treeIdByCommit(revWalk, baseCommitId);

    final GxTreeEditor treeEditor = baseTreeId == null ? GxTreeEditor.createForEmptyTree() : GxTreeEditor.createForTree(baseTreeId);

    editCallback.describeChanges(treeEditor);

    final ObjectId treeId = commitTreeEditor(treeEditor);

    // Equal tree ids mean the edit changed nothing; with no base, baseTreeId is null and any edit
    // is committed.
    if (treeId.equals(baseTreeId)) {
      return false;
    }

    final ObjectId commitId = createCommit(baseCommitId, commitMessage, treeId);
    // The base commit the tree was built on is passed along with the new commit, tying the ref
    // move to that base.
    repository.updateRef(REFS_GITX_LOG, commitId, baseCommitId);

    LOG.info("Updating 'sync log': from baseCommit={} to commit={}", baseCommitId == null ? ObjectId.zeroId().name() : baseCommitId.name(), commitId.name());

    // Rotation runs after the ref update, so its walk starts from the commit just written.
    if (shouldRotate(commitId)) {
      LOG.info("Checking necessity to rotate 'sync log': commit={}", commitId.name());
      rotate();
    }

    return true;
  }

  @NotNull
  private List<GxSyncRecord> readRecords(@NotNull final TreeFilter pathFilter) {
    final List<GxSyncRecord> syncRecords = new ArrayList<>();

    final ObjectId commitId = repository.resolve(REFS_GITX_LOG);
    if (commitId == null) {
      return syncRecords;
    }
    try {
      // Only the tree of the current head is read and history is not searched, so each ref yields
      // its latest record.
      final RevCommit revCommit = revWalk.parseCommit(commitId);

      final TreeWalk treeWalk = new TreeWalk(objectReader);

      try {
        treeWalk.reset();

        treeWalk.addTree(revCommit.getTree());
        treeWalk.setFilter(pathFilter);
        treeWalk.setRecursive(true);

        while (treeWalk.next()) {
          // Index 0 refers to the single tree added above; subtrees are entered because the walk
          // is recursive.
          if (treeWalk.getFileMode(0) == REGULAR_FILE) {
            final String configPath = treeWalk.getPathString();
            if (DOT_LOG.equals(treeWalk.getNameString())) {
              // Example: path refs/heads/main/.log gives ref refs/heads/main.
              final String ref = getParentRef(configPath);

              final ObjectId blobId = treeWalk.getObjectId(0);
              final GxSyncRecord syncRecord = readConfigBlob(ref, blobId);

              syncRecords.add(syncRecord);
            }
          }
        }
      }
      finally {
        treeWalk.close();
      }
    }
    catch (final IOException x) {
      throw wrap(x);
    }

    return syncRecords;
  }

  @NotNull
  private ObjectId writeConfigBlob(@NotNull final GxSyncRecord record) {
    final GxConfig config = serializer.toConfig(record);

    return GxGitUtil.writeBlob(objectInserter, GxUtil.encode(config.toText()));
  }

  @NotNull
  private GxSyncRecord readConfigBlob(@NotNull final String parentRef, @NotNull final ObjectId blobId) {
    final GxConfig config = GxConfig.readText(GxGitUtil.loadBlob(blobId, objectReader), null);
    return serializer.fromConfig(parentRef, config);
  }

  @NotNull
  private ObjectId commitTreeEditor(@NotNull final GxTreeEditor treeEditor) {
    final ObjectId id;

    try {
      // Writes the edited tree through the shared inserter and returns the root tree id that edit
      // compares with the base tree.
      id = treeEditor.commit(objectReader, objectInserter);
    }
    catch (final IOException x) {
      throw wrap(x);
    }

    return id;
  }

  @NotNull
  private String generateCommitMessage(@NotNull final GxSyncRecord record) {
    return GxUtil.format("Sync of %s:%s.", record.getParentRef(), record.getParentObjectId().name());
  }

  @NotNull
  private String generateDeleteModuleMessage(@NotNull final String parentRef, @NotNull final String moduleRef) {
    return GxUtil.format("Delete %s:%s.", parentRef, moduleRef);
  }

  @NotNull
  private ObjectId createCommit(@Nullable final ObjectId baseCommitId, @NotNull final String message, @NotNull final ObjectId treeId) throws GxException {
    // Author and committer are the same runtime default identity.
    final PersonIdent author = GxRuntimeDefaults.getDefaultAuthor();

    final CommitBuilder commitBuilder = new CommitBuilder();

    commitBuilder.setMessage(message);
    // Without a base the log is empty and this becomes its root commit.
    if (baseCommitId != null) {
      commitBuilder.setParentId(baseCommitId);
    }
    commitBuilder.setTreeId(treeId);
    commitBuilder.setAuthor(author);
    commitBuilder.setCommitter(author);
    commitBuilder.setEncoding(GxUtil.DEFAULT_ENCODING);

    final ObjectId id;
    try {
      id = objectInserter.insert(commitBuilder);
    }
    catch (final IOException x) {
      throw wrap(x);
    }

    return id;
  }

  @NotNull
  private String getConfigPath(@NotNull final String parentRef) {
    return GxPathUtil.concat(parentRef, DOT_LOG);
  }

  @NotNull
  private String getParentRef(@NotNull final String configPath) {
    assertTrue(configPath.endsWith("/" + DOT_LOG));
    // Strips "/" plus ".log", five characters in all, so refs/heads/main/.log becomes
    // refs/heads/main; the assertion rejects paths without that suffix.
    return configPath.substring(0, configPath.length() - DOT_LOG.length() - 1);
  }

  /**
   * Lets edit take one tree change as a lambda, as addRecord and deleteModule pass it.
   */
  private interface EditCallback {
    void describeChanges(@NotNull final GxTreeEditor treeEditor);
  }
}
