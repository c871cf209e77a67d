package uk.ac.ox.well.t2d.async.io.working;

import java.io.File;

import uk.ac.ox.well.t2d.async.BasicProcessor;
import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.Contract;

/**
 * Passes the loaded content of a working file on, then deletes the file, IOProperties.IN_PATH,
 * at the end of its contract.
 */
public class WorkingPathDeletor extends BasicProcessor {
    public void consume(Contract c, Bucket bin, boolean endOfInput) {
        p.consume(c, bin, endOfInput);
        if (endOfInput && !new File((String) c.get("IOProperties.IN_PATH")).delete()) {
            logger.warn("Could not delete working file " + c.get("IOProperties.IN_PATH"));
        }
    }
}
