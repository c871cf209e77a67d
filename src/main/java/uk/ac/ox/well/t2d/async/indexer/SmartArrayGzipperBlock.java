/*
 * Adds chunking of smart-array collections and their conversion to text ahead of the parent's gzip
 * and index pipeline, since these processors are added before super.commence adds its own.
 */
package uk.ac.ox.well.t2d.async.indexer;

import uk.ac.ox.well.t2d.async.contracts.Resequencer;
import uk.ac.ox.well.t2d.async.gzip.index.ChunkGzipperBlock;
import uk.ac.ox.well.t2d.async.sort.SmartArrayListWriter;

public class SmartArrayGzipperBlock extends ChunkGzipperBlock {

    protected SmartArrayChunker chunker = new SmartArrayChunker();
    public SmartArrayChunker getChunker(){ return chunker; }
    
    @Override
    public void commence() {

        // encoding
        addProcessor(chunker); // Collection -> List
        addProcessor(new SmartArrayListWriter());// List -> CharSequence
        addProcessor(new Resequencer());

        // gzipping
        super.commence();
    }
    
}
