/*
 * Supplies new heap char buffers, each allocated at the current capacity when a payload is needed.
 */
package uk.ac.ox.well.t2d.async.io;

import java.nio.CharBuffer;

import uk.ac.ox.well.t2d.async.processors.PayloadManager;

/**
 * Makes array-backed char buffers of the set capacity.
 */
public class CharBufferFactory extends PayloadManager<CharBuffer> {
    /**
     * Counted in chars; a change affects only buffers made afterwards.
     */
    protected int capacity = 8192;

    public CharBufferFactory setCapacity(int i) {
        capacity = i;
        return this;
    }

    protected CharBuffer newPayload() {
        return CharBuffer.allocate(capacity);
    }
}
