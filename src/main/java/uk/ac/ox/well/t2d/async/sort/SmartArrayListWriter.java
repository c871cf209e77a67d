/*
 * Writes lists of smart arrays as lines of the data, a tab and the index, using the given
 * comparator.
 */
package uk.ac.ox.well.t2d.async.sort;

import uk.ac.ox.well.t2d.async.parser.ListWriter;

public class SmartArrayListWriter extends ListWriter {

    SmartArrayComparator comp = new SmartCharArrayComparator();

    public SmartArrayListWriter setComparator(SmartArrayComparator sac) {
        comp = sac;
        return this;
    }


    protected ListWriterContext newContext() {
        Context cxt = new Context();
        cxt.setSeparator(separator);
        return cxt;
    }    

    public class Context extends ListWriterContext {

        StringBuilder sb = new StringBuilder();
        
        /**
         * The builder is reused for each entry; data "ACGT" with index 7 gives "ACGT\t7".
         */
        protected String toString(Object o) {
            sb.setLength(0);
            comp.appendSmartArrayData(sb, o);
            sb.append("\t");
            sb.append(comp.getSmartArrayIndex(o));
            return sb.toString();
        }
    }
}
