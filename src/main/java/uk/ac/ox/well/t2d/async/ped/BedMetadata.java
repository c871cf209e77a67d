package uk.ac.ox.well.t2d.async.ped;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The rows of a PLINK .bim file (chromosome, SNP id, genetic distance, position, allele 1,
 * allele 2) and .fam file (family id, individual id, father, mother, sex, phenotype).
 */
public class BedMetadata {
    protected Map<String, String[]> bim = new LinkedHashMap<String, String[]>();
    protected Map<String, String[]> fam = new LinkedHashMap<String, String[]>();

    public BedMetadata addBimRow(String line) {
        String[] row = line.trim().split("\\s+");
        bim.put(row[1], row);
        return this;
    }

    public BedMetadata addFamRow(String line) {
        String[] row = line.trim().split("\\s+");
        fam.put(row[1], row);
        return this;
    }

    /**
     * SNP id to its .bim row.
     */
    public Map<String, String[]> toBimMap() {
        return bim;
    }

    /**
     * Individual id to its .fam row.
     */
    public Map<String, String[]> toFamMap() {
        return fam;
    }
}
