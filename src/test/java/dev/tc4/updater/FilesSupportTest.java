/*
 * Checks FilesSupport's name, size and link guards against inputs each guard must refuse, plus a
 * few it must accept.
 */
package dev.tc4.updater;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class FilesSupportTest {
    @Test void namesThatWouldLeaveModsAreRefused() throws IOException {
        // Each name is null, empty or a dot name, or holds a slash, backslash, colon or newline;
        // filename calls localFilename first, so it refuses the same names.
        for (var name : new String[] {null, "", ".", "..", "../x.jar", "sub/x.jar", "..\\x.jar", "C:x.jar", "x.jar:stream", "x\n.jar"}) {
            assertThrows(IOException.class, () -> FilesSupport.localFilename(name), name);
            assertThrows(IOException.class, () -> FilesSupport.filename(name), name);
        }
        // x.zip passes the plain-name check and fails only the .jar suffix check.
        assertThrows(IOException.class, () -> FilesSupport.filename("x.zip"));
        assertEquals("x.zip", FilesSupport.localFilename("x.zip"));
        // Spaces and parentheses are allowed, and the suffix is compared after lowercasing with
        // Locale.ROOT, so .JAR counts.
        assertEquals("Mod (1).JAR", FilesSupport.filename("Mod (1).JAR"));
    }

    @Test void readBoundedRefusesMoreThanItsLimit() throws IOException {
        // readNBytes(5) gets four bytes from a four-byte stream, within the limit; a five-byte
        // stream yields five, one past it.
        assertEquals(4, FilesSupport.readBounded(new ByteArrayInputStream(new byte[4]), 4).length);
        assertThrows(IOException.class, () -> FilesSupport.readBounded(new ByteArrayInputStream(new byte[5]), 4));
    }

    @Test void regularFileRefusesASymbolicLink(@TempDir Path folder) throws IOException {
        var file = Files.writeString(folder.resolve("a.json"), "{}");
        FilesSupport.regularFile(file);
        // The link points at a regular file, but NOFOLLOW_LINKS makes the check see the link
        // itself.
        assertThrows(IOException.class, () -> FilesSupport.regularFile(Files.createSymbolicLink(folder.resolve("link.json"), file)));
    }
}
