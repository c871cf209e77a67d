/*
 * Tests table-parsing stages that receive text in fixed-size character buffers. `feed` cuts text
 * into buffers and flags the last one. `parse` plugs a chosen parsing logic and a recording cell
 * handler into a TableParser, and other tests drive AnnotationLoader, ChpExtractTransformer and
 * FinalReportHandler through Collectors. Small buffer sizes make quoted cells, lines and records
 * cross buffer edges. The checks cover the parsed entries, the rebuilt tables, the lists stored on
 * the contract and the exceptions for missing inputs.
 */
package uk.ac.ox.well.t2d.async.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.CharBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.Collector;
import uk.ac.ox.well.t2d.async.Processor;
import uk.ac.ox.well.t2d.async.contracts.PrimaryContract;
import uk.ac.ox.well.t2d.async.genotype.affymetrix.calls.AnnotationEntry;
import uk.ac.ox.well.t2d.async.genotype.affymetrix.calls.AnnotationLoader;
import uk.ac.ox.well.t2d.async.genotype.affymetrix.tools.ChpExtractTransformer;
import uk.ac.ox.well.t2d.async.genotype.illumina.FinalReportHandler;
import uk.ac.ox.well.t2d.async.metadata.RequiredPropertyValueNotFound;
import uk.ac.ox.well.t2d.async.ped.WhiteSpaceParsingLogic;
import uk.ac.ox.well.t2d.async.processors.BucketBase;
import uk.ac.ox.well.t2d.async.table.IndexMapBuffer;

public class TableJobsTest {

    /** Feeds text in buffers of size chars each. */
    public static void feed(Processor p, PrimaryContract c, String text, int size) {
        // The `i == 0` clause makes empty text still send one empty, final buffer. For 10 chars in
        // buffers of 3, buffers start at 0, 3, 6 and 9, and only the one at 9 is final (9 + 3 >=
        // 10).
        for (int i = 0; i < text.length() || i == 0; i += size) {
            BucketBase<CharBuffer> b = new BucketBase<CharBuffer>();
            b.setPayload(CharBuffer.wrap(text.substring(i, Math.min(text.length(), i + size))));
            p.consume(c, b, i + size >= text.length());
        }
    }

    /**
     * The text has two "#%" header lines (one value holds a quoted comma), a quoted header row and
     * two data rows, all with CRLF line endings. Row rs2 has "---" for chromosome and position.
     */
    static final String ANNOTATION = "#%chip_type=GenomeWideSNP_6\r\n#%lib_set_name=\"x,y\",z\r\n"
            + "\"Probe Set ID\",\"Affy SNP ID\",\"dbSNP RS ID\",\"Chromosome\",\"Physical Position\",\"Strand\",\"c7\",\"c8\","
            + "\"c9\",\"c10\",\"c11\",\"c12\",\"Allele A\",\"Allele B\",\"dbSNP Loctype\",\"Position End\",\"c17\"\r\n"
            + "\"SNP_A-1\",\"1\",\"rs1\",\"1\",\"100\",\"+\",\"\",\"\",\"\",\"\",\"\",\"\",\"A\",\"G\",\"2\",\"100\",\"late\"\r\n"
            + "\"SNP_A-2\",\"2\",\"rs2\",\"---\",\"---\",\"+\",\"\",\"\",\"\",\"\",\"\",\"\",\"C\",\"T\",\"2\",\"101\",\"late\"\r\n";

    @Test
    public void annotationLoaderGivesEntriesFromTheNamedColumns() {
        AnnotationLoader loader = new AnnotationLoader();
        Collector out = new Collector();
        loader.setProcessor(out);
        // Buffers of 7 chars cut quoted cells and CRLF pairs across buffer edges.
        feed(loader, new PrimaryContract(), ANNOTATION, 7);
        List<AnnotationEntry> entries = new ArrayList<AnnotationEntry>((Collection) out.payloads.get(0));
        assertEquals(2, entries.size());
        // The entry prints its fields tab-separated, with one field still null. The trailing
        // "late" column does not appear.
        assertEquals("SNP_A-1\t1\trs1\t2\t1\t100\tnull\tA\tG", entries.get(0).toString());
        assertTrue(entries.get(0).isValid());
        assertEquals("rs2", entries.get(1).getRsId());
        // The row with "---" values is still loaded, but it reports itself as not valid.
        assertFalse(entries.get(1).isValid());
    }

    @Test
    public void annotationRowWithoutARequiredValueStopsTheLoad() {
        AnnotationLoader loader = new AnnotationLoader();
        loader.setProcessor(new Collector());
        try {
            // The appended row has only two cells, so required fields stay unset and the load
            // fails with NullPointerException.
            feed(loader, new PrimaryContract(), ANNOTATION + "\"SNP_A-3\",\"3\"\r\n", 64);
            fail("loaded a short row");
        } catch (NullPointerException e) {
            assertEquals("One or more fields has not been set", e.getMessage());
        }
    }

