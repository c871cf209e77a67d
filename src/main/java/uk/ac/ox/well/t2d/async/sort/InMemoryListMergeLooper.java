/*
 * Pairs up lists arriving on a contract and sends each pair to a merger processor under a
 * LooperContract, so merged results come back for another pass. If a contract ends with one list
 * and no pair was ever made, that list goes straight out as the result. A leftover odd list goes
 * to the merger with an empty second slot.
 */
package uk.ac.ox.well.t2d.async.sort;

import java.util.List;

import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.Contract;
import uk.ac.ox.well.t2d.async.ProcessingContext;
import uk.ac.ox.well.t2d.async.ProcessingResult;
import uk.ac.ox.well.t2d.async.Processor;
import uk.ac.ox.well.t2d.async.processors.AbstractConveyor;
import uk.ac.ox.well.t2d.async.processors.BucketBase;

public class InMemoryListMergeLooper extends AbstractConveyor<InMemoryListMergeLooper.Context, List, List> {

    protected Processor merger;

    protected Context newContext() {
        return new Context();
    }

    public void setMerger(Processor p) {
        merger = p;
    }

    public class Context extends ProcessingContext<List, List> {

        PairMaker pairMaker;

        /**
         * Created on the first pair and reused for every later pair of this contract, so one pass
         * forms one looper contract.
         */
        LooperContract nextContract;

        public void initialize() {
            pairMaker = new PairMaker();
            nextContract = null;
        }

         public ProcessingResult process(List pi, Bucket<List> po, boolean endOfContract) throws Exception {
             List[] array = pairMaker.add(pi);
             if (null != array) {
                 if (null == nextContract) {
                     nextContract = newLooperContract();
                 }
                 BucketBase bb = new BucketBase<List[]>();
                 bb.setPayload(array);
                 // Running total of the elements sent this pass; lists of 3 and 5 add 8.
                 nextContract.elementCount += (array[0].size() + array[1].size());
                 merger.consume(nextContract, bb, endOfContract);
                 if (endOfContract) {
                     po.recycle();
                 }
                 return ProcessingResult.INPUT_COMPLETE;
                 
             } else if (endOfContract && null == nextContract) {
                 po.setPayload(pi);
                 return ProcessingResult.BOTH_COMPLETE;
             } else if (endOfContract && null != nextContract) {
                 BucketBase bb = new BucketBase<List[]>();
                 bb.setPayload(pairMaker.array);
                 nextContract.elementCount += pi.size();
                 merger.consume(nextContract, bb, endOfContract);
                 po.recycle();
                 return ProcessingResult.INPUT_COMPLETE;
             } else {
                 return ProcessingResult.INPUT_COMPLETE;
             }
             
         }

         /**
          * If the current contract is already a LooperContract, the new one chains to it and
          * raises the pass number; otherwise pass 1 starts. The new contract is then registered
          * with the shared super contract.
          */
         public LooperContract newLooperContract() {
             Contract currentContract = getContract();
             final LooperContract newContract;
             if (currentContract instanceof LooperContract) {
                 LooperContract previousContract = (LooperContract) currentContract;
                 newContract = new LooperContract(previousContract);
             } else {
                 newContract = new LooperContract(currentContract);
             }
             newContract.getSuperContract().addSubContract(newContract);
             return newContract;
         }
    }

    public static class PairMaker {
        List[] array = new List[2];
        int offset = 0;

        /**
         * Fills slot 0 and then slot 1. The second call returns the full pair and starts a fresh
         * array; for example, calls with A, B, C return null, [A, B], null.
         */
        public List[] add(List o) {
            array[offset] = o;
            offset++;
            if (offset >= array.length) {
                List[] rv = array;
                array = new List[2];
                offset = 0;                
                return rv;
            } else {
                return null;
            }
        }

    }



}
