/*
 * Exercises UpdateTransaction's commit, rollback, crash recovery, locking and cleanup on a
 * temporary game folder, and case-only renames on an in-memory case-insensitive file system. The
 * helpers put mods in mods/ and downloads at staged(batch, i), and they compare folders as maps of
 * names to text. The failing helper counts the moves of one transaction so that a chosen move
 * fails before it runs. An Error escapes commit the way a crash would, leaving the work for
 * recover. A runtime exception makes commit roll back and throw an IOException.
 */
package dev.tc4.updater;

import com.google.common.jimfs.Configuration;
import com.google.common.jimfs.Jimfs;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.*;

class UpdateTransactionTest {
    @TempDir Path game;

    /** Writes a file and returns its SHA-256. */
    static String write(Path file, String content) throws IOException {
        // Parent folders are created first, so paths inside a fresh batch, such as staged or
        // originals, can be written directly.
        Files.createDirectories(file.getParent()); Files.writeString(file, content); return FilesSupport.sha256(file);
    }
    static Map<String, String> contents(Path folder) throws IOException {
        var all = new TreeMap<String, String>();
        // Only direct children are listed, and sub-folders map to "dir", so a leftover batch shows
        // up without its contents being read.
        try (var files = Files.list(folder)) { for (var file : files.toList()) all.put(file.getFileName().toString(), Files.isDirectory(file) ? "dir" : Files.readString(file)); }
        return all;
    }
    String mod(String name, String content) throws IOException { return write(game.resolve("mods").resolve(name), content); }
    Path transactions() { return game.resolve(".thaumcraftupdater/transactions"); }
    /** Moves like the public constructor, but move number failAt runs failure instead. */
    UpdateTransaction failing(int failAt, Runnable failure) {
        // The counter is shared by all moves of this one instance and is incremented before the
        // check, so failAt 1 hits the first move.
        var moves = new AtomicInteger();
        return new UpdateTransaction(game, (source, target) -> {
            // The failure runs before the move, so the chosen move never happens: with failAt 3,
            // moves 1 and 2 complete and the third is cut off.
            if (moves.incrementAndGet() == failAt) failure.run();
            Files.move(source, target, StandardCopyOption.ATOMIC_MOVE);
        });
    }
    /** a.jar becomes a-2.jar, b.jar becomes b-2.jar: four moves. */
    java.util.List<UpdateTransaction.Entry> twoUpdates(Path batch) throws IOException {
        // Each hash comes from the file just written, so both entries match the disk; staged
        // indexes 0 and 1 keep the two downloads apart.
        return java.util.List.of(new UpdateTransaction.Entry("a.jar", "a-2.jar", mod("a.jar", "a1"), write(UpdateTransaction.staged(batch, 0), "a2")),
                new UpdateTransaction.Entry("b.jar", "b-2.jar", mod("b.jar", "b1"), write(UpdateTransaction.staged(batch, 1), "b2")));
    }

    @Test void stagedUpdateReplacesRenamesAndAddsMods() throws IOException {
        var transaction = new UpdateTransaction(game);
        // commit runs while the lock is held, and try-with-resources releases it afterwards.
        try (var guard = transaction.lock()) {
            var batch = transaction.newBatch();
            // a.jar is renamed to a-2.jar and its duplicate a (1).jar is retired, b.jar is
            // replaced in place, and c.jar has a null original and null old hash, so it is simply
            // added.
            transaction.commit(batch, java.util.List.of(
                    new UpdateTransaction.Entry("a.jar", "a-2.jar", mod("a.jar", "a1"), write(UpdateTransaction.staged(batch, 0), "a2"),
                            java.util.List.of(new UpdateTransaction.Original("a (1).jar", mod("a (1).jar", "a1")))),
                    new UpdateTransaction.Entry("b.jar", "b.jar", mod("b.jar", "b1"), write(UpdateTransaction.staged(batch, 1), "b2")),
                    new UpdateTransaction.Entry(null, "c.jar", null, write(UpdateTransaction.staged(batch, 2), "c"))));
        }
        assertEquals(Map.of("a-2.jar", "a2", "b.jar", "b2", "c.jar", "c"), contents(game.resolve("mods")));
        // An empty transactions folder and no active.json show that the batch and its journal are
        // removed after a successful commit.
        assertEquals(Map.of(), contents(transactions()));
        assertFalse(Files.exists(game.resolve(".thaumcraftupdater/active.json")));
    }

