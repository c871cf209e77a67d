package uk.ac.ox.well.t2d.async.io;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

import uk.ac.ox.well.t2d.async.BasicProcessor;
import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.Contract;

/**
 * Replaces a folder payload by the sorted list of the files below it that match any pattern
 * ("glob:" or "regex:", as java.nio.file.FileSystem.getPathMatcher takes them).
 */
public class PathScanner extends BasicProcessor {
    protected List<PathMatcher> matchers = new ArrayList<PathMatcher>();

    public PathScanner addPattern(String pattern) {
        matchers.add(FileSystems.getDefault().getPathMatcher(pattern));
        return this;
    }

    public void consume(Contract c, Bucket bin, boolean endOfInput) {
        List<Path> found = new ArrayList<Path>();
        try (Stream<Path> s = Files.walk(Paths.get(bin.getPayload().toString()))) {
            for (Iterator<Path> it = s.iterator(); it.hasNext();) {
                Path path = it.next();
                for (PathMatcher m : matchers) {
                    if (Files.isRegularFile(path) && m.matches(path)) {
                        found.add(path);
                        break;
                    }
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        Collections.sort(found);
        bin.setPayload(found);
        p.consume(c, bin, endOfInput);
    }
}
