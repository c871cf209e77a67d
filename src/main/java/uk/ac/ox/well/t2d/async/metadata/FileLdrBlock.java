package uk.ac.ox.well.t2d.async.metadata;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

import uk.ac.ox.well.t2d.async.BasicProcessor;
import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.Contract;
import uk.ac.ox.well.t2d.async.processors.BucketBase;

/**
 * Loads the files that the path finder finds for each bucket's path payload and sends their
 * content on under the bucket's contract, a bucket per file; a ".gz" file loads decompressed. The
 * path of each file loaded is put as IOProperties.IN_PATH on the contract that many levels up from
 * the bucket's contract that the contract sync depth says.
 */
public abstract class FileLdrBlock extends BasicProcessor {
    protected PathFinder pathFinder = new PathFinder();
    protected int contractSyncDepth = 0;

    public PathFinder getPathFinder() {
        return pathFinder;
    }

    public FileLdrBlock setContractSyncDepth(int depth) {
        contractSyncDepth = depth;
        return this;
    }

    protected abstract Object toPayload(byte[] content);

    public void consume(Contract c, Bucket bin, boolean endOfInput) {
        Contract sync = c;
        for (int i = 0; i < contractSyncDepth; i++) {
            sync = sync.getSuperContract();
        }
        List<Path> paths = pathFinder.find(Paths.get(bin.getPayload().toString()));
        for (int i = 0; i < paths.size(); i++) {
            sync.put("IOProperties.IN_PATH", paths.get(i).toString());
            BucketBase bb = new BucketBase();
            bb.setPayload(toPayload(read(paths.get(i))));
            p.consume(c, bb, endOfInput && i + 1 == paths.size());
        }
    }

    protected byte[] read(Path path) {
        try (InputStream in = path.toString().endsWith(".gz")
                ? new GZIPInputStream(Files.newInputStream(path)) : Files.newInputStream(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[65536];
            for (int n; (n = in.read(buf)) > 0;) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Finds the files of a path: the path itself when it is a file, else the files of the folder
     * down to depth levels, in name order.
     */
    public static class PathFinder {
        protected int depth = 0;

        public PathFinder setDepth(int d) {
            depth = d;
            return this;
        }

        public List<Path> find(Path path) {
            List<Path> found = new ArrayList<Path>();
            try (Stream<Path> s = Files.walk(path, depth)) {
                for (Iterator<Path> it = s.iterator(); it.hasNext();) {
                    Path f = it.next();
                    if (Files.isRegularFile(f)) {
                        found.add(f);
                    }
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            Collections.sort(found);
            return found;
        }
    }

    /**
     * Loads bytes.
     */
    public static class Binary extends FileLdrBlock {
        protected Object toPayload(byte[] content) {
            return ByteBuffer.wrap(content);
        }
    }
}
