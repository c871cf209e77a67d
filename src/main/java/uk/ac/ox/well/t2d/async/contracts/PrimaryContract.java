package uk.ac.ox.well.t2d.async.contracts;

import uk.ac.ox.well.t2d.async.Contract;

/**
 * The contract a run starts with. It is its own super contract.
 */
public class PrimaryContract extends BasicContract {
    public PrimaryContract() {
        super(null);
    }

    public Contract getSuperContract() {
        return this;
    }
}
