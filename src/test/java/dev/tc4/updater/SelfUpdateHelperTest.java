/*
 * Runs SelfUpdateHelper against a plan laid out in a temporary game folder, then checks mods/, the
 * pending plan and the result file. The plan helper builds the plan through UpdateTransaction: a
 * new batch, a staged file at index 0, and an entry that also retires a duplicate copy. It then
 * writes the plan as JSON to pending(game). The tests cover waiting for a launcher process,
 * rerunning an already applied plan, a case-only rename on an in-memory case-insensitive file
 * system, a staged file whose hash fails, and a wrong argument count.
 */
package dev.tc4.updater;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import static dev.tc4.updater.UpdateTransactionTest.contents;
import static dev.tc4.updater.UpdateTransactionTest.write;
import static org.junit.jupiter.api.Assertions.*;

class SelfUpdateHelperTest {
    @TempDir Path game;

    /** Lays out updater-1.1.jar and a duplicate in mods/, and a plan to replace both by the replacement; returns the plan's JSON. */
    String plan(String replacement, String stagedContent) throws IOException {
        // Both copies hold "old", so one hash serves as the old hash of the entry and of its
        // Original.
        String old = write(game.resolve("mods/updater-1.1.jar"), "old"); write(game.resolve("mods/updater-1.1 (1).jar"), "old");
        var batch = new UpdateTransaction(game).newBatch(); var staged = UpdateTransaction.staged(batch, 0);
        // The new hash is taken while the staged file holds "new"; the next step may overwrite it,
        // so any stagedContent other than "new" no longer matches the plan.
        var entry = new UpdateTransaction.Entry("updater-1.1.jar", replacement, old, write(staged, "new"), java.util.List.of(new UpdateTransaction.Original("updater-1.1 (1).jar", old)));
        Files.writeString(staged, stagedContent);
        // The plan stores the batch folder's name, not its path, together with the target version
        // 1.2.
        var json = SelfUpdateHelper.JSON.toJson(new SelfUpdateHelper.Plan(batch.getFileName().toString(), "1.2", entry));
        Files.writeString(SelfUpdateHelper.pending(game), json);
        return json;
    }
    void assertApplied(String replacement) throws IOException {
        // Both the primary and the duplicate must be gone, leaving only the replacement with
        // content new.
        assertEquals(Map.of(replacement, "new"), contents(game.resolve("mods")));
        assertFalse(Files.exists(SelfUpdateHelper.pending(game)));
        assertEquals(Map.of("version", "1.2", "status", "applied"), SelfUpdateHelper.JSON.fromJson(Files.readString(game.resolve(".thaumcraftupdater/self-update-result.json")), Map.class));
    }

    @Test void appliesThePlanAfterTheLauncherExits() throws Exception {
        plan("updater-1.2.jar", "new");
        // A real process that ends after one second supplies the pid and the start time in epoch
        // milliseconds, passed as the second and third arguments.
        var launcher = new ProcessBuilder("sleep", "1").start();
        SelfUpdateHelper.main(new String[] {game.toString(), "" + launcher.pid(), "" + launcher.info().startInstant().orElseThrow().toEpochMilli()});
        // The test expects main to return only after that process has exited.
        assertFalse(launcher.isAlive());
        assertApplied("updater-1.2.jar");
        // Once the plan is applied, no batch folder may remain.
        assertEquals(Map.of(), contents(game.resolve(".thaumcraftupdater/transactions")));
    }

    @Test void rerunAfterAnInstallFinishesWithoutCommit() throws Exception {
        var json = plan("updater-1.2.jar", "new");
        SelfUpdateHelper.main(new String[] {game.toString(), "0", "0"});
        // Restoring the pending JSON and deleting the result file repeats a run cut off after the
        // mods were installed; the second run must still finish in the applied state.
        Files.writeString(SelfUpdateHelper.pending(game), json);
        Files.delete(game.resolve(".thaumcraftupdater/self-update-result.json"));
        SelfUpdateHelper.main(new String[] {game.toString(), "0", "0"});
        assertApplied("updater-1.2.jar");
    }

    @Test void rerunAfterACaseOnlyRenameFinishesOnACaseInsensitiveFileSystem() throws Exception {
        try (var fileSystem = UpdateTransactionTest.caseInsensitive()) {
            // game now points into the in-memory file system, and the replacement differs from the
            // original only in case.
            game = fileSystem.getPath("/game"); var json = plan("Updater-1.1.jar", "new");
            SelfUpdateHelper.apply(game);
            Files.writeString(SelfUpdateHelper.pending(game), json);
            // On the rerun, updater-1.1.jar resolves to the already installed Updater-1.1.jar, and
            // apply must still finish.
            SelfUpdateHelper.apply(game);
            assertApplied("Updater-1.1.jar");
        }
    }

    @Test void stagedFileThatFailsItsHashDefersThePlan() throws Exception {
        // The staged file holds "tampered", so its hash no longer matches the hash recorded in the
        // plan.
        plan("updater-1.2.jar", "tampered");
        var errors = new ByteArrayOutputStream(); var standardError = System.err;
        // System.err is captured to read the message and restored in finally, so later tests print
        // normally.
        System.setErr(new PrintStream(errors, true));
        try { SelfUpdateHelper.main(new String[] {game.toString(), "0", "0"}); } finally { System.setErr(standardError); }
        assertTrue(errors.toString().startsWith("Self-update deferred; pending files retained: java.io.IOException: File changed or checksum failed"), errors.toString());
        assertTrue(Files.exists(SelfUpdateHelper.pending(game)));
        // The plan is deferred, not dropped: the pending file stays and both originals keep their
        // old content.
        assertEquals(Map.of("updater-1.1.jar", "old", "updater-1.1 (1).jar", "old"), contents(game.resolve("mods")));
    }

    @Test void wrongArgumentCountIsRefused() {
        // Only one of the three expected arguments is passed.
        assertThrows(IllegalArgumentException.class, () -> SelfUpdateHelper.main(new String[] {game.toString()}));
    }
}
