/*
 * Buffers every byte of a contract, then at its end parses the whole file in one go and emits the
 * chosen data set as a single tab-separated line ending in a newline. extract walks a linked chain
 * of data group headers and, within the matching group, a chain of data set headers, each header
 * giving the offset of the next; readRows then decodes the set's column layout and its fixed-width
 * rows.
 */
package uk.ac.ox.well.t2d.async.genotype.affymetrix.tools;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;

import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.ProcessingContext;
import uk.ac.ox.well.t2d.async.ProcessingResult;
import uk.ac.ox.well.t2d.async.processors.AbstractConveyor;

/**
 * Reads a Calvin (Command Console generic) file, gathered from the contract's byte buffers, and
 * writes every value of the named data group's named data set, row after row, on one line
 * separated by tabs.
 */
public class DataSetExtractor extends AbstractConveyor<DataSetExtractor.Context, ByteBuffer, CharBuffer> {
    protected String dataGroupName;
    protected String dataSetName;

    public DataSetExtractor setDataGroupName(String s) {
        dataGroupName = s;
        return this;
    }

    public DataSetExtractor setDataSetName(String s) {
        dataSetName = s;
        return this;
    }

    protected Context newContext() {
        return new Context();
    }

    public class Context extends ProcessingContext<ByteBuffer, CharBuffer> {
        ByteArrayOutputStream content = new ByteArrayOutputStream();

        public ProcessingResult process(ByteBuffer pi, Bucket<CharBuffer> po, boolean endOfContract) {
            if (null != pi) {
                byte[] ba = new byte[pi.remaining()];
                // Copying through a duplicate leaves the input buffer's position unchanged.
                pi.duplicate().get(ba);
                content.write(ba, 0, ba.length);
            }
            // Output is held back until the last bucket, because offsets in the file may point
            // anywhere in it.
            if (!endOfContract) {
                return ProcessingResult.INPUT_COMPLETE;
            }
            po.setPayload(CharBuffer.wrap(extract(ByteBuffer.wrap(content.toByteArray()))));
            return ProcessingResult.BOTH_COMPLETE;
        }
    }

    public String extract(ByteBuffer bb) {
        // Reads use ByteBuffer's default big-endian order; the first byte must equal a fixed
        // marker.
        if (59 != (bb.get(0) & 0xff)) {
            throw new RuntimeException("Not a Calvin generic data file");
        }
        // Absolute reads: the group count is at byte 2, and the offset of the first group header
        // is at byte 6.
        int groups = bb.getInt(2);
        int groupPos = bb.getInt(6);
        // The walk ends after the stated number of groups or at a zero next-group offset,
        // whichever comes first.
        for (int g = 0; g < groups && 0 != groupPos; g++) {
            bb.position(groupPos);
            groupPos = bb.getInt();
            int setPos = bb.getInt();
            int sets = bb.getInt();
            if (!dataGroupName.equals(readWString(bb))) {
                continue;
            }
            // Sets are found by following each header's next-set offset; readWString leaves the
            // buffer just past the name, which is where readRows expects to start.
            for (int s = 0; s < sets; s++) {
                bb.position(setPos);
                int rowPos = bb.getInt();
                setPos = bb.getInt();
                if (dataSetName.equals(readWString(bb))) {
                    return readRows(bb, rowPos);
                }
            }
        }
        throw new RuntimeException("Data set " + dataGroupName + "/" + dataSetName + " not found");
    }

    /**
     * From just after a data set's name: skips its parameters, reads the columns, then the rows.
     */
    protected String readRows(ByteBuffer bb, int rowPos) {
        // Each parameter is a name, a length-prefixed value and a type string, and all three are
        // skipped.
        for (int i = bb.getInt(); i > 0; i--) {
            readWString(bb);
            int valueLength = bb.getInt();
            bb.position(bb.position() + valueLength);
            readWString(bb);
        }
        int columns = bb.getInt();
        byte[] types = new byte[columns];
        int[] sizes = new int[columns];
        for (int i = 0; i < columns; i++) {
            readWString(bb);
            types[i] = bb.get();
            sizes[i] = bb.getInt();
        }
        int rows = bb.getInt();
        // Once the header fields are read, the buffer jumps to the row data at the rowPos given by
        // the set header.
        bb.position(rowPos);
        StringBuilder sb = new StringBuilder();
        for (int r = 0; r < rows; r++) {
            for (int i = 0; i < columns; i++) {
                int start = bb.position();
                // A tab precedes every value but the very first, so all rows run together on one
                // line.
                sb.append(0 == r + i ? "" : "\t").append(readValue(bb, types[i]));
                // Each cell advances by its column's declared size, whatever readValue consumed,
                // which keeps later cells aligned.
                bb.position(start + sizes[i]);
            }
        }
        return sb.append('\n').toString();
    }

    protected Object readValue(ByteBuffer bb, byte type) {
        switch (type) {
            case 0: return bb.get();
            case 1: return bb.get() & 0xff;
            case 2: return bb.getShort();
            case 3: return bb.getShort() & 0xffff;
            case 4: return bb.getInt();
            case 5: return bb.getInt() & 0xffffffffL;
            case 6: return bb.getFloat();
            case 7: {
                byte[] ba = new byte[bb.getInt()];
                bb.get(ba);
                return new String(ba, StandardCharsets.ISO_8859_1);
            }
            case 8: return readWString(bb);
            default: throw new RuntimeException("Unknown column type " + type);
        }
    }

    /**
     * A 4-byte count followed by that many 2-byte chars; a negative count throws from the array
     * allocation.
     */
    protected String readWString(ByteBuffer bb) {
        char[] ca = new char[bb.getInt()];
        for (int i = 0; i < ca.length; i++) {
            ca[i] = bb.getChar();
        }
        return new String(ca);
    }
}
