package uk.ac.ox.well.t2d.async.transpose;

import java.nio.CharBuffer;
import java.util.List;

/**
 * Writes lines, each followed by a line end, into buffers that may fill part way through a line.
 */
public class WriteIterator {
    protected final List<StringBuilder> lines;
    protected int line = 0;
    protected int offset = 0;

    public WriteIterator(List<StringBuilder> lines) {
        this.lines = lines;
    }

    public boolean hasNext() {
        return line < lines.size();
    }

    /**
     * Writes as much of the current line as fits.
     */
    public void writeNext(CharBuffer cb) {
        StringBuilder sb = lines.get(line);
        while (cb.hasRemaining() && offset < sb.length()) {
            cb.put(sb.charAt(offset++));
        }
        if (offset == sb.length() && cb.hasRemaining()) {
            cb.put('\n');
            line++;
            offset = 0;
        }
    }
}
