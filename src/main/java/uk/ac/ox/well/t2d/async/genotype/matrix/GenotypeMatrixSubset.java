/*
 * Bundles part of a genotype matrix: the order, the minor ids, each major id's cells in minor
 * order, and free-form metadata, all fixed at construction.
 */
package uk.ac.ox.well.t2d.async.genotype.matrix;

import java.util.List;
import java.util.Map;

import uk.ac.ox.well.t2d.async.ped.BedConstants;

/**
 * Part of a genotype matrix: for each major id, its cells in the order of the minor list.
 */
public class GenotypeMatrixSubset {
    protected final BedConstants.Order order;
    protected final List<String> minorList;
    protected final Map<String, String[]> majorMap;
    protected final Object metadata;

    /**
     * Keeps the given list and map themselves, so later changes the caller makes to them show
     * through the getters.
     */
    public GenotypeMatrixSubset(BedConstants.Order order, List<String> minorList, Map<String, String[]> majorMap, Object metadata) {
        this.order = order;
        this.minorList = minorList;
        this.majorMap = majorMap;
        this.metadata = metadata;
    }

    public BedConstants.Order getOrder() {
        return order;
    }

    public List<String> getMinorList() {
        return minorList;
    }

    public Map<String, String[]> getMajorMap() {
        return majorMap;
    }

    public Object getMetadata() {
        return metadata;
    }
}
