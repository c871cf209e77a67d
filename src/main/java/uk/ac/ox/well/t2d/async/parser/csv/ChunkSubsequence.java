package uk.ac.ox.well.t2d.async.parser.csv;

/**
 * A run of chars of one chunk within an input array. A chunk cut across input buffers comes as
 * several subsequences with the same chunk index; only the last one ends the chunk.
 */
public class ChunkSubsequence {
    protected final char[] array;
    protected final int offset;
    protected final int length;
    protected final int chunkIndex;
    protected final long recordOffset;
    protected final boolean endOfChunk;

    public ChunkSubsequence(char[] array, int offset, int length, int chunkIndex, long recordOffset, boolean endOfChunk) {
        this.array = array;
        this.offset = offset;
        this.length = length;
        this.chunkIndex = chunkIndex;
        this.recordOffset = recordOffset;
        this.endOfChunk = endOfChunk;
    }

    public char[] getCharArray() {
        return array;
    }

    public int getOffset() {
        return offset;
    }

    public int getLength() {
        return length;
    }

    public int getChunkIndex() {
        return chunkIndex;
    }

    /**
     * The number of records before the chunk's first record.
     */
    public long getRecordOffset() {
        return recordOffset;
    }

    public boolean isEndOfChunk() {
        return endOfChunk;
    }
}
