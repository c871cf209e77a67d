package uk.ac.ox.well.t2d.async.parser;

import java.nio.CharBuffer;

/**
 * Holds text until it is flushed into buffers, as much as each buffer takes.
 */
public class CharSequenceRegulator {
    protected StringBuilder sb = new StringBuilder();
    protected int offset = 0;

    public void append(CharSequence cs) {
        sb.append(cs);
    }

    public boolean hasRemaining() {
        return offset < sb.length();
    }

    /**
     * Writes what fits into cb; true when nothing is left.
     */
    public boolean flush(CharBuffer cb) {
        int n = Math.min(cb.remaining(), sb.length() - offset);
        for (int i = 0; i < n; i++) {
            cb.put(sb.charAt(offset++));
        }
        if (!hasRemaining()) {
            clear();
            return true;
        }
        return false;
    }

    public void clear() {
        sb.setLength(0);
        offset = 0;
    }
}
