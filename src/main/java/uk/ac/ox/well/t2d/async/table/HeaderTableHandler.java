package uk.ac.ox.well.t2d.async.table;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.parser.CharArraySequence;
import uk.ac.ox.well.t2d.async.parser.TableCellHandlerBase;
import uk.ac.ox.well.t2d.async.parser.TableCellMetadata;

/**
 * Takes the first line it is given as the header, and hands each later line to the map handler as
 * a map of header name to cell. Cells beyond the header are left out.
 */
public class HeaderTableHandler extends TableCellHandlerBase {
    protected MapHandler mapHandler;
    protected List<String> header = new ArrayList<String>();
    protected boolean headerDone = false;
    protected Map<String, String> record = new HashMap<String, String>();

    public HeaderTableHandler(MapHandler mh) {
        mapHandler = mh;
    }

    public boolean cell(TableCellMetadata meta, CharArraySequence cellData, Bucket bo) throws Exception {
        if (!headerDone) {
            header.add(cellData.toString());
            headerDone = meta.isEndOfLine();
            return false;
        }
        int col = (int) meta.getColumnNumber() - 1;
        if (col < header.size()) {
            record.put(header.get(col), cellData.toString());
        }
        if (meta.isEndOfLine()) {
            boolean ready = mapHandler.handleMap(meta.getLineNumber(), record, bo);
            record = new HashMap<String, String>();
            return ready;
        }
        return false;
    }

    public void clear() {
        header.clear();
        headerDone = false;
        record.clear();
    }
}
