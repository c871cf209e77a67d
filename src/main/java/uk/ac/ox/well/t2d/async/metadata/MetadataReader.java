package uk.ac.ox.well.t2d.async.metadata;

import uk.ac.ox.well.t2d.async.BasicProcessor;
import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.Contract;

/**
 * Makes a contract property the payload of each bucket. A required property that is missing stops
 * the run.
 */
public class MetadataReader extends BasicProcessor {
    protected String key;
    protected boolean required = false;

    public MetadataReader setPropertyKey(String k) {
        key = k;
        return this;
    }

    public MetadataReader setIsRequired(boolean b) {
        required = b;
        return this;
    }

    public void consume(Contract c, Bucket bin, boolean endOfInput) {
        Object value = c.get(key);
        if (null == value && required) {
            throw new RequiredPropertyValueNotFound(key);
        }
        bin.setPayload(value);
        p.consume(c, bin, endOfInput);
    }
}
