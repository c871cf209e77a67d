package uk.ac.ox.well.t2d.async.io.working;

import java.io.IOException;
import java.nio.file.Files;

import uk.ac.ox.well.t2d.async.BasicProcessor;
import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.Contract;

/**
 * Puts a new working file as IOProperties.OUT_PATH on each contract, once, so that its output is
 * written there before it is gathered. A WorkingPathDeletor removes it after use.
 */
public class WorkingPathBuilder extends BasicProcessor {
    public static final String WORKING_PATH_KEY = "WorkingPathBuilder.WorkingPath";

    public void consume(Contract c, Bucket bin, boolean endOfInput) {
        if (null == c.get(WORKING_PATH_KEY)) {
            try {
                String path = Files.createTempFile("t2d-" + c.get("IOProperties.OUT_PREFIX") + "-", ".working").toString();
                c.put(WORKING_PATH_KEY, path);
                c.put("IOProperties.OUT_PATH", path);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        p.consume(c, bin, endOfInput);
    }
}
