package uk.ac.ox.well.t2d.async;

/**
 * Carries one payload between processors.
 */
public interface Bucket<T> {
    public T getPayload();

    public void setPayload(T t);

    /**
     * Hands the payload back to the manager that made it, if any, and empties the bucket.
     */
    public void recycle();
}
