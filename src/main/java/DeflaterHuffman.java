/**
 * Block writer of RFC 1951. It tallies literals and length/distance pairs and writes them as one
 * block, with dynamic Huffman codes, the fixed codes or stored, whichever is smallest, through the
 * buffer's bit writer (values go in low bit first, Huffman codes bit-reversed).
 */
public final class DeflaterHuffman
{
    /** Symbols tallied per block. */
    private static final int BUFSIZE = 16384;
    /** Order in which the code length code lengths are sent (RFC 1951 3.2.7). */
    private static final int[] BL_ORDER = { 16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15 };
    private static final int[] LEN_BASE = new int[29];
    private static final int[] LEN_EXTRA = new int[29];
    /** Length code index (0 for symbol 257) of each length 3..258, at length - 3. */
    private static final byte[] LEN_CODE = new byte[256];
    private static final int[] DIST_BASE = new int[30];
    private static final int[] DIST_EXTRA = new int[30];
    private static final byte[] FIXED_LIT_LEN = new byte[288];
    private static final int[] FIXED_LIT_CODE = new int[288];
    private static final byte[] FIXED_DIST_LEN = new byte[30];
    private static final int[] FIXED_DIST_CODE = new int[30];

    static {
        int len = 3;
        for (int c = 0; c < 28; c++) {
            LEN_EXTRA[c] = c < 8 ? 0 : (c >> 2) - 1;
            LEN_BASE[c] = len;
            for (int k = 0; k < 1 << LEN_EXTRA[c]; k++) {
                LEN_CODE[len - 3 + k] = (byte)c;
            }
            len += 1 << LEN_EXTRA[c];
        }
        // 258 has a code of its own (285), without extra bits
        LEN_BASE[28] = 258;
        LEN_CODE[255] = 28;
        int dist = 1;
        for (int c = 0; c < 30; c++) {
            DIST_EXTRA[c] = c < 4 ? 0 : (c >> 1) - 1;
            DIST_BASE[c] = dist;
            dist += 1 << DIST_EXTRA[c];
            FIXED_DIST_LEN[c] = 5;
        }
        for (int i = 0; i < 288; i++) {
            FIXED_LIT_LEN[i] = (byte)(i < 144 ? 8 : i < 256 ? 9 : i < 280 ? 7 : 8);
        }
        buildCodes(FIXED_LIT_LEN, FIXED_LIT_CODE);
        buildCodes(FIXED_DIST_LEN, FIXED_DIST_CODE);
    }

    private final LargeByteBuffer out;
    /** Distance of each tallied symbol, 0 for a literal. */
    private final short[] distBuf = new short[BUFSIZE];
    /** The literal, or the match length - 3. */
    private final byte[] litBuf = new byte[BUFSIZE];
    private int lastLit;
    /** Extra bits of the tallied lengths and distances. */
    private int extraBits;
    private final int[] litFreq = new int[286];
    private final int[] distFreq = new int[30];
    private final int[] blFreq = new int[19];
    private final byte[] litLen = new byte[286];
    private final byte[] distLen = new byte[30];
    private final byte[] blLen = new byte[19];
    private final int[] litCode = new int[286];
    private final int[] distCode = new int[30];
    private final int[] blCode = new int[19];
    /** Code lengths of the literal and distance codes, run-length coded with 16, 17 and 18. */
    private final byte[] rleSym = new byte[286 + 30];
    private final byte[] rleExtra = new byte[286 + 30];

    public DeflaterHuffman(LargeByteBuffer out) {
        this.out = out;
    }

    public final void reset() {
        lastLit = 0;
        extraBits = 0;
        for (int i = 0; i < 286; i++) {
            litFreq[i] = 0;
        }
        for (int i = 0; i < 30; i++) {
            distFreq[i] = 0;
        }
    }

    public final boolean isFull() {
        return lastLit >= BUFSIZE;
    }

    public final void tallyLiteral(int lit) {
        distBuf[lastLit] = 0;
        litBuf[lastLit++] = (byte)lit;
        litFreq[lit]++;
    }

    /** Tallies a match of length 3..258 at distance 1..32768; true when the block is full. */
    public final boolean tallyDist(int distance, int length) {
        distBuf[lastLit] = (short)distance;
        litBuf[lastLit++] = (byte)(length - 3);
        int lc = LEN_CODE[length - 3];
        int dc = distSymbol(distance);
        litFreq[257 + lc]++;
        distFreq[dc]++;
        extraBits += LEN_EXTRA[lc] + DIST_EXTRA[dc];
        return isFull();
    }