    @Test void recoverRollsBackACommitCutOffByACrash() throws IOException {
        var transaction = failing(3, () -> { throw new Error("crash"); });
        var batch = transaction.newBatch(); var entries = twoUpdates(batch);
        assertThrows(Error.class, () -> transaction.commit(batch, entries));
        // After two moves, a.jar is gone and a-2.jar holds a2, while b.jar still holds b1: a
        // commit left half done.
        assertEquals(Map.of("a-2.jar", "a2", "b.jar", "b1"), contents(game.resolve("mods")));
        // A fresh instance with the default mover reads the leftover journal and puts a.jar back,
        // removing a-2.jar.
        new UpdateTransaction(game).recover();
        assertEquals(Map.of("a.jar", "a1", "b.jar", "b1"), contents(game.resolve("mods")));
        assertFalse(Files.exists(game.resolve(".thaumcraftupdater/active.json")));
    }

    @Test void recoverBlocksStartupWhenAnOriginalChangedOutsideTheUpdater() throws IOException {
        var transaction = failing(3, () -> { throw new Error("crash"); });
        var batch = transaction.newBatch(); var entries = twoUpdates(batch);
        assertThrows(Error.class, () -> transaction.commit(batch, entries));
        // Once b.jar is edited its hash no longer matches, so recover must refuse rather than
        // overwrite it.
        mod("b.jar", "edited");
        assertThrows(UpdateTransaction.StartupBlocked.class, () -> new UpdateTransaction(game).recover());
        // active.json is kept, so recovery can still be run later.
        assertTrue(Files.exists(game.resolve(".thaumcraftupdater/active.json")));
    }

    @Test void failedMoveRollsBackAndThrows() throws IOException {
        // The fourth and last move fails after three succeed; because this is a runtime exception
        // rather than an Error, commit rolls back by itself.
        var transaction = failing(4, () -> { throw new IllegalStateException("disk full"); });
        var batch = transaction.newBatch(); var entries = twoUpdates(batch);
        var failure = assertThrows(IOException.class, () -> transaction.commit(batch, entries));
        assertEquals("Update rolled back; original mods restored", failure.getMessage());
        assertEquals(Map.of("a.jar", "a1", "b.jar", "b1"), contents(game.resolve("mods")));
        // After the rollback the batch folder is removed as well.
        assertEquals(Map.of(), contents(transactions()));
    }

    /** On a case-insensitive file system, as on Windows or macOS, Foo.jar and foo.jar name one file. */
    static java.nio.file.FileSystem caseInsensitive() { return Jimfs.newFileSystem(Configuration.osX().toBuilder().setAttributeViews("basic", "posix").build()); }

    @Test void caseOnlyRenameRollsBackRecoversAndCommitsOnACaseInsensitiveFileSystem() throws IOException {
        try (var fileSystem = caseInsensitive()) {
            // game is reassigned to the in-memory file system, so mod and staged write there.
            game = fileSystem.getPath("/game"); String old = mod("Foo.jar", "1"), b = mod("b.jar", "b1");
            var failed = failing(1, () -> { throw new IllegalStateException("disk full"); }); var first = failed.newBatch();
            var rename = java.util.List.of(new UpdateTransaction.Entry("Foo.jar", "foo.jar", old, write(UpdateTransaction.staged(first, 0), "2")));
            // The very first move fails, and the rollback must leave Foo.jar as it was, even
            // though the target name resolves to the same file.
            assertEquals("Update rolled back; original mods restored", assertThrows(IOException.class, () -> failed.commit(first, rename)).getMessage());
            var crashed = failing(3, () -> { throw new Error("crash"); }); var second = crashed.newBatch();
            var renameAndUpdate = java.util.List.of(new UpdateTransaction.Entry("Foo.jar", "foo.jar", old, write(UpdateTransaction.staged(second, 0), "2")),
                    new UpdateTransaction.Entry("b.jar", "b-2.jar", b, write(UpdateTransaction.staged(second, 1), "b2")));
            assertThrows(Error.class, () -> crashed.commit(second, renameAndUpdate));
            // After a crash on the third move, recover must restore both Foo.jar with its original
            // casing and b.jar.
            new UpdateTransaction(game).recover();
            assertEquals(Map.of("Foo.jar", "1", "b.jar", "b1"), contents(game.resolve("mods")));
            var transaction = new UpdateTransaction(game); var third = transaction.newBatch();
            // The same old hash is still valid because Foo.jar holds "1" again; with the default
            // mover the case-only rename completes.
            transaction.commit(third, java.util.List.of(new UpdateTransaction.Entry("Foo.jar", "foo.jar", old, write(UpdateTransaction.staged(third, 0), "2"))));
            assertEquals(Map.of("foo.jar", "2", "b.jar", "b1"), contents(game.resolve("mods")));
        }
    }

