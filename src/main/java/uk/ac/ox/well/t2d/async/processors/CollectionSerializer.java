package uk.ac.ox.well.t2d.async.processors;

import java.util.Collection;
import java.util.Iterator;

import uk.ac.ox.well.t2d.async.BasicProcessor;
import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.Contract;

/**
 * Sends each element of a collection on in its own bucket; the last one carries the end of input.
 */
public class CollectionSerializer extends BasicProcessor {
    public void consume(Contract c, Bucket bin, boolean endOfInput) {
        for (Iterator it = ((Collection) bin.getPayload()).iterator(); it.hasNext();) {
            BucketBase bb = new BucketBase();
            bb.setPayload(it.next());
            p.consume(c, bb, endOfInput && !it.hasNext());
        }
    }
}
