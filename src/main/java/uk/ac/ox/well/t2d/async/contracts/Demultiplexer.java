package uk.ac.ox.well.t2d.async.contracts;

import uk.ac.ox.well.t2d.async.BasicProcessor;
import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.Contract;

/**
 * Sends a sibling's buckets on under its super contract. The end of input goes on only with the
 * end of the last sibling. Other contracts pass unchanged.
 */
public class Demultiplexer extends BasicProcessor {
    public void consume(Contract c, Bucket bin, boolean endOfInput) {
        if (c instanceof ContractGroup.SiblingContract) {
            ContractGroup.SiblingContract sc = (ContractGroup.SiblingContract) c;
            p.consume(sc.getSuperContract(), bin, endOfInput && sc.isLast());
        } else {
            p.consume(c, bin, endOfInput);
        }
    }
}
