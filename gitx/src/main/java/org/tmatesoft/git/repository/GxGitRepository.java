package org.tmatesoft.git.repository;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tmatesoft.git.ref.GxBatchRefUpdate;
import org.tmatesoft.git.ref.GxRefDelta;
import org.tmatesoft.git.ref.GxRefMap;
import org.tmatesoft.git.ref.GxRefUpdate;
import org.tmatesoft.git.util.GxUrl;
import org.tmatesoft.util.error.GxException;

/**
 * One local Git repository: a bare repository or a ".git" directory. Objects are always read and
 * written with JGit; subclasses decide how refs are read and written. Closing it closes the JGit
 * repository.
 */
public abstract class GxGitRepository implements AutoCloseable {

    private static final Logger LOG = LoggerFactory.getLogger(GxGitRepository.class);

    /**
     * Where a short ref name is looked for, in git's order (see gitrevisions(7)).
     */
    private static final String[] REF_SEARCH_PATH = {"", "refs/", "refs/tags/", "refs/heads/", "refs/remotes/"};

    protected static final String REFS = "refs/";

    private static final Pattern LOOSE_OBJECT_DIR = Pattern.compile("[0-9a-f]{2}");
    private static final Pattern LOOSE_OBJECT_FILE = Pattern.compile("[0-9a-f]{38}");
    private static final Pattern PACK_FILE = Pattern.compile("pack-[0-9a-f]{40}\\.(pack|idx|rev|bitmap|promisor)");

    @NotNull
    private final GxUrl url;
    @NotNull
    private final Path directory;
    @Nullable
    private Repository repository;

    protected GxGitRepository(@NotNull GxUrl url) {
        final Path localPath = url.getLocalPath();
        if (localPath == null) {
            throw new GxException("Not a local repository: %s", url);
        }
        this.url = url;
        this.directory = localPath;
    }

    @NotNull
    public GxUrl getUrl() {
        return url;
    }

    @NotNull
    public String getDisplayName() {
        return url.toString();
    }

    /**
     * The repository directory (the git dir).
     */
    @NotNull
    protected Path getDirectory() {
        return directory;
    }

    public boolean exists() {
        return GxGitRepositoryArea.isGitRepository(directory);
    }

    public void createOnFileSystem(boolean bare) {
        try {
            getJGitRepository().create(bare);
        } catch (IOException e) {
            throw GxException.wrap(e);
        }
    }

    /**
     * The JGit repository over the directory, opened on first use.
     */
    @NotNull
    protected synchronized Repository getJGitRepository() {
        if (repository == null) {
            try {
                repository = new FileRepositoryBuilder().setGitDir(directory.toFile()).setup().build();
            } catch (IOException e) {
                throw GxException.wrap(e);
            }
        }
        return repository;
    }

    // --- refs

    /**
     * The refs whose full names start with the prefix; only refs under "refs/" are listed.
     */
    @NotNull
    public abstract GxRefMap resolveRefs(@NotNull String prefix) throws GxException;

    /**
     * Resolves a revision that is not a ref name, such as an object id, or null.
     */
    @Nullable
    protected abstract ObjectId resolveRevision(@NotNull String revision) throws GxException;

    /**
     * Writes the updates, each with its expected old id (zero: the ref must not exist), and
     * reports one result per update. Refused updates are reported, not thrown.
     */
    @NotNull
    protected abstract List<GxRefUpdate.Result> updateRefs(@NotNull List<GxRefDelta> updates, boolean atomic) throws GxException;

    /**
     * All refs under "refs/".
     */
    @NotNull
    public GxRefMap resolveAllRefs() throws GxException {
        return resolveRefs(REFS);
    }

    @NotNull
    public Collection<String> getRefs(@NotNull String prefix) throws GxException {
        return resolveRefs(prefix).getRefNames();
    }

    /**
     * The full name of the ref a name stands for, trying the name as given, then under refs/,
     * refs/tags/, refs/heads/ and refs/remotes/; null when no such ref exists.
     */
    @Nullable
    public String resolveRefName(@NotNull String ref) throws GxException {
        return resolveRefName(ref, resolveAllRefs());
    }

