/*
 * Builds a zip from two zips by copying raw bytes, with nothing decompressed or recompressed.
 * readDirectory parses each input's end record and central directory into name-keyed Entry
 * records. patch then copies everything in base before its central directory, and then each
 * overlay entry's local bytes, sized by localLength. It writes the base central records, swapping
 * in the overlay record where a name matches and pointing it at its new offset, then the
 * overlay-only records, then a fresh end record.
 */
package com.symelio.launcher;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Produces a new archive from two: everything the {@code base} holds
 * continues to sit where it was, the {@code overlay} entries are appended,
 * and each base entry is replaced by the overlay entry of the same name.
 *
 * <p>Entries pass through byte-for-byte: no extraction, no recompression.
 * The central directory — which is all a zip's index is — is re-emitted:
 * base records as they were, overlay records with their local header
 * offsets patched to where the overlay bytes landed in the output.
 *
 * <p>zip64 archives are rejected outright rather than half-supported.
 */
final class ZipPatcher {

    private static final int LOC_SIG = 0x04034b50;  // "PK\3\4" — local file header
    private static final int CEN_SIG = 0x02014b50;  // "PK\1\2" — central directory header
    private static final int EOCD_SIG = 0x06054b50; // "PK\5\6" — end of central directory
    private static final int EXT_SIG = 0x08074b50;  // "PK\7\8" — optional data descriptor

    private ZipPatcher() {}

    /** @return the number of entries in {@code overlay} */
    static int patch(File base, File overlay, File out) throws IOException {
        try (RandomAccessFile baseRaf = new RandomAccessFile(base, "r");
             RandomAccessFile overlayRaf = new RandomAccessFile(overlay, "r");
             RandomAccessFile outRaf = new RandomAccessFile(out, "rw")) {
            // Opening with "rw" does not truncate an existing file, so without this any stale tail
            // bytes from a longer earlier file would stay behind the new end record.
            outRaf.setLength(0);

            Directory baseDir = readDirectory(baseRaf);
            Directory overlayDir = readDirectory(overlayRaf);
            FileChannel baseCh = baseRaf.getChannel();
            FileChannel overlayCh = overlayRaf.getChannel();
            FileChannel outCh = outRaf.getChannel();

            // body: base, then overlay — remembering where each overlay entry lands
            copy(baseCh, 0, baseDir.offset, outCh);
            Map<String, Long> overlayOffset = new LinkedHashMap<>();
            for (Entry e : overlayDir.entries.values()) {
                // transferTo advances the output position, so this reads the output offset where
                // this entry's local header starts, for example 1000 when the base body was 1000
                // bytes.
                overlayOffset.put(e.name, outCh.position());
                copy(overlayCh, e.localOffset, localLength(overlayRaf, e), outCh);
            }

            // central directory: base entries (overlay wins, same name position),
            // then the overlay-only entries
            long cdOffset = outCh.position();
            int total = 0;
            for (Entry e : baseDir.entries.values()) {
                // overlayOffset holds every overlay name, so a hit means the overlay has an entry
                // with the same name.
                Long off = overlayOffset.get(e.name);
                write(outCh, off == null ? e.central
                        : withOffset(overlayDir.entries.get(e.name).central, off));
                total++;
            }
            for (Entry e : overlayDir.entries.values()) {
                if (baseDir.entries.containsKey(e.name)) continue;
                write(outCh, withOffset(e.central, overlayOffset.get(e.name)));
                total++;
            }
            long cdSize = outCh.position() - cdOffset;
            // The end record holds the entry count in 16 bits and the central directory offset in
            // 32 bits, so larger values cannot be written there.
            if (total > 0xFFFF || cdOffset > 0xFFFFFFFFL)
                throw new IOException("zip too large (zip64 not supported)");

            ByteBuffer eocd = ByteBuffer.allocate(22).order(ByteOrder.LITTLE_ENDIAN);
            eocd.putInt(EOCD_SIG);
            eocd.putShort((short) 0);            // this disk
            eocd.putShort((short) 0);            // central directory disk
            eocd.putShort((short) total);
            eocd.putShort((short) total);
            eocd.putInt((int) cdSize);
            eocd.putInt((int) cdOffset);
            eocd.putShort((short) 0);            // comment length
            ((Buffer) eocd).flip();
            while (eocd.hasRemaining()) outCh.write(eocd);

            return overlayDir.entries.size();
        }
    }

