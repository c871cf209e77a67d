package uk.ac.ox.well.t2d.async.sort;

/**
 * Encodes an int into bytes or chars, most significant first, and back.
 */
public class BinaryUtilities {

    /**
     * Byte pos (0 to 3) of value.
     */
    public static byte intToByte(int pos, int value) {
        return (byte) (value >>> (24 - 8 * pos));
    }

    /**
     * The int held in bytes 0 to 3.
     */
    public static int byteArrayToInt(byte[] ba) {
        return ((ba[0] & 0xff) << 24) | ((ba[1] & 0xff) << 16) | ((ba[2] & 0xff) << 8) | (ba[3] & 0xff);
    }

    /**
     * Char pos (0 or 1) of value.
     */
    public static char intToChar(int pos, int value) {
        return (char) (value >>> (16 - 16 * pos));
    }

    /**
     * The int held in chars 0 and 1.
     */
    public static int charArrayToInt(char[] ca) {
        return (ca[0] << 16) | ca[1];
    }
}
