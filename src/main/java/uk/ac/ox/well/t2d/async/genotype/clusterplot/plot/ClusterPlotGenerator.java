package uk.ac.ox.well.t2d.async.genotype.clusterplot.plot;

import java.util.Collection;
import java.util.Collections;
import java.util.Formatter;
import java.util.List;
import java.util.Map;

import uk.ac.ox.well.t2d.async.ProcessingContext;
import uk.ac.ox.well.t2d.async.ProcessingResult;
import uk.ac.ox.well.t2d.async.contracts.CollectionFactory;
import uk.ac.ox.well.t2d.async.contracts.Token;
import uk.ac.ox.well.t2d.async.genotype.clusterplot.MultiplotHandler;
import uk.ac.ox.well.t2d.async.genotype.matrix.GenotypeMatrixSubset;
import uk.ac.ox.well.t2d.async.ped.BedConstants;
import uk.ac.ox.well.t2d.async.ped.BedMetadata;
import uk.ac.ox.well.t2d.async.processors.AbstractConveyor;

public class ClusterPlotGenerator
extends AbstractConveyor<ClusterPlotGenerator.Context, Token, List>
{
    /**
     * This will contain the allele data as a Matrix.
     * The value can be a GenotypeMatrixSubset, or a Multiplot handler.
     */
    public static final String ALLELE_DATA_KEY = "ClusterPlot.alleles";
    
    /**
     * This will contain the XY data of this scatterplot. It is mandatory and must always be set.
     */
    public static final String XY_DATA_KEY = "ClusterPlot.XY";
    
    /**
     * This will determine if the XY points will be plotted, even if no allele data is found. 
     * It is optional and a set of XY points without allele data will not be plotted by default.
     * This key only needs to be set if the points should be plotted.
     */
    public static final String PLOT_EXCLUDED_KEY = "ClusterPlot.PlotExcluded";
    
    /**
     * This will determine the method for adjusting the axis' min & max.  
     */
    public static final String SCALE_KEY = "ClusterPlot.Scale";
    
    /**
     * Enum with the value for the "AT Scale:" field of the images generated
     */
    public static enum Scale { ILLUMINA, AFFY, BIRDSEED }
    
    /**
     * Plot results are collected in a List payload, and the factory's reuse flag is switched off
     * here.
     */
    public ClusterPlotGenerator() {
        CollectionFactory fac = new CollectionFactory.ListFactory();
        fac.setReuse(false);
        setPayloadManager(fac);
    }

    /**
     * Matching ignores case, so "axiom" gives AFFY. Any unrecognised value, such as "GenCall",
     * falls back to ILLUMINA. A null value throws NullPointerException, so callers check for null
     * before calling.
     */
    public static Scale parseScale(String value) {
        if (value.equalsIgnoreCase("Affymetrix") 
                || value.equalsIgnoreCase("Affy")
                || value.equalsIgnoreCase("Axiom")) {
            return Scale.AFFY;
        }
        if (value.equalsIgnoreCase("Birdseed")) {
            return Scale.BIRDSEED;
        }
        return Scale.ILLUMINA;
    }
    

    
    @Override
    protected Context newContext() {
        return new Context();
    }

    public class Context 
    extends ProcessingContext<Token, List>
    {
        /**
         * Every plot for the contract is produced in this one call, which is why both sides are
         * reported complete. XY and allele data are required, and a missing value throws.
         */
        @Override
        public ProcessingResult process(Token token, List output, boolean endOfContract) {
            GenotypeMatrixSubset xy = (GenotypeMatrixSubset) getContract().get(XY_DATA_KEY);
            if (null == xy) 
                throw new RuntimeException("Did not find XY data");
            Object allele = getContract().get(ALLELE_DATA_KEY); // do not cast to GenotypeMatrixSubset: may be multiplot handler
            if (null == allele) 
                throw new RuntimeException("Did not find Allele data");
            
            // Check if a complete content is expected of the XY data
            boolean plotExcluded = false; // by default, this is false.
            // Boolean.parseBoolean gives true only for "true" in any case. Any other text, such as
            // "yes", leaves excluded points unplotted.
            String plotExcludedStr = (String) getContract().get(PLOT_EXCLUDED_KEY);
            if (null != plotExcludedStr) {
                plotExcluded = Boolean.parseBoolean(plotExcludedStr);
                getLogger().info("Plot XY points with no allele data? " + plotExcluded);
            }
            // Determine the scale mode.
            Scale scale = Scale.ILLUMINA; // default value
            String scaleStr = (String) getContract().get(SCALE_KEY);
            if (null != scaleStr) {
                scale = ClusterPlotGenerator.parseScale(scaleStr);
                getLogger().info("Specified scale mode: " + scale);
            }
            
            // This is empty when no Bed metadata is present, and then every plot gets a null
            // major.
            Map<String, Object> majorIdx = getMajorIndex(xy);
            
            // Each subset of a multiplot handler is paired with the same XY matrix.
            if (allele instanceof MultiplotHandler) {
                // There are multiple plots to make. Process them from the multiple list
                MultiplotHandler hndlr = (MultiplotHandler) allele;
                plotSubsets(scale, majorIdx, xy, hndlr.getResults(), plotExcluded, output);
            }
            else {
                // Only one plot. Process directly.
                GenotypeMatrixSubset mtrx = (GenotypeMatrixSubset) allele;
                plotSubset(scale, majorIdx, xy, mtrx, plotExcluded, output);
            }
            
            return ProcessingResult.BOTH_COMPLETE;
        }
        
        /**
         * Get the index for the major data from the Bed metadata of the contract.
         * Returns an empty map if no Bed metadata is available.
         */
        public Map<String, Object> getMajorIndex(GenotypeMatrixSubset xy) {
            // Try to find BedMetadata.
            BedMetadata bmdta = (BedMetadata) getContract().get("BedParsingContext.BedMetadataIn");
            if (null == bmdta) {
                ClusterPlotGenerator.this.logger.info("Did not find associated Bed Metadata. Chromosome & Positions not known.");
                // Return the empty map. 
                return Collections.EMPTY_MAP;
            }
            
            // Get the major index directly from the metadata.
            BedConstants.Order order = xy.getOrder();
            // Any order other than SNP_MAJOR, including null, selects the Fam map.
            if (BedConstants.Order.SNP_MAJOR.equals(order)) {
                // Major index is Bim index
                return (Map) bmdta.toBimMap();
            }
            // Major index is Fam index
            return (Map) bmdta.toFamMap();
        }
    }
    
    /**
     * Convert to a Plot return object and add to the output out.
     * One plot is generated for every alleles entry,
     */
    public void plotSubsets(Scale scale, Map<String, Object> majorIdx, GenotypeMatrixSubset xy, Collection<GenotypeMatrixSubset> alleles,
            boolean plotExcluded, List po) 
    {
        // Plots are appended in the iteration order of the collection.
        for (GenotypeMatrixSubset sst : alleles) {
            plotSubset(scale, majorIdx, xy, sst, plotExcluded, po);
        }
    }
    
    /**
     * One plot is made per major id of the allele data, so a major id found only in the XY data
     * gets no plot. Allele and XY cells are paired by position, so the minor indices are checked
     * first.
     */
    public void plotSubset(Scale scale, Map<String, Object> majorIdx, GenotypeMatrixSubset xy, GenotypeMatrixSubset allele, 
            boolean plotExcluded, List po) 
    {
        List<String> aidx = allele.getMinorList();
        List<String> xydx = xy.getMinorList();
        checkIndices(aidx, xydx);
        
        Map<String, String[]> alleleMap = allele.getMajorMap();
        Map<String, String[]> xyMap = xy.getMajorMap();
        
        for (Map.Entry<String, String[]> alleleEntry : alleleMap.entrySet()) {
            // A null row means this major has no XY data. The plot then uses plotExcluded to
            // decide what to draw.
            String[] xyValue = xyMap.get(alleleEntry.getKey());
            
            ClusterPlot plot = newClusterPlot(scale);
            plot.setId(alleleEntry.getKey());
            Object major = majorIdx.get(plot.getId());
            plot.setMajor(major);
            plot.setMetadata(allele.getMetadata());
            plot.setOrder(allele.getOrder());
            // All plots from this subset share the same minor index list.
            plot.setMinorIdx(aidx);
            plot.setAlleleData(alleleEntry.getValue());
            plot.setXyData(xyValue); // Can be null
            plot.setPlotExcluded(plotExcluded);
            
            plot.initialize();
            
            po.add(plot);
        } 
    }
    
    /**
     * A null or unrecognised scale gives an Illumina plot.
     */
    public ClusterPlot newClusterPlot(Scale scale) {
        if (Scale.AFFY.equals(scale)) {
            return new AffyClusterPlot();
        }
        if (Scale.BIRDSEED.equals(scale)) {
            return new BirdseedClusterPlot();
        }
        return new IlluminaClusterPlot();
    }
    
    /**
     * Both lists must hold the same ids in the same order. Equal sets in a different order still
     * fail, so [a, b] against [b, a] throws at index 0.
     */
    public void checkIndices(List<String> aidx, List<String> xydx) 
    throws RuntimeException 
    {
        if (aidx.size() != xydx.size()) {
            Formatter f = new Formatter();
            f.format("Unable to proceed because minor index of alleles and minor index of xy data is different. "
                    + "Found %s minor entries for alleles, %s minor entries for xy", 
                    aidx.size(), xydx.size()
                    );
            throw new RuntimeException(f.toString());
        }
        
        for (int i = 0; i < aidx.size(); i++) {
            String aid = aidx.get(i);
            String xyid = xydx.get(i);
            if (!aid.equals(xyid)) {
                Formatter f = new Formatter();
                f.format("Unable to proceed because minor index of alleles and minor index of xy data is different. "
                        + "At index %s, found minor entry '%s' for alleles, '%s' for xy", 
                        i, aid, xyid
                        );
                throw new RuntimeException(f.toString());
            }
        }
    }
}
