/*
 * A contract for one pass of a loop, chained to the previous pass, carrying the pass number and an
 * element count.
 */
package uk.ac.ox.well.t2d.async.sort;

import uk.ac.ox.well.t2d.async.Contract;
import uk.ac.ox.well.t2d.async.contracts.BasicContract;

public class LooperContract extends BasicContract {
    protected int looperCount;
    protected int elementCount;
    protected LooperContract previousContract;

    public LooperContract(Contract parent) {
        super(parent);
        looperCount = 1;
        elementCount = 0;
        previousContract = null;
    }

    /**
     * Uses the previous pass's super contract, so every pass hangs off the same original parent;
     * passes count 1, 2, 3 and so on.
     */
    public LooperContract(LooperContract prev) {
        super(prev.getSuperContract());
        previousContract = prev;
        looperCount = prev.looperCount + 1;

    }

    public LooperContract getPreviousContract() {
        return previousContract;
    }

    public int getLooperCount() {
        return looperCount;
    }

    public String toString() {
        return "LooperContract. No:" + looperCount + ", ElementCount: " + elementCount;
    }
}
