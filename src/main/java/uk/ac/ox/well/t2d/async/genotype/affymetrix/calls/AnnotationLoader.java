/*
 * Configures the generic header-table loader for comma-separated annotation files, turning each
 * row into an AnnotationEntry. Cells pass through a TableCellLimiter built with 15 and then
 * through AnnotationHandler. That handler strips surrounding quotes, drops every cell of a line
 * whose first cell is a comment prefix, and forwards the rest to the header-table handler.
 */
package uk.ac.ox.well.t2d.async.genotype.affymetrix.calls;

import java.util.Collection;

import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.parser.CharArraySequence;
import uk.ac.ox.well.t2d.async.parser.CsvParsingLogic;
import uk.ac.ox.well.t2d.async.parser.TableCellHandler;
import uk.ac.ox.well.t2d.async.parser.TableCellMetadata;
import uk.ac.ox.well.t2d.async.parser.TableParsingLogic;
import uk.ac.ox.well.t2d.async.table.HeaderTableEntry;
import uk.ac.ox.well.t2d.async.table.HeaderTableHandler;
import uk.ac.ox.well.t2d.async.table.HeaderTableLoader;
import uk.ac.ox.well.t2d.async.table.MapHandler;

public class AnnotationLoader extends HeaderTableLoader {
	@Override
	protected HeaderTableEntry newEntry() {
		return new AnnotationEntry();
	}

	@Override
	protected TableParsingLogic newLogic() {
		CsvParsingLogic logic = new CsvParsingLogic();

		logic.setCellSeparator(',');

		return logic;
	}

	@Override
	protected TableCellHandler<Collection> newHandler() {
		AnnotationHandler ah = new AnnotationHandler(new HeaderTableEntryHandler());
		return new TableCellLimiter(15, ah);
	}

	public class AnnotationHandler extends HeaderTableHandler {
		/**
		 * Carries state between cell calls within one line. It is set when column 1 holds a
		 * comment prefix and cleared at end of line, so every later cell on that line is
		 * swallowed.
		 */
		boolean isCommentLine = false;

		public AnnotationHandler(MapHandler mh) {
			super(mh);
		}

		@Override
		public boolean cell(TableCellMetadata meta, CharArraySequence cellData, Bucket bo) throws Exception {
			CharArraySequence cleanCellData = removeQuotes(cellData);

			if (isCommentLine) {
				if (meta.isEndOfLine()) {
					isCommentLine = false;
				}
			}
			else {
				if (1 == meta.getColumnNumber()) {
					if (AffyProperties.isCommentPrefix(cleanCellData)) {
						isCommentLine = true;

						// A comment line with a single cell ends immediately, so the flag must be
						// reset here or the next real line would be lost.
						if (meta.isEndOfLine()) {
							isCommentLine = false;
						}
					}
					else {
						return super.cell(meta, cleanCellData, bo);
					}
				}
				else {
					return super.cell(meta, cleanCellData, bo);
				}
			}

			// Cells from comment lines return false, as the handler does for cells it drops.
			return false;
		}
	}

	/**
	 * Removes at most one leading and one trailing double quote. For example, "\"rs123\"" becomes
	 * rs123 and "\"abc" becomes abc. An empty sequence or a lone quote is returned unchanged,
	 * which avoids a sub-range where the start passes the end.
	 */
	public CharArraySequence removeQuotes(CharArraySequence cas) {
		if (0 == cas.length()) {
			return cas;
		}

		if (1 == cas.length() && '"' == cas.charAt(0)) {
			return cas;
		}

		boolean substring = false;

		int from = 0;
		int to = cas.length();

		if (cas.charAt(from) == '"') {
			from += 1;
			substring = true;
		}

		if (cas.charAt(to - 1) == '"') {
			to -= 1;
			substring = true;
		}

		if (substring) {
			return cas.subSequence(from, to);
		}

		return cas;
	}
}
