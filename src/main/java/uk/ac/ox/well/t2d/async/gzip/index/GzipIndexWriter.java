/*
 * Writes index rows as tab-separated lines of key, read offset and write offset, keeping both
 * offsets as running totals in each writer context.
 */
package uk.ac.ox.well.t2d.async.gzip.index;

import uk.ac.ox.well.t2d.async.parser.ListWriter;

public class GzipIndexWriter extends ListWriter {

    
 
    @Override
    protected ListWriterContext newContext() {
        ListWriterContext cxt = new Context();
        cxt.setSeparator(separator);
        return cxt;
    }


    public static class Context extends ListWriterContext {
        /**
         * The Writer format is:
         * indexKey
         * readByteOffset
         * writeByteOffset
         */
        
        StringBuilder sb = new StringBuilder();
        long readByteOffset = 0l;
        long writeByteOffset = 0l;

        @Override
        public void clear() {
            super.clear();
            sb.setLength(0);
            
            // Resetting on clear starts the next use of this context at offset zero.
            readByteOffset = 0l;
            writeByteOffset = 0l;
        }


        @Override
        protected String toString(Object o) {
            Object[] array = (Object[]) o;

            // The line is formatted before the sizes are added, so it shows where the entry
            // starts: rows (a,10,4) then (b,20,6) give "a 0 0" and "b 10 4", and a closing row
            // (c,0,0) gives "c 30 10".
            String text = formatString(array);
            
            readByteOffset += (Long) array[1]; // Increment by the bytes read for the entry
            writeByteOffset += (Long) array[2]; // Increment by the bytes written for the entry

            return text;
        }

        protected String formatString(Object[] array) {
            sb.setLength(0);
            sb.append(array[0]).append("\t");
            sb.append(readByteOffset).append("\t");
            sb.append(writeByteOffset);
            return sb.toString();
        }


        
    }


}
