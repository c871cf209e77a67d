/*
 * Contract keys that the chunkers write and GzipIndexMetadataTransformer reads, carrying chunk
 * number and boundary keys.
 */
package uk.ac.ox.well.t2d.async.gzip.index;

public class GzipIndexProperties {

    public GzipIndexProperties() {
    }
    
    public static final String CHUNK_INDEX = "GzipIndex.CHUNK_INDEX";
    public static final String CHUNK_START_KEY = "GzipIndex.CHUNK_START_KEY";

    public static final String CHUNK_END_KEY = "GzipIndex.CHUNK_END_KEY";
    
    

}
