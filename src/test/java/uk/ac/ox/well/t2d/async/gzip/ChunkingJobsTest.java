/*
 * Tests the stages that cut data into chunks and write gzip files with byte-offset indexes.
 * Splitter cuts a character stream into line-aligned chunks sent under sibling contracts of the
 * input contract, and it records line and character totals on the parent. IndexChunker and
 * SmartArrayChunker split lists into sibling lists tagged with their first and last keys.
 * ChunkGzipperBlock and SmartArrayGzipperBlock write a `.gz` of concatenated gzip members plus an
 * `.idx.gz` index, and TieredIndexGeneratorBlock writes index tiers until one chunk remains. The
 * static helpers decode the whole file or a single member to check the index offsets.
 */
package uk.ac.ox.well.t2d.async.gzip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.CharBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import uk.ac.ox.well.t2d.async.Collector;
import uk.ac.ox.well.t2d.async.Contract;
import uk.ac.ox.well.t2d.async.Processor;
import uk.ac.ox.well.t2d.async.contracts.ContractGroup;
import uk.ac.ox.well.t2d.async.contracts.PrimaryContract;
import uk.ac.ox.well.t2d.async.gzip.index.ChunkGzipperBlock;
import uk.ac.ox.well.t2d.async.gzip.index.GzipIndexProperties;
import uk.ac.ox.well.t2d.async.indexer.CollectionChunker;
import uk.ac.ox.well.t2d.async.indexer.IndexChunker;
import uk.ac.ox.well.t2d.async.indexer.SmartArrayChunker;
import uk.ac.ox.well.t2d.async.indexer.SmartArrayGzipperBlock;
import uk.ac.ox.well.t2d.async.indexer.TieredIndexGeneratorBlock;
import uk.ac.ox.well.t2d.async.parser.csv.Splitter;
import uk.ac.ox.well.t2d.async.parser.csv.SplitterChunker;
import uk.ac.ox.well.t2d.async.processors.BucketBase;
import uk.ac.ox.well.t2d.async.sort.SmartCharArrayComparator;

