/*
 * Turns a table that starts with a header line into a collection of entries. Each parsing run gets
 * a header handler that names every later line's cells by the header. Its entry handler then makes
 * one subclass entry per record and adds it to the bucket's collection. TableCellLimiter can sit
 * in front of a handler to cut each line off after a set number of columns.
 */
package uk.ac.ox.well.t2d.async.table;

import java.util.Collection;
import java.util.Map;

import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.contracts.CollectionFactory;
import uk.ac.ox.well.t2d.async.parser.CharArraySequence;
import uk.ac.ox.well.t2d.async.parser.TableCellHandler;
import uk.ac.ox.well.t2d.async.parser.TableCellHandlerBase;
import uk.ac.ox.well.t2d.async.parser.TableCellMetadata;
import uk.ac.ox.well.t2d.async.parser.TableParser;

/**
 * Loads a table with a header line into a collection of entries, one per record.
 */
public abstract class HeaderTableLoader extends TableParser<Collection> {

    public HeaderTableLoader() {
        setPayloadManager(new CollectionFactory.ListFactory().setReuse(false));
    }

    protected abstract HeaderTableEntry newEntry();

    protected TableCellHandler<Collection> newHandler() {
        // Each call builds a new handler, so header state is never shared between handlers.
        return new HeaderTableHandler(new HeaderTableEntryHandler());
    }

    /**
     * Makes an entry of each record and adds it to the output collection.
     */
    public class HeaderTableEntryHandler implements MapHandler {
        public boolean handleMap(long lineNumber, Map<String, String> record, Bucket bo) throws Exception {
            HeaderTableEntry entry = newEntry();
            entry.set(lineNumber, record);
            ((Collection) bo.getPayload()).add(entry);
            // Returning false leaves the bucket open, so every record of the table gathers into
            // the same collection.
            return false;
        }
    }

    /**
     * Passes the cells of the first limit columns on; the last of them ends the line.
     */
    public static class TableCellLimiter extends TableCellHandlerBase {
        protected final int limit;
        protected final TableCellHandler handler;

        public TableCellLimiter(int limit, TableCellHandler h) {
            this.limit = limit;
            handler = h;
        }

        public void setContext(TableParsingContext cxt) {
            super.setContext(cxt);
            handler.setContext(cxt);
        }

        public boolean startTable(Bucket bo) throws Exception {
            return handler.startTable(bo);
        }

        public boolean cell(TableCellMetadata meta, CharArraySequence cellData, Bucket bo) throws Exception {
            if (meta.getColumnNumber() > limit) {
                return false;
            }
            if (meta.getColumnNumber() == limit) {
                // With limit 3, a five-cell line passes cells 1 to 3 with cell 3 flagged as the
                // line end, and cells 4 and 5 are dropped; a shorter line keeps its own end flag.
                meta.setEndOfLine(true);
            }
            return handler.cell(meta, cellData, bo);
        }

        public boolean endTable(Bucket bo) throws Exception {
            return handler.endTable(bo);
        }

        public void clear() {
            handler.clear();
        }
    }
}
