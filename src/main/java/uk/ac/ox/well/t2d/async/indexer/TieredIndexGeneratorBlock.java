/*
 * Builds a tiered gzip index from per-chunk metadata maps. Each map becomes an index row; rows are
 * chunked, written as text with running offsets, then encoded, gzipped and counted before a
 * MetadataBranch splits the flow. The compressed data is named by tier and written to file. The
 * metadata of those index chunks goes to a Looper that feeds it back through the same transformer,
 * so each tier indexes the chunks of the tier below.
 */
package uk.ac.ox.well.t2d.async.indexer;

import uk.ac.ox.well.t2d.async.BasicProcessor;
import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.Contract;
import uk.ac.ox.well.t2d.async.ProcessingContext;
import uk.ac.ox.well.t2d.async.contracts.Demultiplexer;
import uk.ac.ox.well.t2d.async.contracts.Resequencer;
import uk.ac.ox.well.t2d.async.genotype.clusterplot.SubSection;
import uk.ac.ox.well.t2d.async.gzip.GzipEncoder;
import uk.ac.ox.well.t2d.async.gzip.index.BufferCounter;
import uk.ac.ox.well.t2d.async.gzip.index.GzipIndexMetadataTransformer;
import uk.ac.ox.well.t2d.async.gzip.index.GzipIndexWriter;
import uk.ac.ox.well.t2d.async.gzip.index.MetadataBranch;
import uk.ac.ox.well.t2d.async.io.CharacterEncoder;
import uk.ac.ox.well.t2d.async.metadata.FileWrtrBlock;
import uk.ac.ox.well.t2d.async.metadata.PropertyInjector;
import uk.ac.ox.well.t2d.async.parser.rig.OutputPathBuilder;
import uk.ac.ox.well.t2d.async.sort.Looper;
import uk.ac.ox.well.t2d.async.sort.LooperContract;

public class TieredIndexGeneratorBlock extends SubSection{


    protected int modulo;

    protected FileWrtrBlock.CharWrtr charWriterBlock
            = (FileWrtrBlock.CharWrtr)
            (new FileWrtrBlock.CharWrtr())
            .setSubContract(false);
    
    
    
    
    @Override
    public void commence() {
       
       
        
        // Kept in a local so the looper can reuse this same instance as its reprocessor.
        GzipIndexMetadataTransformer trans = new GzipIndexMetadataTransformer();
        addProcessor(trans);
        
        
        
        
        // Tags each chunk with start and end keys, which the transformer reads when the chunk's
        // metadata is looped back.
        addProcessor(new IndexChunker());
        // Rows become text; one writer context per tier keeps offsets absolute within the file.
        addProcessor(new GzipIndexWriter() {
            protected ProcessingContext getContext(Contract c) {
                return super.getContext(c.getSuperContract());
            }
        });
        
        addProcessor(new CharacterEncoder());
        addProcessor(new Resequencer());
        addProcessor(new GzipEncoder());
        addProcessor(new BufferCounter());
        addProcessor(new Resequencer());
        
        MetadataBranch branch = new MetadataBranch().setMaxSize(100);
        addProcessor(branch);
        // Comes before OutputPathBuilder so the tier suffix is already on the contract when the
        // path is built.
        addProcessor(new IndexNamer());
        
        // Kept so its output can be redirected to the file writer after commence.
        OutputPathBuilder pathBuilder = new OutputPathBuilder();
        addProcessor(pathBuilder);
        
        addProcessor(charWriterBlock);
        
        addProcessor(new Demultiplexer()); // consumes.
        
        super.commence();
        
        
        // The looper feeds the index metadata back through the transformer for the next tier
        Looper looper = new Looper();
        branch.setMetadataProcessor(looper);

        
        looper.setReprocessor(trans);
        
        configure(looper);
        // The looper is configured and commenced here rather than added as a processor, because
        // only the branch reaches it.
        looper.commence();
        
        // Data goes straight to the file writer; the top tier's metadata, which is not looped
        // again, leaves the block.
        pathBuilder.setProcessor(charWriterBlock.getFileWriter());
        looper.setProcessor(tail);
    }

    
    
                /**
                 * Same chain as ChunkGzipperBlock's index block: rows, idx.gz suffix, output path,
                 * gzip bypass flag, then the index writer.
                 */
                public static class GzipIndexWriterBlock extends SubSection {

            public GzipIndexWriterBlock() {
                super(false);
            }

            @Override
            public void commence() {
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
        
                
    /**
     * Names each tier's file from the loop count: a chunk of a plain contract gives "idx1.gz", and
     * one of a LooperContract with count 2 gives "idx3.gz".
     */
    public static class IndexNamer extends BasicProcessor{


        @Override
        public void consume(Contract c, Bucket bin, boolean endOfInput) {
            // Chunks arrive under subcontracts, so the loop count is read from the super contract;
            // anything not under a LooperContract counts as the first tier.
            int iteration = 1;
            if( c.getSuperContract() instanceof LooperContract){
                LooperContract lc = (LooperContract) c.getSuperContract();
                iteration =  lc.getLooperCount() + 1;
            }
            c.put("IOProperties.OUT_SUFFIX", "idx"+iteration+".gz");
            getProcessor().consume(c, bin, endOfInput);
        }
    }
                

}
