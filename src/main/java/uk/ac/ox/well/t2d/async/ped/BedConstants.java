package uk.ac.ox.well.t2d.async.ped;

public class BedConstants {
    /**
     * Whether the majors (rows) of a matrix are SNPs or individuals.
     */
    public enum Order { SNP_MAJOR, INDIVIDUAL_MAJOR }
}
