/**
 * Byte buffer with a 64 KiB capacity.
 */
public final class LargeByteBuffer extends ByteBuffer {

    /**
     * 65536 = 64 × 1024 bytes, sixteen times the default ByteBuffer size.
     */
    public LargeByteBuffer() {
        super (65536);
    }
}
