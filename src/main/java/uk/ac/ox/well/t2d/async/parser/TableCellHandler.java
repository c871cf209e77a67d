package uk.ac.ox.well.t2d.async.parser;

import uk.ac.ox.well.t2d.async.Bucket;

/**
 * Takes the cells of a table. A true return means the output bucket is ready to go on.
 */
public interface TableCellHandler<PO> {
    public void setContext(TableParser.TableParsingContext<PO> cxt);

    public boolean startTable(Bucket<PO> bo) throws Exception;

    public boolean cell(TableCellMetadata meta, CharArraySequence cellData, Bucket<PO> bo) throws Exception;

    public boolean endTable(Bucket<PO> bo) throws Exception;

    public void clear();
}
