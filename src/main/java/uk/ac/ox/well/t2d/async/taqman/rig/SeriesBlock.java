package uk.ac.ox.well.t2d.async.taqman.rig;

import java.util.ArrayList;
import java.util.List;

import uk.ac.ox.well.t2d.async.BasicProcessor;
import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.Contract;
import uk.ac.ox.well.t2d.async.Processor;

/**
 * A block of processors in series. commence() wires each processor to the next and the last one
 * to the block's own processor, as it is when data flows.
 */
public class SeriesBlock extends BasicProcessor {
    protected List<Processor> processors = new ArrayList<Processor>();

    /**
     * Hands on to the block's own processor, so that it may be set after commence().
     */
    protected Processor tail = new BasicProcessor() {
        public void consume(Contract c, Bucket bin, boolean endOfInput) {
            if (null != SeriesBlock.this.p) {
                SeriesBlock.this.p.consume(c, bin, endOfInput);
            }
        }
    };

    public SeriesBlock addProcessor(Processor proc) {
        processors.add(proc);
        return this;
    }

    public void commence() {
        for (int i = 0; i < processors.size(); i++) {
            Processor proc = processors.get(i);
            configure(proc);
            proc.setProcessor(i + 1 < processors.size() ? processors.get(i + 1) : tail);
            proc.commence();
        }
    }

    /**
     * Prepares a processor of this block, in the series or beside it. The synchronous runtime
     * needs nothing more than the wiring; a subclass may prepare its processors here.
     */
    protected void configure(Processor proc) {
    }

    public void consume(Contract c, Bucket bin, boolean endOfInput) {
        (processors.isEmpty() ? tail : processors.get(0)).consume(c, bin, endOfInput);
    }
}
