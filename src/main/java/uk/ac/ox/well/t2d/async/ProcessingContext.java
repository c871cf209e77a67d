package uk.ac.ox.well.t2d.async;

import org.slf4j.Logger;

import uk.ac.ox.well.t2d.async.processors.SerialCommandQueue.Command;

/**
 * The state a conveyor keeps for one contract. The conveyor sets the command being processed and
 * the output bucket before each call to process().
 */
public abstract class ProcessingContext<PI, PO> {
    private Contract contract;
    private Command command;
    private Bucket<PO> payloadOut;

    /**
     * Called once, when the context is made for its contract.
     */
    protected void initialize() {
    }

    /**
     * Called when the context is removed.
     */
    public void clear() {
    }

    /**
     * Makes this the context of contract c.
     */
    public void start(Contract c) {
        contract = c;
        initialize();
    }

    /**
     * The contract of the command being processed, or the one the context was made for.
     */
    public Contract getContract() {
        return null == command ? contract : command.getContract();
    }

    public void setCommand(Command cmd) {
        command = cmd;
    }

    public Command getCommand() {
        return command;
    }

    public Bucket<PI> getPayloadIn() {
        return command.getBucket();
    }

    public Bucket<PO> getPayloadOut() {
        return payloadOut;
    }

    public void setPayloadOut(Bucket<PO> b) {
        payloadOut = b;
    }

    public boolean isEndOfContract() {
        return command.isEndOfInput();
    }

    public Logger getLogger() {
        return getContract().getLogger();
    }

    public ProcessingResult process() throws Exception {
        return process(getPayloadIn().getPayload(), getPayloadOut(), isEndOfContract());
    }

    public ProcessingResult process(PI pi, Bucket<PO> po, boolean endOfContract) throws Exception {
        return process(pi, po.getPayload(), endOfContract);
    }

    public ProcessingResult process(PI pi, PO po, boolean endOfContract) throws Exception {
        throw new UnsupportedOperationException(getClass().getName() + " does not process");
    }
}
