package uk.ac.ox.well.t2d.async.processors;

import uk.ac.ox.well.t2d.async.Bucket;

/**
 * Makes the output buckets of a conveyor, each with a new payload.
 */
public abstract class PayloadManager<T> {

    public Bucket<T> newBucket() {
        return new BucketBase<T>(this, newPayload());
    }

    protected abstract T newPayload();

    /**
     * Takes back the payload of a bucket that was recycled explicitly.
     */
    public void recycle(T payload) {
    }
}
