package uk.ac.ox.well.t2d.async.transpose;

import java.util.ArrayList;
import java.util.List;

/**
 * Transposes a table in passes. A pass keeps the cells of a range of columns, in stripes of
 * columns; after the table is read, each kept column is written as one line. When the kept cells
 * outgrow the character budget, the last stripe is dropped, so the pass narrows but stays whole.
 */
public class TranspositorLogic {
    public enum Mode { PARSING, WRITING }

    protected Striper striper = new Striper();
    protected Mode mode = null;
    protected int columnOffset;
    protected int columnCount;
    protected int rowCount;
    protected int activeStripes;
    protected long charsHeld;
    /** One line per kept column, with the number of cells it holds. */
    protected List<StringBuilder> lines = new ArrayList<StringBuilder>();
    protected List<Integer> cellsInLine = new ArrayList<Integer>();

    public Striper getStriper() {
        return striper;
    }

    public Mode getMode() {
        return mode;
    }

    public void initialize() {
        reset();
        mode = Mode.PARSING;
        activeStripes = striper.stripeMax;
    }

    public void reset() {
        mode = null;
        columnOffset = 0;
        columnCount = 0;
        clearPass();
    }

    protected void clearPass() {
        rowCount = 0;
        charsHeld = 0;
        lines.clear();
        cellsInLine.clear();
    }

    /**
     * row and col start at 0.
     */
    public void cell(int row, int col, CharSequence cs) {
        columnCount = Math.max(columnCount, col + 1);
        rowCount = Math.max(rowCount, row + 1);
        int c = col - columnOffset;
        if (c < 0 || c >= activeStripes * striper.colPerStripe) {
            return;
        }
        while (lines.size() <= c) {
            lines.add(new StringBuilder());
            cellsInLine.add(0);
        }
        StringBuilder line = lines.get(c);
        int before = line.length();
        pad(c, row);
        line.append(cs);
        cellsInLine.set(c, row + 1);
        charsHeld += line.length() - before;
        while (charsHeld > striper.getCharacterBudget() && activeStripes > 1) {
            dropLastStripe();
        }
    }

    /**
     * Fills line c with empty cells up to row, each cell after the first led by a tab.
     */
    protected void pad(int c, int row) {
        StringBuilder line = lines.get(c);
        for (int r = cellsInLine.get(c); r < row; r++) {
            line.append(0 == r ? "" : "\t");
            charsHeld++;
        }
        if (row > 0) {
            line.append('\t');
        }
        cellsInLine.set(c, row);
    }

    protected void dropLastStripe() {
        activeStripes--;
        int keep = activeStripes * striper.colPerStripe;
        while (lines.size() > keep) {
            charsHeld -= lines.remove(lines.size() - 1).length();
            cellsInLine.remove(cellsInLine.size() - 1);
        }
    }

    /**
     * The table has been read: the pass's columns are complete and can be written.
     */
    public void endTable() {
        int width = getPassWidth();
        while (lines.size() < width) {
            lines.add(new StringBuilder());
            cellsInLine.add(0);
        }
        for (int c = 0; c < width; c++) {
            if (cellsInLine.get(c) < rowCount) {
                pad(c, rowCount - 1);
            }
        }
        mode = Mode.WRITING;
    }

    protected int getPassWidth() {
        return Math.max(0, Math.min(activeStripes * striper.colPerStripe, columnCount - columnOffset));
    }

    public WriteIterator iterator() {
        return new WriteIterator(lines.subList(0, getPassWidth()));
    }

    public boolean isWriting() {
        return Mode.WRITING.equals(mode);
    }

    /**
     * True once the pass that has been read reaches the last column.
     */
    public boolean isFinished() {
        return isWriting() && columnOffset + getPassWidth() >= columnCount;
    }

    /**
     * Moves on to the columns after the pass just written.
     */
    public void setupNewPass() {
        if (null != mode) {
            columnOffset += getPassWidth();
            mode = Mode.PARSING;
        }
        activeStripes = striper.stripeMax;
        clearPass();
    }

    public int getColumnOffset() {
        return columnOffset;
    }

    public int getColumnCount() {
        return columnCount;
    }

    /**
     * Columns per stripe and stripes per pass; the character budget is the number of buffers
     * times their size.
     */
    public static class Striper {
        protected int colPerStripe = 1;
        protected int stripeMax = 1;
        protected int buffMax = 1;
        protected int buffSize = Integer.MAX_VALUE;

        public void setColPerStripe(int i) {
            colPerStripe = i;
        }

        public void setStripeMax(int i) {
            stripeMax = i;
        }

        public void setBuffMax(int i) {
            buffMax = i;
        }

        public void setBuffSize(int i) {
            buffSize = i;
        }

        public long getCharacterBudget() {
            return (long) buffMax * buffSize;
        }
    }
}
