package uk.ac.ox.well.t2d.async.processors;

/**
 * Makes buckets with no payload; the processor sets one itself.
 */
public class NullPayloadManager<T> extends PayloadManager<T> {
    protected T newPayload() {
        return null;
    }
}
