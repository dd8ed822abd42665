/*
 * Tests the sync log a repository exposes under refs/gx/log, using bare repositories opened
 * through the command-line mediated factory. Records are keyed by parent ref: adding a record
 * replaces the earlier one for that ref, and lookups by one ref, by a list of refs or for all refs
 * return the latest records. rotate(limit, keep) cuts the log history to its newest commits once
 * the commit count reaches the limit, while the head tree keeps every record. Rotation must also
 * fail rather than drop a record committed while it runs. Helpers build deterministic records and
 * object ids from small integer seeds.
 */
package org.tmatesoft.gitx.synclog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.AnyObjectId;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.tmatesoft.git.util.GxPath;
import org.tmatesoft.git.util.GxUrl;
import org.tmatesoft.gitx.GxRepository;
import org.tmatesoft.gitx.GxRepositoryFactory;
import org.tmatesoft.gitx.meta.GxMetadataManager;
import org.tmatesoft.gitx.sync.GxDefaultModuleDescriptorGenerator;
import org.tmatesoft.util.error.GxException;

/**
 * The sync log of GxRepository.syncLog() under refs/gx/log.
 */
class GxRepositorySyncLogTest {

    @Test
    void recordsAreReplacedPerParentRefReadBackAndDeleted(@TempDir Path tmp) throws Exception {
        // try-with-resources closes the log before the repository, the reverse of the order in
        // which they are opened.
        try (GxRepository repository = open(tmp); GxSyncLog log = repository.syncLog()) {
            assertNull(log.getLastRecord("refs/heads/master"));
            final GxSyncRecord master = record("refs/heads/master", 1, "lib", "app");
            final GxSyncRecord feature = record("refs/heads/feature/x", 2, "lib");
            // This older master record, with module old, goes in first so that the next addRecord
            // has to replace it.
            log.addRecord(record("refs/heads/master", 3, "old"));
            log.addRecord(master);
            log.addRecord(feature);
            log.addRecord(record("refs/heads/other", 4, "lib"));

            // The newest record of a ref replaces the older one and reads back equal.
            assertEquals(master, log.getLastRecord("refs/heads/master"));
            assertEquals(Set.of(master, feature), Set.copyOf(log.getLastRecords(List.of("refs/heads/master", "refs/heads/feature/x"))));
            // Three distinct parent refs were written (master twice), so replacement leaves three
            // records, not four.
            assertEquals(3, log.getAllLastRecords().size());
            // An empty list of refs gives an empty list back, not null.
            assertEquals(List.of(), log.getLastRecords(List.of()));

            log.deleteModule("refs/heads/master", "refs/heads/master");
            assertNull(log.getLastRecord("refs/heads/master"));
            assertEquals(feature, log.getLastRecord("refs/heads/feature/x"));
        }
    }

    @Test
    void rotationKeepsTheNewestCommits(@TempDir Path tmp) throws Exception {
        try (GxRepository repository = open(tmp); GxRepositorySyncLog log = (GxRepositorySyncLog) repository.syncLog()) {
            // Each addRecord makes one commit on the log ref, as the commit messages read after
            // rotation show, so this loop leaves four commits.
            for (int i = 1; i <= 4; i++) {
                log.addRecord(record("refs/heads/b" + i, i, "lib"));
            }
            // Below the limit nothing is rewritten.
            final ObjectId head = repository.resolve(GxRepositorySyncLog.REFS_GITX_LOG);
            // With four commits and a limit of five, rotation leaves the log ref at the same id.
            log.rotate(5, 2);
            assertEquals(head, repository.resolve(GxRepositorySyncLog.REFS_GITX_LOG));

            // At the limit only the two newest commits stay, and the head tree keeps every record.
            log.rotate(4, 2);
            assertEquals(List.of("Sync of refs/heads/b4:" + id(4).name() + ".", "Sync of refs/heads/b3:" + id(3).name() + "."), messages(repository));
            assertEquals(4, log.getAllLastRecords().size());
            // b1's commit was dropped from history, yet its record still reads back because the
            // records live in the head tree.
            assertEquals(record("refs/heads/b1", 1, "lib"), log.getLastRecord("refs/heads/b1"));
        }
    }

