package uk.ac.ox.well.t2d.async.parser;

/**
 * A view of a run of a char array. A parser's cell views the parser's own array, so a handler
 * copies what it keeps.
 */
public class CharArraySequence implements CharSequence {
    protected final char[] array;
    protected final int offset;
    protected final int length;

    public CharArraySequence(char[] array, int offset, int length) {
        this.array = array;
        this.offset = offset;
        this.length = length;
    }

    public CharArraySequence(String s) {
        this(s.toCharArray(), 0, s.length());
    }

    public int length() {
        return length;
    }

    public char charAt(int index) {
        return array[offset + index];
    }

    public CharArraySequence subSequence(int start, int end) {
        return new CharArraySequence(array, offset + start, end - start);
    }

    public String toString() {
        return new String(array, offset, length);
    }
}
