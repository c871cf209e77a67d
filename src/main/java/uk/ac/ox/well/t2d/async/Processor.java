package uk.ac.ox.well.t2d.async;

/**
 * A stage of a pipeline. Buckets arrive under a contract; the last bucket of a contract carries
 * the end of input flag. Processing is synchronous: when consume returns, the work it caused is
 * done.
 */
public interface Processor {
    public void consume(Contract c, Bucket bin, boolean endOfInput);

    public void setProcessor(Processor p);

    /**
     * Called once before data flows.
     */
    public void commence();
}
