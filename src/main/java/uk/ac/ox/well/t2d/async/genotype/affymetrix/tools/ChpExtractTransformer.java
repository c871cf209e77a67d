package uk.ac.ox.well.t2d.async.genotype.affymetrix.tools;

import java.nio.CharBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.genotype.affymetrix.calls.AnnotationEntry;
import uk.ac.ox.well.t2d.async.metadata.RequiredPropertyValueNotFound;
import uk.ac.ox.well.t2d.async.parser.CharArraySequence;
import uk.ac.ox.well.t2d.async.parser.TableCellHandler;
import uk.ac.ox.well.t2d.async.parser.TableCellHandlerBase;
import uk.ac.ox.well.t2d.async.parser.TableCellMetadata;
import uk.ac.ox.well.t2d.async.parser.TableParser;
import uk.ac.ox.well.t2d.async.parser.TableParsingLogic;
import uk.ac.ox.well.t2d.async.ped.WhiteSpaceParsingLogic;

public class ChpExtractTransformer extends TableParser {
	public static final String PROBE_LIST = "ChpExtractTransformer.PROBE_LIST";
	public static final String IND_LIST = "ChpExtractTransformer.IND_LIST";

	@Override
	protected TableParsingLogic newLogic() {
		return new WhiteSpaceParsingLogic();
	}

	@Override
	protected TableCellHandler newHandler() {
		return new ChipExtractHandler();
	}

	public class ChipExtractHandler extends TableCellHandlerBase<Object[]> {
		List<String> indList;
		List<String> probeList;

		StringBuilder alleleData = new StringBuilder(10000);
		StringBuilder xyData = new StringBuilder(10000);

		Map<String, AnnotationEntry> annotationMap;
		AnnotationEntry snpAnnotation;

		/**
		 * Counts characters in both builders and doubles the total, since Java chars take two
		 * bytes each. The result is compared against getBufferCapacity to decide when to flush.
		 */
		public int getBufferSize() {
			int i = 0;

			i += alleleData.length();
			i += xyData.length();

			i *= 2;

			return i;
		}

		@Override
		public boolean startTable(Bucket<Object[]> bo) throws Exception {
			indList = new ArrayList<String>(10000);
			probeList = new ArrayList<String>(100000);

			// The annotation map must be placed in contract metadata before parsing starts.
			// Without it the table is rejected up front.
			annotationMap = (Map<String, AnnotationEntry>) getContractMetadata("affy_annotation_map");

			if (null == annotationMap) {
				throw new RequiredPropertyValueNotFound("affy_annotation_map");
			}

			alleleData.setLength(0);
			xyData.setLength(0);

			return false;
		}

		@Override
		public boolean cell(TableCellMetadata meta, CharArraySequence cellData, Bucket<Object[]> bo) throws Exception {
			if (1 == meta.getColumnNumber()) {
				handleIid(meta, cellData);
			}
			else {
				// Maps each column to its place in a six-column group starting at column 2. Column
				// 2 gives 0 (probe name) and column 3 gives 1 (call). Columns 5 and 6 give 3 and 4
				// (xy values), while columns 4 and 7 are ignored. Column 9 gives (9-2)%6=1, the
				// next call.
				int mod = (int)((meta.getColumnNumber() - 2) % 6);

				switch (mod) {
					case 0:
						handleProbeSetName(meta, cellData);
						break;

					case 1:
						handleCall(meta, cellData);
						break;

					case 3:
						xyData.append("\t").append(cellData);
						break;

					case 4:
						xyData.append(" ").append(cellData);
						break;

					default:
				}
			}

			if (meta.isEndOfLine()) {
				alleleData.append("\n");
				xyData.append("\n");

				if (1 == meta.getLineNumber()) {
					insertHeaderLine(alleleData, xyData);
				}

				// Flushing only at line ends keeps each sample row whole within one payload.
				if (getBufferCapacity() < getBufferSize()) {
					setPayload(bo);
					return true;
				}
			}

			return false;
		}

		public void handleIid(TableCellMetadata meta, CharArraySequence cellData) {
			String iid = cellData.toString().trim();

			indList.add(iid);

			alleleData.append(iid);
			xyData.append(iid);
		}

		public void handleProbeSetName(TableCellMetadata meta, CharArraySequence cellData) {
			String snp = cellData.toString();

			if (1 == meta.getLineNumber()) {
				probeList.add(snp);
			}

			snpAnnotation = annotationMap.get(snp);

			// An unknown probe aborts the whole parse rather than writing an unannotated column.
			if (null == snpAnnotation) {
				throw new RuntimeException("Found unknown Affymetrix probe id: " + snp);
			}
		}

		public void handleCall(TableCellMetadata meta, CharArraySequence cellData) {
			// Only the first character of the call cell is used. It is decoded with the CHP codes
			// 6, 7 and 8 against the annotation from the preceding probe-name column.
			char call = cellData.charAt(0);

			alleleData.append("\t");
			snpAnnotation.appendChpCallInfo(alleleData, call);
		}

		@Override
		public boolean endTable(Bucket<Object[]> bo) throws Exception {
			// The final flush sends whatever rows remain, possibly empty buffers, before the lists
			// are published.
			setPayload(bo);

			getContract().put(IND_LIST, indList);
			getContract().put(PROBE_LIST, probeList);

			return false;
		}

		public void setPayload(Bucket<Object[]> bo) {
			CharBuffer[] array = new CharBuffer[2];

			array[0] = toCharBuffer(alleleData);
			array[1] = toCharBuffer(xyData);

			bo.setPayload(array);
		}

		/**
		 * Copies the text out, then clears the builder so the next payload starts empty while the
		 * buffer capacity is kept.
		 */
		public CharBuffer toCharBuffer(StringBuilder sb) {
			CharBuffer cb = CharBuffer.wrap(sb.toString());

			sb.setLength(0);

			return cb;
		}

		public void insertHeaderLine(StringBuilder... outArrays) {
			String header = buildHeaderLine();

			for (int i = 0; i < outArrays.length; i++) {
				outArrays[i].insert(0, header);
			}
		}

		public String buildHeaderLine() {
			StringBuilder sb = new StringBuilder();

			//Build the first column.
			sb.append(getKeystoneCell());

			//Build the rest of the probe set id columns.
			Iterator<String> sit = probeList.iterator();
			while(sit.hasNext()) {
				sb.append("\t");
				sb.append(sit.next());
			}

			sb.append("\n");

			return sb.toString();
		}

		/**
		 * Text of the top-left header cell, above the individual id column.
		 */
		public String getKeystoneCell() {
			return "INDIV_MAJ";
		}
	}
}
