/*
 * Binds a table cell handler to its parsing context, giving it the contract and buffer capacity,
 * while startTable, endTable and clear do nothing.
 */
package uk.ac.ox.well.t2d.async.parser;

import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.Contract;

public abstract class TableCellHandlerBase<PO> implements TableCellHandler<PO> {
    protected TableParser.TableParsingContext<PO> context;

    public void setContext(TableParser.TableParsingContext<PO> cxt) {
        // context stays null until this call, and getContract and getBufferCapacity need it;
        // TableParsingContext's constructor sets it.
        context = cxt;
    }

    public Contract getContract() {
        return context.getContract();
    }

    public Object getContractMetadata(String key) {
        return getContract().get(key);
    }

    /**
     * The output size, in bytes, at which a handler hands its output on.
     */
    public int getBufferCapacity() {
        return context.getBufferCapacity();
    }

    public boolean startTable(Bucket<PO> bo) throws Exception {
        // False means no output bucket is ready to go on.
        return false;
    }

    public boolean endTable(Bucket<PO> bo) throws Exception {
        return false;
    }

    public void clear() {
    }
}
