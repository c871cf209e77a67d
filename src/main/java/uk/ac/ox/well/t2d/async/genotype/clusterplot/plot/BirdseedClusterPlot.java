package uk.ac.ox.well.t2d.async.genotype.clusterplot.plot;

/**
 * Birdseed signals are plotted as they are.
 */
public class BirdseedClusterPlot extends AffyClusterPlot {

    @Override
    public String getScaleLabel() {
        return "Birdseed";
    }
}
