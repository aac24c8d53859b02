/**
 * Compresses bytes into deflate blocks with LZ77 matching, handing literals and length/distance
 * pairs to DeflaterHuffman, which writes into the LargeByteBuffer shared with the owner. Input
 * passed to setInput is copied by fillWindow into a 64 KiB window and fed to an Adler32, while
 * head and prev keep hash chains of earlier positions of 3-byte strings. deflate repeats
 * fill-and-compress with the stored, fast or slow routine selected by compressionFunction, which
 * setLevel sets and which is 0 (stored) until then. New input is accepted only once needsInput is
 * true, and deflate returns as soon as pending holds output or the routine has no more work.
 */
public final class DeflaterEngine implements DeflateTable 
{
    /**
     * Rolling hash of the bytes at strstart; insertString folds in the third byte and masks it to
     * 15 bits.
     */
    private int insertHash;
    /**
     * head[hash] is the latest window position with that hash and prev[pos & 0x7FFF] the one
     * before it; positions are read back with & 0xFFFF and 0 means none, which is why strstart
     * starts at 1.
     */
    private short[] head;
    private short[] prev;
    private int matchStart;
    private int matchLength;
    /**
     * In the slow routine, true means the byte at strstart - 1 has not been emitted yet and waits
     * to become a literal or to be covered by a match.
     */
    private boolean matchAvailable;
    /**
     * Start of the window bytes not yet written in any block; every flush passes the window from
     * here.
     */
    private int blockStart;
    private int strstart;
    /**
     * Bytes filled into the window after strstart that are not yet compressed.
     */
    private int lookahead;
    private byte[] window;
    public int strategy;
    private int maxChain;
    private int goodLength;
    private int niceLength;
    private int maxLazy;
    private int compressionFunction;
    private byte[] inputBuffer;
    private long totalIn;
    private int inputOffset;
    private int inputEnd;
    private LargeByteBuffer pending;
    private DeflaterHuffman huffman;
    private Adler32 adler;

    public DeflaterEngine(final LargeByteBuffer pending) {
        this.pending = pending;
        this.huffman = new DeflaterHuffman(pending);
        this.adler = new Adler32();
        // Two 32 KiB halves: matches look back into the lower half, and slideWindow moves the
        // upper half down when strstart nears the end.
        this.window = new byte[65536];
        this.head = new short[32768];
        this.prev = new short[32768];
        this.strstart = 1;
        this.blockStart = 1;
    }
    
    public final void reset() {
        this.huffman.reset();
        this.adler.reset();
        // Level settings and compressionFunction are kept, so a reset stream goes on compressing
        // in the same mode.
        this.blockStart = (this.strstart = 1);
        this.lookahead = 0;
        this.totalIn = 0L;
        this.matchAvailable = false;
        // A length of 2 marks no match, since matches need at least 3 bytes.
        this.matchLength = 2;
        for (int i = 0; i < 32768; ++i) {
            this.head[i] = 0;
        }
        for (int j = 0; j < 32768; ++j) {
            this.prev[j] = 0;
        }
    }
    
    public final void resetChecksum() {
    	adler.reset();
    }
    
    public final int getAdler() {
    	return (int) adler.getValue();
    }
    
    public final void setLevel(final int level) {
        this.maxLazy = DeflateTable.MAX_LAZY[level];
        this.goodLength = DeflateTable.GOOD_LENGTH[level];
        this.niceLength = DeflateTable.NICE_LENGTH[level];
        this.maxChain = DeflateTable.MAX_CHAIN[level];
        if (DeflateTable.COMPRESSION_FUNCTION[level] != this.compressionFunction) {
            // flush whatever the previous mode (0 stored, 1 fast, 2 slow) still holds
            switch (this.compressionFunction) {
                case 0: {
                    if (this.strstart > this.blockStart) {
                        this.huffman.flushStoredBlock(this.window, this.blockStart, this.strstart - this.blockStart, false);
                        this.blockStart = this.strstart;
                    }
                    // The stored routine keeps no hash, so it is seeded here before a matching
                    // routine takes over.
                    this.updateHash();
                    break;
                }
                case 1: {
                    if (this.strstart > this.blockStart) {
                        this.huffman.flushBlock(this.window, this.blockStart, this.strstart - this.blockStart, false);
                        this.blockStart = this.strstart;
                        break;
                    }
                    break;
                }
                case 2: {
                    if (this.matchAvailable) {
                        // The held byte is written as a literal before the block is cut, and the
                        // lazy state is cleared.
                        this.huffman.tallyLiteral(this.window[this.strstart - 1] & 0xFF);
                    }
                    if (this.strstart > this.blockStart) {
                        this.huffman.flushBlock(this.window, this.blockStart, this.strstart - this.blockStart, false);
                        this.blockStart = this.strstart;
                    }
                    this.matchAvailable = false;
                    this.matchLength = 2;
                    break;
                }
            }
            this.compressionFunction = DeflateTable.COMPRESSION_FUNCTION[level];
        }
    }
    
