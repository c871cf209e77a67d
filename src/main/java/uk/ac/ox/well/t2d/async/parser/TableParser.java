/*
 * Drives a TableParsingLogic over each contract's text buffers inside a per-contract context. The
 * context calls startTable once, then parses each input buffer, then at the contract's end calls
 * finish once and then endTable. When the handler reports output ready, process returns
 * OUTPUT_COMPLETE so the conveyor sends the bucket and calls process again on the same input. The
 * handler is created per context and linked back to it, so it can reach the contract and capacity.
 */
package uk.ac.ox.well.t2d.async.parser;

import java.nio.CharBuffer;

import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.ProcessingContext;
import uk.ac.ox.well.t2d.async.ProcessingResult;
import uk.ac.ox.well.t2d.async.io.BufferConfigurable;
import uk.ac.ox.well.t2d.async.processors.AbstractConveyor;

/**
 * Parses the text of each contract as one table, handing its cells to the handler. The handler
 * fills the output buckets; one goes on whenever the handler says it is ready, and the last at the
 * end of the table.
 */
public abstract class TableParser<PO> extends AbstractConveyor<TableParser.TableParsingContext<PO>, CharBuffer, PO>
        implements BufferConfigurable {

    /**
     * Default 1 << 16 = 65536, passed to each new context.
     */
    protected int bufferCapacity = 1 << 16;

    protected TableParsingLogic newLogic() {
        return new CsvParsingLogic();
    }

    protected abstract TableCellHandler newHandler();

    public void setBufferCapacity(int i) {
        bufferCapacity = i;
    }

    protected TableParsingContext<PO> newContext() {
        TableParsingLogic logic = newLogic();
        logic.setHandler(newHandler());
        // A new logic and handler for every context, so no parsing state is shared between
        // contracts.
        return new TableParsingContext<PO>(logic, bufferCapacity);
    }

    public static class TableParsingContext<PO> extends ProcessingContext<CharBuffer, PO> {
        protected final TableParsingLogic logic;
        protected final int bufferCapacity;
        protected boolean started = false;
        protected boolean finished = false;

        public TableParsingContext(TableParsingLogic tpl, int capacity) {
            logic = tpl;
            bufferCapacity = capacity;
            // Links the handler back to this context so it can reach the contract and the
            // capacity.
            logic.getHandler().setContext(this);
        }

        public TableParsingLogic getLogic() {
            return logic;
        }

        public int getBufferCapacity() {
            return bufferCapacity;
        }

        public void clear() {
            started = false;
            finished = false;
            logic.clear();
        }

        public ProcessingResult process() throws Exception {
            Bucket<PO> po = getPayloadOut();
            if (!started) {
                started = true;
                // started is set first, so the repeat call that follows a ready start goes
                // straight on to parsing.
                if (logic.getHandler().startTable(po)) {
                    return ProcessingResult.OUTPUT_COMPLETE;
                }
            }
            CharBuffer in = getPayloadIn().getPayload();
            // When parse returns true, the buffer keeps its unread chars, and the next call
            // resumes at its position.
            if (null != in && logic.parse(in, po)) {
                return ProcessingResult.OUTPUT_COMPLETE;
            }
            if (!isEndOfContract()) {
                // Input used up before the contract's end: the output bucket stays open for the
                // next buffer.
                return ProcessingResult.INPUT_COMPLETE;
            }
            if (!finished) {
                // finished is set first, so the next call after finish's output goes on to
                // endTable rather than to finish again.
                finished = true;
                if (logic.finish(po)) {
                    return ProcessingResult.OUTPUT_COMPLETE;
                }
            }
            // BOTH_COMPLETE makes the conveyor send this last bucket with the contract's end flag.
            return logic.getHandler().endTable(po) ? ProcessingResult.OUTPUT_COMPLETE : ProcessingResult.BOTH_COMPLETE;
        }
    }
}