    @Nullable
    private static String resolveRefName(@NotNull String ref, @NotNull GxRefMap refs) {
        for (String prefix : REF_SEARCH_PATH) {
            if (refs.getObjectId(prefix + ref) != null) {
                return prefix + ref;
            }
        }
        final String remoteHead = "refs/remotes/" + ref + "/HEAD";
        return refs.getObjectId(remoteHead) != null ? remoteHead : null;
    }

    /**
     * The id a ref name (full or short) points at, or else the object a revision such as an
     * object id names; null when neither resolves.
     */
    @Nullable
    public ObjectId resolve(@NotNull String ref) throws GxException {
        final GxRefMap refs = resolveAllRefs();
        final String name = resolveRefName(ref, refs);
        return name != null ? refs.getObjectId(name) : resolveRevision(ref);
    }

    @NotNull
    public ObjectId resolveOrZero(@NotNull String ref) throws GxException {
        final ObjectId objectId = resolve(ref);
        return objectId == null ? ObjectId.zeroId() : objectId;
    }

    /**
     * Throws when a ref that the updates touch no longer has the value the expected map gives it
     * (zero for absent).
     */
    public void checkExpectedRefs(@NotNull GxRefMap expected, @NotNull List<GxRefDelta> updates) throws GxException {
        if (updates.isEmpty()) {
            return;
        }
        final GxRefMap actual = resolveAllRefs();
        for (GxRefDelta update : updates) {
            final ObjectId expectedId = expected.getObjectIdOrZero(update.getRefName());
            final ObjectId actualId = actual.getObjectIdOrZero(update.getRefName());
            if (!expectedId.equals(actualId)) {
                throw new GxException("Reference '%s' in '%s' has been changed concurrently: expected %s, found %s",
                        update.getRefName(), getDisplayName(), expectedId.name(), actualId.name());
            }
        }
    }

    @NotNull
    public GxRefUpdate newRefUpdate(@NotNull GxRefDelta delta) {
        return new GxRefUpdate(delta.getRefName(), delta.getNewObjectId(), delta.getOldObjectId(), this::executeRefUpdates);
    }

    @NotNull
    public GxBatchRefUpdate newBatchRefUpdate(@NotNull List<GxRefDelta> deltas) {
        final List<GxRefUpdate> updates = deltas.stream().map(this::newRefUpdate).collect(Collectors.toList());
        return new GxBatchRefUpdate(url, getDisplayName(), updates, this::executeRefUpdates);
    }

    /**
     * Sets the ref if it still has the expected old id (null: no check, zero: must not exist), and
     * throws when the update is refused.
     */
    @NotNull
    public GxRefUpdate.Result updateRef(@NotNull String ref, @NotNull ObjectId newId, @Nullable ObjectId expectedOldId) throws GxException {
        final GxRefUpdate.Result result = new GxRefUpdate(ref, newId, expectedOldId, this::executeRefUpdates).run();
        if (result.isFailure()) {
            throw new GxException("Failed to update reference '%s' in '%s': %s", ref, getDisplayName(), result.getErrorMessage());
        }
        return result;
    }

    /**
     * Deletes the ref if it still has the expected old id (null: no check), and throws when the
     * deletion is refused.
     */
    @NotNull
    public GxRefUpdate.Result deleteRef(@NotNull String ref, @Nullable ObjectId expectedOldId) throws GxException {
        final GxRefUpdate.Result result = new GxRefUpdate(ref, ObjectId.zeroId(), expectedOldId, this::executeRefUpdates).run();
        if (result.isFailure()) {
            throw new GxException("Failed to delete reference '%s' in '%s': %s", ref, getDisplayName(), result.getErrorMessage());
        }
        return result;
    }

