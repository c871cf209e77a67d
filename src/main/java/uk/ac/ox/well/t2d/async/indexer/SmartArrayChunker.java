/*
 * Chunks smart arrays and tags each chunk's contract with its index and with start and end keys,
 * taken from the first and last elements through the comparator's getSmartArrayData.
 */
package uk.ac.ox.well.t2d.async.indexer;

import java.util.List;

import uk.ac.ox.well.t2d.async.contracts.ContractGroup;
import uk.ac.ox.well.t2d.async.gzip.index.GzipIndexProperties;
import uk.ac.ox.well.t2d.async.sort.SmartArrayComparator;
import uk.ac.ox.well.t2d.async.sort.SmartCharArrayComparator;

public class SmartArrayChunker extends CollectionChunker{


    /**
     * Defaults to a SmartCharArrayComparator; replacing it changes how boundary keys are
     * extracted, not how chunks are cut.
     */
    SmartArrayComparator comp = new SmartCharArrayComparator();
    public SmartArrayChunker setComparator(SmartArrayComparator comparator){
        comp = comparator;
        return this; 
    }

    
    
    
    
    @Override
    protected void setupSubcontract(Context context, ContractGroup.SiblingContract subc) {

        subc.put(GzipIndexProperties.CHUNK_INDEX, subc.getIndex());
        
        List lst = context.getPayloadOut().getPayload();
        if(!lst.isEmpty()){
            Object sa = lst.get(0);
            subc.put(GzipIndexProperties.CHUNK_START_KEY, comp.getSmartArrayData(sa));

            Object ea = lst.get(lst.size() - 1);
            subc.put(GzipIndexProperties.CHUNK_END_KEY, comp.getSmartArrayData(ea));
        }

    }
    
}