    private void updateHash() {
        // Only two bytes are mixed in here; insertString adds the third, so the hash covers three
        // bytes.
        this.insertHash = (this.window[this.strstart] << 5 ^ this.window[this.strstart + 1]);
    }
    
    private int insertString() {
        final int hash = (this.insertHash << 5 ^ this.window[this.strstart + 2]) & 0x7FFF;
        // Links this position to the previous chain head and returns that older position, or 0
        // when the chain was empty.
        final short prevMatch = this.prev[this.strstart & 0x7FFF] = this.head[hash];
        this.head[hash] = (short)this.strstart;
        this.insertHash = hash;
        return prevMatch & 0xFFFF;
    }
    
    private void slideWindow() {
        // Positions shift down by 32768; hash entries below that point at dropped data and become
        // 0, so 40000 becomes 7232 and 1000 becomes 0.
        System.arraycopy(this.window, 32768, this.window, 0, 32768);
        this.matchStart -= 32768;
        this.strstart -= 32768;
        this.blockStart -= 32768;
        for (int i = 0; i < 32768; ++i) {
            final int pos = this.head[i] & 0xFFFF;
            this.head[i] = ((pos >= 32768) ? ((short)(pos - 32768)) : 0);
        }
        for (int j = 0; j < 32768; ++j) {
            final int pos = this.prev[j] & 0xFFFF;
            this.prev[j] = ((pos >= 32768) ? ((short)(pos - 32768)) : 0);
        }
    }
    
    private void fillWindow() {
        // 65274 is 65536 - 262, so the window slides before too little room remains for a full
        // lookahead.
        if (this.strstart >= 65274) {
            this.slideWindow();
        }
        while (this.lookahead < 262 && this.inputOffset < this.inputEnd) {
            // Copies as much as both the free space and the remaining input allow; with strstart
            // 100, lookahead 0 and 500 input bytes, all 500 are copied in one pass.
            int min = 65536 - this.lookahead - this.strstart;
            if (min > this.inputEnd - this.inputOffset) {
                min = this.inputEnd - this.inputOffset;
            }
            System.arraycopy(this.inputBuffer, this.inputOffset, this.window, this.strstart + this.lookahead, min);
            // The checksum covers the uncompressed bytes as they enter the window.
            this.adler.update(this.inputBuffer, this.inputOffset, min);
            this.inputOffset += min;
            this.totalIn += min;
            this.lookahead += min;
        }
        // The hash needs the bytes at strstart and strstart + 1, so it is seeded only when enough
        // data is present.
        if (this.lookahead >= 3) {
            this.updateHash();
        }
    }
    
    private boolean longestMatch(int curMatch) {
        int chainLength = this.maxChain;
        int niceLength = this.niceLength;
        int scan = this.strstart;
        // matchLength on entry is the length to beat: 2 in the fast routine, the previous
        // position's match in the slow one, so a candidate counts only if it runs past bestEnd.
        int bestEnd = this.strstart + this.matchLength;
        int bestLength = Math.max(this.matchLength, 2);
        // Candidates at or below this position are too far back to use; 32506 is 32768 - 262.
        final int limit = Math.max(this.strstart - 32506, 0);
        final int strend = scan + 258 - 1;
        byte scanEnd1 = this.window[bestEnd - 1];
        byte scanEnd = this.window[bestEnd];
        // When the best already reaches maxLazy, only a quarter of the chain is searched.
        if (bestLength >= this.maxLazy) {
            chainLength >>= 2;
        }
        if (niceLength > this.lookahead) {
            niceLength = this.lookahead;
        }
        do {
            // The two bytes at the current best end are checked first, so candidates that cannot
            // be longer are dropped before the full compare.
            if (window[curMatch + bestLength] == scanEnd && window[curMatch + bestLength - 1] == scanEnd1
                    && window[curMatch] == window[scan] && window[curMatch + 1] == window[scan + 1]) {
                int match = curMatch + 2;
                scan += 2;
                // compare eight bytes per pass until a mismatch or the maximum match length
                while (window[++scan] == window[++match] && window[++scan] == window[++match]
                        && window[++scan] == window[++match] && window[++scan] == window[++match]
                        && window[++scan] == window[++match] && window[++scan] == window[++match]
                        && window[++scan] == window[++match] && window[++scan] == window[++match]
                        && scan < strend) {
                }
                if (scan > bestEnd) {
                    this.matchStart = curMatch;
                    bestEnd = scan;
                    // Reaching niceLength ends the search early.
                    if ((bestLength = scan - this.strstart) >= niceLength) {
                        break;
                    }
                    scanEnd1 = window[bestEnd - 1];
                    scanEnd = window[bestEnd];
                }
                scan = this.strstart;
            }
        } while ((curMatch = prev[curMatch & 0x7FFF] & 0xFFFF) > limit && --chainLength != 0);
        // Clamped so a match never claims bytes beyond the filled lookahead.
        this.matchLength = Math.min(bestLength, this.lookahead);
        return this.matchLength >= 3;
     }
    
