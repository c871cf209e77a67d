/*
 * Maps a list payload element by element through transform(Object), adding the results to the
 * output list in input order. Every process call reports both input and output complete, so one
 * output list goes on per input list.
 */
package uk.ac.ox.well.t2d.async.parser;

import java.util.List;

import uk.ac.ox.well.t2d.async.Contract;
import uk.ac.ox.well.t2d.async.ProcessingContext;
import uk.ac.ox.well.t2d.async.ProcessingResult;
import uk.ac.ox.well.t2d.async.processors.AbstractConveyor;

/**
 * Transforms each element of a list into the output list.
 */
public abstract class ListTransformer extends AbstractConveyor<ListTransformer.Context, List, List> {

    /**
     * Called once per element, and its result is added as it is.
     */
    public abstract Object transform(Object o);

    public void transform(Contract c, List payloadIn, List payloadOut, boolean endOfContract) {
        for (Object o : payloadIn) {
            payloadOut.add(transform(o));
        }
    }

    protected Context newContext() {
        return new Context();
    }

    public class Context extends ProcessingContext<List, List> {
        public ProcessingResult process(List pi, List po, boolean endOfContract) {
            transform(getContract(), pi, po, endOfContract);
            return ProcessingResult.BOTH_COMPLETE;
        }
    }
}
