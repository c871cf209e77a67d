/*
 * Tests the column transposer by pushing generated tab-separated tables through a payload
 * reiterator and a transpositor, then comparing the output with the same table generated already
 * transposed. Contract properties set the per-pass column limits, a buffer limit and a keystone
 * value. A pass is counted as one distinct contract reaching the downstream processor.
 */
package uk.ac.ox.well.t2d.async.transpose;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import uk.ac.ox.well.t2d.async.Collector;
import uk.ac.ox.well.t2d.async.Processor;
import uk.ac.ox.well.t2d.async.contracts.PrimaryContract;
import uk.ac.ox.well.t2d.async.io.CharBufferFactory;
import uk.ac.ox.well.t2d.async.metadata.FileWrtrBlock;
import uk.ac.ox.well.t2d.async.parser.TableJobsTest;
import uk.ac.ox.well.t2d.async.processors.PayloadReiterator;

public class TransposeJobTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Builds a grid of cells named by row and column. For example, table(2,3,false) gives two
     * lines of three cells ("r0c0\tr0c1\tr0c2"...), while table(2,3,true) gives three lines of two
     * cells whose first line is "r0c0\tr1c0", so line i holds original column i.
     */
    static String table(int rows, int cols, boolean transposed) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < (transposed ? cols : rows); i++) {
            for (int j = 0; j < (transposed ? rows : cols); j++) {
                // Tabs go only between cells, never before the first cell of a line.
                sb.append(0 == j ? "" : "\t").append(transposed ? "r" + j + "c" + i : "r" + i + "c" + j);
            }
            sb.append('\n');
        }
        return sb.toString();
    }

    /** Runs the text through a reiterator and a transpositor into next; returns the contract. */
    static PrimaryContract transpose(String text, Processor next, Object... props) {
        PayloadReiterator reiterator = new PayloadReiterator();
        Transpositor transpositor = new Transpositor();
        transpositor.setPayloadManager(new CharBufferFactory().setCapacity(7));
        reiterator.setProcessor(transpositor);
        transpositor.setProcessor(next);
        PrimaryContract c = new PrimaryContract();
        // Props are read as alternating key and value; an odd count throws
        // ArrayIndexOutOfBoundsException on the missing value.
        for (int i = 0; i < props.length; i += 2) {
            c.put((String) props[i], props[i + 1]);
        }
        TableJobsTest.feed(reiterator, c, text, 6);
        return c;
    }

    static int passes(Collector out) {
        // Repeated deliveries under the same contract collapse in the set, so the size is the
        // number of passes.
        return new HashSet<Object>(out.contracts).size();
    }

    @Test
    public void transposesInOnePassOrSeveral() {
        Collector one = new Collector();
        transpose(table(5, 7, false), one);
        assertEquals(table(5, 7, true), one.text());
        assertEquals(1, passes(one));
        Collector several = new Collector();
        // Seven columns with at most four per pass split into four and three, hence two passes;
        // the maximum is given as a string here.
        transpose(table(5, 7, false), several, Transpositor.MIN_COLUMNS_PER_PASS, 2, Transpositor.MAX_COLUMNS_PER_PASS, "4");
        assertEquals(table(5, 7, true), several.text());
        assertEquals(2, passes(several));
        Collector narrow = new Collector();
        // Adding a 72-unit buffer limit makes the test expect three passes instead of two.
        transpose(table(5, 7, false), narrow, Transpositor.MIN_COLUMNS_PER_PASS, 2, Transpositor.MAX_COLUMNS_PER_PASS, 4,
                Transpositor.BUFFER_MAX, 72);
        assertEquals(table(5, 7, true), narrow.text());
        assertEquals(3, passes(narrow));
    }

    @Test
    public void passesLandInOneFile() throws Exception {
        File f = new File(tmp.getRoot(), "out/t.txt");
        // The writer is commenced before any data, and each pass is expected to append to the
        // single file named by the out-path property.
        FileWrtrBlock.CharWrtr writer = (FileWrtrBlock.CharWrtr) new FileWrtrBlock.CharWrtr().setSubContract(false);
        writer.commence();
        transpose(table(5, 7, false), writer, Transpositor.MIN_COLUMNS_PER_PASS, 2, Transpositor.MAX_COLUMNS_PER_PASS, 4,
                "IOProperties.OUT_PATH", f.getPath());
        assertEquals(table(5, 7, true), new String(Files.readAllBytes(f.toPath()), "UTF-8"));
    }

    @Test
    public void raggedRowsKeystoneAndMissingLineEnd() {
        Collector out = new Collector();
        // Rows of three, one and two cells, with no final newline: missing cells come out empty,
        // and the top-left cell "a" is replaced by the keystone "KEY".
        transpose("a\tb\tc\nd\ne\tf", out, Transpositor.KEYSTONE_VALUE, "KEY", Transpositor.MIN_COLUMNS_PER_PASS, 1,
                Transpositor.MAX_COLUMNS_PER_PASS, 1);
        assertEquals("KEY\td\te\nb\t\tf\nc\t\t\n", out.text());
    }

    @Test(expected = ArithmeticException.class)
    public void zeroMinimumColumnsFails() {
        // The test expects a minimum of zero columns per pass to raise ArithmeticException.
        transpose(table(2, 2, false), new Collector(), Transpositor.MIN_COLUMNS_PER_PASS, 0);
    }
}
