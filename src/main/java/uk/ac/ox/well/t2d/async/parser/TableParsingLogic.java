package uk.ac.ox.well.t2d.async.parser;

import java.nio.CharBuffer;

import uk.ac.ox.well.t2d.async.Bucket;

/**
 * Cuts text into cells for the handler. Text may come in buffers that cut a cell or a line
 * anywhere; a line with no cells gives nothing.
 */
public abstract class TableParsingLogic {
    protected TableCellHandler handler;
    protected TableCellMetadata meta = new TableCellMetadata();
    protected char[] cell = new char[256];
    protected int length = 0;
    protected long line = 1;
    protected long column = 1;

    public void setHandler(TableCellHandler h) {
        handler = h;
    }

    public TableCellHandler getHandler() {
        return handler;
    }

    public void clear() {
        length = 0;
        line = 1;
        column = 1;
        handler.clear();
    }

    /**
     * Parses in; true when the handler has output ready, with the rest of in still to parse.
     */
    public boolean parse(CharBuffer in, Bucket out) throws Exception {
        while (in.hasRemaining()) {
            if (read(in.get(), out)) {
                return true;
            }
        }
        return false;
    }

    /**
     * At the end of input, sends the cell of a last line that has no line end.
     */
    public boolean finish(Bucket out) throws Exception {
        return (column > 1 || length > 0) && emit(true, out);
    }

    protected abstract boolean read(char c, Bucket out) throws Exception;

    protected void add(char c) {
        if (length == cell.length) {
            char[] ca = new char[2 * length];
            System.arraycopy(cell, 0, ca, 0, length);
            cell = ca;
        }
        cell[length++] = c;
    }

    /**
     * A line end: sends the line's last cell, or passes over a line with no cells.
     */
    protected boolean endLine(Bucket out) throws Exception {
        if (column > 1 || length > 0) {
            return emit(true, out);
        }
        line++;
        return false;
    }

    protected boolean emit(boolean endOfLine, Bucket out) throws Exception {
        meta.set(line, column, endOfLine);
        CharArraySequence cas = new CharArraySequence(cell, 0, length);
        length = 0;
        if (endOfLine) {
            line++;
            column = 1;
        } else {
            column++;
        }
        return handler.cell(meta, cas, out);
    }
}
