/*
 * Holds one zip entry's metadata: name, CRC, size, method, extra field, comment and timestamp. A
 * flags field records which optional values are set (1 CRC, 4 size, 8 time, 0x10 extra parsed),
 * and the getters return -1 for unset ones. Time is kept in packed MS-DOS form. getTime first
 * parses the extra field, whose extended timestamp can replace the stored time, then unpacks the
 * time through one shared Calendar.
 */
import java.util.Calendar;
import java.util.Date;

public final class ZipEntry {

    /**
     * Shared by all entries and created lazily; every use locks on it.
     */
    private static Calendar calendar;
    public String name;
    private int crc;
    public long time = -1;
    private int size;
    private int dosTime;
    private short flags = 0;
    public short method = -1;
    public byte[] extra = null;
    public String comment = null;
    public int internalAttributes;
    public int externalAttributes;

   /**
    * Create a new <code>ZipEntry</code> with the specified name.
    *
    * @throws IllegalArgumentException
    *             if name Is > 0xFFFF chars
    */
    public ZipEntry (final String name) {
        final int length = name.length();
        if (length > 0xFFFF) {
            throw new IllegalArgumentException("name length is "+length);
        }
        this.name = name;
    }

    /**
     * Returns 0 when no time has been set.
     */
    public final int getDosTime() {
        if ((flags & 0x8) == 0) {
            return 0;
        } else {
            return dosTime;
        }
    }

    public final void setTime(final long time) {
        // Packs the time as 7 bits of years since 1980, then month, day, hour, minute and seconds
        // halved. Second 37 is stored as 18 and read back as 36.
        final Calendar cal = getCalendar();
        synchronized (cal) {
            cal.setTime(new Date(time));

            // Calculate Msdos time:
            dosTime = ((cal.get(Calendar.YEAR) - 1980 & 0x7f) << 25)
                    | (cal.get(Calendar.MONTH) + 1 << 21)
                    | (cal.get(Calendar.DATE) << 16)
                    | (cal.get(Calendar.HOUR_OF_DAY) << 11)
                    | (cal.get(Calendar.MINUTE) << 5)
                    | (cal.get(Calendar.SECOND) >> 1);
        }
        // Marks the time as set, so getTime unpacks it.
        flags |= 8;
    }

    public final long getTime() {
       parseExtra();
       long retval = -1;
       if ((flags & 8) == 0) {
           return -1L;
       }

       // Reverses the packing from setTime; the seconds field is doubled, and the month goes back
       // to Calendar's 0-based form.
       final int sec = 2 * (dosTime & 0x1f);
       final int min = (dosTime >> 5) & 0x3f;
       final int hrs = (dosTime >> 11) & 0x1f;
       final int day = (dosTime >> 16) & 0x1f;
       final int mon = ((dosTime >> 21) & 0xf) - 1;
       final int year = ((dosTime >> 25) & 0x7f) + 1980;

        try {
            // The shared calendar is locked so that concurrent callers cannot mix field values.
            calendar = getCalendar();
            synchronized (calendar) {
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, mon);
                calendar.set(Calendar.DATE, day);
                calendar.set(Calendar.HOUR_OF_DAY, hrs);
                calendar.set(Calendar.MINUTE, min);
                calendar.set(Calendar.SECOND, sec);
                calendar.set(Calendar.MILLISECOND, 0);
                
                retval = (calendar.getTime().getTime());
            }
        } catch (RuntimeException ex) {
            // illegal time format
            flags &= ~8;
            // Clears the time flag, so later calls return -1 without unpacking.
            return -1L;
        }

       return retval;
    }

    /**
     * Synchronized on the class, so two first callers cannot create two calendars.
     */
    private static synchronized Calendar getCalendar() {
        if (calendar == null) {
            calendar = Calendar.getInstance();
        }
        return calendar;
    }

    public final void setCrc(final long crc) {
        // The CRC must fit in an unsigned 32-bit value.
        if ((crc & 0xffffffff00000000L) != 0) {
            throw new IllegalArgumentException();
        }
        this.crc = (int)crc;
        this.flags |= 1;
    }

    public final long getCrc() {
        // The mask restores the unsigned value: a stored int of -1 is returned as 4294967295.
        return (flags & 1) != 0 ? crc & 0xffffffffL : -1L;
    }

    public final void setSize(final long size) {
        if ((size & 0xffffffff00000000L) != 0) {
            throw new IllegalArgumentException();
        }
        this.size = (int)size;
        flags |= 4;
    }

    public final long getSize() {
        return (flags & 4) != 0 ? size & 0xffffffffL : -1L;
    }

    public final void setMethod(final int method) {
        // only stored (0) and deflated (8) are accepted
        if (method != 0
                && method != 8) {
            throw new IllegalArgumentException();
        }
        this.method = (short)method;
    }

    /**
     * Null clears the extra field; more than 65535 bytes are rejected.
     */
    public final void setExtra(final byte[] extra) {
        if (extra == null) {
            this.extra = null;
            return;
        }
        if (extra.length > 0xFFFF) {
            throw new IllegalArgumentException();
        }
        this.extra = extra;
    }

    /**
     * The 0x10 flag makes this run once per entry; a missing extra field just sets the flag.
     */
    private void parseExtra () {
       if ((flags & 0x10) != 0) {
           return;
       }

       if (extra == null) {
           flags |= 0x10;
           return;
       }

       try {
           int pos = 0;
           while (pos < extra.length) {
               // Each block starts with a 2-byte little-endian header id and a 2-byte
               // little-endian data length.
               int sig = (extra[pos++] & 0xff)
                       | (extra[pos++] & 0xff) << 8;
               int len = (extra[pos++] & 0xff)
                       | (extra[pos++] & 0xff) << 8;
               if (sig == 0x5455) {
                   // extended time stamp
                   int flg = extra[pos];
                   // Flag bit 0 means a 4-byte little-endian modification time follows, in
                   // seconds since 1970.
                   if ((flg & 1) != 0) {
                       long time = ((extra[pos + 1] & 0xff)
                                       | (extra[pos + 2] & 0xff) << 8
                                       | (extra[pos + 3] & 0xff) << 16
                                       | (extra[pos + 4] & 0xff) << 24);
                       // Seconds are turned into milliseconds; setTime repacks them and sets the
                       // time flag.
                       setTime(time * 1000L);
                   }
               }
               // Skips the block's data; pos is at the block's first data byte whether or not it
               // was read.
               pos += len;
           }
       } catch (ArrayIndexOutOfBoundsException ex) {
       }
       // Reached even when truncated data ended parsing early, so a bad field is not parsed again.
       flags |= 0x10;
    }

    public final void setComment(final String comment) {
        if (comment != null && comment.length() > 0xffff) {
            throw new IllegalArgumentException();
        }
        this.comment = comment;
    }

    public final String toString() {
        return name;
    }

    /**
     * Entries with equal names get equal hash codes.
     */
    public final int hashCode() {
        return name.hashCode();
    }

}
