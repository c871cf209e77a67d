package uk.ac.ox.well.t2d.async.gzip;

import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.Contract;

/**
 * Gzips a contract's bytes only when its GzipEncoderBypass.Gzip? property is TRUE; otherwise they
 * pass unchanged.
 */
public class GzipEncoderBypass extends GzipEncoder {
    public static final String GZIP_KEY = "GzipEncoderBypass.Gzip?";

    public void consume(Contract c, Bucket bin, boolean endOfInput) {
        if (Boolean.TRUE.equals(c.get(GZIP_KEY))) {
            super.consume(c, bin, endOfInput);
        } else {
            processor.consume(c, bin, endOfInput);
        }
    }
}
