/**
 * Tuning of the deflate levels 0 to 9 (zlib's configuration table), indexed by level.
 */
public interface DeflateTable
{
    /** Matches at least this long cut the remaining chain search. */
    int[] GOOD_LENGTH = { 0, 4, 4, 4, 4, 8, 8, 8, 32, 32 };
    /** Longest match that lazy matching still tries to better. */
    int[] MAX_LAZY = { 0, 4, 5, 6, 4, 16, 16, 32, 128, 258 };
    /** A match this long ends the search at once. */
    int[] NICE_LENGTH = { 0, 8, 16, 32, 16, 32, 128, 128, 258, 258 };
    /** Most hash chain entries looked at per search. */
    int[] MAX_CHAIN = { 0, 4, 8, 32, 16, 32, 128, 256, 1024, 4096 };
    /** 0 stored, 1 fast (greedy matching), 2 slow (lazy matching). */
    int[] COMPRESSION_FUNCTION = { 0, 1, 1, 1, 2, 2, 2, 2, 2, 2 };
    /**
     * Longest stored block: up to 15 pending bits, its 3 header bits, the padding and LEN/NLEN take
     * at most 7 bytes, so block and header fit the 64 KiB LargeByteBuffer.
     */
    int MAX_BLOCK_SIZE = 65529;
}
