/*
 * Writes the bytes each contract brings to the file its IOProperties.OUT_PATH names, through a
 * FileWriter that commence adds to the section. The writer keeps one open stream per contract from
 * its first bucket to its end-of-input bucket. It then closes the stream and sends a single
 * bucket, under the same contract, whose payload is a one-element list of the path. A path this
 * writer has opened before is appended to when isSubContract() is false, and truncated otherwise.
 */
package uk.ac.ox.well.t2d.async.metadata;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import uk.ac.ox.well.t2d.async.BasicProcessor;
import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.Contract;
import uk.ac.ox.well.t2d.async.Processor;
import uk.ac.ox.well.t2d.async.genotype.clusterplot.SubSection;
import uk.ac.ox.well.t2d.async.gzip.GzipEncoderBypass;
import uk.ac.ox.well.t2d.async.io.CharacterEncoder;
import uk.ac.ox.well.t2d.async.processors.BucketBase;

/**
 * Writes each contract's bytes to the file named by its IOProperties.OUT_PATH. With the
 * subContract flag false, a path already written in this run is appended to. At a contract's end
 * the list of paths it wrote goes on.
 */
public class FileWrtrBlock extends SubSection {
    protected FileWriter fileWriter = new FileWriter();

    public Processor getFileWriter() {
        return fileWriter;
    }

    public void commence() {
        // Added before super.commence(), so in CharWrtr it comes after the encoder and the gzip
        // stage.
        addProcessor(fileWriter);
        super.commence();
    }

    /**
     * Writes text: encodes it, and gzips it when GzipEncoderBypass.Gzip? is TRUE.
     */
    public static class CharWrtr extends FileWrtrBlock {
        public void commence() {
            addProcessor(new CharacterEncoder());
            addProcessor(new GzipEncoderBypass());
            super.commence();
        }
    }

    public class FileWriter extends BasicProcessor {
        /**
         * Open stream and path per contract, held from the contract's first bucket to its
         * end-of-input bucket.
         */
        protected Map<Contract, OutputStream> streams = new HashMap<Contract, OutputStream>();
        protected Map<Contract, Path> paths = new HashMap<Contract, Path>();
        /**
         * Every path opened over this writer's life; it is never cleared, so it decides appending
         * across contracts.
         */
        protected Set<Path> written = new HashSet<Path>();

        public void consume(Contract c, Bucket bin, boolean endOfInput) {
            try {
                OutputStream os = streams.get(c);
                if (null == os) {
                    Object o = c.get("IOProperties.OUT_PATH");
                    if (null == o) {
                        throw new RequiredPropertyValueNotFound("IOProperties.OUT_PATH");
                    }
                    Path path = Paths.get(o.toString());
                    // toAbsolutePath keeps getParent non-null for a bare name such as "out.txt".
                    File parent = path.toAbsolutePath().getParent().toFile();
                    parent.mkdirs();
                    // Two contracts that both name "a.txt": the first truncates it, and the second
                    // appends unless isSubContract() is true.
                    boolean append = !isSubContract() && written.contains(path);
                    os = new BufferedOutputStream(new FileOutputStream(path.toFile(), append));
                    written.add(path);
                    streams.put(c, os);
                    paths.put(c, path);
                }
                ByteBuffer bb = (ByteBuffer) bin.getPayload();
                if (null != bb) {
                    byte[] ba = new byte[bb.remaining()];
                    // duplicate() reads the bytes without moving the payload's position; a null
                    // payload writes nothing but can still end the contract.
                    bb.duplicate().get(ba);
                    os.write(ba);
                }
                if (endOfInput) {
                    // Closed before the path list goes on, so the file is complete when later
                    // processors get it.
                    streams.remove(c).close();
                    BucketBase bb2 = new BucketBase();
                    bb2.setPayload(Collections.singletonList(paths.remove(c)));
                    p.consume(c, bb2, true);
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
