/*
 * Splits a stream of text buffers into chunks of linesPerChunk lines, giving each chunk an index
 * and the number of records before it. A chunk cut across buffers comes as several subsequences
 * with the same index, and only the last has endOfChunk set. Counts and the open-line flag carry
 * across scan calls until initialize resets them.
 */
package uk.ac.ox.well.t2d.async.parser.csv;

import java.nio.CharBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Cuts text into chunks of a number of lines. A record is a line; a last line without a line end
 * counts at the end of input.
 */
public class SplitterChunker {
    protected final int linesPerChunk;
    protected int chunkIndex;
    protected int linesInChunk;
    protected long chunkStart;
    protected long totalRecords;
    protected long totalChars;
    /**
     * Whether the last char scanned was not a newline; kept across calls so that an empty last
     * buffer still counts a trailing line.
     */
    protected boolean lineOpen;

    public SplitterChunker(int linesPerChunk) {
        this.linesPerChunk = linesPerChunk;
        initialize();
    }

    public void initialize() {
        chunkIndex = 0;
        linesInChunk = 0;
        chunkStart = 0;
        totalRecords = 0;
        totalChars = 0;
        lineOpen = false;
    }

    public List<ChunkSubsequence> scan(CharBuffer cb, boolean endOfInput) {
        char[] array;
        int from;
        if (cb.hasArray()) {
            array = cb.array();
            from = cb.arrayOffset() + cb.position();
        } else {
            // With no backing array the chars are copied, so subsequence offsets then count from 0
            // of the copy.
            array = cb.duplicate().toString().toCharArray();
            from = 0;
        }
        int to = from + cb.remaining();
        totalChars += to - from;
        List<ChunkSubsequence> chunks = new ArrayList<ChunkSubsequence>();
        int start = from;
        for (int i = from; i < to; i++) {
            lineOpen = '\n' != array[i];
            if (lineOpen) {
                continue;
            }
            totalRecords++;
            // With linesPerChunk 2 and "a\nb\nc" at end of input: "a\nb\n" becomes chunk 0 (offset
            // 0, length 4, records before 0, ended), "c" becomes chunk 1 (records before 2,
            // ended), and the record total is 3.
            if (++linesInChunk == linesPerChunk) {
                chunks.add(new ChunkSubsequence(array, start, i + 1 - start, chunkIndex, chunkStart, true));
                start = i + 1;
                chunkIndex++;
                linesInChunk = 0;
                chunkStart = totalRecords;
            }
        }
        // A last line with no newline counts as a record only at end of input.
        if (endOfInput && lineOpen) {
            totalRecords++;
        }
        // Leftover text goes on as an unfinished part of the current chunk; at end of input with
        // nothing else sent, an empty subsequence is sent to close the chunk.
        if (start < to || (endOfInput && chunks.isEmpty())) {
            chunks.add(new ChunkSubsequence(array, start, to - start, chunkIndex, chunkStart, endOfInput));
        }
        return chunks;
    }

    public long getTotalRecordCount() {
        return totalRecords;
    }

    public long getTotalCharCount() {
        return totalChars;
    }
}
