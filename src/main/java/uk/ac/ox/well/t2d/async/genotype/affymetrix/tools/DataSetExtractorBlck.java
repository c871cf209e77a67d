/*
 * Builds a fixed chain of processors, and the order in which they are added is the data path. The
 * input directory is read from metadata and scanned for files, and each file is fanned out in
 * parallel. For each file the block derives a sample name, loads the binary content, extracts a
 * dataset and puts the name at the front. Output is written to working paths, resequenced and
 * demultiplexed, then reloaded. The working paths are deleted before the final write. Subclasses
 * set scanner patterns, name patterns and data extractor names through the getters after
 * construction.
 */
package uk.ac.ox.well.t2d.async.genotype.affymetrix.tools;

import java.nio.CharBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import uk.ac.ox.well.t2d.async.BasicProcessor;
import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.Contract;
import uk.ac.ox.well.t2d.async.contracts.Demultiplexer;
import uk.ac.ox.well.t2d.async.contracts.ParallelMultiplexer;
import uk.ac.ox.well.t2d.async.contracts.PrimaryContract;
import uk.ac.ox.well.t2d.async.contracts.Resequencer;
import uk.ac.ox.well.t2d.async.genotype.clusterplot.SubSection;
import uk.ac.ox.well.t2d.async.io.PathScanner;
import uk.ac.ox.well.t2d.async.io.working.FileWriteResultUnpacker;
import uk.ac.ox.well.t2d.async.io.working.WorkingPathBuilder;
import uk.ac.ox.well.t2d.async.io.working.WorkingPathDeletor;
import uk.ac.ox.well.t2d.async.metadata.FileLdrBlock;
import uk.ac.ox.well.t2d.async.metadata.FileWrtrBlock;
import uk.ac.ox.well.t2d.async.metadata.MetadataReader;
import uk.ac.ox.well.t2d.async.processors.BucketBase;
import uk.ac.ox.well.t2d.async.processors.CollectionSerializer;
import uk.ac.ox.well.t2d.async.testing.ExecutionRig;

public class DataSetExtractorBlck extends SubSection {
	protected static final Pattern CEL_FILE_PATTERN = Pattern.compile("([\\w-]*).CEL");
	protected PathScanner scanner;
	protected NameExtractor nameExtractor;
	protected DataSetExtractor dataSetExtractor;

	public DataSetExtractorBlck() {
		// The input directory property is required, so a contract without it cannot start the
		// scan.
		addProcessor(new MetadataReader().setIsRequired(true).setPropertyKey("IOProperties.IN_DIRECTORY"));
		scanner = new PathScanner();
		addProcessor(scanner);
		addProcessor(new CollectionSerializer());
		addProcessor(new ParallelMultiplexer());

		nameExtractor = new NameExtractor();
		addProcessor(nameExtractor);

		addProcessor(new FileLdrBlock.Binary());

		dataSetExtractor = new DataSetExtractor();

		addProcessor(dataSetExtractor);
		addProcessor(new SampleNameLeader());
		addProcessor(new WorkingPathBuilder());

		addProcessor(new FileWrtrBlock.CharWrtr());
		addProcessor(new Resequencer());
		addProcessor(new Demultiplexer());
		addProcessor(new FileWriteResultUnpacker());
		addProcessor(new ParallelMultiplexer());

		// This second loader reads back the working files written above. It is set to path depth 1
		// and contract sync depth 1, unlike the first loader.
		FileLdrBlock.Binary fileLoader = new FileLdrBlock.Binary();
		fileLoader.getPathFinder().setDepth(1);
		fileLoader.setContractSyncDepth(1);

		addProcessor(fileLoader);
		addProcessor(new WorkingPathDeletor());
		addProcessor(new Demultiplexer());
		addProcessor(new FileWrtrBlock());
	}

	public PathScanner getPathScanner() {
		return scanner;
	}

	public NameExtractor getNameExtractor() {
		return nameExtractor;
	}

	public DataSetExtractor getDataExtractor() {
		return dataSetExtractor;
	}

	public static class Rig extends ExecutionRig {
		DataSetExtractorBlck blck = new DataSetExtractorBlck();

		@Override
		public PrimaryContract execute() throws Exception {
			return execute(blck);
		}

		public DataSetExtractorBlck getBlock() {
			return blck;
		}
	}

	/**
	 * Stores the sample name under IOProperties.OUT_PREFIX, where SampleNameLeader and later
	 * processors read it. At least one pattern must be added before the first consume.
	 */
	public class NameExtractor extends BasicProcessor {
		protected List<Pattern> patterns = new ArrayList<Pattern>();

		public NameExtractor addPattern(Pattern p) {
			patterns.add(p);
			return this;
		}

		@Override
		public void consume(Contract c, Bucket bin, boolean endOfInput) {
			if (patterns.isEmpty()) {
				throw new RuntimeException("Pattern not set before initialization as required.");
			}

			String iid;
			Object o = bin.getPayload();

			if (null == o) {
				logger.error("Inbound Path object not found. Unable to extract sample name.");
				// The contract id keeps fallback names distinct when several inputs lack a path.
				iid = "UNKNOWN_SAMPLE#" + c.getId();
			}
			else {
				iid = captureNameFromPath(o.toString());
			}

			c.put("IOProperties.OUT_PREFIX", iid);
			p.consume(c, bin, endOfInput);
		}

		/**
		 * Returns group 1 of the first pattern that finds a match anywhere in the path. If none
		 * match, the whole path string becomes the name. For example, "/d/S01.run.chp" with the
		 * CHP patterns gives S01.
		 */
		public String captureNameFromPath(String path) {
			Matcher m;
			for (Pattern pattern : patterns) {
				m = pattern.matcher(path);
				if (m.find()) {
					return m.group(1);
				}
			}

			return path;
		}
	}

	/**
	 * Emits an extra bucket holding the sample name plus a tab ahead of the original bucket, so
	 * the writer puts the name as the first column. That bucket is sent with end-of-input false so
	 * the stream is not closed early. If OUT_PREFIX is absent, string concatenation yields
	 * "null\t".
	 */
	public class SampleNameLeader extends BasicProcessor {
		@Override
		public void consume(Contract c, Bucket bin, boolean endOfInput) {
			String str = (String) c.get("IOProperties.OUT_PREFIX");

			str = str + "\t";

			BucketBase bb = new BucketBase();

			bb.setPayload(CharBuffer.wrap(str));

			p.consume(c, bb, false);
			p.consume(c, bin, endOfInput);
		}
	}
}
