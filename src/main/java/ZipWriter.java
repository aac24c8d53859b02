import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Writes a ZIP archive to an output stream. Each entry is deflated raw (method 8) and followed by
 * a data descriptor (general purpose flag bit 3), since its CRC and sizes are known only after
 * its data. finish() writes the central directory and its end record; after that, closeEntry()
 * and close() add nothing.
 */
public final class ZipWriter {

    /** Flag bits: 8 sizes and CRC in a data descriptor, 0x800 UTF-8 names and comments */
    private static final int FLAGS = 0x808;

    private OutputStream out;
    private ZlibDeflater deflater = new ZlibDeflater(-1, true);
    private Crc32 crc = new Crc32();
    private byte[] buffer = new byte[1024];
    private byte[] comment = new byte[0];

    /** Entries written so far, and per entry {crc, compressed size, size, header offset} */
    private Vector entries = new Vector();
    private Vector infos = new Vector();

    /** The open entry, or null */
    private ZipEntry entry;
    private long entryStart, entrySize, written;
    private boolean finished;

    public ZipWriter(OutputStream out) {
        this.out = out;
    }

    /** Sets the deflate level, 0 (stored blocks) to 9 (smallest), or -1 for 6. */
    public final void setLevel(int level) {
        deflater.setLevel(level);
    }

    /** Only 8, deflate, is written. */
    public final void setMethod(int method) {
        if (method != 8) {
            throw new IllegalArgumentException("method " + method);
        }
    }

    public final void setComment(String comment) {
        this.comment = utf8(comment);
    }

    /** Closes any open entry and starts the given one: its time is stamped now if not set. */
    public final void putNextEntry(ZipEntry zipEntry) throws IOException {
        if (finished) {
            throw new IOException("ZIP already finished");
        }
        closeEntry();
        if (zipEntry.getDosTime() == 0) {
            zipEntry.setTime(System.currentTimeMillis());
        }
        zipEntry.setMethod(8);
        entries.addElement(zipEntry);
        infos.addElement(new long[] {0, 0, 0, written});
        writeInt(0x04034b50);
        writeHeaderFields(zipEntry, 0, 0, 0);
        writeBytes(utf8(zipEntry.name));
        writeBytes(zipEntry.extra);
        entry = zipEntry;
        entryStart = written;
        entrySize = 0;
        crc.reset();
        deflater.reset();
    }

    public final void write(byte[] b, int off, int len) throws IOException {
        if (entry == null) {
            throw new IOException("no open ZIP entry");
        }
        crc.update(b, off, len);
        entrySize += len;
        deflater.setInput(b, off, len);
        while (!deflater.needsInput()) {
            if (drain() == 0) {
                break;
            }
        }
    }

    /** Ends the open entry's data and writes its data descriptor; does nothing without one. */
    public final void closeEntry() throws IOException {
        if (entry == null) {
            return;
        }
        deflater.finish();
        while (!deflater.finished()) {
            drain();
        }
        long[] info = (long[]) infos.lastElement();
        info[0] = crc.getValue();
        info[1] = written - entryStart;
        info[2] = entrySize;
        entry.setCrc(info[0]);
        entry.setSize(info[2]);
        writeInt(0x08074b50);
        writeInt(info[0]);
        writeInt(info[1]);
        writeInt(info[2]);
        entry = null;
    }

    /** Writes the central directory and its end record, once. */
    public final void finish() throws IOException {
        if (finished) {
            return;
        }
        closeEntry();
        long start = written;
        for (int i = 0; i < entries.size(); ++i) {
            ZipEntry e = (ZipEntry) entries.elementAt(i);
            long[] info = (long[]) infos.elementAt(i);
            byte[] entryComment = utf8(e.comment);
            writeInt(0x02014b50);
            writeShort(20); // made by: MS-DOS attributes, version 2.0
            writeHeaderFields(e, info[0], info[1], info[2]);
            writeShort(entryComment.length);
            writeShort(0); // disk number
            writeShort(e.internalAttributes);
            writeInt(e.externalAttributes);
            writeInt(info[3]);
            writeBytes(utf8(e.name));
            writeBytes(e.extra);
            writeBytes(entryComment);
        }
        long size = written - start;
        writeInt(0x06054b50);
        writeShort(0); // this disk
        writeShort(0); // disk of the central directory
        writeShort(entries.size());
        writeShort(entries.size());
        writeInt(size);
        writeInt(start);
        writeShort(comment.length);
        writeBytes(comment);
        out.flush();
        finished = true;
    }

    public final void flush() throws IOException {
        out.flush();
    }

    /** Finishes the archive if needed and closes the stream; adds nothing after finish(). */
    public final void close() throws IOException {
        finish();
        out.close();
    }

    // private methods

    /** Moves deflated bytes to the stream and returns their count. */
    private int drain() throws IOException {
        int count = deflater.deflate(buffer, 0, buffer.length);
        out.write(buffer, 0, count);
        written += count;
        return count;
    }

    /** The fields shared by local and central headers, from the version needed to the extra length. */
    private void writeHeaderFields(ZipEntry e, long crcValue, long compressed, long size)
            throws IOException {
        writeShort(20); // version needed: deflate
        writeShort(FLAGS);
        writeShort(8);
        writeInt(e.getDosTime());
        writeInt(crcValue);
        writeInt(compressed);
        writeInt(size);
        writeShort(utf8(e.name).length);
        writeShort(e.extra == null ? 0 : e.extra.length);
    }

    private void writeShort(int value) throws IOException {
        out.write(value & 0xFF);
        out.write((value >> 8) & 0xFF);
        written += 2;
    }

    private void writeInt(long value) throws IOException {
        writeShort((int) value);
        writeShort((int) (value >> 16));
    }

    private void writeBytes(byte[] bytes) throws IOException {
        if (bytes != null) {
            out.write(bytes, 0, bytes.length);
            written += bytes.length;
        }
    }

    private static byte[] utf8(String text) {
        try {
            return text == null ? new byte[0] : text.getBytes("UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }
}
