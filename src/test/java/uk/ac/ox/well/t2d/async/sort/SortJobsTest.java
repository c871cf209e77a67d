/*
 * Tests sorting and merging of comparator-built arrays that pair a string with an int index, in
 * char, byte and int forms. `smartList` builds such arrays with consecutive indices, and `lines`
 * renders them as "data\tindex". InMemorySortBlock takes several lists and emits one sorted list
 * under the original contract with the end flag. The other tests cover index round trips,
 * short-array rejection, splitting by SmartArrayListWriter, and a Looper circuit that feeds merged
 * lists back through InMemoryListMerger until one list remains. The last test steps
 * OnManyLooperLogic through its modes directly.
 */
package uk.ac.ox.well.t2d.async.sort;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import uk.ac.ox.well.t2d.async.Collector;
import uk.ac.ox.well.t2d.async.contracts.PrimaryContract;
import uk.ac.ox.well.t2d.async.processors.BucketBase;

public class SortJobsTest {

    /**
     * Each index is firstIndex + i, so indices stay unique across lists and show where each
     * element came from after sorting.
     */
    static List smartList(SmartArrayComparator comp, int firstIndex, String... data) {
        List l = new ArrayList();
        for (int i = 0; i < data.length; i++) {
            l.add(comp.newSmartArray(data[i], firstIndex + i));
        }
        return l;
    }

    static List<String> lines(SmartArrayComparator comp, List l) {
        List<String> out = new ArrayList<String>();
        for (Object o : l) {
            out.add(comp.getSmartArrayData(o) + "\t" + comp.getSmartArrayIndex(o));
        }
        return out;
    }

    /**
     * The block is started, then each list is consumed, and only the last one is flagged as the
     * end.
     */
    static Collector sort(SmartArrayComparator comp, PrimaryContract c, List... lists) {
        InMemorySortBlock block = new InMemorySortBlock().setComparator(comp);
        Collector out = new Collector();
        block.setProcessor(out);
        block.commence();
        for (int i = 0; i < lists.length; i++) {
            BucketBase<List> b = new BucketBase<List>();
            b.setPayload(lists[i]);
            block.consume(c, b, i + 1 == lists.length);
        }
        return out;
    }

    @Test
    public void sortsThreeListsIntoOneUnderTheOriginalContract() {
        SmartArrayComparator[] comps = {new SmartCharArrayComparator(), new SmartByteArrayComparator()};
        for (SmartArrayComparator comp : comps) {
            PrimaryContract c = new PrimaryContract();
            Collector out = sort(comp, c, smartList(comp, 0, "pear", "apple"),
                    smartList(comp, 2, "fig", "apple", "kiwi"), smartList(comp, 5, "ab"));
            assertEquals(Arrays.asList(c), out.contracts);
            assertEquals(Arrays.asList(true), out.ends);
            // The input lists are unsorted, yet the output is one list in text order. The two
            // "apple" entries come out by index, 1 before 3.
            assertEquals(Arrays.asList("ab\t5", "apple\t1", "apple\t3", "fig\t2", "kiwi\t4", "pear\t0"),
                    lines(comp, (List) out.payloads.get(0)));
        }
        SmartArrayComparator bytes = new SmartByteArrayComparator();
        // The non-ASCII "é" must survive the byte form and read back unchanged.
        Collector high = sort(bytes, new PrimaryContract(), smartList(bytes, 0, "caf\u00e9"));
        assertEquals(Arrays.asList("caf\u00e9\t0"), lines(bytes, (List) high.payloads.get(0)));
    }

    @Test
    public void oneListPassesAndFourListsMergeFully() {
        SmartArrayComparator comp = new SmartIntArrayComparator();
        // The int comparator orders numerically, so "-1" comes before "3".
        Collector one = sort(comp, new PrimaryContract(), smartList(comp, 0, "3", "-1"));
        assertEquals(Arrays.asList("-1\t1", "3\t0"), lines(comp, (List) one.payloads.get(0)));
        // Four one-element lists still merge into a single payload. The two "2" entries keep index
        // order 1 then 2.
        Collector four = sort(comp, new PrimaryContract(), smartList(comp, 0, "4"), smartList(comp, 1, "2"),
                smartList(comp, 2, "2"), smartList(comp, 3, "-7"));
        assertEquals(1, four.payloads.size());
        assertEquals(Arrays.asList("-7\t3", "2\t1", "2\t2", "4\t0"), lines(comp, (List) four.payloads.get(0)));
    }

    @Test
    public void binaryUtilitiesRoundTripNegativeAndLargeIndices() {
        SmartArrayComparator[] comps = {new SmartCharArrayComparator(), new SmartByteArrayComparator(),
                new SmartIntArrayComparator()};
        for (SmartArrayComparator comp : comps) {
            // Indices on both sides of the 16-bit boundary and at the int extremes check that the
            // index reads back unchanged in every form.
            for (int i : new int[] {0, -1, -65536, 65535, 65536, Integer.MAX_VALUE, Integer.MIN_VALUE, 123456789}) {
                assertEquals(i, comp.getSmartArrayIndex(comp.newSmartArray("7", i)));
            }
        }
    }

