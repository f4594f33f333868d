/*
 * A caller is expected to call lock() first and keep the Guard open, then call recover() so an
 * interrupted journal is finished or rolled back, then call newBatch(), fill staged/<i>.jar, and
 * pass matching entries to commit(). commit writes active.json before the first move and rewrites
 * it with committed=true after the last move. archive then records a receipt in the batch and
 * deletes the journal, and cleanupBatch deletes only files whose paths and hashes match that
 * receipt. cleanupCompleted and discardStaged remove batches left behind by earlier runs.
 */
package dev.tc4.updater;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

/**
 * Two-phase, restart-safe replacement for mod JAR files.
 * <p>
 * Every destination receives a complete hash-verified staged file before any
 * mutation occurs.  An on-disk journal records old/new content hashes.  Startup
 * recovery verifies the current directory before finishing a commit or rolling
 * it back by atomic rename; any ambiguity blocks launch instead of risking a
 * mixed-version installation.
 */
public final class UpdateTransaction {
    private static final Gson JSON = new Gson();
    /**
     * All three paths come from the normalized absolute game directory. journal is active.json,
     * and it exists only while a commit is in progress or unresolved.
     */
    private final Path mods, state, journal;
    private final Mover mover;

    /**
     * Only commit's forward moves go through mover. The public constructor uses an atomic
     * Files.move, while rollback restores backups with Files.move directly.
     */
    @FunctionalInterface interface Mover { void move(Path source, Path target) throws IOException; }
    public record Original(String filename, String hash) {}
    /**
     * original and oldHash are null for a newly added mod. duplicates lists extra existing files
     * that the same replacement supersedes.
     */
    public record Entry(String original, String replacement, String oldHash, String newHash, java.util.List<Original> duplicates) {
        public Entry(String original, String replacement, String oldHash, String newHash) { this(original, replacement, oldHash, newHash, java.util.List.of()); }
        /**
         * The primary original comes first at index 0, followed by duplicates in order. That index
         * j selects the backup name, so the order must stay the same between commit, rollback and
         * cleanup.
         */
        public java.util.List<Original> originals() {
            var all = new java.util.ArrayList<Original>();
            if (original != null) all.add(new Original(original, oldHash));
            if (duplicates != null) all.addAll(duplicates);
            return java.util.List.copyOf(all);
        }
    }
    private record Journal(String id, boolean committed, java.util.List<Entry> entries) {}
    public static final class StartupBlocked extends RuntimeException {
        public StartupBlocked(String message, Throwable cause) { super(message, cause); }
        public StartupBlocked(String message) { super(message); }
    }
    public record Guard(FileChannel channel, FileLock lock) implements AutoCloseable {
        /**
         * The finally block closes the channel even if lock.release throws.
         */
        @Override public void close() throws IOException { try { lock.release(); } finally { channel.close(); } }
    }

    public UpdateTransaction(Path gameDirectory) { this(gameDirectory, (source, target) -> Files.move(source, target, StandardCopyOption.ATOMIC_MOVE)); }
    UpdateTransaction(Path gameDirectory, Mover mover) {
        Path root = gameDirectory.toAbsolutePath().normalize();
        this.mods = root.resolve("mods");
        this.state = root.resolve(".thaumcraftupdater");
        this.journal = state.resolve("active.json");
        this.mover = mover;
    }

    /**
     * tryLock never waits. A null result means another process holds update.lock, and
     * OverlappingFileLockException means this JVM already does. The channel is closed on every
     * failure path so it is not leaked.
     */
    public Guard lock() throws IOException {
        if (Files.isSymbolicLink(mods) || Files.isSymbolicLink(state)) throw new IOException("Symlinked updater/mods directories are unsupported");
        Files.createDirectories(state);
        Path lockPath = state.resolve("update.lock");
        if (Files.isSymbolicLink(lockPath)) throw new IOException("Symlinked updater lock");
        FileChannel channel = FileChannel.open(lockPath, StandardOpenOption.CREATE, StandardOpenOption.WRITE);
        try {
            FileLock lock = channel.tryLock();
            if (lock == null) throw new StartupBlocked("Another process is updating this game directory. Close that launch before retrying.");
            return new Guard(channel, lock);
        } catch (java.nio.channels.OverlappingFileLockException exception) {
            channel.close();
            throw new StartupBlocked("Another updater holds this game directory", exception);
        } catch (RuntimeException | IOException exception) { channel.close(); throw exception; }
    }

