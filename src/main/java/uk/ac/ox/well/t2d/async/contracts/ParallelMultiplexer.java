package uk.ac.ox.well.t2d.async.contracts;

import java.util.HashMap;
import java.util.Map;

import uk.ac.ox.well.t2d.async.BasicProcessor;
import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.Contract;

/**
 * Sends each bucket on under its own sibling sub-contract, ended at once. The sibling made for the
 * contract's last bucket is the last of the group.
 */
public class ParallelMultiplexer extends BasicProcessor {
    protected Map<Contract, ContractGroup> groups = new HashMap<Contract, ContractGroup>();

    public void consume(Contract c, Bucket bin, boolean endOfInput) {
        ContractGroup group = groups.get(c);
        if (null == group) {
            group = new ContractGroup(c);
            groups.put(c, group);
        }
        if (endOfInput) {
            groups.remove(c);
        }
        p.consume(group.newContract(endOfInput), bin, true);
    }
}
