package uk.ac.ox.well.t2d.async.genotype.clusterplot;

import uk.ac.ox.well.t2d.async.taqman.rig.SeriesBlock;

/**
 * A series block with a subContract flag. For a file writer block the flag says whether each
 * contract writes its own file (true) or sub-contracts append to the file their path names (false).
 */
public class SubSection extends SeriesBlock {
    protected boolean subContract;

    public SubSection() {
        this(true);
    }

    public SubSection(boolean subContract) {
        this.subContract = subContract;
    }

    public SubSection setSubContract(boolean b) {
        subContract = b;
        return this;
    }

    public boolean isSubContract() {
        return subContract;
    }
}
