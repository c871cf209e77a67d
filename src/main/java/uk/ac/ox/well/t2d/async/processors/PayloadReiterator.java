package uk.ac.ox.well.t2d.async.processors;

import java.nio.CharBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import uk.ac.ox.well.t2d.async.BasicProcessor;
import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.Contract;
import uk.ac.ox.well.t2d.async.contracts.BasicContract;

/**
 * Keeps a contract's input buffers and, at its end, sends them on under a pass sub-contract; again
 * under a new pass sub-contract for as long as the pass reads PayloadReiterator.COMPLETE as FALSE.
 */
public class PayloadReiterator extends BasicProcessor {
    public static final String COMPLETE_KEY = "PayloadReiterator.COMPLETE";

    protected Map<Contract, List<CharBuffer>> kept = new HashMap<Contract, List<CharBuffer>>();

    public void consume(Contract c, Bucket bin, boolean endOfInput) {
        List<CharBuffer> l = kept.get(c);
        if (null == l) {
            l = new ArrayList<CharBuffer>();
            kept.put(c, l);
        }
        if (null != bin.getPayload()) {
            l.add((CharBuffer) bin.getPayload());
        }
        if (!endOfInput) {
            return;
        }
        kept.remove(c);
        Contract pass;
        do {
            pass = new BasicContract(c);
            c.addSubContract(pass);
            for (int i = 0; i < l.size() || i == 0; i++) {
                BucketBase<CharBuffer> bb = new BucketBase<CharBuffer>();
                bb.setPayload(l.isEmpty() ? null : l.get(i).duplicate());
                p.consume(pass, bb, i + 1 >= l.size());
            }
        } while (Boolean.FALSE.equals(pass.get(COMPLETE_KEY)));
    }
}
