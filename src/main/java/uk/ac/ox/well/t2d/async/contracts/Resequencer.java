package uk.ac.ox.well.t2d.async.contracts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import uk.ac.ox.well.t2d.async.BasicProcessor;
import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.Contract;

/**
 * Releases the siblings of a group in index order. Buckets of a sibling that comes early are held
 * until every sibling before it has ended. Other contracts pass unchanged.
 */
public class Resequencer extends BasicProcessor {
    protected Map<ContractGroup, Integer> next = new HashMap<ContractGroup, Integer>();
    protected Map<ContractGroup.SiblingContract, List<Object[]>> held = new HashMap<ContractGroup.SiblingContract, List<Object[]>>();

    public void consume(Contract c, Bucket bin, boolean endOfInput) {
        if (!(c instanceof ContractGroup.SiblingContract)) {
            p.consume(c, bin, endOfInput);
            return;
        }
        ContractGroup.SiblingContract sc = (ContractGroup.SiblingContract) c;
        ContractGroup group = sc.getGroup();
        Integer n = next.get(group);
        if (sc.getIndex() != (null == n ? 0 : n)) {
            List<Object[]> l = held.get(sc);
            if (null == l) {
                l = new ArrayList<Object[]>();
                held.put(sc, l);
            }
            l.add(new Object[] {bin, endOfInput});
            return;
        }
        p.consume(sc, bin, endOfInput);
        if (endOfInput) {
            release(group, sc.getIndex() + 1, sc.isLast());
        }
    }

    /**
     * Moves the group on to sibling index, sending what that sibling has waiting.
     */
    protected void release(ContractGroup group, int index, boolean last) {
        if (last) {
            next.remove(group);
            return;
        }
        next.put(group, index);
        for (ContractGroup.SiblingContract sc : new ArrayList<ContractGroup.SiblingContract>(held.keySet())) {
            if (sc.getGroup() == group && sc.getIndex() == index) {
                for (Object[] cmd : held.remove(sc)) {
                    consume(sc, (Bucket) cmd[0], (Boolean) cmd[1]);
                }
                return;
            }
        }
    }
}
