/*
 * Turns one major's genotype calls and XY signals into a list of scaled points and then a
 * fixed-size RGB image. The setters must supply the id, the minor list, and the allele and XY
 * rows, indexed alike, before initialize(). initialize() classifies each sample, keeps the points
 * to plot and calls draw(); subclasses choose the axis scaling and the label.
 */
package uk.ac.ox.well.t2d.async.genotype.clusterplot.plot;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import uk.ac.ox.well.t2d.async.ped.BedConstants;

/**
 * A scatter plot of the XY values of one major, coloured by genotype call. initialize() scales the
 * points and draws the image, titled with the id (and, with a .bim row as major, its chromosome and
 * position) and "AT Scale: " with the scale label.
 */
public abstract class ClusterPlot {
    /**
     * These values double as indexes into COLOURS, so their order must match it.
     */
    public static final int NO_CALL = 0, HOM_A = 1, HET = 2, HOM_B = 3;
    protected static final Color[] COLOURS = {Color.GRAY, Color.RED, Color.GREEN.darker(), Color.BLUE};
    /**
     * Image width and height in pixels, and the blank border round the plotting frame.
     */
    protected static final int SIZE = 400, MARGIN = 40;

    protected String id;
    protected Object major;
    protected Object metadata;
    protected BedConstants.Order order;
    protected List<String> minorIdx;
    protected String[] alleleData;
    protected String[] xyData;
    protected boolean plotExcluded;
    /** Each point: scaled x, scaled y, genotype. */
    protected List<float[]> points = new ArrayList<float[]>();
    protected BufferedImage image;

    public abstract String getScaleLabel();

    public abstract float scaleX(float x);

    public abstract float scaleY(float y);

    public void initialize() {
        String alleleA = null;
        // Nothing is plotted when no XY rows were set; otherwise each minor index i reads row i of
        // both arrays.
        for (int i = 0; null != xyData && i < minorIdx.size(); i++) {
            String[] call = alleleData[i].trim().split("\\s+");
            int genotype = NO_CALL;
            if (2 == call.length && !"0".equals(call[0]) && !"0".equals(call[1])) {
                // The first allele of the first called sample fixes which homozygote is A: with
                // calls A A, A G, G G, alleleA is A and the samples become HOM_A, HET and HOM_B.
                alleleA = null == alleleA ? call[0] : alleleA;
                genotype = call[0].equals(call[1]) ? (alleleA.equals(call[0]) ? HOM_A : HOM_B) : HET;
            }
            // Uncalled samples, including those with a 0 allele or without exactly two fields, are
            // dropped unless plotExcluded is set.
            if (NO_CALL != genotype || plotExcluded) {
                String[] xy = xyData[i].trim().split("\\s+");
                points.add(new float[] {scaleX(Float.parseFloat(xy[0])), scaleY(Float.parseFloat(xy[1])), genotype});
            }
        }
        draw();
    }

    protected void draw() {
        image = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, SIZE, SIZE);
        g.setColor(Color.BLACK);
        String title = id;
        if (major instanceof String[] && BedConstants.Order.SNP_MAJOR.equals(order)) {
            title += "  chr " + ((String[]) major)[0] + " : " + ((String[]) major)[3];
        }
        g.drawString(title, MARGIN, 20);
        g.drawString("AT Scale: " + getScaleLabel(), MARGIN, SIZE - 10);
        g.drawRect(MARGIN, MARGIN, SIZE - 2 * MARGIN, SIZE - 2 * MARGIN);
        // Starting at 1 keeps each divisor at least 1, so points that all lie below 1 are not
        // stretched across the frame.
        float maxX = 1, maxY = 1;
        for (float[] p : points) {
            maxX = Math.max(maxX, p[0]);
            maxY = Math.max(maxY, p[1]);
        }
        int span = SIZE - 2 * MARGIN;
        for (float[] p : points) {
            g.setColor(COLOURS[(int) p[2]]);
            // Negative values clamp to the axis. With span 320, x 50 and maxX 100, the dot's left
            // edge is 40 + 160 - 4 = 196; the -4 centres the 8-pixel dot.
            g.fillOval(MARGIN + (int) (span * Math.max(0, p[0]) / maxX) - 4, SIZE - MARGIN - (int) (span * Math.max(0, p[1]) / maxY) - 4, 8, 8);
        }
        g.dispose();
    }

    public List<float[]> getPoints() {
        return points;
    }

    public BufferedImage getImage() {
        return image;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setMajor(Object major) {
        this.major = major;
    }

    public void setMetadata(Object metadata) {
        this.metadata = metadata;
    }

    public void setOrder(BedConstants.Order order) {
        this.order = order;
    }

    public void setMinorIdx(List<String> minorIdx) {
        this.minorIdx = minorIdx;
    }

    public void setAlleleData(String[] alleleData) {
        this.alleleData = alleleData;
    }

    public void setXyData(String[] xyData) {
        this.xyData = xyData;
    }

    public void setPlotExcluded(boolean plotExcluded) {
        this.plotExcluded = plotExcluded;
    }
}
