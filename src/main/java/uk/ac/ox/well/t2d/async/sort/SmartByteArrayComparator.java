/*
 * Represents smart arrays as byte arrays: bytes 0 to 3 hold the index and the rest hold the
 * characters, one byte each. Arrays are ordered by their data bytes first, then by index.
 */
package uk.ac.ox.well.t2d.async.sort;

public class SmartByteArrayComparator implements SmartArrayComparator<byte[]> {

    public final int compare(byte[] a1, byte[] a2) {
        if (4 > a1.length) {
            throw new RuntimeException("SmartByteArrays must have at least length 4. Array 1 has length " + a1.length);
        } else if (4 > a2.length) {
            throw new RuntimeException("SmartByteArrays must have at least length 4. Array 2 has length " + a2.length);
        }
        int maxLen = a1.length;
        if (maxLen < a2.length) {
            maxLen = a2.length;
        }

        // Starts at 4 to skip the index. Bytes compare as signed values, and a shorter array that
        // is a prefix of the other sorts first, so data "AB" comes before "ABC".
        for (int i = 4; i < maxLen; i++) {            
            if (a1.length <= i) {
                // array 1 is shorter than array 2
                return -1;
            } else if (a2.length <= i) {
                return 1;
            }
            if (a1[i] < a2[i]) {
                return -1;
            } else if (a2[i] < a1[i]) {
                return 1;
            }
        }
        // Arrays with equal data are ordered by index, so index 2 comes before index 5.
        int i1 = getSmartArrayIndex(a1);
        int i2 = getSmartArrayIndex(a2);
        if (i1 < i2) {
            return -1;
        } else if (i2 < i1) {
            return 1;
        }
        return 0;

    }

    public final byte[] newSmartArray (CharSequence cs, int index) {
        byte[] ba = new byte[cs.length() + 4];
        for (int i = 0; i < cs.length(); i++) {
            // The cast keeps only the low 8 bits of each char.
            ba[4+i] = (byte) cs.charAt(i);
        }
        ba[0] = BinaryUtilities.intToByte(0, index);
        ba[1] = BinaryUtilities.intToByte(1, index);
        ba[2] = BinaryUtilities.intToByte(2, index);
        ba[3] = BinaryUtilities.intToByte(3, index);
        return ba;
    }

    public final int getSmartArrayIndex(byte[] ba) {
        return BinaryUtilities.byteArrayToInt(ba);
    }

    public String getSmartArrayData(byte[] t) {
        char[] ca = new char[t.length - 4];
        for (int i = 0; i < ca.length; i++) {
            // Masking with 0xFF reads each byte back as a value from 0 to 255 instead of a
            // negative one.
            ca[i] = (char) (t[i+4] & 0xFF);
        }
        return new String(ca);
    }

    public void appendSmartArrayData(StringBuilder sb, byte[] t) {
        for (int i = 4; i < t.length; i++) {
            sb.append((char)(t[i] & 0xFF));
        }
    }


}
