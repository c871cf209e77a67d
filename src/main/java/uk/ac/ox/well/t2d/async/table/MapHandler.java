package uk.ac.ox.well.t2d.async.table;

import java.util.Map;

import uk.ac.ox.well.t2d.async.Bucket;

/**
 * Takes each record of a table as a map of column name to value. A true return means the output
 * bucket is ready to go on.
 */
public interface MapHandler {
    public boolean handleMap(long lineNumber, Map<String, String> record, Bucket bo) throws Exception;
}
