package uk.ac.ox.well.t2d.async.table;

import java.util.Map;

/**
 * A record of a table with a header line, filled from a map keyed by the header's column names.
 */
public interface HeaderTableEntry {
    public void set(long lineNumber, Map<String, String> recordData) throws Exception;

    public void validate() throws Exception;
}