    @NotNull
    private List<GxRefUpdate.Result> executeRefUpdates(@NotNull List<GxRefUpdate> updates, boolean atomic) {
        final List<GxRefDelta> commands = new ArrayList<>();
        GxRefMap current = null;
        for (GxRefUpdate update : updates) {
            ObjectId oldId = update.getExpectedOldObjectId();
            if (oldId == null) {
                // No check was asked for: the current value becomes the expected one. The refs
                // are read once for all such updates.
                if (current == null) {
                    current = updates.size() == 1 ? resolveRefs(update.getRefName()) : resolveAllRefs();
                }
                oldId = current.getObjectIdOrZero(update.getRefName());
            }
            commands.add(new GxRefDelta(update.getRefName(), oldId, update.getNewObjectId()));
        }
        return commands.isEmpty() ? new ArrayList<>() : updateRefs(commands, atomic);
    }

    // --- objects

    /**
     * During a pre-receive hook git keeps the pushed objects in a quarantine objects directory.
     * This moves its loose objects and packs into the repository's objects directory, so that
     * other processes see them and refs may point at them. Objects already present are left in
     * quarantine. A null path means there is nothing to move.
     */
    public void moveQuarantineObjects(@NotNull Collection<GxRefDelta> deltas, @Nullable String quarantinePath) throws GxException {
        if (quarantinePath == null || deltas.isEmpty()) {
            return;
        }
        final Path source = directory.resolve(Paths.get(quarantinePath)).normalize();
        final Path target = directory.resolve("objects");
        if (!Files.isDirectory(source) || source.equals(target)) {
            return;
        }
        LOG.debug("moving quarantined objects from '{}' to '{}'", source, target);
        try {
            try (Stream<Path> dirs = Files.list(source)) {
                for (Path dir : dirs.filter(d -> Files.isDirectory(d) && LOOSE_OBJECT_DIR.matcher(d.getFileName().toString()).matches()).collect(Collectors.toList())) {
                    moveFiles(dir, target.resolve(dir.getFileName().toString()), file -> LOOSE_OBJECT_FILE.matcher(file).matches() ? 0 : -1);
                }
            }
            // A pack counts as present once its index is there, so the index goes last.
            moveFiles(source.resolve("pack"), target.resolve("pack"), file -> !PACK_FILE.matcher(file).matches() ? -1 : file.endsWith(".pack") ? 0 : file.endsWith(".idx") ? 2 : 1);
        } catch (IOException e) {
            throw GxException.wrap(e);
        }
    }

    private interface FileRank {
        /**
         * The order to move a file of that name in, or -1 to leave it.
         */
        int rank(@NotNull String fileName);
    }

    private static void moveFiles(@NotNull Path sourceDir, @NotNull Path targetDir, @NotNull FileRank rank) throws IOException {
        if (!Files.isDirectory(sourceDir)) {
            return;
        }
        final List<Path> files;
        try (Stream<Path> list = Files.list(sourceDir)) {
            files = list.filter(file -> rank.rank(file.getFileName().toString()) >= 0)
                    .sorted(Comparator.comparingInt(file -> rank.rank(file.getFileName().toString())))
                    .collect(Collectors.toList());
        }
        if (files.isEmpty()) {
            return;
        }
        Files.createDirectories(targetDir);
        for (Path file : files) {
            final Path targetFile = targetDir.resolve(file.getFileName().toString());
            if (!Files.exists(targetFile)) {
                Files.move(file, targetFile, StandardCopyOption.ATOMIC_MOVE);
            }
        }
    }

    @NotNull
    public ObjectReader newObjectReader() {
        return getJGitRepository().newObjectReader();
    }

    @NotNull
    public ObjectInserter newObjectInserter() {
        return getJGitRepository().newObjectInserter();
    }

    @NotNull
    public RevWalk newRevWalk() {
        return new RevWalk(getJGitRepository());
    }

    @NotNull
    public TreeWalk newTreeWalk() {
        return new TreeWalk(getJGitRepository());
    }

    @NotNull
    public Git git() {
        return Git.wrap(getJGitRepository());
    }

    @Override
    public synchronized void close() {
        if (repository != null) {
            repository.close();
            repository = null;
        }
    }

    @Override
    public String toString() {
        return getDisplayName();
    }
}
