/*
 * Cluster plot that newClusterPlot returns for any scale other than AFFY or BIRDSEED; it
 * multiplies both X and Y by 1000.
 */
package uk.ac.ox.well.t2d.async.genotype.clusterplot.plot;

public class IlluminaClusterPlot extends ClusterPlot {

    @Override
    public String getScaleLabel() {
        return "Illumina GenCall";
    }

    @Override
    public float scaleX(float x) {
        // For example, an x of 0.5 becomes 500.
        return x * 1000;
    }

    @Override
    public float scaleY(float y) {
        return y * 1000;
    }

}
