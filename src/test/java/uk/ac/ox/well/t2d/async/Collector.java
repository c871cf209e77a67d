package uk.ac.ox.well.t2d.async;

import java.nio.CharBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: the last processor of a chain, recording what reaches it.
 */
public class Collector extends BasicProcessor {
    public List<Contract> contracts = new ArrayList<Contract>();
    public List<Object> payloads = new ArrayList<Object>();
    public List<Boolean> ends = new ArrayList<Boolean>();

    public void consume(Contract c, Bucket bin, boolean endOfInput) {
        contracts.add(c);
        payloads.add(bin.getPayload());
        ends.add(endOfInput);
    }

    /**
     * The char buffers received, read in order.
     */
    public String text() {
        StringBuilder sb = new StringBuilder();
        for (Object o : payloads) {
            sb.append((CharBuffer) o);
        }
        return sb.toString();
    }
}
