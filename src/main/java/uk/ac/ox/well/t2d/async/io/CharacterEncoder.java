/*
 * Turns each incoming char buffer into one UTF-8 byte buffer, giving one output per input and
 * keeping no state between calls.
 */
package uk.ac.ox.well.t2d.async.io;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;

import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.ProcessingContext;
import uk.ac.ox.well.t2d.async.ProcessingResult;
import uk.ac.ox.well.t2d.async.processors.AbstractConveyor;

/**
 * Encodes char buffers as UTF-8 bytes, leaving the input buffer as it was.
 */
public class CharacterEncoder extends AbstractConveyor<CharacterEncoder.Context, CharBuffer, ByteBuffer> {

    protected Context newContext() {
        return new Context();
    }

    public class Context extends ProcessingContext<CharBuffer, ByteBuffer> {
        public ProcessingResult process(CharBuffer pi, Bucket<ByteBuffer> po, boolean endOfContract) {
            // Encoding a duplicate leaves the input's position untouched, and a null payload
            // yields an empty byte buffer so that an output is still sent.
            po.setPayload(null == pi ? ByteBuffer.allocate(0) : StandardCharsets.UTF_8.encode(pi.duplicate()));
            return ProcessingResult.BOTH_COMPLETE;
        }
    }
}
