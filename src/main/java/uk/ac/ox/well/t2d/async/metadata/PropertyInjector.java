/*
 * Sets one fixed key and value on every contract that passes, overwriting any earlier value, then
 * forwards the bucket unchanged.
 */
package uk.ac.ox.well.t2d.async.metadata;

import uk.ac.ox.well.t2d.async.BasicProcessor;
import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.Contract;

/**
 * Puts one property on each contract that passes.
 */
public class PropertyInjector extends BasicProcessor {
    protected String key;
    protected Object value;

    public PropertyInjector setKey(String k) {
        key = k;
        return this;
    }

    public PropertyInjector setValue(Object v) {
        value = v;
        return this;
    }

    public void consume(Contract c, Bucket bin, boolean endOfInput) {
        // Set before forwarding, so processors further on already see the property.
        c.put(key, value);
        p.consume(c, bin, endOfInput);
    }
}
