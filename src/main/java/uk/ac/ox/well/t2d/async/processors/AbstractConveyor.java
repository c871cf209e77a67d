/*
 * Runs incoming buckets through one processing context per contract. consume counts the bucket and
 * queues a command, and execute runs a command through its contract's context in a loop. On
 * OUTPUT_COMPLETE, the loop sends the output bucket on and asks the context again with a new
 * bucket. Any other result ends the command, sending the output first on BOTH_COMPLETE. At the
 * contract's end the context is cleared and dropped and the bucket count logged, and setProcessor
 * must have been called before any output goes on.
 */
package uk.ac.ox.well.t2d.async.processors;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.Contract;
import uk.ac.ox.well.t2d.async.ProcessingContext;
import uk.ac.ox.well.t2d.async.ProcessingResult;
import uk.ac.ox.well.t2d.async.Processor;
import uk.ac.ox.well.t2d.async.processors.SerialCommandQueue.Command;

/**
 * A processor that keeps one processing context per contract and runs each incoming bucket
 * through it, taking output buckets from the payload manager.
 */
public abstract class AbstractConveyor<C extends ProcessingContext<PI, PO>, PI, PO> implements Processor {
    protected Processor processor;
    protected PayloadManager payloadManager = new NullPayloadManager<PO>();
    protected Logger logger = LoggerFactory.getLogger(getClass());
    protected BucketManager bucketManager = new BucketManager();
    protected SerialCommandQueue commandQueue = new SerialCommandQueue(this);
    /**
     * A context lives from its contract's first executed command until the command that ends the
     * contract.
     */
    protected Map<Contract, C> contexts = new HashMap<Contract, C>();

    protected abstract C newContext();

    public void setProcessor(Processor p) {
        processor = p;
    }

    public void setPayloadManager(PayloadManager pm) {
        payloadManager = pm;
    }

    public SerialCommandQueue getCommandQueue() {
        return commandQueue;
    }

    public void commence() {
    }

    public void consume(Contract c, Bucket bin, boolean endOfInput) {
        // Counted when the bucket arrives, before its command runs.
        bucketManager.assign(c);
        commandQueue.add(new Command(c, bin, endOfInput));
    }

    protected C getContext(Contract c) {
        C cxt = contexts.get(c);
        if (null == cxt) {
            // Created on first use and started with the contract before any process call.
            cxt = newContext();
            cxt.start(c);
            contexts.put(c, cxt);
        }
        return cxt;
    }

    protected void removeContext(Contract c) {
        C cxt = contexts.remove(c);
        if (null != cxt) {
            cxt.clear();
        }
        bucketManager.setFullyAssigned(c);
    }

    protected void execute(Command command) {
        C cxt = getContext(command.getContract());
        cxt.setCommand(command);
        while (true) {
            if (null == cxt.getPayloadOut()) {
                // Needed after each send, since processOutput sets the output to null.
                cxt.setPayloadOut(payloadManager.newBucket());
            }
            ProcessingResult result;
            try {
                result = cxt.process();
            } catch (RuntimeException e) {
                // Runtime exceptions pass unchanged, and checked ones are wrapped.
                throw e;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            if (ProcessingResult.FAILURE.equals(result)) {
                throw new RuntimeException("Processing failed under " + command.getContract());
            }
            // If TableParser returns OUTPUT_COMPLETE twice and then INPUT_COMPLETE, two buckets go
            // on and the third stays open for the next command.
            if (!ProcessingResult.OUTPUT_COMPLETE.equals(result)) {
                processingCompleted(result, cxt);
                return;
            }
            // Buckets sent in mid-command always carry endOfStream false.
            processOutput(cxt, false);
        }
    }

    /**
     * Sends the context's output bucket on under the command's contract.
     */
    protected void processOutput(C context, boolean endOfStream) {
        Bucket b = context.getPayloadOut();
        // Cleared before handing off, so the next pass takes a new bucket rather than refilling
        // the one sent.
        context.setPayloadOut(null);
        processor.consume(context.getContract(), b, endOfStream);
    }

    protected void processingCompleted(ProcessingResult result, C context) {
        if (ProcessingResult.BOTH_COMPLETE.equals(result)) {
            // INPUT_COMPLETE sends nothing, even at the contract's end.
            processOutput(context, context.isEndOfContract());
        }
        commandComplete(context.getCommand());
        if (context.isEndOfContract()) {
            // The context is removed after the command completes and before prompt, so a later
            // command for the same contract gets a new context.
            removeContext(context.getContract());
        }
        prompt();
    }

    protected void commandComplete(Command command) {
        commandQueue.complete(command);
    }

    protected void prompt() {
        commandQueue.prompt();
    }

    /**
     * Counts the buckets assigned to each contract until the contract is fully assigned.
     */
    public static class BucketManager {
        protected Map<Contract, Integer> assigned = new HashMap<Contract, Integer>();

        public void assign(Contract c) {
            Integer i = assigned.get(c);
            assigned.put(c, null == i ? 1 : i + 1);
        }

        /**
         * No more buckets come under c; its count is logged and dropped.
         */
        public void setFullyAssigned(Contract c) {
            // remove gives null for a contract that was never counted, and that null is logged as
            // the count.
            c.getLogger().debug("{} fully assigned after {} buckets", c, assigned.remove(c));
        }
    }
}
