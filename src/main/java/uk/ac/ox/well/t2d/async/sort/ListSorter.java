/*
 * Sorts each incoming list in place with the set comparator and passes that same list object on as
 * the output payload, reporting input and output complete in one step.
 */
package uk.ac.ox.well.t2d.async.sort;

import java.util.Collections;
import java.util.List;

import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.ProcessingContext;
import uk.ac.ox.well.t2d.async.ProcessingResult;
import uk.ac.ox.well.t2d.async.processors.AbstractConveyor;

/**
 * Sorts each list in place by the comparator and sends it on.
 */
public class ListSorter extends AbstractConveyor<ListSorter.Context, List, List> {

    protected SmartArrayComparator comp;

    public ListSorter setComparator(SmartArrayComparator sac) {
        comp = sac;
        return this;
    }

    protected Context newContext() {
        return new Context();
    }

    public class Context extends ProcessingContext<List, List> {
        public ProcessingResult process(List pi, Bucket<List> po, boolean endOfContract) {
            // The sort is stable, so elements the comparator ranks equal keep their input order.
            Collections.sort(pi, comp);
            po.setPayload(pi);
            return ProcessingResult.BOTH_COMPLETE;
        }
    }
}
