/**
 * Fixed-size buffer that never grows; writing past data.length throws
 * ArrayIndexOutOfBoundsException.
 */
public class ByteBuffer {

    public byte[] data;
    public int readPos;
    public int writePos;
    public int bitBuffer;
    public int bitCount;

    public ByteBuffer() {
        this(4096);
    }

    public ByteBuffer(int size) {
        data = new byte[size];
    }

    public final void reset() {
        bitCount = writePos = readPos = 0;
    }

    // write a short to the buffer in little endian format
    public final void writeShort(int s) {
        // writeShort(0x1234) stores 0x34 and then 0x12.
        data[writePos++] = (byte)s;
        data[writePos++] = (byte)(s >> 8);
    }

    // write bytes to the buffer as-is
    public final void writeBytes(byte[] buffer, int offset, int count) {
        System.arraycopy(buffer, offset, data, writePos, count);
        writePos += count;
    }

    /* DEFLATE method */

    // flush the last few pieces of bits left in bitBuffer, low byte first
    public final void flushBits() {
        // Fewer than 16 bits are pending here, so at most two bytes are written.
        if (bitCount > 0) {
            data[writePos++] = (byte)bitBuffer;
            if (bitCount > 8)
                data[writePos++] = (byte)(bitBuffer >>> 8);
        }
        bitCount = bitBuffer = 0;
    }

    public final void writeBits(int bits, int count) {
        // append value in the freebits at the right
        bitBuffer |= bits << bitCount;
        bitCount += count;

        // if the bitbuffer is full then flush it
        if (bitCount >= 16) {
            data[writePos++] = (byte)bitBuffer;
            data[writePos++] = (byte)(bitBuffer >>> 8);

            // Leftover high bits are kept, e.g. bitCount 19 writes two bytes and leaves 3 bits.
            bitBuffer >>>= 16;
            bitCount -= 16;
        }
    }

    // write a short to the buffer in big endian format
    public final void writeShortBigEndian(int s) {
        // writeShortBigEndian(0x1234) stores 0x12 and then 0x34.
        data[writePos++] = (byte)(s >> 8);
        data[writePos++] = (byte)s;
    }

    public final boolean isEmpty() {
        if (writePos == 0)
            return true;
        else
            return false;
    }

    // reads from this object into the array given. returns the actual number of bytes read
    public final int readBytes(byte[] target, int offset, int size) {
        // first move one full byte from bitBuffer into data, if there is one
        if (bitCount >= 8) {
            // At most one byte of pending bits moves per call; fewer than 8 stay in bitBuffer
            // until flushBits.
            data[writePos++] = (byte)bitBuffer;
            bitBuffer >>>= 8;
            bitCount -= 8;
        }

        // read only what is there in data
        if (size > (writePos - readPos)) {
            // read only this much
            size = writePos - readPos;
            System.arraycopy(data, readPos, target, offset, size); 
            // A short read drains the buffer and rewinds both positions, so later writes reuse the
            // array from the start; a read of exactly the remaining size does not rewind.
            readPos = writePos = 0;
        }
        // read asked amount of data
        else {
            System.arraycopy(data, readPos, target, offset, size); 
            readPos += size;
        }

        return size;
    }

}
