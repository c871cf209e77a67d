package uk.ac.ox.well.t2d.async;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A processor that hands what it consumes on to the next processor, p.
 */
public abstract class BasicProcessor implements Processor {
    protected Processor p;
    protected Logger logger = LoggerFactory.getLogger(getClass());

    public void setProcessor(Processor p) {
        this.p = p;
    }

    protected Processor getProcessor() {
        return p;
    }

    public void commence() {
    }
}
