/*
 * Tests the stage that turns genotype calls plus XY intensities into per-marker cluster plots. The
 * `plots` helper puts allele data (a matrix, or a MultiplotHandler holding several) and an XY
 * matrix into one PrimaryContract, adds any extra key/value properties, and sends a single final
 * bucket through a ClusterPlotGenerator wired to a Collector. The tests then read the first
 * collected payload as the plot list. They check point coordinates, call classes, scale labels and
 * the handling of no-call samples, and they check the errors raised when the sample order differs
 * or XY data is absent.
 */
package uk.ac.ox.well.t2d.async.genotype;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import uk.ac.ox.well.t2d.async.Collector;
import uk.ac.ox.well.t2d.async.contracts.PrimaryContract;
import uk.ac.ox.well.t2d.async.contracts.Token;
import uk.ac.ox.well.t2d.async.genotype.clusterplot.MultiplotHandler;
import uk.ac.ox.well.t2d.async.genotype.clusterplot.plot.ClusterPlot;
import uk.ac.ox.well.t2d.async.genotype.clusterplot.plot.ClusterPlotGenerator;
import uk.ac.ox.well.t2d.async.genotype.matrix.GenotypeMatrixSubset;
import uk.ac.ox.well.t2d.async.ped.BedConstants;
import uk.ac.ox.well.t2d.async.ped.BedMetadata;
import uk.ac.ox.well.t2d.async.processors.BucketBase;

public class ClusterPlotJobTest {
    static final List<String> SAMPLES = Arrays.asList("S1", "S2", "S3", "S4");

    /**
     * Each row string is tab-separated: the first cell becomes the marker key and the remaining
     * cells are the per-sample values, in the order of `minors`. The LinkedHashMap keeps rows in
     * the order given, and the tests index plots by that position.
     */
    static GenotypeMatrixSubset matrix(List<String> minors, String... rows) {
        Map<String, String[]> m = new LinkedHashMap<String, String[]>();
        for (String row : rows) {
            String[] cells = row.split("\t");
            m.put(cells[0], Arrays.copyOfRange(cells, 1, cells.length));
        }
        return new GenotypeMatrixSubset(BedConstants.Order.SNP_MAJOR, minors, m, null);
    }

    /**
     * Under the default Illumina scale these values come out multiplied by 1000 (rs1 S1 "0.1 0.9"
     * becomes the point 100, 900). Under the Affymetrix scale they stay as given (S4 stays 0.3,
     * 0.3).
     */
    static final GenotypeMatrixSubset XY = matrix(SAMPLES, "rs1\t0.1 0.9\t0.5 0.5\t0.9 0.1\t0.3 0.3",
            "rs2\t1 2\t3 4\t5 6\t7 8");
    /**
     * For rs1 the four samples give hom-A, het, hom-B and no-call ("0 0"). The no-call sample S4
     * is dropped unless excluded points are requested, which is why rs1 has 3 points by default
     * and 4 otherwise.
     */
    static final GenotypeMatrixSubset ALLELES = matrix(SAMPLES, "rs1\tA A\tA G\tG G\t0 0", "rs2\tC C\tC C\t0 0\tC T");

    static List<ClusterPlot> plots(Object alleles, GenotypeMatrixSubset xy, Object... props) {
        ClusterPlotGenerator gen = new ClusterPlotGenerator();
        Collector out = new Collector();
        gen.setProcessor(out);
        PrimaryContract c = new PrimaryContract();
        c.put(ClusterPlotGenerator.ALLELE_DATA_KEY, alleles);
        if (null != xy) {
            c.put(ClusterPlotGenerator.XY_DATA_KEY, xy);
        }
        // Properties are read as key/value pairs, so an odd-length `props` throws
        // ArrayIndexOutOfBoundsException on the missing value.
        for (int i = 0; i < props.length; i += 2) {
            c.put((String) props[i], props[i + 1]);
        }
        BucketBase<Token> b = new BucketBase<Token>();
        b.setPayload(new Token());
        // The end flag is true, so the generator finishes in this one call and its whole output is
        // the first collected payload.
        gen.consume(c, b, true);
        return (List<ClusterPlot>) out.payloads.get(0);
    }

