/*
 * Splits incoming collections into list chunks of at most chunkSize elements and sends each chunk
 * on under its own sibling contract. A context keeps the input iterator between calls, so one
 * collection can fill several chunks. Subclasses override setupSubcontract to put chunk details on
 * each new contract before it is passed on.
 */
package uk.ac.ox.well.t2d.async.indexer;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import uk.ac.ox.well.t2d.async.ProcessingContext;
import uk.ac.ox.well.t2d.async.ProcessingResult;
import uk.ac.ox.well.t2d.async.contracts.CollectionFactory;
import uk.ac.ox.well.t2d.async.contracts.ContractGroup;
import uk.ac.ox.well.t2d.async.processors.AbstractConveyor;

public class CollectionChunker extends AbstractConveyor<CollectionChunker.Context, Collection, List>{

    public CollectionChunker() {
        setPayloadManager(new CollectionFactory.ListFactory().setReuse(false));
    }
    

    
    protected int chunkSize = 1000;
    
    
    public CollectionChunker setChunkSize(int size){
        this.chunkSize = size;
        return this;
    }
    
    @Override
    protected Context newContext() {
        return new Context();
    }

    protected void setupSubcontract(Context context, ContractGroup.SiblingContract subc){
        // no other details required here.
    }
    
    @Override
    protected void processOutput(Context context, boolean endOfStream) {

        // Final additional steps at end of Payload processing
        ContractGroup.SiblingContract subc = context.contractGroup.newContract(endOfStream);
        setupSubcontract(context, subc);
        
        processor.consume(subc, context.getPayloadOut(), true);
        context.setPayloadOut(null);

        
    }


    public class Context extends ProcessingContext<Collection, List>{


        Iterator it = null;
        ContractGroup contractGroup;
        @Override
        protected void initialize() {
            contractGroup = new ContractGroup(getContract());

            // Collection it should be reset to null
            // to ensure call to collection.iterator (next time).
            it = null;
        }        

        @Override
        public void clear() {
            it = null;
            contractGroup = null;

        }   
 

        @Override
        public ProcessingResult process(Collection pi, List po, boolean endOfContract) {

            // A null iterator means a new input collection, so one is taken here; a partly read
            // collection resumes where it stopped.
            if ( null == it){
                it = pi.iterator();
            }
            while (it.hasNext() && po.size() < chunkSize) {
                po.add(it.next());
            }
            boolean piReady = ! it.hasNext();
            if(piReady){
                it = null;
            }
            
            // With chunkSize 1000 and 2500 elements, the first two calls return OUTPUT_COMPLETE
            // with full chunks. The third takes 500 and returns INPUT_COMPLETE, or BOTH_COMPLETE
            // at end of contract. The loop stops only when the input runs out or the chunk is
            // full, so one flag is always set.
            boolean poReady = endOfContract || po.size() >= chunkSize;

            if(piReady && poReady){
                return ProcessingResult.BOTH_COMPLETE;
            }else if(piReady){
                return ProcessingResult.INPUT_COMPLETE;
            }else if (poReady) {
                return ProcessingResult.OUTPUT_COMPLETE;
            }

            throw new RuntimeException();

        }

    }
    
}