    @Test void commitRefusesBeforeAnythingMoves() throws IOException {
        var transaction = new UpdateTransaction(game);
        var batch = transaction.newBatch();
        // The download hashes are taken once and reused across the four refused entry lists.
        String a = mod("a.jar", "a1"), b = mod("b.jar", "b1"), a2 = write(UpdateTransaction.staged(batch, 0), "a2"), b2 = write(UpdateTransaction.staged(batch, 1), "b2");
        var refused = java.util.List.of(
                java.util.List.of(new UpdateTransaction.Entry("a.jar", "a-2.jar", b, a2)),
                java.util.List.of(new UpdateTransaction.Entry("a.jar", "b.jar", a, a2)),
                java.util.List.of(new UpdateTransaction.Entry("a.jar", "a-2.jar", a, a2, java.util.List.of(new UpdateTransaction.Original("A.JAR", a)))),
                java.util.List.of(new UpdateTransaction.Entry("a.jar", "b.jar", a, a2), new UpdateTransaction.Entry("b.jar", "b-2.jar", b, b2)));
        var messages = new ArrayList<String>();
        for (var entries : refused) messages.add(assertThrows(IOException.class, () -> transaction.commit(batch, entries)).getMessage());
        assertEquals(java.util.List.of("File changed or checksum failed: " + game.resolve("mods/a.jar"), "Destination already exists: " + game.resolve("mods/b.jar"),
                "Duplicate transaction filename", "Cross-mod replacement filename collision"), messages);
        // Every refusal happens before any move, so the mods, the staged files and the missing
        // journal are all unchanged.
        assertEquals(Map.of("a.jar", "a1", "b.jar", "b1"), contents(game.resolve("mods")));
        assertEquals(Map.of("0.jar", "a2", "1.jar", "b2"), contents(batch.resolve("staged")));
        assertFalse(Files.exists(game.resolve(".thaumcraftupdater/active.json")));
    }

    @Test void secondLockIsBlockedUntilTheFirstCloses() throws IOException {
        // The first lock is held until close; the second attempt throws StartupBlocked instead of
        // waiting.
        var first = new UpdateTransaction(game).lock();
        assertThrows(UpdateTransaction.StartupBlocked.class, () -> new UpdateTransaction(game).lock());
        first.close();
        // After the first lock closes, a new lock succeeds and is closed at once.
        new UpdateTransaction(game).lock().close();
    }

    @Test void cleanupRemovesArchivedBatchesOnly() throws IOException {
        var batch = new UpdateTransaction(game).newBatch(); var id = batch.getFileName();
        // neu is the hash of the current mods/a.jar, so the hand-written committed.json describes
        // a commit that matches the disk.
        String old = write(batch.resolve("originals/0.jar"), "a1"), neu = write(game.resolve("mods/a.jar"), "a2");
        Files.writeString(batch.resolve("committed.json"), "{\"id\":\"" + id + "\",\"committed\":true,\"entries\":[{\"original\":\"a.jar\","
                + "\"replacement\":\"a.jar\",\"oldHash\":\"" + old + "\",\"newHash\":\"" + neu + "\"}]}");
        // notes is not a batch, so cleanup must leave it alone.
        Files.createDirectories(transactions().resolve("notes"));
        var log = new ArrayList<String>();
        new UpdateTransaction(game).cleanupCompleted(log::add);
        // The archived batch is removed with nothing logged, and only notes remains.
        assertEquals(java.util.List.of(), log);
        assertEquals(Map.of("notes", "dir"), contents(transactions()));
    }

    @Test void discardRemovesStagedDownloadsButKeepsBackups() throws IOException {
        var transaction = new UpdateTransaction(game);
        // cancelled holds only a staged download, while moved holds an original backup; both are
        // discarded with the same argument 1.
        var cancelled = transaction.newBatch(); var moved = transaction.newBatch();
        write(UpdateTransaction.staged(cancelled, 0), "a2");
        write(moved.resolve("originals/0.jar"), "a1");
        var log = new ArrayList<String>();
        transaction.discardStaged(cancelled, 1, log::add);
        transaction.discardStaged(moved, 1, log::add);
        // Only the batch with a backup survives, and the single log line gives the reason it was
        // kept.
        assertEquals(Map.of(moved.getFileName().toString(), "dir"), contents(transactions()));
        assertEquals(java.util.List.of("Could not discard staged downloads: Original backups still require recovery"), log);
    }
}
