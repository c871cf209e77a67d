/*
 * Holds where the current cell stands. The parsing logic reuses one instance for every cell, so a
 * handler reads it during the cell call.
 */
package uk.ac.ox.well.t2d.async.parser;

/**
 * Where a cell stands: line and column numbers start at 1.
 */
public class TableCellMetadata {
    protected long lineNumber;
    protected long columnNumber;
    /**
     * True for the last cell of a line.
     */
    protected boolean endOfLine;

    public void set(long line, long column, boolean eol) {
        lineNumber = line;
        columnNumber = column;
        endOfLine = eol;
    }

    public long getLineNumber() {
        return lineNumber;
    }

    public long getColumnNumber() {
        return columnNumber;
    }

    public boolean isEndOfLine() {
        return endOfLine;
    }

    public void setEndOfLine(boolean b) {
        endOfLine = b;
    }
}
