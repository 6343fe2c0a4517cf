/*
 * Static helpers for the store's binary layout: byte sizes of encoded values, nullable Long and
 * Integer mapped to a -1 sentinel, and length-prefixed UTF-16 strings. Strings can be written to a
 * ByteBuffer, DataOutputStream or RandomAccessFile and are read back from a ByteBuffer. The
 * helpers also split a path at its last '/'. Methods that use the static char array are
 * synchronized on the class.
 */
package com.velnenor.picnic.disklrucache.simple.nosql;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class NoSqlUtil {

    public static final int SIZE_INT = 4;
    public static final int SIZE_LONG = 8;
    public static final int SIZE_CHAR = 2;
    public static final int SIZE_SHORT = 2;
    public static final int SIZE_BYTE = 1;

    public static final char PATH_SEPARATOR = '/';

    private static final int SMALL_STRING_LEN = 128;

    private static char[] mCharBuf;

    /**
     * Returns everything before the last '/', so "a/b/c" gives "a/b"; without a separator the
     * result is empty.
     */
    public static String getPathPrefix(String path) {
        String res = "";
        final int idx = path.lastIndexOf(PATH_SEPARATOR);
        if(idx != -1) {
            res = path.substring(0, idx);
        }
        return res;
    }

    /**
     * Keeps the separator, so "a/b/c" gives "/c" and prefix plus suffix restores the path; without
     * a separator the result is empty.
     */
    public static String getPathSuffix(String path) {
        String res = "";
        final int idx = path.lastIndexOf(PATH_SEPARATOR);
        if(idx != -1) {
            res = path.substring(idx);
        }
        return res;
    }

    /**
     * Size of a string as putString writes it: a 4-byte length plus 2 bytes per char, so "abc" is
     * 10 and null is 4.
     */
    public static int bytelen(String str) {
        int res = str == null ? 0 : str.length() * NoSqlUtil.SIZE_CHAR;
        res += NoSqlUtil.SIZE_INT; // Length.
        return res;
    }

    /**
     * Same shape, but counts the bytes of String.getBytes(), which uses the platform default
     * charset.
     */
    public static int bytelenUtf8(String str) {
        int res = str == null ? 0 : str.getBytes().length;
        res += NoSqlUtil.SIZE_INT; // Length.
        return res;
    }

    public static int bytelen(long v) {
        return SIZE_LONG;
    }

    public static int bytelen(Long v) {
        return SIZE_LONG;
    }

    public static int bytelen(Integer v) {
        return SIZE_INT;
    }

    public static int bytelen(int v) {
        return SIZE_INT;
    }

    public static int bytelen(Short v) {
        return SIZE_SHORT;
    }

    public static int bytelen(short v) {
        return SIZE_SHORT;
    }

    public static int bytelen(byte v) {
        return SIZE_BYTE;
    }

    /**
     * A stored -1 and a null can't be told apart; both read back as null.
     */
    public static Long getLong(ByteBuffer bb) {
        final long l = bb.getLong();
        return l == -1 ? null : l;
    }

    public static void putLong(ByteBuffer bb, Long l) {
        bb.putLong(l == null ? -1 : l);
    }

    /**
     * Reads at an absolute offset, so unlike getLong the buffer position does not move.
     */
    public static Integer getInt(ByteBuffer bb, int offset) {
        final int i = bb.getInt(offset);
        return i == -1 ? null : i;
    }

    public static void putInt(ByteBuffer bb, Integer i) {
        bb.putInt(i == null ? -1 : i);
    }

    /**
     * A null string is written as length -1 with no chars, which getString turns back into null.
     */
    public static void putString(ByteBuffer bb, String str) {
        if(str != null) {
            bb.putInt(str.length());
            putChars(bb, str);
        } else {
            bb.putInt(-1);
        }
    }

    public static void putString(DataOutputStream out, String str)
            throws IOException {
        if(str != null) {
            final int l = str.length();
            out.writeInt(l);
            for(int i = 0; i < l; ++i) {
                out.writeChar(str.charAt(i));
            }
        } else {
            out.writeInt(-1);
        }
    }

    /**
     * Synchronized because it uses the static char array that getString also uses.
     */
    public static synchronized void putChars(ByteBuffer bb, String str) {
        final int strlen = str.length();
        final int len = strlen * 2;
        if(mCharBuf == null ||
                mCharBuf.length < len) {
            mCharBuf = new char[len];
        }
        final char[] c = mCharBuf;
        str.getChars(0, strlen, c, 0);
        for(int i = 0; i < strlen; ++i) {
            bb.putChar(c[i]);
        }
    }

    public static synchronized void putString(RandomAccessFile bb, String str)
            throws IOException {
        if (str != null) {
            bb.writeInt(str.length());
            bb.writeChars(str);
        } else {
            bb.writeInt(-1);
        }
    }

    public static synchronized String getString(ByteBuffer bb) {
        final int len = bb.getInt();
        if(len > bb.remaining()) {
            throw new BufferUnderflowException();
        }
        String s = null;
        if(len >= 0) {
            if(mCharBuf == null ||
                    mCharBuf.length < len) {
                mCharBuf = new char[len];
            }
            final char[] c = mCharBuf;
            // Short strings are read char by char. Longer ones are read in bulk through a char
            // view whose position is separate, so the byte position is then advanced by hand, two
            // bytes per char.
            if(len < SMALL_STRING_LEN) {
                for(int i = 0; i < len; ++i) {
                    c[i] = bb.getChar();
                }
            } else {
                bb.asCharBuffer().get(c, 0, len);
                ((Buffer) bb).position(bb.position() + len * 2);
            }
            s = new String(c, 0, len);
        }
        return s;
    }
}