    @Test
    public void comparatorsRefuseTooShortArrays() {
        // Each second array is too short for its form, and the comparator must reject it with a
        // message naming "Array 2".
        Object[][] cases = {{new SmartCharArrayComparator(), new char[1]},
                {new SmartByteArrayComparator(), new byte[3]}, {new SmartIntArrayComparator(), new int[3]}};
        for (Object[] cs : cases) {
            SmartArrayComparator comp = (SmartArrayComparator) cs[0];
            try {
                comp.compare(comp.newSmartArray("1", 0), cs[1]);
                fail("accepted a short array");
            } catch (RuntimeException e) {
                assertTrue(e.getMessage(), e.getMessage().contains("Array 2"));
            }
        }
    }

    @Test
    public void listWriterBuffersGiveTheWholeText() {
        SmartArrayComparator comp = new SmartCharArrayComparator();
        SmartArrayListWriter writer = new SmartArrayListWriter().setComparator(comp);
        // With capacity 5 the text spreads over more than three buffers. Joined together they
        // still give every "data\tindex" line in order.
        writer.setBufferCapacity(5);
        Collector out = new Collector();
        writer.setProcessor(out);
        PrimaryContract c = new PrimaryContract();
        BucketBase<List> b1 = new BucketBase<List>();
        b1.setPayload(smartList(comp, 0, "alpha", "be"));
        BucketBase<List> b2 = new BucketBase<List>();
        b2.setPayload(smartList(comp, 2, "gamma"));
        writer.consume(c, b1, false);
        writer.consume(c, b2, true);
        assertEquals("alpha\t0\nbe\t1\ngamma\t2\n", out.text());
        assertTrue(out.payloads.size() > 3);
        assertEquals(Boolean.TRUE, out.ends.get(out.ends.size() - 1));
        SmartArrayComparator bytes = new SmartByteArrayComparator();
        SmartArrayListWriter byteWriter = new SmartArrayListWriter().setComparator(bytes);
        Collector high = new Collector();
        byteWriter.setProcessor(high);
        BucketBase<List> b3 = new BucketBase<List>();
        b3.setPayload(smartList(bytes, 0, "caf\u00e9"));
        byteWriter.consume(new PrimaryContract(), b3, true);
        assertEquals("caf\u00e9\t0\n", high.text());
    }

    static class PairingLooper extends Looper {
        protected LooperLogic newLogic() {
            return new PairingLooperLogic();
        }
    }

    @Test
    public void pairingLooperMergesSortedListsIntoOne() {
        SmartArrayComparator comp = new SmartCharArrayComparator();
        Looper looper = new PairingLooper();
        InMemoryListMerger merger = new InMemoryListMerger().setComparator(comp);
        InMemoryListMerger last = new InMemoryListMerger().setComparator(comp);
        Looper.LoopInSourcer sourcer = new Looper.LoopInSourcer();
        Collector out = new Collector();
        // The looper sends lists to the merger, and the merger returns its output to the looper,
        // forming a cycle. The looper's own output goes through the sourcer to a final merger and
        // then the collector.
        looper.setReprocessor(merger);
        merger.setProcessor(looper);
        looper.setProcessor(sourcer);
        sourcer.setProcessor(last);
        last.setProcessor(out);
        PrimaryContract c = new PrimaryContract();
        // The lists start at indices 0, 10 and 20, so each output index shows which list and
        // position an element came from.
        String[][] data = {{"b", "d"}, {"a", "e"}, {"c"}};
        for (int i = 0; i < data.length; i++) {
            BucketBase<List> b = new BucketBase<List>();
            b.setPayload(smartList(comp, 10 * i, data[i]));
            looper.consume(c, b, i + 1 == data.length);
        }
        assertEquals(Arrays.asList(c), out.contracts);
        assertEquals(Arrays.asList("a\t10", "b\t0", "c\t20", "d\t1", "e\t11"), lines(comp, (List) out.payloads.get(0)));
    }

    @Test
    public void onManyLooperLoopsTheWholeStreamOnceItLoops() {
        // A first, non-final list is held (BUFFER). A second one switches to LOOP and emits both
        // buffered lists joined. A last list of one element keeps LOOP, but a lone final list goes
        // straight to PROCESS and is passed through as is.
        OnManyLooperLogic logic = new OnManyLooperLogic();
        logic.nextPayloadIn(new ArrayList(Arrays.asList("x")), false);
        assertEquals(LooperLogic.Mode.BUFFER, logic.getMode());
        logic.nextPayloadIn(new ArrayList(Arrays.asList("y")), false);
        assertEquals(LooperLogic.Mode.LOOP, logic.getMode());
        assertEquals(Arrays.asList("x", "y"), logic.getPayloadOut());
        // A last batch of one element belongs to a stream that loops.
        logic.nextPayloadIn(new ArrayList(Arrays.asList("z")), true);
        assertEquals(LooperLogic.Mode.LOOP, logic.getMode());
        OnManyLooperLogic lone = new OnManyLooperLogic();
        lone.nextPayloadIn(new ArrayList(Arrays.asList("z")), true);
        assertEquals(LooperLogic.Mode.PROCESS, lone.getMode());
        assertArrayEquals(new Object[] {"z"}, ((List) lone.getPayloadOut()).toArray());
    }
}
