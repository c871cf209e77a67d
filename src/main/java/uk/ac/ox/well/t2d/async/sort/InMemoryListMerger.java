package uk.ac.ox.well.t2d.async.sort;

import java.util.ArrayList;
import java.util.List;

import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.ProcessingContext;
import uk.ac.ox.well.t2d.async.ProcessingResult;
import uk.ac.ox.well.t2d.async.processors.AbstractConveyor;

/**
 * Merges a pair of sorted lists into one sorted list. Slot 1 may be null; slot 0 then goes on as
 * it is.
 */
public class InMemoryListMerger extends AbstractConveyor<InMemoryListMerger.Context, List[], List> {

    protected SmartArrayComparator comp;

    public InMemoryListMerger setComparator(SmartArrayComparator sac) {
        comp = sac;
        return this;
    }

    protected Context newContext() {
        return new Context();
    }

    public class Context extends ProcessingContext<List[], List> {
        public ProcessingResult process(List[] pi, Bucket<List> po, boolean endOfContract) {
            po.setPayload(null == pi[1] ? pi[0] : merge(pi[0], pi[1]));
            return ProcessingResult.BOTH_COMPLETE;
        }
    }

    public List merge(List a, List b) {
        List out = new ArrayList(a.size() + b.size());
        int i = 0, j = 0;
        while (i < a.size() && j < b.size()) {
            // Taking from a on ties keeps equal elements in their list order.
            if (comp.compare(b.get(j), a.get(i)) < 0) {
                out.add(b.get(j++));
            } else {
                out.add(a.get(i++));
            }
        }
        out.addAll(a.subList(i, a.size()));
        out.addAll(b.subList(j, b.size()));
        return out;
    }
}