    public Path newBatch() throws IOException {
        Path transactions = state.resolve("transactions");
        if (Files.isSymbolicLink(transactions)) throw new IOException("Symlinked transaction directory");
        // A random UUID name matches the id pattern that validate and cleanupCompleted require.
        Path batch = transactions.resolve(UUID.randomUUID().toString());
        Files.createDirectories(batch.resolve("staged"));
        Files.createDirectory(batch.resolve("originals"));
        return batch;
    }
    public static Path staged(Path batch, int index) { return batch.resolve("staged/" + index + ".jar"); }
    private static Path backup(Path batch, int index) { return batch.resolve("originals/" + index + ".jar"); }
    /**
     * Index 0 keeps the short name; for example, entry 2 maps original 0 to originals/2.jar and
     * original 1 to originals/2-1.jar.
     */
    private static Path backup(Path batch, int entry, int original) {
        return original == 0 ? backup(batch, entry) : batch.resolve("originals/" + entry + "-" + original + ".jar");
    }

    /**
     * An uncommitted journal is rolled back and a committed one is only archived. Any failure
     * becomes StartupBlocked, so launch stops instead of running with a partly replaced mods
     * folder.
     */
    public void recover() {
        if (!Files.exists(journal, LinkOption.NOFOLLOW_LINKS)) return;
        try {
            FilesSupport.regularFile(journal);
            var saved = readJournal(journal); Path batch = validate(saved);
            if (!saved.committed) rollback(saved, batch);
            archive(saved, batch);
        } catch (IOException | RuntimeException exception) {
            throw new StartupBlocked("Cannot recover an interrupted mod update. Preserve .thaumcraftupdater and resolve the reported file conflict before launching.", exception);
        }
    }

