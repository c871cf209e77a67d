/*
 * Chunks index rows and tags each chunk's contract with its position, plus the first element of
 * its first and last rows as start and end keys; an empty chunk gets only its position.
 */
package uk.ac.ox.well.t2d.async.indexer;

import java.util.List;

import uk.ac.ox.well.t2d.async.contracts.ContractGroup;
import uk.ac.ox.well.t2d.async.gzip.index.GzipIndexProperties;

public class IndexChunker extends CollectionChunker {

    @Override
    protected void setupSubcontract(Context context, ContractGroup.SiblingContract subc) {

        subc.put(GzipIndexProperties.CHUNK_INDEX, subc.getIndex());
        
        List lst = context.getPayloadOut().getPayload();
        if(!lst.isEmpty()){
            Object[] sa = (Object[]) lst.get(0);
            subc.put(GzipIndexProperties.CHUNK_START_KEY, sa[0]);

            Object[] ea = (Object[]) lst.get(lst.size() - 1);
            subc.put(GzipIndexProperties.CHUNK_END_KEY, ea[0]);
        }
        
    }
    
    
    
}