    /**
     * Each cell is recorded as "line:column", then "$" when the cell ends its line, then the cell
     * text.
     */
    static class Recorder extends TableCellHandlerBase<Object> {
        List<String> cells = new ArrayList<String>();

        public boolean cell(TableCellMetadata meta, CharArraySequence cellData, Bucket<Object> bo) {
            cells.add(meta.getLineNumber() + ":" + meta.getColumnNumber() + (meta.isEndOfLine() ? "$" : "") + cellData);
            return false;
        }
    }

    /**
     * The anonymous parser overrides both factory methods, so one logic and one recorder serve the
     * whole feed.
     */
    static List<String> parse(final TableParsingLogic logic, String text, int size) {
        final Recorder rec = new Recorder();
        TableParser<Object> parser = new TableParser<Object>() {
            protected TableParsingLogic newLogic() {
                return logic;
            }

            protected TableCellHandler newHandler() {
                return rec;
            }
        };
        parser.setProcessor(new Collector());
        feed(parser, new PrimaryContract(), text, size);
        return rec.cells;
    }

    @Test
    public void parsingLogicsCutCellsAcrossBuffersAndLines() {
        assertEquals(Arrays.asList("1:1ab", "1:2", "1:3$\"c d\"", "3:1x", "3:2$yz"),
                parse(new CsvParsingLogic(), "ab\t\t\"c d\"\r\n\nx\tyz", 3));
        // The whitespace logic treats runs of spaces and tabs as one separator. It ignores leading
        // space and space before CRLF, so no empty cells appear.
        assertEquals(Arrays.asList("1:1ab", "1:2$c", "2:1d", "2:2$e"),
                parse(new WhiteSpaceParsingLogic(), "  ab \t c \r\nd   e", 2));
    }

    /**
     * Each sample line holds a sample id and then six values per probe, with tabs and spaces mixed
     * as separators. The 4th and 5th values of each group are the XY pair that appears in the XY
     * table.
     */
    static final String CHP_TEXT = "S1\tSNP_A-1 6 0.01 1.5 2.5 6\tSNP_A-2 8 0.02 3 4 8\n"
            + "S2 SNP_A-1 7 0.1 5 6 7 SNP_A-2 11 0.9 7 8 11\n";

    public static Map<String, AnnotationEntry> annotationMap() {
        Map<String, AnnotationEntry> m = new HashMap<String, AnnotationEntry>();
        AnnotationLoader loader = new AnnotationLoader();
        Collector out = new Collector();
        loader.setProcessor(out);
        feed(loader, new PrimaryContract(), ANNOTATION, 1000);
        for (Object o : (Collection) out.payloads.get(0)) {
            m.put(((AnnotationEntry) o).getProbeSetId(), (AnnotationEntry) o);
        }
        return m;
    }

    /** Runs the transformer and joins the {alleles, xy} buffers. */
    public static String[] chpTables(PrimaryContract c, String text, int capacity) {
        ChpExtractTransformer cet = new ChpExtractTransformer();
        cet.setBufferCapacity(capacity);
        Collector out = new Collector();
        cet.setProcessor(out);
        feed(cet, c, text, 5);
        String[] tables = {"", ""};
        for (Object o : out.payloads) {
            CharBuffer[] pair = (CharBuffer[]) o;
            assertTrue(pair[0].toString().isEmpty() || pair[0].toString().endsWith("\n"));
            tables[0] += pair[0];
            tables[1] += pair[1];
        }
        return tables;
    }

    @Test
    public void chpExtractGivesCallAndXyTables() {
        PrimaryContract c = new PrimaryContract();
        // The probe-to-annotation map, read under this key, supplies the alleles for each probe
        // id.
        c.put("affy_annotation_map", annotationMap());
        String[] tables = chpTables(c, CHP_TEXT, 10);
        assertEquals("INDIV_MAJ\tSNP_A-1\tSNP_A-2\nS1\tA A\tC T\nS2\tG G\t0 0\n", tables[0]);
        assertEquals("INDIV_MAJ\tSNP_A-1\tSNP_A-2\nS1\t1.5 2.5\t3 4\nS2\t5 6\t7 8\n", tables[1]);
        // Besides the tables, the transformer stores the sample and probe order on the contract.
        assertEquals(Arrays.asList("S1", "S2"), c.get(ChpExtractTransformer.IND_LIST));
        assertEquals(Arrays.asList("SNP_A-1", "SNP_A-2"), c.get(ChpExtractTransformer.PROBE_LIST));
    }