    @Test
    public void plotsEachAlleleMajorScaledAndColouredByCall() {
        // One BIM row is tab-separated and the other space-separated, and both are accepted. The
        // metadata goes in under the literal key string.
        BedMetadata bed = new BedMetadata().addBimRow("7\trs1\t0\t12345\tA\tG").addBimRow("9 rs2 0 777 C T");
        List<ClusterPlot> plots = plots(ALLELES, XY, "BedParsingContext.BedMetadataIn", bed);
        assertEquals(2, plots.size());
        ClusterPlot rs1 = plots.get(0);
        assertEquals("rs1", rs1.getId());
        assertEquals("Illumina GenCall", rs1.getScaleLabel());
        assertEquals(3, rs1.getPoints().size());
        assertArrayEquals(new float[] {100, 900, ClusterPlot.HOM_A}, rs1.getPoints().get(0), 0.01f);
        assertArrayEquals(new float[] {500, 500, ClusterPlot.HET}, rs1.getPoints().get(1), 0.01f);
        assertArrayEquals(new float[] {900, 100, ClusterPlot.HOM_B}, rs1.getPoints().get(2), 0.01f);
        assertEquals(400, rs1.getImage().getWidth());
    }

    @Test
    public void plotExcludedAndScaleRules() {
        // "axiom" selects the Affymetrix label and unscaled coordinates, and "TRUE" turns on
        // plotting of excluded (no-call) samples.
        List<ClusterPlot> plots = plots(ALLELES, XY, ClusterPlotGenerator.PLOT_EXCLUDED_KEY, "TRUE",
                ClusterPlotGenerator.SCALE_KEY, "axiom");
        assertEquals("Affymetrix", plots.get(0).getScaleLabel());
        assertEquals(4, plots.get(0).getPoints().size());
        assertArrayEquals(new float[] {0.3f, 0.3f, ClusterPlot.NO_CALL}, plots.get(0).getPoints().get(3), 0.001f);
        // "yes" does not enable excluded points, so S4 is left out again and rs1 has 3 points.
        assertEquals(3, plots(ALLELES, XY, ClusterPlotGenerator.PLOT_EXCLUDED_KEY, "yes").get(0).getPoints().size());
        assertEquals(ClusterPlotGenerator.Scale.BIRDSEED, ClusterPlotGenerator.parseScale("birdseed"));
        assertEquals(ClusterPlotGenerator.Scale.ILLUMINA, ClusterPlotGenerator.parseScale("GenCall"));
    }

    @Test
    public void multiplotGivesAPlotPerSubsetAndMajor() {
        // Two allele subsets share one XY matrix: ALLELES gives rs1 and rs2, and the second subset
        // gives rs2 again, for 3 plots in all. In that extra rs2, sample S1 is "T T", and the test
        // expects it to be classed HOM_A.
        MultiplotHandler mh = new MultiplotHandler().add(ALLELES).add(matrix(SAMPLES, "rs2\tT T\tC T\tC C\t0 0"));
        List<ClusterPlot> plots = plots(mh, XY);
        assertEquals(3, plots.size());
        assertEquals("rs2", plots.get(2).getId());
        assertEquals(ClusterPlot.HOM_A, (int) plots.get(2).getPoints().get(0)[2]);
    }

    @Test
    public void differentMinorsOrNoXyStop() {
        try {
            // The allele samples swap S3 and S4 relative to the XY matrix. The error names the
            // first differing index (2) and both entries.
            plots(matrix(Arrays.asList("S1", "S2", "S4", "S3"), "rs1\tA A\tA A\tA A\tA A"), XY);
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().contains("At index 2, found minor entry 'S4' for alleles, 'S3' for xy"));
        }
        try {
            // With null XY the key is never put, so the generator reports the missing XY data.
            plots(ALLELES, null);
            fail();
        } catch (RuntimeException e) {
            assertEquals("Did not find XY data", e.getMessage());
        }
    }
}
