/*
 * Turns per-chunk gzip metadata maps into three-element index rows: chunk start key, uncompressed
 * bytes read and compressed length. At the end of a contract it appends one closing row.
 * GzipIndexWriter sums the two sizes into running offsets, so the closing row's zero sizes leave
 * the totals unchanged and only add the last key.
 */
package uk.ac.ox.well.t2d.async.gzip.index;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import uk.ac.ox.well.t2d.async.Contract;
import uk.ac.ox.well.t2d.async.contracts.CollectionFactory;
import uk.ac.ox.well.t2d.async.parser.ListTransformer;

public class GzipIndexMetadataTransformer extends ListTransformer{
 
    public GzipIndexMetadataTransformer(){
        setPayloadManager(new CollectionFactory.ListFactory()
                .setReuse(false));
    }
    
    

    @Override
    public Object transform(Object o) {
        Map m = (Map) o;
        
        Object[] array = new Object[3];
        
        array[0] = m.get(GzipIndexProperties.CHUNK_START_KEY);

        array[1] = (Long) m.get("GzipEncoder.BytesRead");

        // The bytes-read value must be a Long and the length an AtomicLong; a missing length fails
        // with a NullPointerException here.
        AtomicLong gzipLength = (AtomicLong) m.get("StreamLengthCalculator.Length");
        array[2] = gzipLength.longValue();

        return array;
    
    }

    @Override
    public void transform(Contract c, List payloadIn, List payloadOut, boolean endOfContract) {
        super.transform(c, payloadIn, payloadOut, endOfContract);
        // Only the last input map is read, since it carries the end key of the final chunk; an
        // empty final payload or a missing end key stops processing with an exception.
        if(endOfContract){
            if(payloadIn.isEmpty()){
                throw new RuntimeException("The final payload was empty. "
                        + "This design requires further investigation. "
                        + "Perhaps  the final chunk end can be kept on contract?"
                );
            }
            Map m = (Map) payloadIn.get(payloadIn.size() - 1);    
            Object keyLimit = m.get(GzipIndexProperties.CHUNK_END_KEY);
            if(keyLimit==null){
                System.out.println("EndOfContract. Found Contract: "+c);
                
                
                throw new NullPointerException("NoIndexKeyLimit found as required. Contract: "+c);
            }
            // Closing entry that carries the last key with zero offsets
            Object[] backstop = new Object[3];
            backstop[0] = keyLimit;
            backstop[1] = 0l;
            backstop[2] = 0l;
            payloadOut.add(backstop);
        }
    }

}