    @Test
    public void chpExtractRefusesAMissingMapOrAnUnknownProbe() {
        try {
            // Without the map the run fails, and the exception names the missing key.
            chpTables(new PrimaryContract(), CHP_TEXT, 10);
            fail();
        } catch (RequiredPropertyValueNotFound e) {
            assertTrue(e.getMessage().contains("affy_annotation_map"));
        }
        PrimaryContract c = new PrimaryContract();
        c.put("affy_annotation_map", annotationMap());
        try {
            chpTables(c, "S1 SNP_X 6 0 1 2 6\n", 10);
            fail();
        } catch (RuntimeException e) {
            assertEquals("Found unknown Affymetrix probe id: SNP_X", e.getMessage());
        }
    }

    /**
     * The report has a "[Header]" section, then "[Data]" and the column header row.
     */
    static final String REPORT_HEAD = "[Header]\nGSGT Version\t1.9\n[Data]\n"
            + "SNP Name\tSample ID\tAllele1 - Top\tAllele2 - Top\tGC Score\tX\tY\tX Raw\tY Raw\tB Allele Freq\tLog R Ratio\n";

    /**
     * Each record is {snp, sample, digit d}, and d drives every numeric column. For d = 1 the row
     * has X 0.1, Y 1.1, raw 11 and 21, and Log R -0.1, with alleles A G, GC 0.9 and BAF 0.5 fixed.
     */
    static String report(String[][] records) {
        StringBuilder sb = new StringBuilder(REPORT_HEAD);
        for (String[] r : records) {
            sb.append(r[0]).append('\t').append(r[1]).append("\tA\tG\t0.9\t0.").append(r[2]).append("\t1.").append(r[2])
                    .append("\t1").append(r[2]).append("\t2").append(r[2]).append("\t0.5\t-0.").append(r[2]).append('\n');
        }
        return sb.toString();
    }

    static List<String> finalReport(boolean sampleMajor, String text) {
        final FinalReportHandler handler = new FinalReportHandler().setSampleMajor(sampleMajor);
        TableParser<StringBuilder[]> parser = new TableParser<StringBuilder[]>() {
            protected TableCellHandler newHandler() {
                return handler;
            }
        };
        // Each payload is an array of six StringBuilders, and the helper joins each slot across
        // payloads. Slots 0 and 1 hold the sample and SNP lists, and slots 2 to 5 hold the
        // genotype, XY, raw XY and BAF/LRR tables.
        parser.setPayloadManager(new IndexMapBuffer.BuilderArrayFactory(6));
        Collector out = new Collector();
        parser.setProcessor(out);
        feed(parser, new PrimaryContract(), text, 9);
        String[] tables = {"", "", "", "", "", ""};
        for (Object o : out.payloads) {
            for (int i = 0; i < 6; i++) {
                tables[i] += ((StringBuilder[]) o)[i];
            }
        }
        return Arrays.asList(tables);
    }

    @Test
    public void finalReportGivesTheFourTablesAndIndices() {
        List<String> t = finalReport(true, report(new String[][] {{"rs1", "S1", "1"}, {"rs2", "S1", "2"},
                {"rs1", "S2", "3"}, {"rs2", "S2", "4"}}));
        assertEquals("INDIV_MAJ\trs1\trs2\nS1\tA G\tA G\nS2\tA G\tA G\n", t.get(2));
        assertEquals("INDIV_MAJ\trs1\trs2\nS1\t0.1 1.1\t0.2 1.2\nS2\t0.3 1.3\t0.4 1.4\n", t.get(3));
        assertEquals("INDIV_MAJ\trs1\trs2\nS1\t11 21\t12 22\nS2\t13 23\t14 24\n", t.get(4));
        assertEquals("INDIV_MAJ\trs1\trs2\nS1\t0.5 -0.1\t0.5 -0.2\nS2\t0.5 -0.3\t0.5 -0.4\n", t.get(5));
        assertEquals("S1\nS2\n", t.get(0));
        assertEquals("rs1\nrs2\n", t.get(1));
        // In marker-major mode the records are grouped by SNP, and the tables turn: one row per
        // SNP, one column per sample.
        List<String> m = finalReport(false, report(new String[][] {{"rs1", "S1", "1"}, {"rs1", "S2", "2"},
                {"rs2", "S1", "3"}, {"rs2", "S2", "4"}}));
        assertEquals("MARKER_MAJ\tS1\tS2\nrs1\t0.1 1.1\t0.2 1.2\nrs2\t0.3 1.3\t0.4 1.4\n", m.get(3));
        assertEquals("S1\nS2\n", m.get(0));
        List<String> one = finalReport(true, report(new String[][] {{"rs1", "S1", "1"}, {"rs2", "S1", "2"}}));
        assertEquals("INDIV_MAJ\trs1\trs2\nS1\tA G\tA G\n", one.get(2));
    }

    /**
     * Sample S2 lacks rs2, so its row cannot be completed and the handler throws.
     */
    @Test(expected = FinalReportHandler.IncompleteMajorEntryException.class)
    public void finalReportSampleLackingASnpStops() {
        finalReport(true, report(new String[][] {{"rs1", "S1", "1"}, {"rs2", "S1", "2"}, {"rs1", "S2", "3"}}));
    }
}
