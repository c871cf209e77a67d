package uk.ac.ox.well.t2d.async.testing;

import java.util.LinkedHashMap;
import java.util.Map;

import uk.ac.ox.well.t2d.async.Processor;
import uk.ac.ox.well.t2d.async.contracts.PrimaryContract;
import uk.ac.ox.well.t2d.async.processors.BucketBase;

/**
 * Runs a block once: commences it and sends it one empty bucket, with the end of input, under a
 * primary contract that carries the rig's properties.
 */
public abstract class ExecutionRig {
    protected Map<String, Object> properties = new LinkedHashMap<String, Object>();

    public ExecutionRig setProperty(String key, Object value) {
        properties.put(key, value);
        return this;
    }

    public abstract PrimaryContract execute() throws Exception;

    public PrimaryContract execute(Processor block) throws Exception {
        PrimaryContract c = new PrimaryContract();
        for (Map.Entry<String, Object> e : properties.entrySet()) {
            c.put(e.getKey(), e.getValue());
        }
        block.commence();
        block.consume(c, new BucketBase(), true);
        return c;
    }

    /**
     * Arguments: the rig's class name (a nested rig as Outer$Rig), then key=value properties.
     */
    public static void main(String[] args) throws Exception {
        ExecutionRig rig = (ExecutionRig) Class.forName(args[0]).newInstance();
        for (int i = 1; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            rig.setProperty(args[i].substring(0, eq), args[i].substring(eq + 1));
        }
        rig.execute();
    }
}
