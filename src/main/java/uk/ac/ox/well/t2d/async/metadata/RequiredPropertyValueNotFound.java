package uk.ac.ox.well.t2d.async.metadata;

/**
 * A property that a processor requires is not on the contract.
 */
public class RequiredPropertyValueNotFound extends RuntimeException {
    public RequiredPropertyValueNotFound(String key) {
        super("Required property value not found: " + key);
    }
}
