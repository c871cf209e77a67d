/*
 * Hands out collection payloads, taking a spare recycled one first and making a new one only when
 * no spare is left.
 */
package uk.ac.ox.well.t2d.async.contracts;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import uk.ac.ox.well.t2d.async.processors.PayloadManager;

/**
 * Makes collection payloads. With reuse on, the collection of an explicitly recycled bucket is
 * cleared and handed out again.
 */
public abstract class CollectionFactory<T extends Collection> extends PayloadManager<T> {
    protected boolean reuse = true;
    protected LinkedList<T> spare = new LinkedList<T>();

    public CollectionFactory<T> setReuse(boolean b) {
        reuse = b;
        return this;
    }

    protected T newPayload() {
        return spare.isEmpty() ? newCollection() : spare.removeFirst();
    }

    protected abstract T newCollection();

    public void recycle(T payload) {
        // With reuse off the payload is simply dropped and the next request makes a fresh
        // collection; with it on, clearing here means a reused collection always starts empty.
        if (reuse) {
            payload.clear();
            spare.add(payload);
        }
    }

    public static class ListFactory extends CollectionFactory<List> {
        protected List newCollection() {
            return new ArrayList();
        }
    }
}
