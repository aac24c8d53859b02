/**
 * Produces a zlib stream, or raw deflate data when noHeader is set, by driving a DeflaterEngine
 * that writes compressed bits into the shared LargeByteBuffer, which deflate copies out to the
 * caller. The state field holds bit flags: 16 once the header is done, 4 after flush(), 8 after
 * finish(), which sets 4 as well, and 2 once the trailer is queued, so 30 means complete. Callers
 * give input with setInput whenever needsInput is true and call deflate repeatedly. After finish
 * they keep calling deflate until finished returns true.
 */
public final class ZlibDeflater
{
    private int level;
    private boolean noHeader;
    private int state;
    private long totalOut;
    private LargeByteBuffer pending;
    private DeflaterEngine engine;
    
    public ZlibDeflater() {
        this(-1, false);
    }
    
    public ZlibDeflater(final int level, final boolean noHeader) {
        int actualLevel = level;
        // -1 selects level 6.
        if (level == -1) {
            actualLevel = 6;
        }
        else if (level < 0 || level > 9) {
            throw new IllegalArgumentException();
        }
        this.pending = new LargeByteBuffer();
        this.engine = new DeflaterEngine(this.pending);
        this.noHeader = noHeader;
        this.setStrategy(0);
        this.setLevel(actualLevel);
        this.reset();
    }
    
    public final void reset() {
        // Without a header the stream starts in state 16, so deflate writes no zlib header, and
        // the trailer code skips the Adler-32.
        this.state = (this.noHeader ? 16 : 0);
        this.totalOut = 0L;
        this.pending.reset();
        this.engine.reset();
    }
    
    public final int getTotalOut() {
        return (int)this.totalOut;
    }
    
    public final void flush() {
        this.state |= 0x4;
    }
    
    public final void finish() {
        this.state |= 0xC;
    }
    
    public final boolean finished() {
        // Complete only when the trailer is queued (state 30) and pending is drained.
        return this.state == 30 && this.pending.isEmpty();
    }
    
    public final boolean needsInput() {
        return this.engine.needsInput();
    }
    
    public final void setInput(final byte[] input, final int off, final int len) {
        // Input after finish() is refused.
        if ((this.state & 0x8) != 0x0) {
            throw new IllegalStateException("finish()/end() already called");
        }
        this.engine.setInput(input, off, len);
    }
    
    public final void setLevel(final int level) {
        int actualLevel = level;
        if (level == -1) {
            actualLevel = 6;
        }
        else if (level < 0 || level > 9) {
            throw new IllegalArgumentException();
        }
        if (this.level != actualLevel) {
            this.engine.setLevel(this.level = actualLevel);
        }
    }
    
    private void setStrategy(final int strategy) {
        if (strategy != 0 && strategy != 1 && strategy != 2) {
            throw new IllegalArgumentException();
        }
        this.engine.strategy = strategy;
    }
    
    public final int deflate(final byte[] buffer, int offset, int len) {
        final int requested = len;
        if (this.state == 127) {
            throw new IllegalStateException("Deflater closed");
        }
        if (this.state < 16) {
            // Maps the level to the header's 2-bit level field: 6 gives 2, 9 gives 4, which
            // becomes 3, and 0 gives -1, which also becomes 3.
            int levelFlags = this.level - 1 >> 1;
            if (levelFlags < 0 || levelFlags > 3) {
                levelFlags = 3;
            }
            int header = 30720 | levelFlags << 6;
            if ((this.state & 0x1) != 0x0) {
                header |= 32;
            }
            // round the header up so that it is a multiple of 31
            final int checkedHeader = header + (31 - header % 31);
            // For level 6 the header is 30720 | 128 = 30848; 30848 % 31 is 3, so 28 is added,
            // giving 30876, written as the bytes 0x78 0x9C.
            this.pending.writeShortBigEndian(checkedHeader);
            if ((this.state & 0x1) != 0x0) {
                final int adler = this.engine.getAdler();
                this.engine.resetChecksum();
                this.pending.writeShortBigEndian(adler >> 16);
                this.pending.writeShortBigEndian(adler & 0xFFFF);
            }
            // Keeps any flush or finish request and marks the header as written.
            this.state = (0x10 | (this.state & 0xC));
        }
        while (true) {
            final int flushed = this.pending.readBytes(buffer, offset, len);
            offset += flushed;
            this.totalOut += flushed;
            len -= flushed;
            // Stops when the caller's buffer is full or the stream is complete.
            if (len == 0 || this.state == 30) {
                break;
            }
            if (this.engine.deflate((this.state & 0x4) != 0x0, (this.state & 0x8) != 0x0)) {
                continue;
            }
            // State 16 means no flush or finish is pending, so the call ends once the engine needs
            // more input.
            if (this.state == 16) {
                break;
            }
            if (this.state == 20) {
                if (this.level != 0) {
                    // Writes 10-bit groups covering at least 8 bits plus the padding to the next
                    // byte: with 3 bits pending, i starts at 13 and two groups are written. The
                    // state then drops back to 16.
                    for (int i = 8 + (-this.pending.bitCount & 0x7); i > 0; i -= 10) {
                        this.pending.writeBits(2, 10);
                    }
                }
                this.state = 16;
            }
            else if (this.state == 28) {
                // Finishing aligns to a byte and appends the Adler-32 of the input, high half
                // first.
                this.pending.flushBits();
                if (!this.noHeader) {
                    final int adler = this.engine.getAdler();
                    this.pending.writeShortBigEndian(adler >> 16);
                    this.pending.writeShortBigEndian(adler & 0xFFFF);
                }
                this.state = 30;
            }
        }
        // Returns the number of bytes written into buffer.
        return requested - len;
    }
}
