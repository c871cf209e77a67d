/*
 * Builds small binary genotype files in memory and checks that the folder rig and the data set
 * extractor turn them into tab-separated rows. chp writes a header and two data groups through
 * group, which writes names with wstr and column definitions with column. The first group is a
 * decoy, so output holding only the MultiData rows shows that the group is chosen by name.
 */
package uk.ac.ox.well.t2d.async.genotype;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import uk.ac.ox.well.t2d.async.contracts.PrimaryContract;
import uk.ac.ox.well.t2d.async.genotype.affymetrix.tools.ChpExtractorBlck;
import uk.ac.ox.well.t2d.async.genotype.affymetrix.tools.DataSetExtractor;
import uk.ac.ox.well.t2d.async.metadata.RequiredPropertyValueNotFound;
import uk.ac.ox.well.t2d.async.parser.TableJobsTest;
import uk.ac.ox.well.t2d.async.testing.ExecutionRig;

public class ChpFolderJobTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * An int length followed by two big-endian bytes per char.
     */
    static void wstr(ByteBuffer b, String s) {
        b.putInt(s.length());
        for (char ch : s.toCharArray()) {
            b.putChar(ch);
        }
    }

    static void column(ByteBuffer b, String name, int type, int size) {
        wstr(b, name);
        b.put((byte) type).putInt(size);
    }

    /** A data group holding one Genotype data set; rows are name, call, confidence, A, B. */
    static void group(ByteBuffer b, String name, Object[][] rows) {
        int start = b.position();
        // These are placeholders: the second int is back-filled below with where the data set
        // starts, and for the decoy group chp back-fills the first with where the next group
        // starts.
        b.putInt(0).putInt(0).putInt(1);
        wstr(b, name);
        int set = b.position();
        b.putInt(start + 4, set).putInt(0).putInt(0);
        wstr(b, "Genotype");
        b.putInt(1);
        wstr(b, "param");
        b.putInt(4).putInt(42);
        wstr(b, "text/x-calvin-integer-32");
        int width = 16;
        b.putInt(6);
        column(b, "ProbeSetName", 7, width);
        column(b, "Call", 1, 1);
        column(b, "Confidence", 6, 4);
        column(b, "Signal A", 6, 4);
        column(b, "Signal B", 6, 4);
        column(b, "Forced Call", 1, 1);
        // The absolute put patches the data set's first int with the offset of its first row.
        b.putInt(rows.length).putInt(set, b.position());
        for (Object[] r : rows) {
            String probe = (String) r[0];
            // The name field is a fixed 16 bytes, length int included, and the skip leaves zero
            // bytes after the name: 11 for "A", 1 for "LONGER_NAME".
            b.putInt(probe.length()).put(probe.getBytes()).position(b.position() + width - 4 - probe.length());
            b.put(((Integer) r[1]).byteValue()).putFloat((Float) r[2]).putFloat((Float) r[3]).putFloat((Float) r[4]);
            // The call is written again for the Forced Call column, which is why each row's output
            // shows it twice.
            b.put(((Integer) r[1]).byteValue());
        }
    }

    static byte[] chp(Object[][] rows) {
        ByteBuffer b = ByteBuffer.allocate(4096);
        b.put((byte) 59).put((byte) 1).putInt(2).putInt(0);
        b.putInt("type".length()).put("type".getBytes()).putInt(2).put("id".getBytes());
        wstr(b, "2026-12-17");
        wstr(b, "en-US");
        // Patches the header int at byte 6 with the offset of the first group.
        b.putInt(0).putInt(0).putInt(6, b.position());
        int decoy = b.position();
        group(b, "Decoy", new Object[][] {{"DECOY", 1, 0f, 0f, 0f}});
        b.putInt(decoy, b.position());
        group(b, "MultiData", rows);
        byte[] ba = new byte[b.position()];
        b.flip();
        b.get(ba);
        return ba;
    }

    static Object[][] sample(int call1, float x) {
        return new Object[][] {{"SNP_A-1", call1, 0.01f, x, 2.5f}, {"SNP_A-2", 11, 0.5f, 3f, 4f}};
    }

    @Test
    public void extractsEveryChpFileOfAFolderIntoOneFile() throws Exception {
        File in = tmp.newFolder("in");
        // Files are written out of name order, one gzipped and one plain text, yet the expected
        // output holds three rows in S01, S02, S03 order, each named by its file name up to the
        // first dot.
        Files.write(new File(in, "S01.A1.chp").toPath(), chp(sample(6, 1.5f)));
        Files.write(new File(in, "S03.chp").toPath(), chp(sample(8, 3.25f)));
        try (OutputStream os = new GZIPOutputStream(new FileOutputStream(new File(in, "S02.chp.gz")))) {
            os.write(chp(sample(7, 2f)));
        }
        Files.write(new File(in, "notes.txt").toPath(), "not a chp".getBytes());
        File out = new File(tmp.getRoot(), "calls.txt");
        // The directory is listed before and after the run to check that the job leaves no extra
        // temporary files behind.
        String[] temps = new File(System.getProperty("java.io.tmpdir")).list();
        // Runs the nested rig by class name with key=value properties, as ExecutionRig.main parses
        // them.
        ExecutionRig.main(new String[] {ChpExtractorBlck.Rig.class.getName(), "IOProperties.IN_DIRECTORY=" + in,
                "IOProperties.OUT_PATH=" + out});
        String text = new String(Files.readAllBytes(out.toPath()), "UTF-8");
        assertEquals("S01\tSNP_A-1\t6\t0.01\t1.5\t2.5\t6\tSNP_A-2\t11\t0.5\t3.0\t4.0\t11\n"
                + "S02\tSNP_A-1\t7\t0.01\t2.0\t2.5\t7\tSNP_A-2\t11\t0.5\t3.0\t4.0\t11\n"
                + "S03\tSNP_A-1\t8\t0.01\t3.25\t2.5\t8\tSNP_A-2\t11\t0.5\t3.0\t4.0\t11\n", text);
        assertEquals(temps.length, new File(System.getProperty("java.io.tmpdir")).list().length);
        PrimaryContract c = new PrimaryContract();
        c.put("affy_annotation_map", TableJobsTest.annotationMap());
        String[] tables = TableJobsTest.chpTables(c, text, 1 << 16);
        assertEquals("INDIV_MAJ\tSNP_A-1\tSNP_A-2\nS01\tA A\t0 0\nS02\tG G\t0 0\nS03\tA G\t0 0\n", tables[0]);
        assertEquals("INDIV_MAJ\tSNP_A-1\tSNP_A-2\nS01\t1.5 2.5\t3.0 4.0\nS02\t2.0 2.5\t3.0 4.0\nS03\t3.25 2.5\t3.0 4.0\n",
                tables[1]);
    }

    @Test
    public void stringColumnsKeepTheirFixedWidth() {
        DataSetExtractor dse = new DataSetExtractor().setDataGroupName("MultiData").setDataSetName("Genotype");
        // A one-char name and an eleven-char name both fill the fixed field, so the second row's
        // fields still line up.
        assertEquals("A\t6\t0.0\t1.0\t2.0\t6\tLONGER_NAME\t7\t0.0\t1.0\t2.0\t7\n", dse.extract(ByteBuffer.wrap(chp(
                new Object[][] {{"A", 6, 0f, 1f, 2f}, {"LONGER_NAME", 7, 0f, 1f, 2f}}))));
    }

    @Test
    public void runStopsWithoutTheInputFolder() throws Exception {
        try {
            // With no properties set, the rig must fail and name the missing input folder
            // property.
            new ChpExtractorBlck.Rig().execute();
            fail();
        } catch (RequiredPropertyValueNotFound e) {
            assertEquals("Required property value not found: IOProperties.IN_DIRECTORY", e.getMessage());
        }
    }
}
