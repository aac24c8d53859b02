/*
 * Checks that ZipWriter's deflate output at each level from 0 to 9 reads back through the JDK's
 * ZipInputStream as the exact bytes written. Three inputs cover different cases: repetitive text,
 * incompressible random bytes and long runs of one value. All three go into one archive per level
 * as entries e0 to e2, each fed in 7000-byte pieces, and are then inflated in the same order and
 * compared.
 */
import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Random;
import java.util.zip.ZipInputStream;

import org.junit.Test;

/** The deflate coder: what ZipWriter deflates at each level inflates to the bytes written. */
public class DeflateRoundTripTest {

    @Test
    public void everyLevelInflatesToTheSameBytes() throws Exception {
        // A fixed seed makes the text and the random bytes the same on every run, so a failure can
        // be repeated.
        Random r = new Random(7);
        StringBuilder text = new StringBuilder();
        while (text.length() < 100000) {
            text.append("deflate ").append(r.nextInt(500)).append(' ');
        }
        byte[] random = new byte[80000];
        r.nextBytes(random);
        byte[] runs = new byte[200000];
        for (int i = 0; i < runs.length; i++) {
            // i / 5000 gives 40 runs of 5000 equal bytes, holding the values 0 to 39 in turn.
            runs[i] = (byte) (i / 5000);
        }
        // text and runs are over 64 KiB, so the 64 KiB window slides
        byte[][] data = { text.toString().getBytes("UTF-8"), random, runs };
        for (int level = 0; level <= 9; level++) {
            ByteArrayOutputStream zip = new ByteArrayOutputStream();
            ZipWriter writer = new ZipWriter(zip);
            writer.setLevel(level);
            // Method 8 is deflate in the ZIP format, so every level actually goes through the
            // deflate coder.
            writer.setMethod(8);
            for (int i = 0; i < data.length; i++) {
                writer.putNextEntry(new ZipEntry("e" + i));
                for (int off = 0; off < data[i].length; off += 7000) {
                    // Pieces of 7000 bytes make the coder take input across several writes; 80000
                    // random bytes go in as eleven full pieces and a last one of 3000.
                    writer.write(data[i], off, Math.min(7000, data[i].length - off));
                }
                writer.closeEntry();
            }
            writer.finish();
            writer.close();
            // ZipInputStream brings its own inflater, so the check does not rely on ZipWriter
            // reading back its own output.
            ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip.toByteArray()));
            for (byte[] expected : data) {
                in.getNextEntry();
                ByteArrayOutputStream back = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                // read returns -1 at the end of each entry, which ends this loop without running
                // into the next entry.
                for (int n; (n = in.read(buf)) > 0; ) {
                    back.write(buf, 0, n);
                }
                assertArrayEquals("level " + level, expected, back.toByteArray());
            }
        }
    }
}