    private static Directory readDirectory(RandomAccessFile raf) throws IOException {
        long len = raf.length();
        // The end record is 22 fixed bytes plus a comment of at most 0xFFFF bytes, so it must lie
        // within this tail; a file shorter than 22 bytes yields a negative start index, the scan
        // does not run, and "not a zip file" is thrown.
        int tailLen = (int) Math.min(len, 22 + 0xFFFF);
        byte[] tail = new byte[tailLen];
        raf.seek(len - tailLen);
        raf.readFully(tail);

        ByteBuffer tb = ByteBuffer.wrap(tail).order(ByteOrder.LITTLE_ENDIAN);
        int eocdIx = -1;
        // Scanning backward finds the last signature match, and starting at tailLen - 22 keeps all
        // 22 fixed bytes inside the array.
        for (int i = tailLen - 22; i >= 0; i--) {
            if (tb.getInt(i) == EOCD_SIG) { eocdIx = i; break; }
        }
        if (eocdIx < 0) throw new IOException("not a zip file");

        int total = tb.getShort(eocdIx + 10) & 0xFFFF;
        long cdSize = tb.getInt(eocdIx + 12) & 0xFFFFFFFFL;
        long cdOffset = tb.getInt(eocdIx + 16) & 0xFFFFFFFFL;
        // All-ones values in these fields are the standard zip64 markers.
        if (cdOffset == 0xFFFFFFFFL || total == 0xFFFF)
            throw new IOException("zip64 not supported");

        byte[] cd = new byte[(int) cdSize];
        raf.seek(cdOffset);
        raf.readFully(cd);

        ByteBuffer cb = ByteBuffer.wrap(cd).order(ByteOrder.LITTLE_ENDIAN);
        Directory dir = new Directory();
        dir.offset = cdOffset;
        int pos = 0;
        // Records are variable-length, so each one's length is computed to find the next.
        for (int i = 0; i < total; i++) {
            if (cb.getInt(pos) != CEN_SIG)
                throw new IOException("bad central directory at entry " + i);
            int flags = cb.getShort(pos + 8) & 0xFFFF;
            long csize = cb.getInt(pos + 20) & 0xFFFFFFFFL;
            int nameLen = cb.getShort(pos + 28) & 0xFFFF;
            int extraLen = cb.getShort(pos + 30) & 0xFFFF;
            int commentLen = cb.getShort(pos + 32) & 0xFFFF;
            long localOffset = cb.getInt(pos + 42) & 0xFFFFFFFFL;
            // The name is always decoded as UTF-8, whatever the language-encoding flag says.
            String name = new String(cd, pos + 46, nameLen, StandardCharsets.UTF_8);

            int recordLen = 46 + nameLen + extraLen + commentLen;
            byte[] central = new byte[recordLen];
            System.arraycopy(cd, pos, central, 0, recordLen);
            // A repeated name replaces the earlier Entry but keeps its first position in the map.
            dir.entries.put(name, new Entry(name, central, localOffset, csize, flags));
            pos += recordLen;
        }
        return dir;
    }

    /**
     * Returns the byte count of one entry as stored: local header, name, local extra, compressed
     * data and any data descriptor. The local extra length is read here because it can differ from
     * the central one.
     */
    private static long localLength(RandomAccessFile raf, Entry e) throws IOException {
        byte[] h = new byte[30];
        raf.seek(e.localOffset);
        raf.readFully(h);
        ByteBuffer b = ByteBuffer.wrap(h).order(ByteOrder.LITTLE_ENDIAN);
        if (b.getInt(0) != LOC_SIG)
            throw new IOException("bad local header: " + e.name);
        int nameLen = b.getShort(26) & 0xFFFF;
        int extraLen = b.getShort(28) & 0xFFFF;
        // Example: name 10, extra 4, compressed 100 gives 30 + 10 + 4 + 100 = 144.
        long len = 30 + nameLen + extraLen + e.compressedSize;
        if ((e.flags & 0x8) != 0) { // sizes live in a trailing data descriptor
            byte[] tail = new byte[4];
            raf.seek(e.localOffset + len);
            raf.readFully(tail);
            boolean hasSig = ByteBuffer.wrap(tail).order(ByteOrder.LITTLE_ENDIAN).getInt() == EXT_SIG;
            // The descriptor holds CRC and both sizes in 12 bytes, plus 4 when it starts with its
            // optional signature, so the example above becomes 160.
            len += hasSig ? 16 : 12;
        }
        return len;
    }

    private static byte[] withOffset(byte[] central, long offset) {
        // The record is cloned so the Entry's stored bytes stay unchanged.
        byte[] copy = central.clone();
        ByteBuffer.wrap(copy).order(ByteOrder.LITTLE_ENDIAN).putInt(42, (int) offset);
        return copy;
    }

    private static void copy(FileChannel from, long fromPos, long length, FileChannel to)
            throws IOException {
        long pos = 0;
        while (pos < length) {
            // transferTo may move fewer bytes than asked, so the loop resumes from the new point;
            // a zero count, such as when the source ends early, is treated as failure to avoid
            // looping forever.
            long n = from.transferTo(fromPos + pos, length - pos, to);
            if (n <= 0) throw new IOException("short copy");
            pos += n;
        }
    }

    private static void write(FileChannel to, byte[] bytes) throws IOException {
        ByteBuffer b = ByteBuffer.wrap(bytes);
        while (b.hasRemaining()) to.write(b);
    }

    private static final class Directory {
        /**
         * Start of the central directory, which is also the length of the entry body copied from
         * base.
         */
        long offset;
        final Map<String, Entry> entries = new LinkedHashMap<>();
    }

    private static final class Entry {
        final String name;
        /**
         * The whole central record: 46 fixed bytes, then name, extra and comment.
         */
        final byte[] central;
        final long localOffset;
        final long compressedSize;
        /**
         * General-purpose flags, used for bit 3, which marks a trailing data descriptor.
         */
        final int flags;

        Entry(String name, byte[] central, long localOffset, long compressedSize, int flags) {
            this.name = name;
            this.central = central;
            this.localOffset = localOffset;
            this.compressedSize = compressedSize;
            this.flags = flags;
        }
    }
}
