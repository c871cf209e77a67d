/*
 * Tallies the bytes of every bucket passing through, keeping the running total on the contract,
 * then hands the bucket on unchanged.
 */
package uk.ac.ox.well.t2d.async.gzip.index;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicLong;

import uk.ac.ox.well.t2d.async.BasicProcessor;
import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.Contract;

/**
 * Counts the bytes that pass under each contract into an AtomicLong on the contract, under
 * StreamLengthCalculator.Length.
 */
public class BufferCounter extends BasicProcessor {
    public static final String LENGTH_KEY = "StreamLengthCalculator.Length";

    public void consume(Contract c, Bucket bin, boolean endOfInput) {
        // get also searches super contracts, so a sub-contract adds to a counter its parent
        // already holds instead of starting its own.
        AtomicLong length = (AtomicLong) c.get(LENGTH_KEY);
        if (null == length) {
            length = new AtomicLong();
            c.put(LENGTH_KEY, length);
        }
        ByteBuffer bb = (ByteBuffer) bin.getPayload();
        if (null != bb) {
            length.addAndGet(bb.remaining());
        }
        p.consume(c, bin, endOfInput);
    }
}
