/*
 * Holds one payload and, when built with a payload manager, gives the payload back to that manager
 * on recycle, then drops it so a repeat recycle passes nothing back.
 */
package uk.ac.ox.well.t2d.async.processors;

import uk.ac.ox.well.t2d.async.Bucket;

public class BucketBase<T> implements Bucket<T> {
    protected T payload;
    protected PayloadManager<T> manager;

    public BucketBase() {
    }

    public BucketBase(PayloadManager<T> pm, T t) {
        manager = pm;
        payload = t;
    }

    public T getPayload() {
        return payload;
    }

    public void setPayload(T t) {
        payload = t;
    }

    public void recycle() {
        if (null != manager && null != payload) {
            manager.recycle(payload);
        }
        payload = null;
    }
}
