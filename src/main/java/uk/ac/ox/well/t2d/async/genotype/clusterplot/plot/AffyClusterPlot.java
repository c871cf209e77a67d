/*
 * Labels the plot's scale and passes X and Y through unchanged, so points sit at their raw signal
 * values.
 */
package uk.ac.ox.well.t2d.async.genotype.clusterplot.plot;

/**
 * Affymetrix signals are plotted as they are.
 */
public class AffyClusterPlot extends ClusterPlot {

    @Override
    public String getScaleLabel() {
        return "Affymetrix";
    }

    @Override
    public float scaleX(float x) {
        return x;
    }

    @Override
    public float scaleY(float y) {
        return y;
    }
}
