/*
 * Cuts incoming character buffers into chunks using a chunker that a subclass supplies, and
 * forwards each chunk to the next processor under its own subcontract. A context per contract
 * holds the chunker, a ContractGroup and a map from chunk index to subcontract. All pieces of one
 * chunk that arrive across several input buffers therefore share one subcontract. Each piece is a
 * slice wrapped around the input's own char array and handed out as a CharBufferMulticaster child
 * bucket. At end of contract the group is finalized and the record and character totals are stored
 * on the parent contract.
 */
package uk.ac.ox.well.t2d.async.parser.csv;

import java.nio.CharBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.Contract;
import uk.ac.ox.well.t2d.async.ProcessingContext;
import uk.ac.ox.well.t2d.async.ProcessingResult;
import uk.ac.ox.well.t2d.async.Processor;
import uk.ac.ox.well.t2d.async.contracts.ContractGroup;
import uk.ac.ox.well.t2d.async.processors.AbstractConveyor;
import uk.ac.ox.well.t2d.async.processors.BucketMulticaster;
import uk.ac.ox.well.t2d.async.processors.NullPayloadManager;

public abstract class Splitter extends AbstractConveyor<Splitter.Context, CharBuffer, CharBuffer> {


    public Splitter() {
        setPayloadManager(new NullPayloadManager<CharBuffer>());
    }


    protected Context newContext() { return new Context(newChunker()); }

    protected abstract SplitterChunker newChunker();


    protected Processor getProcessor() {
        return processor;
    }

    public static final String CHAR_COUNT_KEY = "Splitter.CharCount";

    /**
     * Clears the output payload, reports the command done, drops the context once the contract has
     * ended, and then prompts for more work.
     */
    protected void processingCompleted(ProcessingResult result, Context context) {
        context.setPayloadOut(null);
        commandComplete(context.getCommand());            
        if (context.isEndOfContract()) {
            removeContext(context.getContract());
        }
        prompt();
    }



    public class Context extends ProcessingContext<CharBuffer, CharBuffer> {
        public Context(SplitterChunker sc) {
            chnkr = sc;
        }

        SplitterChunker chnkr;
        ContractGroup contractGroup;
        Map<Integer,Contract> contractMap;

        protected void initialize() {
            contractGroup = new ContractGroup(getContract());
            contractMap = new HashMap<Integer,Contract>();
            chnkr.initialize();
        }

        public void clear() {
            contractMap.clear();
            contractMap = null;
            contractGroup = null;
            chnkr.initialize();
        }

        /**
         * Looks up the subcontract by chunk index and creates it the first time that index is
         * seen, tagging it with the chunk index and record offset. Later pieces of the same chunk
         * reuse it.
         */
        public Contract getSubcontract(ChunkSubsequence chunk) {
            Contract c = contractMap.get(chunk.getChunkIndex());
            if (null == c) {
                c = contractGroup.newContract(false);
                c.put("GzipIndex.CHUNK_INDEX", chunk.getChunkIndex());
                c.put("GzipIndex.CHUNK_START_KEY", chunk.getRecordOffset());
                contractMap.put(chunk.getChunkIndex(), c);
            }
            return c;
        }

       public ProcessingResult process() {
            CharBufferMulticaster mcaster = new CharBufferMulticaster(this);
            // scan sees the whole input buffer in one call and returns the chunk pieces in order.
            // The end flag lets it close the last open chunk.
            List<ChunkSubsequence> chunks = chnkr.scan(getPayloadIn().getPayload(), isEndOfContract());
            for (int i = 0; i < chunks.size(); i++) {
                boolean isLastInList = (i+1) >= chunks.size();
                ChunkSubsequence chunk = chunks.get(i);
                Contract sc = getSubcontract(chunk);
                Bucket<CharBuffer> bckt = mcaster.newChildBucket(chunk);
                // Only the last piece of the final input finalizes the group and records the total
                // record count on the parent contract.
                if (isEndOfContract() && isLastInList) {
                    contractGroup.setFinalize();
                    getContract().put("GzipIndex.CHUNK_END_KEY", chnkr.getTotalRecordCount());

                }
                Splitter.this.getProcessor().consume(sc, bckt, chunk.isEndOfChunk());
            }
            if (isEndOfContract()) {
                getContract().put(CHAR_COUNT_KEY, chnkr.getTotalCharCount());
            }
            
            // Always BOTH_COMPLETE, because every piece has been handed on within this call.
            return ProcessingResult.BOTH_COMPLETE;
        }
    }

    public class CharBufferMulticaster extends BucketMulticaster<CharBuffer, CharBuffer> {
       
        /**
         * The context's own output bucket, held only so that it is recycled together with the
         * parent input.
         */
        Bucket<CharBuffer> dummyBucket;

        public CharBufferMulticaster(Context cxt) {
            super(cxt.getPayloadIn());
            dummyBucket = cxt.getPayloadOut();
        }
        
        
        protected void recycleParent() {
            super.recycleParent();
            dummyBucket.recycle();
        }
 

        public Bucket<CharBuffer> newChildBucket(char[] carray, int offset, int length) {
            CharBuffer cbuf = CharBuffer.wrap(carray, offset, length);
            BucketMulticaster<CharBuffer,CharBuffer>.ChildBucket cb = new ChildBucket(cbuf);
            children.add(cb);
            // A slice that reaches the end of the array finalizes the multicaster. For example,
            // with a 100-char array, offset 60 and length 40 give 100 >= 100.
            if ((offset + length) >= carray.length) {
                isFinalized = true;
            }
            return cb;
        }

        public Bucket<CharBuffer> newChildBucket(ChunkSubsequence cs) {
            return newChildBucket(cs.getCharArray(),cs.getOffset(),cs.getLength());
        }

    }


}
