/*
 * Writes the elements of incoming lists as text into character buffers, each element followed by
 * the separator. For every contract, process is called repeatedly: it latches onto a list, walks
 * it by currentIndex, and pushes each entry through a CharSequenceRegulator into the output
 * buffer. Text that does not fit stays in the regulator and is flushed first on the next call, so
 * one entry may span two buffers. Buffer size is set through setBufferCapacity.
 */
package uk.ac.ox.well.t2d.async.parser;

import java.nio.CharBuffer;
import java.util.List;

import uk.ac.ox.well.t2d.async.ProcessingContext;
import uk.ac.ox.well.t2d.async.ProcessingResult;
import uk.ac.ox.well.t2d.async.io.BufferConfigurable;
import uk.ac.ox.well.t2d.async.io.CharBufferFactory;
import uk.ac.ox.well.t2d.async.processors.AbstractConveyor;

public class ListWriter<PI> extends AbstractConveyor<ListWriter.ListWriterContext<PI>, List<PI>, CharBuffer> implements BufferConfigurable {

    /**
     * Copied into each context when the context is created, so a later change affects only
     * contexts made afterwards.
     */
    protected String separator = "\n";

    public ListWriter() {
        setPayloadManager(new CharBufferFactory());
    }

    protected ListWriterContext newContext() {
        ListWriterContext cxt = new ListWriterContext();
        cxt.setSeparator(separator);
        return cxt;
    }

    public static class ListWriterContext<PI> extends ProcessingContext<List<PI>, CharBuffer> {
        String separator;
        CharSequenceRegulator reg = new CharSequenceRegulator();
        List currentList;
        int currentIndex;

        public void setSeparator(String s) {
            separator = s;
        }

        @Override
        public void clear() {
            super.clear();
            resetBuffers();
        }

        public void resetBuffers() {
            reg.clear();
            currentList = null;
            currentIndex = 0;
        }


        /**
         * get a string representation of o
         */
        protected String toString(Object o) {
            return o.toString();
        }

        /**
         * The first call for a list latches it in currentList. Later calls resume at currentIndex
         * and ignore pi until the whole list has been written and resetBuffers clears it.
         */
        public ProcessingResult process(List pi, CharBuffer po, boolean endOfContract) {
            if (null == currentList) {
                currentList = pi;
                currentIndex = 0;
            }
            // Text left over from the previous call goes out first so that entries stay in order.
            // If it still does not fit, po goes on full, flipped like any output.
            if (reg.hasRemaining()) {
                if (! reg.flush(po)) {
                    // can't finish flushing out complete record.
                    po.flip();
                    return ProcessingResult.OUTPUT_COMPLETE;
                }
            }

            while (currentIndex < currentList.size()) {
                Object o = currentList.get(currentIndex);
                String str = toString(o);
                reg.append(str);
                reg.append(separator);
                currentIndex++;
                if (! reg.flush(po)) {
                    // have reached end of po
                    break;
                }
            }
            // The outcome depends on three things: whether every entry has been consumed, whether
            // po is full, and whether text is still held in the regulator. For example, a consumed
            // list with a full po and leftover text returns OUTPUT_COMPLETE, so the rest goes into
            // the next buffer.
            boolean piFini = currentIndex >= currentList.size();
            boolean poFini = ! po.hasRemaining();
            if (piFini && poFini && ! reg.hasRemaining()) {
                resetBuffers();
                po.flip();
                return ProcessingResult.BOTH_COMPLETE;
            }
            if (piFini && poFini && reg.hasRemaining()) {
                po.flip();
                return ProcessingResult.OUTPUT_COMPLETE;
            }
            if (piFini && endOfContract) {
                resetBuffers();
                po.flip();
                return ProcessingResult.BOTH_COMPLETE;
            }
            if (! piFini && poFini) {
                po.flip();
                return ProcessingResult.OUTPUT_COMPLETE;
            }
            // po is not flipped here, so it stays in write mode and the next list's text continues
            // in the same buffer.
            if (piFini && ! poFini) {
                // endOfContract is false.
                resetBuffers();
                return ProcessingResult.INPUT_COMPLETE;
            }

            // Reached only when entries remain and po still has room.
            getContract().getLogger().warn("UNEXPECTED STATE: PI && PO have remaining");
            return ProcessingResult.FAILURE;
        }
    }

    public CharBufferFactory getPayloadFactory() { return (CharBufferFactory) payloadManager; }

    public void setBufferCapacity(int i) {
        getPayloadFactory().setCapacity(i);

    }
}
