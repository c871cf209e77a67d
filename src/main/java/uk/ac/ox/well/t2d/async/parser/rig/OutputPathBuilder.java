/*
 * Sets IOProperties.OUT_PATH from the output prefix and suffix, inside the output directory when
 * one is set, then forwards the bucket.
 */
package uk.ac.ox.well.t2d.async.parser.rig;

import java.io.File;

import uk.ac.ox.well.t2d.async.BasicProcessor;
import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.Contract;

/**
 * Puts IOProperties.OUT_PATH = OUT_DIRECTORY/OUT_PREFIX.OUT_SUFFIX on the contract.
 */
public class OutputPathBuilder extends BasicProcessor {
    public void consume(Contract c, Bucket bin, boolean endOfInput) {
        String name = c.get("IOProperties.OUT_PREFIX") + "." + c.get("IOProperties.OUT_SUFFIX");
        Object dir = c.get("IOProperties.OUT_DIRECTORY");
        // Prefix "run1", suffix "tsv" and directory "/out" give "/out/run1.tsv"; a missing prefix
        // or suffix shows as "null" through string concatenation.
        c.put("IOProperties.OUT_PATH", (null == dir ? new File(name) : new File(dir.toString(), name)).getPath());
        p.consume(c, bin, endOfInput);
    }
}