public class ChunkingJobsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * A chunker built with 3 gives three lines per chunk in the splitter test, so ten numbered
     * lines make four chunks (3, 3, 3, 1).
     */
    static class LineSplitter extends Splitter {
        protected SplitterChunker newChunker() {
            return new SplitterChunker(3);
        }
    }

    static BucketBase bucket(Object o) {
        BucketBase b = new BucketBase();
        b.setPayload(o);
        return b;
    }

    static void feed(Processor p, Contract c, String... parts) {
        for (int i = 0; i < parts.length; i++) {
            // Only the last part carries the end flag, so downstream stages see a single stream
            // that ends with it.
            p.consume(c, bucket(CharBuffer.wrap(parts[i].toCharArray())), i + 1 == parts.length);
        }
    }

    static String gunzip(byte[] ba, int from) throws IOException {
        // GZIPInputStream reads on across concatenated members, so from offset 0 this yields the
        // text of every member joined together.
        return readAll(new GZIPInputStream(new ByteArrayInputStream(ba, from, ba.length - from)));
    }

    /** The first gzip member at offset from (after its 10-byte header). */
    static String member(byte[] ba, int from) throws IOException {
        // The helper skips the fixed 10-byte member header and inflates raw deflate data (Inflater
        // with nowrap), so it stops at the end of that one member. This relies on the header
        // carrying no optional fields.
        return readAll(new InflaterInputStream(new ByteArrayInputStream(ba, from + 10, ba.length - from - 10), new Inflater(true)));
    }

    static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // The loop stops when read returns -1 at end of stream, and the bytes are decoded as UTF-8
        // at the end.
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        return out.toString("UTF-8");
    }

    static String numberedLines(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(i).append("\tvalue ").append(i * 7).append('\n');
        }
        return sb.toString();
    }

    @Test
    public void splitterSendsChunksUnderSiblingsAndCountsOnTheParent() {
        Splitter splitter = new LineSplitter();
        Collector out = new Collector();
        splitter.setProcessor(out);
        PrimaryContract c = new PrimaryContract();
        // The "d" at the end of the first part and the "d" at the start of the second join into
        // the line "dd". Counting lines gives a,b,c | dd,e,f | g,h.
        feed(splitter, c, "a\nb\nc\nd", "d\ne\nf\ng\n", "h");
        Map<Contract, StringBuilder> text = new HashMap<Contract, StringBuilder>();
        List<Contract> order = new ArrayList<Contract>();
        // Payloads are grouped by the contract they arrived under, in the order each contract
        // first appears, so one chunk can span several buffers.
        for (int i = 0; i < out.contracts.size(); i++) {
            Contract sc = out.contracts.get(i);
            if (!text.containsKey(sc)) {
                order.add(sc);
                text.put(sc, new StringBuilder());
            }
            text.get(sc).append((CharBuffer) out.payloads.get(i));
        }
        assertEquals(3, order.size());
        String[] chunks = {"a\nb\nc\n", "dd\ne\nf\n", "g\nh"};
        // Each chunk's start is the number of lines before it.
        long[] starts = {0, 3, 6};
        for (int i = 0; i < 3; i++) {
            assertEquals(chunks[i], text.get(order.get(i)).toString());
            assertEquals(i, order.get(i).get(GzipIndexProperties.CHUNK_INDEX));
            assertEquals(starts[i], order.get(i).get(GzipIndexProperties.CHUNK_START_KEY));
            assertEquals(c, order.get(i).getSuperContract());
        }
        assertTrue(((ContractGroup.SiblingContract) order.get(2)).isLast());
        assertEquals(Boolean.TRUE, out.ends.get(out.ends.size() - 1));
        // The parent holds the total line count (8) and the total chars fed (7 + 8 + 1 = 16).
        assertEquals(8L, c.get(GzipIndexProperties.CHUNK_END_KEY));
        assertEquals(16L, c.get(Splitter.CHAR_COUNT_KEY));
    }

    @Test
    public void chunkersSendSiblingListsWithTheirKeys() {
        List<Object[]> rows = new ArrayList<Object[]>();
        // Each of the 2500 rows keys on its first element. The chunker splits them into lists of
        // 1000, 1000 and 500, so chunk i starts at "k" + 1000i and ends at its own last row.
        for (int i = 0; i < 2500; i++) {
            rows.add(new Object[] {"k" + i});
        }
        CollectionChunker chunker = new IndexChunker();
        Collector out = new Collector();
        chunker.setProcessor(out);
        chunker.consume(new PrimaryContract(), bucket(rows), true);
        assertEquals(3, out.payloads.size());
        int[] sizes = {1000, 1000, 500};
        for (int i = 0; i < 3; i++) {
            ContractGroup.SiblingContract sc = (ContractGroup.SiblingContract) out.contracts.get(i);
            assertEquals(sizes[i], ((List) out.payloads.get(i)).size());
            assertEquals(i, sc.getIndex());
            assertEquals(i == 2, sc.isLast());
            assertEquals("k" + (1000 * i), sc.get(GzipIndexProperties.CHUNK_START_KEY));
            assertEquals("k" + (1000 * i + sizes[i] - 1), sc.get(GzipIndexProperties.CHUNK_END_KEY));
        }
        SmartCharArrayComparator comp = new SmartCharArrayComparator();
        // With chunk size 2, the arrays a, b, c split into [a, b] and [c]. The keys are the array
        // text, not the indices 5, 3, 1.
        SmartArrayChunker sac = new SmartArrayChunker().setComparator(comp);
        sac.setChunkSize(2);
        Collector out2 = new Collector();
        sac.setProcessor(out2);
        sac.consume(new PrimaryContract(),
                bucket(Arrays.asList(comp.newSmartArray("a", 5), comp.newSmartArray("b", 3), comp.newSmartArray("c", 1))), true);
        assertEquals("c", out2.contracts.get(1).get(GzipIndexProperties.CHUNK_START_KEY));
        assertEquals("b", out2.contracts.get(0).get(GzipIndexProperties.CHUNK_END_KEY));
    }

    /**
     * Checks the .gz and .idx.gz pair: the whole text, and each index row's member.
     */
    static List<String[]> checkGzipWithIndex(File dir, String prefix, String text, int chunks) throws IOException {
        byte[] gz = Files.readAllBytes(new File(dir, prefix + ".gz").toPath());
        assertEquals(text, gunzip(gz, 0));
        String idx = gunzip(Files.readAllBytes(new File(dir, prefix + ".idx.gz").toPath()), 0);
        String[] lines = idx.split("\n");
        assertEquals(chunks + 1, lines.length);
        List<String[]> rows = new ArrayList<String[]>();
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < chunks; i++) {
            String[] row = lines[i].split("\t");
            rows.add(row);
            String chunk = member(gz, Integer.parseInt(row[2]));
            assertTrue(chunk + " starts with " + row[0], chunk.startsWith(row[0]));
            // A chunk's uncompressed offset must equal the UTF-8 byte length of all chunks before
            // it.
            assertEquals(all.toString().getBytes("UTF-8").length, Long.parseLong(row[1]));
            all.append(chunk);
        }
        String[] last = lines[chunks].split("\t");
        assertEquals(text.getBytes("UTF-8").length, Long.parseLong(last[1]));
        assertEquals(gz.length, Long.parseLong(last[2]));
        assertEquals(text, all.toString());
        rows.add(last);
        return rows;
    }

    @Test
    public void chunkGzipperWritesMembersAndAnIndexFedBySplitter() throws IOException {
        File dir = tmp.newFolder();
        ChunkGzipperBlock block = new ChunkGzipperBlock();
        Splitter splitter = new LineSplitter();
        splitter.setProcessor(block);
        block.commence();
        PrimaryContract c = new PrimaryContract();
        // The output directory and file prefix are read from the contract under these literal
        // keys.
        c.put("IOProperties.OUT_DIRECTORY", dir.getPath());
        c.put("IOProperties.OUT_PREFIX", "data");
        String text = numberedLines(10);
        feed(splitter, c, text.substring(0, 25), text.substring(25, 60), text.substring(60));
        List<String[]> rows = checkGzipWithIndex(dir, "data", text, 4);
        // The trailer's key is 10, the line count, just as the splitter test records 8 on its
        // parent.
        assertEquals("10", rows.get(4)[0]);
    }

    @Test
    public void smartArrayGzipperWritesSortedArraysInChunks() throws IOException {
        File dir = tmp.newFolder();
        SmartArrayGzipperBlock block = new SmartArrayGzipperBlock();
        // Chunk size 2 over five arrays gives three members (2, 2, 1). Each array is written as
        // "data\tindex\n", and the trailer key is the last array's text, "key4".
        block.getChunker().setChunkSize(2);
        block.commence();
        SmartCharArrayComparator comp = new SmartCharArrayComparator();
        List<Object> sorted = new ArrayList<Object>();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 5; i++) {
            sorted.add(comp.newSmartArray("key" + i, 10 - i));
            text.append("key").append(i).append('\t').append(10 - i).append('\n');
        }
        PrimaryContract c = new PrimaryContract();
        c.put("IOProperties.OUT_DIRECTORY", dir.getPath());
        c.put("IOProperties.OUT_PREFIX", "sorted");
        block.consume(c, bucket(sorted), true);
        List<String[]> rows = checkGzipWithIndex(dir, "sorted", text.toString(), 3);
        assertEquals("key4", rows.get(3)[0]);
    }

    @Test
    public void tieredIndexWritesTiersUntilOneChunk() throws IOException {
        File dir = tmp.newFolder();
        TieredIndexGeneratorBlock block = new TieredIndexGeneratorBlock();
        Collector out = new Collector();
        block.setProcessor(out);
        block.commence();
        PrimaryContract c = new PrimaryContract();
        c.put("IOProperties.OUT_DIRECTORY", dir.getPath());
        c.put("IOProperties.OUT_PREFIX", "big");
        int n = 1500;
        List<Map<String, Object>> maps = new ArrayList<Map<String, Object>>();
        for (int i = 0; i < n; i++) {
            Map<String, Object> m = new HashMap<String, Object>();
            // Each map adds 100 bytes read and a length of 40, so tier-1 row i holds key 1000+i,
            // 100i and 40i. For example, row 999 is "1999\t99900\t39960".
            m.put(GzipIndexProperties.CHUNK_START_KEY, 1000 + i);
            m.put("GzipEncoder.BytesRead", 100L);
            m.put("StreamLengthCalculator.Length", new AtomicLong(40));
            maps.add(m);
        }
        // Only the last map carries an end key, and it becomes the tier-1 trailer
        // "2500\t150000\t60000".
        maps.get(n - 1).put(GzipIndexProperties.CHUNK_END_KEY, 1000 + n);
        // The maps arrive in batches of 700, 700 and 100. The last batch is flagged because 1400 +
        // 700 >= 1500.
        for (int i = 0; i < n; i += 700) {
            block.consume(c, bucket(new ArrayList<Object>(maps.subList(i, Math.min(n, i + 700)))), i + 700 >= n);
        }
        byte[] idx1 = Files.readAllBytes(new File(dir, "big.idx1.gz").toPath());
        String[] tier1 = gunzip(idx1, 0).split("\n");
        assertEquals(n + 1, tier1.length);
        assertEquals("1999\t99900\t39960", tier1[999]);
        assertEquals("2500\t150000\t60000", tier1[1500]);
        // Tier 2 has two rows and a trailer, so the 1500 tier-1 rows were cut into two chunks. The
        // second chunk starts at tier-1 row 1000 (key 2000), and its offset points to the idx1
        // member that begins with that row.
        String[] tier2 = gunzip(Files.readAllBytes(new File(dir, "big.idx2.gz").toPath()), 0).split("\n");
        assertEquals(3, tier2.length);
        String[] second = tier2[1].split("\t");
        assertEquals("2000", second[0]);
        assertTrue(member(idx1, Integer.parseInt(second[2])).startsWith("2000\t100000\t40000\n"));
        assertEquals(idx1.length, Long.parseLong(tier2[2].split("\t")[2]));
        // Tier 2 fits in one chunk, so no third tier is written and the last payload holds a
        // single entry.
        assertTrue(!new File(dir, "big.idx3.gz").exists());
        Object top = out.payloads.get(out.payloads.size() - 1);
        assertEquals(1, ((Collection) top).size());
    }
}
