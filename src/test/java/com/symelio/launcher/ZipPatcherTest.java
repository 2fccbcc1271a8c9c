package com.symelio.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipPatcherTest {

    @Rule
    public final TemporaryFolder tmp = new TemporaryFolder();

    /** A zip of name/text pairs; stored entries, or deflated ones with a data descriptor (flag bit 3). */
    private File zip(boolean deflated, String... entries) throws IOException {
        File f = tmp.newFile();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(f))) {
            for (int i = 0; i < entries.length; i += 2) {
                byte[] data = entries[i + 1].getBytes(StandardCharsets.UTF_8);
                ZipEntry e = new ZipEntry(entries[i]);
                if (!deflated) {
                    CRC32 crc = new CRC32();
                    crc.update(data);
                    e.setMethod(ZipEntry.STORED);
                    e.setSize(data.length);
                    e.setCrc(crc.getValue());
                }
                out.putNextEntry(e);
                out.write(data);
                out.closeEntry();
            }
        }
        return f;
    }

    private static String read(ZipFile z, String name) throws IOException {
        try (InputStream in = z.getInputStream(z.getEntry(name))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void overlayReplacesAndAppendsEntries() throws IOException {
        File base = zip(false, "a.txt", "base a", "b.txt", "base b");
        File overlay = zip(true, "a.txt", "overlay a", "c.txt", "overlay c");
        File out = tmp.newFile();
        assertEquals(2, ZipPatcher.patch(base, overlay, out));
        try (ZipFile z = new ZipFile(out)) {
            assertEquals(3, z.size());
            assertEquals("overlay a", read(z, "a.txt"));
            assertEquals("base b", read(z, "b.txt"));
            assertEquals("overlay c", read(z, "c.txt"));
        }
        // A streaming read checks each data descriptor (flag bit 3) against its entry: the
        // overlay's entries must come through whole.
        Map<String, String> streamed = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(out))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; )
                streamed.put(e.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        assertEquals("overlay a", streamed.get("a.txt"));
        assertEquals("overlay c", streamed.get("c.txt"));
    }

    @Test
    public void rejectsWhatIsNoZip() throws IOException {
        File junk = tmp.newFile();
        Files.write(junk.toPath(), new byte[100]);
        IOException e = assertThrows(IOException.class,
                () -> ZipPatcher.patch(junk, zip(true, "a.txt", "a"), tmp.newFile()));
        assertEquals("not a zip file", e.getMessage());
    }
}
