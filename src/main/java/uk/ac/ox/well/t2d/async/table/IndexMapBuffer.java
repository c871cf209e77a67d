/*
 * Scans a table's lines until one contains every required column name and maps that line's columns
 * onto the required list. From then on it appends each required cell into a fixed builder per
 * required column and hands the builders to handleRecord at each line end. Lines before the header
 * are ignored, and if no such line appears no record is handled.
 */
package uk.ac.ox.well.t2d.async.table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.parser.CharArraySequence;
import uk.ac.ox.well.t2d.async.parser.TableCellHandlerBase;
import uk.ac.ox.well.t2d.async.parser.TableCellMetadata;
import uk.ac.ox.well.t2d.async.processors.PayloadManager;

/**
 * Finds the header line that holds all the required columns, then gathers each later record's
 * required cells, in the order of getRequiredColumnHeaders, for handleRecord.
 */
public abstract class IndexMapBuffer<PO> extends TableCellHandlerBase<PO> {
    /**
     * For each column of the header line, the index of its required header, or -1.
     */
    protected int[] columnMap;
    protected List<String> lineCells = new ArrayList<String>();
    /**
     * One builder per required column, indexed like getRequiredColumnHeaders, and reused for every
     * record.
     */
    protected StringBuilder[] recordData;

    public abstract String[] getRequiredColumnHeaders();

    public abstract boolean handleRecord(long recordNumber, StringBuilder[] recordData, Bucket<PO> bucketOut) throws Exception;

    public boolean startTable(Bucket<PO> bucket) throws Exception {
        columnMap = null;
        lineCells.clear();
        // startTable must run before cells arrive, since recordData is sized here.
        recordData = newBuilderArray(getRequiredColumnHeaders().length);
        return false;
    }

    public boolean cell(TableCellMetadata meta, CharArraySequence cellData, Bucket<PO> bo) throws Exception {
        int col = (int) meta.getColumnNumber() - 1;
        if (null == columnMap) {
            lineCells.add(cellData.toString());
            if (meta.isEndOfLine()) {
                findHeader();
                lineCells.clear();
            }
            return false;
        }
        if (col < columnMap.length && columnMap[col] >= 0) {
            // Duplicate header names map to the same required index, so their cells land in one
            // builder.
            recordData[columnMap[col]].append(cellData);
        }
        if (meta.isEndOfLine()) {
            boolean ready = handleRecord(meta.getLineNumber(), recordData, bo);
            // The builders are emptied right after handleRecord returns, so anything it keeps must
            // be copied, for example with copyBuilderArray.
            clearBuilderArray(recordData);
            return ready;
        }
        return false;
    }

    protected void findHeader() {
        List<String> required = Arrays.asList(getRequiredColumnHeaders());
        if (lineCells.containsAll(required)) {
            columnMap = new int[lineCells.size()];
            for (int i = 0; i < columnMap.length; i++) {
                // For required [id, x] and header [x, note, id] this gives [1, -1, 0]; an empty
                // required list makes the first line the header.
                columnMap[i] = required.indexOf(lineCells.get(i));
            }
        }
    }

    public static StringBuilder[] newBuilderArray(int n) {
        StringBuilder[] sba = new StringBuilder[n];
        for (int i = 0; i < n; i++) {
            sba[i] = new StringBuilder();
        }
        return sba;
    }

    public void clearBuilderArray(StringBuilder[] sba) {
        // The null check covers a call made before startTable has sized the array.
        for (int i = 0; null != sba && i < sba.length; i++) {
            sba[i].setLength(0);
        }
    }

    public void copyBuilderArray(StringBuilder[] from, StringBuilder[] to) {
        for (int i = 0; i < from.length; i++) {
            to[i].setLength(0);
            to[i].append(from[i]);
        }
    }

    /**
     * Makes the output payload of a parser that holds such a buffer: one builder per output table.
     */
    public static class BuilderArrayFactory extends PayloadManager<StringBuilder[]> {
        protected final int tables;

        public BuilderArrayFactory(int tables) {
            this.tables = tables;
        }

        protected StringBuilder[] newPayload() {
            return newBuilderArray(tables);
        }
    }
}
