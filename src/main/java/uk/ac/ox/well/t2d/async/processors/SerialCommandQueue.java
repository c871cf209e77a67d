package uk.ac.ox.well.t2d.async.processors;

import java.util.LinkedList;

import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.Contract;

/**
 * Runs a conveyor's commands in arrival order, at most depth at once. A command that arrives while
 * the conveyor is busy waits until a running command completes and the queue is prompted.
 */
public class SerialCommandQueue {
    protected AbstractConveyor conveyor;
    protected LinkedList<Command> queue = new LinkedList<Command>();
    protected int depth = Integer.MAX_VALUE;
    protected int running = 0;

    public SerialCommandQueue(AbstractConveyor c) {
        conveyor = c;
    }

    public void setDepth(int d) {
        depth = d;
    }

    public void add(Command cmd) {
        queue.add(cmd);
        prompt();
    }

    public void prompt() {
        while (running < depth && !queue.isEmpty()) {
            running++;
            conveyor.execute(queue.removeFirst());
        }
    }

    public void complete(Command cmd) {
        running--;
    }

    public static class Command {
        final Contract contract;
        final Bucket bucket;
        final boolean endOfInput;

        public Command(Contract c, Bucket b, boolean end) {
            contract = c;
            bucket = b;
            endOfInput = end;
        }

        public Contract getContract() {
            return contract;
        }

        public Bucket getBucket() {
            return bucket;
        }

        public boolean isEndOfInput() {
            return endOfInput;
        }
    }
}
