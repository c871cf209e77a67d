package uk.ac.ox.well.t2d.async.parser;

import uk.ac.ox.well.t2d.async.Bucket;

/**
 * Splits lines on the cell separator, tab unless set. A '\r' before '\n' is dropped; quotes are
 * left alone.
 */
public class CsvParsingLogic extends TableParsingLogic {
    protected char separator = '\t';

    public void setCellSeparator(char c) {
        separator = c;
    }

    protected boolean read(char c, Bucket out) throws Exception {
        if (separator == c) {
            return emit(false, out);
        }
        if ('\n' == c) {
            if (length > 0 && '\r' == cell[length - 1]) {
                length--;
            }
            return endLine(out);
        }
        add(c);
        return false;
    }
}
