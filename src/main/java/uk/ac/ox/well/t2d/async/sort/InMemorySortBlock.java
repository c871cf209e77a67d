/*
 * Assembles a sort pipeline in series: lists are sorted in parallel, then merged in pairs
 * repeatedly until one list remains.
 */
package uk.ac.ox.well.t2d.async.sort;

import uk.ac.ox.well.t2d.async.BasicProcessor;
import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.Contract;
import uk.ac.ox.well.t2d.async.contracts.Demultiplexer;
import uk.ac.ox.well.t2d.async.contracts.ParallelMultiplexer;
import uk.ac.ox.well.t2d.async.taqman.rig.SeriesBlock;

public class InMemorySortBlock extends SeriesBlock {

    protected ListSorter sorter = new ListSorter();
    protected InMemoryListMergeLooper looper = new InMemoryListMergeLooper();
    protected InMemoryListMerger merger = new InMemoryListMerger();


    /**
     * The merger and the sorter share one comparator, so merged order matches sorted order.
     */
    public InMemorySortBlock setComparator(SmartArrayComparator sac) {
        merger.setComparator(sac);
        sorter.setComparator(sac);
        return this;
    }

    public void commence() {
        super.addProcessor(new ParallelMultiplexer());
        super.addProcessor(sorter);
        super.addProcessor(new Demultiplexer());
        super.addProcessor(looper);
        looper.setMerger(merger);
        // The merger feeds back into the looper, which closes the loop of repeated merge passes.
        merger.setProcessor(looper);
        super.addProcessor(new LoopInSourcer());
        super.commence();
        // The merger is not added to the series, so it is configured and started separately, after
        // the block.
        configure(merger);
        merger.commence();

    }

    /**
     * Replaces a LooperContract with its super contract, so the next stage sees the original
     * contract.
     */
    public static class LoopInSourcer extends BasicProcessor {
        public void consume(Contract c, Bucket bin, boolean endOfInput) {
            if (c instanceof LooperContract) {
                getProcessor().consume(c.getSuperContract(), bin, endOfInput);
            } else {
                getProcessor().consume(c, bin, endOfInput);
            }
        }
    }
}
