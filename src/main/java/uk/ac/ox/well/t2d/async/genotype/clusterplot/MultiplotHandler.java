package uk.ac.ox.well.t2d.async.genotype.clusterplot;

import java.util.ArrayList;
import java.util.List;

import uk.ac.ox.well.t2d.async.genotype.matrix.GenotypeMatrixSubset;

/**
 * Gathers several allele matrix subsets, each to be plotted against the same XY data.
 */
public class MultiplotHandler {
    protected List<GenotypeMatrixSubset> results = new ArrayList<GenotypeMatrixSubset>();

    public MultiplotHandler add(GenotypeMatrixSubset subset) {
        results.add(subset);
        return this;
    }

    public List<GenotypeMatrixSubset> getResults() {
        return results;
    }
}
