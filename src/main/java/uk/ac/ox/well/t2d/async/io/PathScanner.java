/*
 * Lists the regular files found under a bucket's path payload, keeps those that at least one added
 * pattern accepts, and sends the same bucket on with that list as its payload. Patterns must be
 * added before buckets arrive; with none added, the list is empty.
 */
package uk.ac.ox.well.t2d.async.io;

import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import uk.ac.ox.well.t2d.async.BasicProcessor;
import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.Contract;
import uk.ac.ox.well.t2d.async.metadata.FileLdrBlock;

/**
 * Replaces a folder payload by the sorted list of the files below it that match any pattern
 * ("glob:" or "regex:", as java.nio.file.FileSystem.getPathMatcher takes them).
 */
public class PathScanner extends BasicProcessor {
    protected List<PathMatcher> matchers = new ArrayList<PathMatcher>();
    /**
     * Depth Integer.MAX_VALUE walks the whole tree, and a payload naming a file yields just that
     * file.
     */
    protected FileLdrBlock.PathFinder finder = new FileLdrBlock.PathFinder().setDepth(Integer.MAX_VALUE);

    public PathScanner addPattern(String pattern) {
        matchers.add(FileSystems.getDefault().getPathMatcher(pattern));
        return this;
    }

    public void consume(Contract c, Bucket bin, boolean endOfInput) {
        List<Path> found = new ArrayList<Path>();
        // Each matcher is given the whole found path, so a glob such as "glob:**.txt" is needed to
        // match files in any folder.
        for (Path path : finder.find(Paths.get(bin.getPayload().toString()))) {
            for (PathMatcher m : matchers) {
                if (m.matches(path)) {
                    found.add(path);
                    // A path that matches several patterns is still added only once.
                    break;
                }
            }
        }
        bin.setPayload(found);
        p.consume(c, bin, endOfInput);
    }
}
