package uk.ac.ox.well.t2d.async.contracts;

import uk.ac.ox.well.t2d.async.Contract;

/**
 * Makes numbered sibling sub-contracts of one parent. The sibling made last, or marked by
 * setFinalize, is the last one of the group.
 */
public class ContractGroup {
    protected final Contract parent;
    protected int count = 0;
    protected SiblingContract newest;

    public ContractGroup(Contract parent) {
        this.parent = parent;
    }

    public SiblingContract newContract(boolean last) {
        newest = new SiblingContract(this, count++, last);
        return newest;
    }

    /**
     * Makes the newest sibling the last one.
     */
    public void setFinalize() {
        newest.last = true;
    }

    public static class SiblingContract extends BasicContract {
        protected final ContractGroup group;
        protected final int index;
        protected boolean last;

        SiblingContract(ContractGroup g, int i, boolean isLast) {
            super(g.parent);
            group = g;
            index = i;
            last = isLast;
        }

        public int getIndex() {
            return index;
        }

        public boolean isLast() {
            return last;
        }

        public ContractGroup getGroup() {
            return group;
        }
    }
}