    private boolean deflateStored(final boolean flush, final boolean finish) {
        // Returns false when there is no work, also for a flush (not a finish) with nothing left to
        // store. Returning true means more output may follow.
        if (this.lookahead == 0 && (!flush || !finish && this.strstart == this.blockStart)) {
            return false;
        }
        // The stored routine takes all lookahead into the current block at once.
        this.strstart += this.lookahead;
        this.lookahead = 0;
        int storedLength = this.strstart - this.blockStart;
        // Without a flush, bytes are held while the block is under MAX_BLOCK_SIZE and, if
        // blockStart is in the lower half, under 32506 bytes, so the block is written before a
        // slide at strstart 65274 would move its start out of the window.
        if (storedLength < DeflateTable.MAX_BLOCK_SIZE && (this.blockStart >= 32768 || storedLength < 32506) && !flush) {
            return true;
        }
        boolean lastBlock = finish;
        // An overlong block is split; the rest stays for the next call, so this piece cannot be
        // the last block.
        if (storedLength > DeflateTable.MAX_BLOCK_SIZE) {
            storedLength = DeflateTable.MAX_BLOCK_SIZE;
            lastBlock = false;
        }
        this.huffman.flushStoredBlock(this.window, this.blockStart, storedLength, lastBlock);
        this.blockStart += storedLength;
        return !lastBlock;
    }
    
    private boolean deflateFast(final boolean flush, final boolean finish) {
        // Waits for 262 bytes of lookahead unless flushing, so longestMatch has room to run.
        if (this.lookahead < 262 && !flush) {
            return false;
        }
        while (this.lookahead >= 262 || flush) {
            // With a flush and no data left, the partial block is written, marked last if
            // finishing, and the routine reports no more work.
            if (this.lookahead == 0) {
                this.huffman.flushBlock(this.window, this.blockStart, this.strstart - this.blockStart, finish);
                this.blockStart = this.strstart;
                return false;
            }
            if (this.strstart > 65274) {
                this.slideWindow();
            }
            if (this.lookahead >= 3) {
                final int hashHead = this.insertString();
                // A match needs an earlier position, a strategy other than 2, and a distance
                // within 32506.
                if (hashHead != 0 && this.strategy != 2 && this.strstart - hashHead <= 32506 && this.longestMatch(hashHead)) {
                    final boolean full = this.huffman.tallyDist(this.strstart - this.matchStart, this.matchLength);
                    this.lookahead -= this.matchLength;
                    // Short matches with at least 3 bytes of lookahead left insert every covered
                    // position into the hash; for a match of 4 the loop inserts three positions
                    // and the final increment moves strstart 4 past the start.
                    if (this.matchLength <= this.goodLength && this.lookahead >= 3) {
                        while (--this.matchLength > 0) {
                            ++this.strstart;
                            this.insertString();
                        }
                        ++this.strstart;
                    }
                    else {
                        // Longer matches are skipped without hashing, and only the hash seed is
                        // rebuilt.
                        this.strstart += this.matchLength;
                        if (this.lookahead >= 2) {
                            this.updateHash();
                        }
                    }
                    this.matchLength = 2;
                    // A full Huffman buffer after a match falls through to the flush below.
                    if (!full) {
                        continue;
                    }
                }
                else {
                    this.huffman.tallyLiteral(this.window[this.strstart] & 0xFF);
                    ++this.strstart;
                    --this.lookahead;
                }
            }
            else {
                this.huffman.tallyLiteral(this.window[this.strstart] & 0xFF);
                ++this.strstart;
                --this.lookahead;
            }
            if (!this.huffman.isFull()) {
                continue;
            }
            // Only the block that ends a finished stream with no lookahead left is marked last.
            final boolean lastBlock = finish && this.lookahead == 0;
            this.huffman.flushBlock(this.window, this.blockStart, this.strstart - this.blockStart, lastBlock);
            this.blockStart = this.strstart;
            return !lastBlock;
        }
        return true;
    }
    