    @Test
    void rotationDoesNotOverwriteARecordAddedWhileItRuns(@TempDir Path tmp) throws Exception {
        try (GxRepository repository = open(tmp); GxSyncLog writer = repository.syncLog()) {
            for (int i = 1; i <= 4; i++) {
                writer.addRecord(record("refs/heads/b" + i, i, "lib"));
            }
            // Another writer adds a record after rotation has walked the log, before it publishes.
            final GxRepository rotating = new GxRepository(repository.getRepository(), new GxDefaultModuleDescriptorGenerator(),
                    new GxMetadataManager(), (parent, graph, options) -> null) {
                @Override
                public RevWalk newRevWalk() {
                    return new RevWalk(repository.newObjectReader()) {
                        boolean raced;

                        @Override
                        public RevCommit parseCommit(AnyObjectId id) throws IOException {
                            // The raced flag makes the injected write happen once only, on the
                            // first commit that rotation parses.
                            if (!raced) {
                                raced = true;
                                // b5 is written through the first log object, so the log ref moves
                                // after rotation has started reading it.
                                writer.addRecord(record("refs/heads/b5", 5, "lib"));
                            }
                            return super.parseCommit(id);
                        }
                    };
                }
            };
            try (GxRepositorySyncLog log = (GxRepositorySyncLog) rotating.syncLog()) {
                // Rotation throws GxException rather than publishing its rewrite over the new
                // commit, and b5 survives, giving five records.
                assertThrows(GxException.class, () -> log.rotate(4, 2));
                assertEquals(5, log.getAllLastRecords().size());
            }
        }
    }

    private static GxRepository open(Path tmp) throws Exception {
        final Path bare = tmp.resolve("repo.git");
        Git.init().setBare(true).setDirectory(bare.toFile()).call().close();
        // Each test passes its own temp directory, so every test starts from a fresh bare
        // repository with no log.
        return GxRepositoryFactory.create("git", GxRepositoryFactory.CMDLINE, GxRepositoryFactory.MEDIATED).createRepository(GxUrl.fromPath(bare));
    }

    /**
     * Each module path gives one module record. Path app is marked CONFLICT with an error message
     * while the others are OK with a null message, so read-back equality covers both forms.
     */
    private static GxSyncRecord record(String parentRef, int seed, String... modulePaths) {
        final List<GxModuleRecord> modules = new ArrayList<>();
        for (String path : modulePaths) {
            final boolean conflict = path.equals("app");
            modules.add(new GxModuleRecord.Builder()
                    .setModuleRef("refs/heads/master")
                    .setModulePath(GxPath.create(path))
                    .setSyncStatus(conflict ? GxSyncStatus.CONFLICT : GxSyncStatus.OK)
                    .setSyncTrigger(GxSyncTrigger.PUSH)
                    .setErrorMessage(conflict ? "conflict in app" : null)
                    .setModuleObjectId(id(seed + 10))
                    .addParentInterimObject(id(seed + 20))
                    .addModuleInterimObject(id(seed + 30))
                    .build());
        }
        // The parent commit is id(seed), while module entries use seed plus 10, 20 and 30. For the
        // seeds 1 to 5 used here no two ids collide: for example, seed 4 gives 4, 14, 24 and 34.
        return new GxSyncRecord(parentRef, id(seed), modules);
    }

    private static ObjectId id(int seed) {
        // Pads the seed's hex form with zeros to 40 digits, so seed 4 becomes 39 zeros followed by
        // 4. The result is a well-formed id that need not name an object in the repository.
        return ObjectId.fromString(String.format("%040x", seed));
    }

    private static List<String> messages(GxRepository repository) throws Exception {
        try (RevWalk walk = repository.newRevWalk()) {
            // Walks every commit reachable from the log head. For this linear history each child
            // comes out before its parent, so the list runs newest first.
            walk.markStart(walk.parseCommit(repository.resolve(GxRepositorySyncLog.REFS_GITX_LOG)));
            return StreamSupport.stream(walk.spliterator(), false).map(RevCommit::getShortMessage).collect(Collectors.toList());
        }
    }
}
