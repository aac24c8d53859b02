/**
 * Computes a CRC32 checksum over byte arrays.
 */

public final class Crc32
{
   private int crc = 0;

   /**
    * Entry n is n run through eight shift steps, each XORing in the constant when the bit shifted
    * out was 1, so update handles a whole byte with one lookup.
    */
   private static int[] makeCrcTable() {
	   int c, k;
       final int[] crcTable = new int[256];
	   for (int n = 0; n < 256; n++) {
	       c = n;
	       k = 8;
	       while (--k >= 0) {
		       if ((c & 1) != 0)
		           c = 0xedb88320 ^ (c >>> 1);
		       else
		           c = c >>> 1;
	       }
	       crcTable[n] = c;
       }
       return crcTable;
   }

   private static int[] crcTable = makeCrcTable();

   public final long getValue()
   {
      return crc & 0xffffffffL;
   }

   public final void reset() 
   { 
      crc = 0;
   }

   public final void update(final byte[] buf, int off, int len)
   {
      // Inverting on entry and exit lets a stored 0 stand for a fresh checksum.
      int c = ~crc;
      while (--len >= 0)
	 c = crcTable[(c ^ buf[off++]) & 0xff] ^ (c >>> 8);
      crc = ~c;
   }
}
