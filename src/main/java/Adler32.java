/**
 * Adler-32 checksum (RFC 1950) over byte arrays.
 */
public final class Adler32
{
    /** Largest prime below 65536. */
    private static final int BASE = 65521;
    /** Bytes summed before s2 could pass Integer.MAX_VALUE (zlib's NMAX is for unsigned ints). */
    private static final int NMAX = 3800;
    private int s1 = 1;
    private int s2;

    public final void reset() {
        s1 = 1;
        s2 = 0;
    }

    public final void update(byte[] buf, int off, int len) {
        int a = s1, b = s2;
        while (len > 0) {
            int n = len < NMAX ? len : NMAX;
            len -= n;
            while (--n >= 0) {
                a += buf[off++] & 0xFF;
                b += a;
            }
            a %= BASE;
            b %= BASE;
        }
        s1 = a;
        s2 = b;
    }

    /** s2 in the high 16 bits, s1 in the low 16 bits. */
    public final long getValue() {
        return ((long)s2 << 16) | s1;
    }
}