    public void commit(Path batch, java.util.List<Entry> entries) throws IOException {
        var saved = new Journal(batch.getFileName().toString(), false, java.util.List.copyOf(entries));
        // validate returns state/transactions/<name of batch>, so this comparison rejects any
        // batch directory outside that location.
        if (!batch.equals(validate(saved))) throw new IOException("Invalid staging directory");
        // Every hash and destination is checked before the journal exists, so a failure here
        // leaves the mods folder untouched and needs no recovery.
        for (int i = 0; i < entries.size(); i++) {
            var entry = entries.get(i);
            for (var original : entry.originals()) requireHash(mods.resolve(original.filename), original.hash);
            requireHash(staged(batch, i), entry.newHash);
            Path destination = mods.resolve(entry.replacement);
            // An existing destination is allowed only when it is one of this entry's own
            // originals, such as an update that keeps the same filename.
            if (entry.originals().stream().noneMatch(old -> FilesSupport.sameFile(mods.resolve(old.filename), destination)) && Files.exists(destination, LinkOption.NOFOLLOW_LINKS))
                throw new IOException("Destination already exists: " + destination);
        }
        // The journal is written before the first move, so an interruption after this point is
        // finished or rolled back by recover().
        FilesSupport.writeAtomic(journal, JSON.toJson(saved).getBytes(java.nio.charset.StandardCharsets.UTF_8));
        int updated = 0;
        try {
            for (; updated < entries.size(); updated++) {
                var entry = entries.get(updated); var origins = entry.originals();
                // Originals are moved to backups before the staged file is moved in, which frees
                // the destination when the replacement shares a name with an original.
                for (int j = 0; j < origins.size(); j++) mover.move(mods.resolve(origins.get(j).filename), backup(batch, updated, j));
                mover.move(staged(batch, updated), mods.resolve(entry.replacement));
            }
            var committed = new Journal(saved.id, true, saved.entries);
            // Once committed=true is written, recover() archives instead of rolling back.
            FilesSupport.writeAtomic(journal, JSON.toJson(committed).getBytes(java.nio.charset.StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException failure) {
            try {
                // rollback then archive runs on the same uncommitted journal, which leaves a
                // rolled-back.json receipt. If either step fails, the journal stays active and the
                // next startup is blocked.
                rollback(saved, batch);
                archive(saved, batch);
            } catch (IOException | RuntimeException rollbackFailure) {
                rollbackFailure.addSuppressed(failure);
                throw new StartupBlocked("Mod replacement failed and rollback could not finish; launch stopped to prevent mixed versions.", rollbackFailure);
            }
            throw new IOException("Update rolled back; original mods restored", failure);
        }
        // If archiving fails, the committed journal stays active and the next recover() archives
        // it.
        try { archive(new Journal(saved.id, true, saved.entries), batch); }
        catch (IOException ignored) { /* A later startup finishes archiving. */ }
    }

    private Path validate(Journal saved) throws IOException { return validate(saved, true); }

    /**
     * Entries are limited to 1..64 and originals per entry to 128. Filenames are compared in
     * lowercase, so names that differ only in case count as duplicates. With
     * requireWorkingDirectories false, a batch whose originals or staged folder is already gone is
     * still valid, as cleanupBatch needs.
     */
    private Path validate(Journal saved, boolean requireWorkingDirectories) throws IOException {
        if (saved == null || saved.id == null || !saved.id.matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")
                || saved.entries == null || saved.entries.isEmpty() || saved.entries.size() > 64)
            throw new IOException("Invalid transaction journal");
        Path batch = state.resolve("transactions").resolve(saved.id);
        for (var directory : java.util.List.of(state, state.resolve("transactions"), batch)) {
            if (!Files.isDirectory(directory, LinkOption.NOFOLLOW_LINKS)) throw new IOException("Unsafe transaction directory: " + directory);
        }
        for (var directory : java.util.List.of(batch.resolve("originals"), batch.resolve("staged"))) {
            if ((requireWorkingDirectories || Files.exists(directory, LinkOption.NOFOLLOW_LINKS))
                    && !Files.isDirectory(directory, LinkOption.NOFOLLOW_LINKS))
                throw new IOException("Unsafe transaction directory: " + directory);
        }
        var originals = new HashMap<String, Entry>(); var replacements = new HashSet<String>();
        for (var entry : saved.entries) {
            if (entry == null) throw new IOException("Missing transaction entry");
            if (entry.original != null) { FilesSupport.localFilename(entry.original); }
            FilesSupport.filename(entry.replacement);
            // original and oldHash must be both null or both set, and every hash must be 64
            // lowercase hex characters.
            if (entry.original == null != (entry.oldHash == null) || entry.newHash == null
                    || (entry.oldHash != null && !entry.oldHash.matches("[a-f0-9]{64}"))
                    || !entry.newHash.matches("[a-f0-9]{64}")) throw new IOException("Invalid transaction hashes");
            if (entry.originals().size() > 128 || entry.original == null && !entry.originals().isEmpty())
                throw new IOException("Invalid duplicate originals");
            for (var original : entry.originals()) {
                if (original == null || original.hash == null || !original.hash.matches("[a-f0-9]{64}")) throw new IOException("Invalid original hash");
                FilesSupport.localFilename(original.filename);
                if (originals.putIfAbsent(original.filename.toLowerCase(Locale.ROOT), entry) != null)
                    throw new IOException("Duplicate transaction filename");
            }
            if (!replacements.add(entry.replacement.toLowerCase(Locale.ROOT)))
                throw new IOException("Duplicate transaction filename");
        }
        // A replacement name may equal an original name only within the same entry. For example,
        // entry 0 replacing a.jar with b.jar and entry 1 having original b.jar is rejected.
        for (var entry : saved.entries)
            if (originals.containsKey(entry.replacement.toLowerCase(Locale.ROOT)) && originals.get(entry.replacement.toLowerCase(Locale.ROOT)) != entry)
                throw new IOException("Cross-mod replacement filename collision");
        return batch;
    }

    /**
     * The first pass only checks every backup, original and replacement and changes nothing. This
     * way a conflict found in any entry stops the rollback before any file is moved back.
     */
    private void rollback(Journal saved, Path batch) throws IOException {
        for (int i = 0; i < saved.entries.size(); i++) {
            var entry = saved.entries.get(i); Path replacement = mods.resolve(entry.replacement); var origins = entry.originals();
            for (int j = 0; j < origins.size(); j++) {
                var old = origins.get(j); Path original = mods.resolve(old.filename), backup = backup(batch, i, j);
                boolean hasBackup = Files.exists(backup, LinkOption.NOFOLLOW_LINKS);
                if (hasBackup) requireHash(backup, old.hash);
                if (Files.exists(original, LinkOption.NOFOLLOW_LINKS)) {
                    String hash = checkedHash(original);
                    // A changed original is accepted only in the mid-commit state: a backup
                    // exists, the file is also the replacement, and it holds the new content.
                    if (!hash.equals(old.hash)
                            && (!hasBackup || !FilesSupport.sameFile(original, replacement) || !hash.equals(entry.newHash)))
                        throw new IOException("Original file changed outside updater: " + original);
                } else if (!hasBackup) throw new IOException("Missing both original and backup: " + original);
            }
            // A replacement that is not one of the entry's originals must hold newHash if it
            // exists, so a file placed there by something else is never deleted.
            if (origins.stream().noneMatch(old -> FilesSupport.sameFile(mods.resolve(old.filename), replacement)) && Files.exists(replacement, LinkOption.NOFOLLOW_LINKS))
                requireHash(replacement, entry.newHash);
        }
        // Entries are undone in reverse commit order, and each original is restored from its
        // backup only when that original is absent. requireHash then confirms oldHash either way.
        for (int i = saved.entries.size() - 1; i >= 0; i--) {
            var entry = saved.entries.get(i); Path replacement = mods.resolve(entry.replacement); var origins = entry.originals();
            // Not deleted when an original shares both the file and the new content, since that
            // file already is the restored original.
            if (Files.exists(replacement) && checkedHash(replacement).equals(entry.newHash) && origins.stream().noneMatch(old -> FilesSupport.sameFile(mods.resolve(old.filename), replacement) && old.hash.equals(entry.newHash))) Files.delete(replacement);
            for (int j = origins.size() - 1; j >= 0; j--) {
                var old = origins.get(j); Path original = mods.resolve(old.filename);
                if (!Files.exists(original)) Files.move(backup(batch, i, j), original, StandardCopyOption.ATOMIC_MOVE);
                requireHash(original, old.hash);
            }
        }
    }

    /**
     * The receipt is written before the journal is deleted, so a crash between the two steps
     * leaves the journal to be recovered again. Cleanup failures are left for cleanupCompleted.
     */
    private void archive(Journal saved, Path batch) throws IOException {
        FilesSupport.writeAtomic(batch.resolve(saved.committed ? "committed.json" : "rolled-back.json"), JSON.toJson(saved).getBytes(java.nio.charset.StandardCharsets.UTF_8));
        Files.delete(journal); try { cleanupBatch(saved, batch); } catch (IOException ignored) { /* A later startup retries cleanup. */ }
    }

    /**
     * Best-effort cleanup of completed batches left behind after the active
     * journal had already been archived.
     */
    public void cleanupCompleted(Consumer<String> log) {
        // While a journal is active, its batch must stay intact for recovery, so nothing is
        // cleaned.
        if (Files.exists(journal, LinkOption.NOFOLLOW_LINKS)) return;
        Path transactions = state.resolve("transactions");
        if (!Files.exists(transactions, LinkOption.NOFOLLOW_LINKS)) return;
        try {
            if (!Files.isDirectory(transactions, LinkOption.NOFOLLOW_LINKS)) throw new IOException("Unsafe transactions directory");
            java.util.List<Path> paths;
            try (var batches = Files.list(transactions)) { paths = batches.toList(); }
            for (Path batch : paths) {
                // Only directories named like UUIDs are considered, and other entries in
                // transactions are skipped.
                if (!batch.getFileName().toString().matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")) continue;
                try {
                    if (!Files.isDirectory(batch, LinkOption.NOFOLLOW_LINKS)) throw new IOException("Unsafe transaction directory: " + batch);
                    Path receipt = batch.resolve("committed.json");
                    if (!Files.exists(receipt, LinkOption.NOFOLLOW_LINKS)) receipt = batch.resolve("rolled-back.json");
                    // A batch without a receipt is removed only if it is empty. A non-empty one
                    // may be a staging area still in use, or one that discardStaged must handle.
                    if (!Files.exists(receipt, LinkOption.NOFOLLOW_LINKS)) {
                        try (var children = Files.list(batch)) { if (children.findAny().isEmpty()) Files.delete(batch); }
                        continue;
                    }
                    var saved = readJournal(receipt);
                    // The receipt's committed flag must match its filename, because cleanupBatch
                    // picks the receipt name from that flag.
                    if (!receipt.getFileName().toString().equals(saved.committed ? "committed.json" : "rolled-back.json"))
                        throw new IOException("Receipt outcome mismatch");
                    cleanupBatch(saved, batch);
                } catch (IOException | RuntimeException exception) {
                    // A failure in one batch is logged and the loop continues with the remaining
                    // batches.
                    log.accept("Deferred transaction cleanup: " + exception.getMessage());
                }
            }
        } catch (IOException | RuntimeException exception) {
            log.accept("Deferred transaction cleanup: " + exception.getMessage());
        }
    }

    private static Journal readJournal(Path path) throws IOException {
        FilesSupport.regularFile(path);
        try (InputStream input = Files.newInputStream(path)) { return JSON.fromJson(new String(FilesSupport.readBounded(input, 1_048_576), java.nio.charset.StandardCharsets.UTF_8), Journal.class); }
    }

    /**
     * Builds the expected paths from the receipt and checks every file that exists before deleting
     * any. An unknown file or a hash mismatch aborts the cleanup with nothing deleted.
     */
    private void cleanupBatch(Journal saved, Path batch) throws IOException {
        if (!batch.equals(validate(saved, false))) throw new IOException("Receipt directory mismatch");
        String receiptName = saved.committed ? "committed.json" : "rolled-back.json";
        Map<Path, String> expected = new LinkedHashMap<>();
        for (int i = 0; i < saved.entries.size(); i++) {
            var entry = saved.entries.get(i); var origins = entry.originals();
            for (int j = 0; j < origins.size(); j++) expected.put(backup(batch, i, j), origins.get(j).hash);
            expected.put(staged(batch, i), entry.newHash);
        }
        var allowedRoots = java.util.Set.of("originals", "staged", receiptName);
        try (var roots = Files.list(batch)) { for (var path : roots.toList()) if (!allowedRoots.contains(path.getFileName().toString())) throw new IOException("Unexpected transaction file: " + path); }
        Path receipt = batch.resolve(receiptName); FilesSupport.regularFile(receipt);
        for (String directoryName : java.util.List.of("originals", "staged")) {
            Path folder = batch.resolve(directoryName); if (!Files.exists(folder, LinkOption.NOFOLLOW_LINKS)) continue;
            try (var children = Files.list(folder)) {
                for (var child : children.toList()) {
                    if (!expected.containsKey(child)) throw new IOException("Unexpected transaction file: " + child);
                    requireHash(child, expected.get(child));
                }
            }
        }
        // deleteIfExists is used because some expected files are already gone: after a commit the
        // staged files were moved into mods, and after a rollback the backups were moved back.
        for (Path path : expected.keySet()) Files.deleteIfExists(path);
        Files.deleteIfExists(batch.resolve("originals")); Files.deleteIfExists(batch.resolve("staged")); Files.delete(receipt); Files.delete(batch);
    }

    /** Removes the batch when replacement was cancelled before the journal became active. */
    public void discardStaged(Path batch, int count, Consumer<String> log) {
        // Does nothing while a journal is active, because that batch belongs to recovery.
        if (Files.exists(journal, LinkOption.NOFOLLOW_LINKS) || !Files.exists(batch, LinkOption.NOFOLLOW_LINKS)) return;
        try {
            if (!batch.getParent().equals(state.resolve("transactions")) || !Files.isDirectory(batch, LinkOption.NOFOLLOW_LINKS))
                throw new IOException("Unsafe staging directory");
            if (Files.exists(batch.resolve("committed.json")) || Files.exists(batch.resolve("rolled-back.json"))) return;
            for (String directory : java.util.List.of("originals", "staged"))
                if (!Files.isDirectory(batch.resolve(directory), LinkOption.NOFOLLOW_LINKS)) throw new IOException("Unsafe staging subdirectory");
            try (var backups = Files.list(batch.resolve("originals"))) {
                // A file in originals means a commit has already moved an installed mod, so the
                // batch is left for recovery.
                if (backups.findAny().isPresent()) throw new IOException("Original backups still require recovery");
            }
            try (var roots = Files.list(batch)) {
                if (roots.anyMatch(path -> !java.util.Set.of("originals", "staged").contains(path.getFileName().toString())))
                    throw new IOException("Unexpected staging file");
            }
            // Only staged/0.jar to staged/<count-1>.jar are accepted. Any other file stops the
            // discard, and the error is only logged.
            java.util.Set<Path> expected = new java.util.HashSet<>();
            for (int i = 0; i < count; i++) expected.add(staged(batch, i));
            try (var files = Files.list(batch.resolve("staged"))) {
                for (Path file : files.toList()) { if (!expected.contains(file)) throw new IOException("Unexpected staged download"); FilesSupport.regularFile(file); }
            }
            for (Path file : expected) Files.deleteIfExists(file);
            Files.delete(batch.resolve("staged")); Files.delete(batch.resolve("originals")); Files.delete(batch);
        } catch (IOException | RuntimeException exception) { log.accept("Could not discard staged downloads: " + exception.getMessage()); }
    }

    /**
     * The file is passed to FilesSupport.regularFile before it is hashed.
     */
    private static String checkedHash(Path path) throws IOException { FilesSupport.regularFile(path); return FilesSupport.sha256(path); }

    /**
     * Used both before and after file moves, so a file changed outside the updater stops commit,
     * rollback or cleanup with an IOException.
     */
    private static void requireHash(Path file, String hash) throws IOException {
        if (!checkedHash(file).equals(hash)) throw new IOException("File changed or checksum failed: " + file);
    }
}