    private boolean deflateSlow(final boolean flush, final boolean finish) {
        if (this.lookahead < 262 && !flush) {
            return false;
        }
        while (this.lookahead >= 262 || flush) {
            if (this.lookahead == 0) {
                if (this.matchAvailable) {
                    this.huffman.tallyLiteral(this.window[this.strstart - 1] & 0xFF);
                }
                this.matchAvailable = false;
                this.huffman.flushBlock(this.window, this.blockStart, this.strstart - this.blockStart, finish);
                this.blockStart = this.strstart;
                return false;
            }
            if (this.strstart >= 65274) {
                this.slideWindow();
            }
            // Saves the match found at the previous position before searching from this one.
            final int prevMatchStart = this.matchStart;
            final int prevMatchLength = this.matchLength;
            if (this.lookahead >= 3) {
                final int hashHead = this.insertString();
                // Short matches are dropped when strategy is 1, or when a 3-byte match lies more
                // than 4096 back, leaving matchLength at 2.
                if (this.strategy != 2 && hashHead != 0 && this.strstart - hashHead <= 32506 && this.longestMatch(hashHead) && this.matchLength <= 5 && (this.strategy == 1 || (this.matchLength == 3 && this.strstart - this.matchStart > 4096))) {
                    this.matchLength = 2;
                }
            }
            // The previous match is emitted unless this position found a longer one; its distance
            // is measured from strstart - 1, where it began.
            if (prevMatchLength >= 3 && this.matchLength <= prevMatchLength) {
                this.huffman.tallyDist(this.strstart - 1 - prevMatchStart, prevMatchLength);
                // strstart is already one past the match start. The loop and the final increment
                // cover the remaining prevMatchLength - 1 bytes.
                for (int i = prevMatchLength - 2; i > 0; --i) {
                    ++this.strstart;
                    --this.lookahead;
                    if (this.lookahead >= 3) {
                        this.insertString();
                    }
                }
                ++this.strstart;
                --this.lookahead;
                this.matchAvailable = false;
                this.matchLength = 2;
            }
            else {
                // Otherwise the held byte is written as a literal and this position becomes the
                // held one.
                if (this.matchAvailable) {
                    this.huffman.tallyLiteral(this.window[this.strstart - 1] & 0xFF);
                }
                this.matchAvailable = true;
                ++this.strstart;
                --this.lookahead;
            }
            if (!this.huffman.isFull()) {
                continue;
            }
            // A held byte is not yet tallied, so it is left out of this block and carried into the
            // next.
            int length = this.strstart - this.blockStart;
            if (this.matchAvailable) {
                --length;
            }
            final boolean lastBlock = finish && this.lookahead == 0 && !this.matchAvailable;
            this.huffman.flushBlock(this.window, this.blockStart, length, lastBlock);
            this.blockStart += length;
            return !lastBlock;
        }
        return true;
    }
    
    public final boolean deflate(final boolean flush, final boolean finish) {
        while (true) {
            this.fillWindow();
            // Flushing and finishing take effect only after all given input is in the window.
            final boolean canFlush = flush && this.inputOffset == this.inputEnd;
            boolean progress = false;
            switch (this.compressionFunction) {
                case 0: {
                    progress = this.deflateStored(canFlush, finish);
                    break;
                }
                case 1: {
                    progress = this.deflateFast(canFlush, finish);
                    break;
                }
                case 2: {
                    progress = this.deflateSlow(canFlush, finish);
                    break;
                }
                default: {
                    throw new Error();
                }
            }
            // Returns as soon as there is output, so the owner can drain pending before more is
            // made.
            if (!this.pending.isEmpty() || !progress) {
                return progress;
            }
        }
    }
    
    public final void setInput(final byte[] inputBuffer, final int inputOffset, final int length) {
        if (this.inputOffset < this.inputEnd) {
            throw new IllegalStateException("Old input was not completely processed");
        }
        // For example, (buf, 4, 10) covers indices 4 to 13. A negative length fails the check
        // below.
        final int end = inputOffset + length;
        if (inputOffset < 0 || inputOffset > end || end > inputBuffer.length) {
            throw new ArrayIndexOutOfBoundsException();
        }
        // The array is kept by reference and copied later by fillWindow, so the caller must leave
        // it unchanged until needsInput returns true.
        this.inputBuffer = inputBuffer;
        this.inputOffset = inputOffset;
        this.inputEnd = end;
    }
    
    public final boolean needsInput() {
        // True once all input is copied into the window, even if it is not yet compressed.
        return this.inputEnd == this.inputOffset;
    }
}