    /** Writes length bytes of stored from offset as a stored block (at most 65535). */
    public final void flushStoredBlock(byte[] stored, int offset, int length, boolean last) {
        out.writeBits(last ? 1 : 0, 3);
        out.flushBits();
        out.writeShort(length);
        out.writeShort(~length);
        out.writeBytes(stored, offset, length);
        reset();
    }

    /**
     * Writes the tallied symbols as one block. stored[offset..offset + length) holds the bytes they
     * stand for; offset is negative when the window has slid past the block's start.
     */
    public final void flushBlock(byte[] stored, int offset, int length, boolean last) {
        litFreq[256]++;
        buildLengths(litFreq, 15, litLen);
        buildLengths(distFreq, 15, distLen);
        int hlit = 286;
        while (hlit > 257 && litLen[hlit - 1] == 0) {
            hlit--;
        }
        int hdist = 30;
        while (hdist > 1 && distLen[hdist - 1] == 0) {
            hdist--;
        }
        int rleCount = runLengths(hlit, hdist);
        buildLengths(blFreq, 7, blLen);
        int hclen = 19;
        while (hclen > 4 && blLen[BL_ORDER[hclen - 1]] == 0) {
            hclen--;
        }
        int dynamicBits = 3 + 14 + 3 * hclen + extraBits;
        int fixedBits = 3 + extraBits;
        for (int i = 0; i < rleCount; i++) {
            int s = rleSym[i];
            dynamicBits += blLen[s] + (s == 16 ? 2 : s == 17 ? 3 : s == 18 ? 7 : 0);
        }
        for (int i = 0; i < 286; i++) {
            dynamicBits += litFreq[i] * litLen[i];
            fixedBits += litFreq[i] * FIXED_LIT_LEN[i];
        }
        for (int i = 0; i < 30; i++) {
            dynamicBits += distFreq[i] * distLen[i];
            fixedBits += distFreq[i] * 5;
        }
        int bestBits = Math.min(dynamicBits, fixedBits);
        // a stored block costs its length, LEN/NLEN and up to one byte of header and padding
        if (offset >= 0 && length <= DeflateTable.MAX_BLOCK_SIZE && length + 5 <= (bestBits + 7) >> 3) {
            flushStoredBlock(stored, offset, length, last);
            return;
        }
        if (fixedBits <= dynamicBits) {
            out.writeBits((last ? 1 : 0) | 1 << 1, 3);
            writeSymbols(FIXED_LIT_CODE, FIXED_LIT_LEN, FIXED_DIST_CODE, FIXED_DIST_LEN);
        }
        else {
            buildCodes(litLen, litCode);
            buildCodes(distLen, distCode);
            buildCodes(blLen, blCode);
            out.writeBits((last ? 1 : 0) | 2 << 1, 3);
            out.writeBits(hlit - 257, 5);
            out.writeBits(hdist - 1, 5);
            out.writeBits(hclen - 4, 4);
            for (int i = 0; i < hclen; i++) {
                out.writeBits(blLen[BL_ORDER[i]], 3);
            }
            for (int i = 0; i < rleCount; i++) {
                int s = rleSym[i];
                out.writeBits(blCode[s], blLen[s]);
                if (s >= 16) {
                    out.writeBits(rleExtra[i], s == 16 ? 2 : s == 17 ? 3 : 7);
                }
            }
            writeSymbols(litCode, litLen, distCode, distLen);
        }
        reset();
    }

    private void writeSymbols(int[] lc, byte[] ll, int[] dc, byte[] dl) {
        for (int i = 0; i < lastLit; i++) {
            int v = litBuf[i] & 0xFF;
            int dist = distBuf[i] & 0xFFFF;
            if (dist == 0) {
                out.writeBits(lc[v], ll[v]);
            }
            else {
                int c = LEN_CODE[v];
                out.writeBits(lc[257 + c], ll[257 + c]);
                out.writeBits(v + 3 - LEN_BASE[c], LEN_EXTRA[c]);
                c = distSymbol(dist);
                out.writeBits(dc[c], dl[c]);
                out.writeBits(dist - DIST_BASE[c], DIST_EXTRA[c]);
            }
        }
        out.writeBits(lc[256], ll[256]);
    }

