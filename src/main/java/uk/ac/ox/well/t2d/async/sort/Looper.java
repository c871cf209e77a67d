/*
 * Provides a general looping stage. For each incoming payload, a LooperLogic decides whether to
 * hold it, send it back through a reprocessor under a LooperContract, or pass it on as the result.
 * The default logic is OnManyLooperLogic.
 */
package uk.ac.ox.well.t2d.async.sort;

import uk.ac.ox.well.t2d.async.BasicProcessor;
import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.Contract;
import uk.ac.ox.well.t2d.async.ProcessingContext;
import uk.ac.ox.well.t2d.async.ProcessingResult;
import uk.ac.ox.well.t2d.async.Processor;
import uk.ac.ox.well.t2d.async.processors.AbstractConveyor;
import uk.ac.ox.well.t2d.async.processors.BucketBase;

public class Looper extends AbstractConveyor<Looper.LooperContext, Object, Object> {

    protected Processor reprocessor;

    protected LooperContext newContext() {
        return new LooperContext(newLogic());
    }

    public Looper setReprocessor(Processor p) {
        reprocessor = p;
        return this;
    }


    /**
     * Subclasses override this to choose another strategy, such as pairing.
     */
    protected LooperLogic newLogic() {
        return new OnManyLooperLogic();
    }


    public class LooperContext extends ProcessingContext<Object, Object> {

        public LooperContext(LooperLogic ll) {
            control = ll;
        }
        LooperLogic control;
        /**
         * One looper contract per pass of a contract; it is made on the first LOOP and then
         * reused.
         */
        LooperContract nextContract;

        public void initialize() {
            control.initialize();
            nextContract = null;
        }

        /**
         * In LOOP mode the collected payload goes to the reprocessor and this stage yields no
         * output. In PROCESS mode the payload becomes the output. In BUFFER mode the input is only
         * taken in.
         */
        public ProcessingResult process(Object pi, Bucket<Object> po, boolean endOfContract) throws Exception {
            control.nextPayloadIn(pi, endOfContract);
            if (LooperLogic.Mode.LOOP.equals(control.getMode())) {
                if (null == nextContract) {
                    nextContract = newLooperContract(getContract());

                }
                BucketBase bb = new BucketBase<Object>();
                bb.setPayload(control.getPayloadOut());
                reprocessor.consume(nextContract, bb, endOfContract);
                // At end of contract the unused output bucket is recycled.
                if (endOfContract) {
                    po.recycle();
                }
                return ProcessingResult.INPUT_COMPLETE;
            } else if (LooperLogic.Mode.PROCESS.equals(control.getMode())) {
                po.setPayload(control.getPayloadOut());
                return ProcessingResult.BOTH_COMPLETE;
            } else {
                return ProcessingResult.INPUT_COMPLETE;
            }
        }
    }



    /**
     * Chains onto an existing LooperContract to count one more pass, and otherwise starts pass 1.
     * In both cases the new contract is registered under the shared super contract.
     */
    public LooperContract newLooperContract(Contract currentContract) {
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


    /**
     * Like InMemorySortBlock.LoopInSourcer, replaces a looped contract with its super contract
     * before passing it on.
     */
    public static class LoopInSourcer extends BasicProcessor {
        public void consume(Contract c, Bucket bin, boolean endOfInput) {
            if (c instanceof LooperContract) {
                getProcessor().consume(c.getSuperContract(), bin, endOfInput);
            } else {
                getProcessor().consume(c, bin, endOfInput);
            }
        }
    }



}
