package dev.tc4.updater;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Locale;

/**
 * File checks, hashing and atomic writes shared by UpdateTransaction and SelfUpdateHelper.
 */
final class FilesSupport {
    private FilesSupport() {}

    /** Refuses symbolic links too, so a journal, receipt or mod is never read through a link. */
    static void regularFile(Path path) throws IOException {
        if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) throw new IOException("Not a regular file: " + path);
    }

    /** One byte past the limit is read, so an oversized stream is refused instead of cut short. */
    static byte[] readBounded(InputStream input, int limit) throws IOException {
        var data = input.readNBytes(limit + 1);
        if (data.length > limit) throw new IOException("Input larger than " + limit + " bytes");
        return data;
    }

    /** Lowercase hex, the form the journal and the plan store. */
    static String sha256(Path path) throws IOException {
        MessageDigest digest;
        try { digest = MessageDigest.getInstance("SHA-256"); } catch (NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
        try (var input = Files.newInputStream(path)) { input.transferTo(new DigestOutputStream(OutputStream.nullOutputStream(), digest)); }
        return HexFormat.of().formatHex(digest.digest());
    }

    /**
     * The temporary file sits in the target's folder and is forced to disk before the rename, so
     * after a crash the target holds either its old or its new bytes, never a part.
     */
    static void writeAtomic(Path target, byte[] data) throws IOException {
        Path temporary = Files.createTempFile(target.getParent(), target.getFileName() + ".", ".tmp");
        try {
            try (var channel = FileChannel.open(temporary, StandardOpenOption.WRITE)) {
                for (var buffer = ByteBuffer.wrap(data); buffer.hasRemaining(); ) channel.write(buffer);
                channel.force(true);
            }
            Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE);
        } finally { Files.deleteIfExists(temporary); }
    }

    /** One plain name that mods.resolve keeps directly inside mods/; separators of either kind, colons and control characters are refused. */
    static String localFilename(String name) throws IOException {
        if (name == null || name.isEmpty() || name.equals(".") || name.equals("..")
                || name.chars().anyMatch(c -> c == '/' || c == '\\' || c == ':' || c < 0x20 || c == 0x7f))
            throw new IOException("Unsafe file name: " + name);
        return name;
    }

    /**
     * Equal paths, or names differing only in case that a case-insensitive file system resolves
     * to one file; a missing file makes them distinct.
     */
    static boolean sameFile(Path a, Path b) {
        try { return a.equals(b) || a.getFileName().toString().equalsIgnoreCase(b.getFileName().toString()) && Files.isSameFile(a, b); }
        catch (IOException missing) { return false; }
    }

    /** A replacement is written into mods/, so it must also be a JAR name. */
    static String filename(String name) throws IOException {
        if (!localFilename(name).toLowerCase(Locale.ROOT).endsWith(".jar")) throw new IOException("Not a JAR file name: " + name);
        return name;
    }
}