    /**
     * Run-length codes the hlit literal/length and hdist distance code lengths as one sequence
     * (16: repeat the previous 3-6 times, 17: 3-10 zeros, 18: 11-138 zeros) and counts the symbols
     * in blFreq. Returns the number of symbols.
     */
    private int runLengths(int hlit, int hdist) {
        int total = hlit + hdist;
        int n = 0;
        for (int i = 0; i < 19; i++) {
            blFreq[i] = 0;
        }
        for (int i = 0; i < total; ) {
            int len = i < hlit ? litLen[i] : distLen[i - hlit];
            int run = 1;
            while (i + run < total && (i + run < hlit ? litLen[i + run] : distLen[i + run - hlit]) == len) {
                run++;
            }
            i += run;
            if (len == 0) {
                while (run >= 11) {
                    int k = Math.min(run, 138);
                    rleSym[n] = 18;
                    rleExtra[n++] = (byte)(k - 11);
                    run -= k;
                }
                if (run >= 3) {
                    rleSym[n] = 17;
                    rleExtra[n++] = (byte)(run - 3);
                    run = 0;
                }
            }
            else {
                rleSym[n++] = (byte)len;
                run--;
                while (run >= 3) {
                    int k = Math.min(run, 6);
                    rleSym[n] = 16;
                    rleExtra[n++] = (byte)(k - 3);
                    run -= k;
                }
            }
            for (; run > 0; run--) {
                rleSym[n++] = (byte)len;
            }
        }
        for (int i = 0; i < n; i++) {
            blFreq[rleSym[i]]++;
        }
        return n;
    }

    private static int distSymbol(int dist) {
        if (dist <= 4) {
            return dist - 1;
        }
        int x = dist - 1;
        int bits = 0;
        while (x >> (bits + 1) != 0) {
            bits++;
        }
        return 2 * bits + ((x >> (bits - 1)) & 1);
    }

    /**
     * Huffman code lengths, at most maxBits, for freq. Gives at least two symbols a length, so
     * every code is complete. Over-long codes are shortened while the Kraft sum is restored.
     */
    private static void buildLengths(int[] freq, int maxBits, byte[] lens) {
        int n = freq.length;
        int[] sym = new int[n];
        int m = 0;
        for (int i = 0; i < n; i++) {
            lens[i] = 0;
            if (freq[i] > 0) {
                sym[m++] = i;
            }
        }
        for (int i = 0; m < 2; i++) {
            if (freq[i] == 0) {
                sym[m++] = i;
            }
        }
        // sort the symbols by ascending frequency (stable insertion sort)
        for (int i = 1; i < m; i++) {
            int s = sym[i];
            int j = i - 1;
            while (j >= 0 && freq[sym[j]] > freq[s]) {
                sym[j + 1] = sym[j];
                j--;
            }
            sym[j + 1] = s;
        }
        // two-queue Huffman: leaves 0..m-1 in sorted order, inner nodes from m on
        int[] weight = new int[2 * m - 1];
        int[] parent = new int[2 * m - 1];
        for (int i = 0; i < m; i++) {
            weight[i] = freq[sym[i]];
        }
        int leaf = 0, node = m;
        for (int next = m; next < 2 * m - 1; next++) {
            int a = leaf < m && (node >= next || weight[leaf] <= weight[node]) ? leaf++ : node++;
            int b = leaf < m && (node >= next || weight[leaf] <= weight[node]) ? leaf++ : node++;
            weight[next] = weight[a] + weight[b];
            parent[a] = parent[b] = next;
        }
        // depths, root first (a parent always has a higher index); weight is reused for them
        int[] count = new int[maxBits + 1];
        weight[2 * m - 2] = 0;
        for (int i = 2 * m - 3; i >= 0; i--) {
            weight[i] = weight[parent[i]] + 1;
            if (i < m) {
                count[Math.min(weight[i], maxBits)]++;
            }
        }
        int kraft = 0;
        for (int l = 1; l <= maxBits; l++) {
            kraft += count[l] << (maxBits - l);
        }
        while (kraft > 1 << maxBits) {
            // drop one longest code and split a shorter one into two one bit longer
            count[maxBits]--;
            for (int l = maxBits - 1; l > 0; l--) {
                if (count[l] != 0) {
                    count[l]--;
                    count[l + 1] += 2;
                    break;
                }
            }
            kraft--;
        }
        // the least frequent symbols get the longest codes
        int k = 0;
        for (int l = maxBits; l > 0; l--) {
            for (int c = count[l]; c > 0; c--) {
                lens[sym[k++]] = (byte)l;
            }
        }
    }

    /** Canonical codes (RFC 1951 3.2.2) for lens, stored bit-reversed for the low-bit-first writer. */
    private static void buildCodes(byte[] lens, int[] codes) {
        int[] count = new int[16];
        for (int i = 0; i < lens.length; i++) {
            count[lens[i]]++;
        }
        count[0] = 0;
        int[] next = new int[16];
        int code = 0;
        for (int bits = 1; bits < 16; bits++) {
            code = (code + count[bits - 1]) << 1;
            next[bits] = code;
        }
        for (int i = 0; i < lens.length; i++) {
            int len = lens[i];
            if (len != 0) {
                int c = next[len]++;
                int r = 0;
                for (int b = 0; b < len; b++) {
                    r = r << 1 | (c >> b & 1);
                }
                codes[i] = r;
            }
        }
    }
}
