/*
 * Applies a pending self-update once the process that launched this helper has exited. main takes
 * a non-blocking lock on self-helper.lock so only one helper instance goes on, waits for the
 * parent process, then calls apply. apply holds the UpdateTransaction lock while it recovers or
 * cleans up earlier transactions, reads the plan from self-update.json, commits the plan's single
 * entry unless it is already installed, deletes the plan and writes a result file. If apply fails,
 * the plan file stays for a later run.
 */
package dev.tc4.updater;

import com.google.gson.Gson;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Map;
import java.util.Optional;

public final class SelfUpdateHelper {
    static final Gson JSON = new Gson();
    /**
     * batch names the transaction directory under .thaumcraftupdater/transactions that holds the
     * staged file for the single entry.
     */
    public record Plan(String batch, String version, UpdateTransaction.Entry entry) {}
    static Path pending(Path game) { return game.resolve(".thaumcraftupdater/self-update.json"); }

    /**
     * Reads at most 1,048,576 bytes of the plan. It rejects a null plan, a null entry, or a batch
     * that is not 36 characters of lowercase hex and hyphens, so batch can only resolve to a
     * single directory name.
     */
    static Plan read(Path game) throws IOException {
        Path file = pending(game); FilesSupport.regularFile(file);
        try (var in = Files.newInputStream(file)) {
            var plan = JSON.fromJson(new String(FilesSupport.readBounded(in, 1_048_576), StandardCharsets.UTF_8), Plan.class);
            if (plan == null || plan.batch == null || !plan.batch.matches("[0-9a-f-]{36}") || plan.entry == null) throw new IOException("Invalid self-update plan");
            return plan;
        }
    }

    /**
     * Returns true when the replacement is already in mods with newHash and no original other than
     * the replacement file itself remains. This lets apply skip commit when an earlier run
     * committed but stopped before deleting the plan.
     */
    static boolean installed(Path game, Plan plan) throws IOException {
        Path mods = game.resolve("mods"), target = mods.resolve(FilesSupport.filename(plan.entry.replacement()));
        if (!Files.isRegularFile(target, LinkOption.NOFOLLOW_LINKS) || !FilesSupport.sha256(target).equals(plan.entry.newHash())) return false;
        for (var old : plan.entry.originals())
            if (!FilesSupport.sameFile(mods.resolve(FilesSupport.localFilename(old.filename())), target) && Files.exists(mods.resolve(old.filename()), LinkOption.NOFOLLOW_LINKS)) return false;
        return true;
    }

    static void apply(Path game) throws IOException {
        var transaction = new UpdateTransaction(game);
        try (var guard = transaction.lock()) {
            transaction.recover();
            transaction.cleanupCompleted(System.out::println);
            // Recovery and cleanup above still run when there is no plan to apply.
            if (!Files.exists(pending(game), LinkOption.NOFOLLOW_LINKS)) return;
            var plan = read(game);
            if (!installed(game, plan))
                transaction.commit(game.resolve(".thaumcraftupdater/transactions").resolve(plan.batch), java.util.List.of(plan.entry));
            // The plan is deleted only after commit returns, so a commit that throws leaves it for
            // the next helper run.
            Files.delete(pending(game));
            FilesSupport.writeAtomic(game.resolve(".thaumcraftupdater/self-update-result.json"),
                    JSON.toJson(Map.of("version", plan.version, "status", "applied")).getBytes(StandardCharsets.UTF_8));
            System.out.println("Self-update applied: " + plan.version + "; effective on the next game launch");
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 3) throw new IllegalArgumentException("Expected game directory, parent PID and start time");
        var game = Path.of(args[0]).toAbsolutePath().normalize();
        long pid = Long.parseLong(args[1]), started = Long.parseLong(args[2]);
        var helperLock = game.resolve(".thaumcraftupdater/self-helper.lock");
        if (Files.isSymbolicLink(helperLock)) throw new IOException("Unsafe helper lock");
        try (var channel = FileChannel.open(helperLock, StandardOpenOption.CREATE, StandardOpenOption.WRITE);
             var lock = channel.tryLock()) {
            // A null lock means another helper already holds self-helper.lock, so this instance
            // exits without doing anything.
            if (lock == null) return;
            Optional<ProcessHandle> parent = ProcessHandle.of(pid);
            // Waits only if the process with this PID started at the given epoch millisecond, or
            // if its start time is unknown. A reused PID with a different start time is not waited
            // on.
            if (parent.isPresent() && parent.get().info().startInstant()
                    .map(t -> t.toEpochMilli() == started).orElse(true))
                parent.get().onExit().join();
            try { apply(game); }
            catch (Exception error) {
                // The pending plan is kept so a later run can resume it.
                System.err.println("Self-update deferred; pending files retained: " + error);
                error.printStackTrace();
            }
        }
    }
}
