package uk.ac.ox.well.t2d.async.ped;

import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.parser.TableParsingLogic;

/**
 * Splits lines on runs of spaces and tabs; white space at the start or end of a line makes no
 * cell.
 */
public class WhiteSpaceParsingLogic extends TableParsingLogic {
    /**
     * A cell ended by white space, sent when the next cell or the line end shows what it is.
     */
    protected boolean held = false;

    public void clear() {
        held = false;
        super.clear();
    }

    protected boolean read(char c, Bucket out) throws Exception {
        if (' ' == c || '\t' == c || '\r' == c) {
            held = length > 0;
            return false;
        }
        if ('\n' == c) {
            held = false;
            return endLine(out);
        }
        boolean ready = false;
        if (held) {
            held = false;
            ready = emit(false, out);
        }
        add(c);
        return ready;
    }
}
