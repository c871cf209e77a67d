/*
 * Gzips a stream of character chunks to a .gz file and writes an index of those chunks beside it.
 * Data is encoded, resequenced, gzip-encoded, counted and resequenced again before a
 * MetadataBranch splits the flow. The compressed bytes pass through GzipWriterBlock, which sets a
 * gz suffix and builds the path, into the file writer of the shared charWriterBlock. Per-chunk
 * metadata goes to GzipIndexWriterBlock, which turns it into rows and writes them to an idx.gz
 * path through charWriterBlock.
 */
package uk.ac.ox.well.t2d.async.gzip.index;

import uk.ac.ox.well.t2d.async.contracts.Demultiplexer;
import uk.ac.ox.well.t2d.async.contracts.Resequencer;
import uk.ac.ox.well.t2d.async.genotype.clusterplot.SubSection;
import uk.ac.ox.well.t2d.async.gzip.GzipEncoder;
import uk.ac.ox.well.t2d.async.io.CharacterEncoder;
import uk.ac.ox.well.t2d.async.metadata.FileWrtrBlock;
import uk.ac.ox.well.t2d.async.metadata.PropertyInjector;
import uk.ac.ox.well.t2d.async.parser.rig.OutputPathBuilder;

public class ChunkGzipperBlock extends SubSection{


    /**
     * Shared by both outputs: the data path uses its inner file writer and the index block uses
     * the block itself. The cast is needed because setSubContract returns a wider type.
     */
    protected FileWrtrBlock.CharWrtr charWriterBlock
            = (FileWrtrBlock.CharWrtr)
            (new FileWrtrBlock.CharWrtr())
            .setSubContract(false);
    
    @Override
    public void commence() {
        
        addProcessor(new CharacterEncoder());
        addProcessor(new Resequencer());
        addProcessor(new GzipEncoder());
        addProcessor(new BufferCounter());
        addProcessor(new Resequencer());
        MetadataBranch branch = new MetadataBranch().setMaxSize(100);
        addProcessor(branch);
        
        GzipWriterBlock gzpBlck = new GzipWriterBlock();
        addProcessor(gzpBlck);
        addProcessor(charWriterBlock);
        
        addProcessor(new Demultiplexer()); // consumes.
        
        super.commence();
        
        
        // The index block is built only after super.commence and is configured and commenced on
        // its own, because it is reached through the branch rather than added as a processor.
        GzipIndexWriterBlock idxBlck = new GzipIndexWriterBlock();
        branch.setMetadataProcessor(idxBlck);
        configure(idxBlck);
        idxBlck.commence();
        
        gzpBlck.setProcessor(charWriterBlock.getFileWriter());
        idxBlck.setProcessor(charWriterBlock);
        
    }
    public static class GzipIndexWriterBlock extends SubSection {

        public GzipIndexWriterBlock() {
            super(false);
        }

        @Override
        public void commence() {
            addProcessor(new GzipIndexMetadataTransformer());
            addProcessor(new PropertyInjector()
                    .setKey("IOProperties.OUT_SUFFIX")
                    .setValue("idx.gz"));
            addProcessor(new OutputPathBuilder());
            addProcessor(new PropertyInjector()
                    .setKey("GzipEncoderBypass.Gzip?")
                    .setValue(Boolean.TRUE));
            addProcessor(new GzipIndexWriter());

            super.commence();
            
        }


    }
    
    public static class GzipWriterBlock extends SubSection {


        public GzipWriterBlock() {
            super(false);
        }

        @Override
        public void commence() {
            addProcessor(new PropertyInjector()
                    .setKey("IOProperties.OUT_SUFFIX")
                    .setValue("gz"));
            addProcessor(new OutputPathBuilder());
            super.commence();
            
        }


    }


}
