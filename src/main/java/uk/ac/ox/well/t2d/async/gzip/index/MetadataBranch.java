package uk.ac.ox.well.t2d.async.gzip.index;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import uk.ac.ox.well.t2d.async.BasicProcessor;
import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.Contract;
import uk.ac.ox.well.t2d.async.Processor;
import uk.ac.ox.well.t2d.async.contracts.ContractGroup;
import uk.ac.ox.well.t2d.async.processors.BucketBase;

/**
 * Data passes on. The properties of each ended sibling, as seen from it, go as a map into a list
 * for its super contract, which is sent to the metadata processor maxSize maps at a time; the
 * batch with the last sibling's map carries the end of input.
 */
public class MetadataBranch extends BasicProcessor {
    protected int maxSize = 100;
    protected Processor metadataProcessor;
    protected Map<Contract, List<Map<String, Object>>> batches = new HashMap<Contract, List<Map<String, Object>>>();

    public MetadataBranch setMaxSize(int i) {
        maxSize = i;
        return this;
    }

    public MetadataBranch setMetadataProcessor(Processor mp) {
        metadataProcessor = mp;
        return this;
    }

    public void consume(Contract c, Bucket bin, boolean endOfInput) {
        p.consume(c, bin, endOfInput);
        if (!endOfInput || !(c instanceof ContractGroup.SiblingContract)) {
            return;
        }
        boolean last = ((ContractGroup.SiblingContract) c).isLast();
        Contract sc = c.getSuperContract();
        List<Map<String, Object>> batch = batches.get(sc);
        if (null == batch) {
            batch = new ArrayList<Map<String, Object>>();
            batches.put(sc, batch);
        }
        batch.add(c.getProperties());
        if (last || batch.size() >= maxSize) {
            batches.remove(sc);
            BucketBase<List> bb = new BucketBase<List>();
            bb.setPayload(batch);
            metadataProcessor.consume(sc, bb, last);
        }
    }
}
