package uk.ac.ox.well.t2d.async.genotype.illumina;

import java.util.ArrayList;
import java.util.Formatter;
import java.util.Iterator;
import java.util.List;

import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.table.IndexMapBuffer;

/**
 * An IndexMapBuffer for the FinalReport format, writing the data into tables with a major and minor index.
 */
public class FinalReportHandler extends IndexMapBuffer<StringBuilder[]> {
	/**
	 * A boolean flag indicating, whether the sample id has been defined as major
	 */
	protected boolean sampleMajor = true;

	/**
	 * The id of the major entry that is currently being handled
	 */
	protected String currentMajor = null;
	
	/**
	 * The number of major items that have already been processed.
	 */
	protected int majorCount = 0;
	
	/**
	 * The number of minor items that have been processed for the current Major item 
	 */
	protected int minorCount = 0;
	
	/**
	 * The major index - the list of all major entries
	 */
	protected List<String> majorIndex = new ArrayList<String>();
	
	/**
	 * The minor index - as determined by the first major entry.
	 */
	protected List<String> minorIndex = new ArrayList<String>();
	
	/**
	 * The buffered first line of a new major entry
	 */
	protected StringBuilder[] firstLineBuf = null;
	
	/**
	 * True if the buffer is full with the first data line
	 */
	protected boolean isFirstLineBufFull = false;
	
	/**
	 * The line number that is currently being handled
	 */
	protected long currentLine = 0l;
	
	/**
	 * True takes column 1 as the major (row) id and column 0 as the minor id, and false reverses
	 * them. Returns this for chaining.
	 */
	public FinalReportHandler setSampleMajor( boolean isSampleMajor ) {
		sampleMajor = isSampleMajor;
		return this;
	}
	
	@Override
	public String[] getRequiredColumnHeaders() {
		// recordData below is indexed by these positions: 0 and 1 are the ids, and 2 to 9 form
		// four value pairs.
		return new String[]{"SNP Name", "Sample ID", "Allele1 - Top", "Allele2 - Top", "X", "Y", "X Raw", "Y Raw", "B Allele Freq", "Log R Ratio"};
	}
	
	@Override
	public boolean startTable( Bucket<StringBuilder[]> bucket ) throws Exception {
		// One builder per required column, so the buffer can hold a whole record.
		firstLineBuf = newBuilderArray(getRequiredColumnHeaders().length);
		isFirstLineBufFull = false;
		return super.startTable(bucket);
	}
	
	@Override
	public boolean endTable( Bucket<StringBuilder[]> bucket ) throws Exception {
		// The held first record of the last major entry must be written before its minor count is
		// checked and its row is closed. The indices are written only after all table data.
		flushFirstLineBuffer(bucket);
		// Validate that the number of entries in the previous lane was correct
		validateMinorCount(currentLine);
		writeGenericData(bucket.getPayload(), "\n" );
		// A table of a single major entry still gets its header line.
		if( 0 == majorCount && null != currentMajor ) {
			insertHeaderLine( bucket.getPayload() );
		}
		writeMajorIndex(bucket);
		writeMinorIndex(bucket);
		return false;
	}
	
	@Override
	public void clear() {
		currentMajor = null;
		majorCount = 0;
		minorCount = 0;
		majorIndex.clear();
		minorIndex.clear();
		clearBuilderArray(firstLineBuf);
		isFirstLineBufFull = false;
		currentLine = 0l;
	}
	
	@Override
	public boolean handleRecord( long recordNumber, StringBuilder[] recordData, Bucket<StringBuilder[]> bucketOut ) throws Exception {
		// Kept so that endTable can report the line of an incomplete final entry.
		currentLine = recordNumber;
		StringBuilder maj, min;
		if( sampleMajor ) {
			maj = recordData[1];
			min = recordData[0];
		} else {
			maj = recordData[0];
			min = recordData[1];
		}
		return handleRecord(recordNumber, maj, min, recordData, bucketOut);
	}
	
	/**
	 * Write the buffered Major index into the contextual bucket.
	 * You may override to write it into a different bucket, or with a different encoding.
	 * <br/>
	 * The major index is written as a list of entries each followed by a single '\n', no keystone cell.
	 * Any custom encodings should uphold this format.
	 * @param bucket The bucket where the data must be entered. Note that the buffered data has already been flushed 
	 * when this method is called, so make sure all data is in the bucket. 
	 */
	public void writeMajorIndex( Bucket<StringBuilder[]> bucket ) {
		// Together with writeMinorIndex, payload 0 always receives the ids from column 1 and
		// payload 1 the ids from column 0, whichever is major.
		if( sampleMajor ) {
			writeIndexData(majorIndex, bucket.getPayload()[0]);
		} else {
			writeIndexData(majorIndex, bucket.getPayload()[1]);
		}
	}
	
	/**
	 * Write the buffered Minor index into the contextual bucket.
	 * You may override to write it into a different bucket, or with a different encoding.
	 * <br/>
	 * The minor index is written as a list of entries each followed by a single '\n', no keystone cell.
	 * Any custom encodings should uphold this format.
	 * @param bucket The bucket where the data must be entered. Note that the buffered data has already been flushed 
	 * when this method is called, so make sure all data is in the bucket. 
	 */
	public void writeMinorIndex( Bucket<StringBuilder[]> bucket ) {
		if( sampleMajor ) {
			writeIndexData(minorIndex, bucket.getPayload()[1]);
		} else {
			writeIndexData(minorIndex, bucket.getPayload()[0]);
		}
	}
	
	/**
	 * Write a list as index data into a StringBuilder.
	 * You may override to write it into a different bucket, or with a different encoding.
	 * <br/>
	 * The index is written as a list of entries each followed by a single '\n', no keystone cell.
	 * Any custom encodings should uphold this format.
	 * @param indexList The index list to write out to the StringBuilder
	 * @param sb The StringBuilder where the index list must be writen to. 
	 */
	public void writeIndexData( List<String> indexList, StringBuilder sb ) {
		// For example, [S1, S2] becomes "S1\nS2\n", and an empty list writes nothing.
		for( String entry : indexList ) {
			sb.append(entry).append("\n");
		}
	}
	
	/**
	 * Records must arrive grouped by major id. A major id that reappears after another one starts
	 * a new row and is listed twice in the major index. Returns true only when this record starts
	 * a new major entry. That record is held back, so at that moment the bucket ends on complete
	 * rows.
	 */
	public boolean handleRecord( long recordNumber, StringBuilder maj, 
			StringBuilder min, StringBuilder[] recordData, Bucket<StringBuilder[]> bucketOut ) 
	{
		// Validate that the current record has all id's
		validateIds(recordNumber, recordData);
		// Always flush the buffered first line to the output. 
		flushFirstLineBuffer(bucketOut);
		
		boolean bufferFull = false;
		
		// This is the first record of the table, so its row is opened directly and no earlier row
		// needs closing.
		if( null == currentMajor ) {
			// Handle first item
			currentMajor = maj.toString();
			minorIndex.add(min.toString());
			majorIndex.add(currentMajor); // We have to push the first major entry onto the majorIndex. 
			writeGenericData( bucketOut.getPayload(), currentMajor );
			writeDataColumn( recordData, bucketOut.getPayload() );
		} else
		if( !currentMajor.contentEquals(maj) ) {
			// handle next category entry in the sample idx format
			bufferFull = true;
			newMajorEntry(recordNumber, maj, min, recordData, bucketOut);
		} else {
			// handle next minor entry of the current major entry
			if( 0 == majorCount ) {
				// If we're still in the first major entry then also fill the minor index.
				minorIndex.add(min.toString());
			}
			writeDataColumn(recordData, bucketOut.getPayload());
		}
		// Validate the minor entry against the minor index.
		validateMinorEntry(recordNumber, min);
		// Increment the minor item counter.
		minorCount++;
		return bufferFull;
	}
	
	/**
	 * Operations to take when encountering a new major entry in the stream.
	 * This method functions as the finishing of the previous major entry and setting up of a new one. 
	 * @param recordNumber The linenumber of the new major entry record, used for error messages 
	 * @param maj A StringBuilder containing the major id of the new entry
	 * @param min A StringBuilder containing the minor id of the new entry
	 * @param recordData The full content of the new entry's record
	 * @param bucketOut The bucket in which new output should be put.
	 */
	public void newMajorEntry( long recordNumber, StringBuilder maj, 
			StringBuilder min, StringBuilder[] recordData, Bucket<StringBuilder[]> bucketOut ) 
	{
		// Validate the minor size of the last major entry 
		validateMinorCount(recordNumber);

		// Order matters: the count is checked before minorCount is reset, the previous row is
		// closed before the header is inserted, and the header is inserted while majorCount is
		// still 0.
		writeGenericData( bucketOut.getPayload(), "\n" );
		// If we're still in the first major entry 
		if( 0 == majorCount ) {
			// The header can only be built once the first major entry is complete, so it is
			// inserted in front of that row. For example, sample-major with minors rs1 and rs2
			// gives "INDIV_MAJ\trs1\trs2\n".
			insertHeaderLine( bucketOut.getPayload() );
		}
		// We have a new major entry
		currentMajor = maj.toString();
		majorIndex.add(currentMajor);
		majorCount++;
		// handleRecord counts the held record as minor 0 of the new entry.
		minorCount = 0; // Reset the minorCount
		
		// Buffer the record; it is written out with the next flush
		copyBuilderArray( recordData, firstLineBuf );
		// The buffered data has been copied into the first line buffer. 
		isFirstLineBufFull = true;
	}
	
	/**
	 * Flush the first line buffer to the bucket. 
	 */
	public void flushFirstLineBuffer( Bucket<StringBuilder[]> bucketOut ) {
		// Writes the major id as the row's first cell, followed by the held data. Does nothing
		// when no record is held.
		if( isFirstLineBufFull ) {
			writeGenericData( bucketOut.getPayload(), currentMajor );
			writeDataColumn( firstLineBuf, bucketOut.getPayload() );
			isFirstLineBufFull = false;
		}
	}
	
	/**
	 * Write the Generic data into each of the output data tables
	 * @param outArray The output tables
	 * @param data The content to append
	 */
	public void writeGenericData( StringBuilder[] outArray, String data ) {
		// Copy the generic data columns into the output table.
		outArray[2].append(data);
		outArray[3].append(data);
		outArray[4].append(data);
		outArray[5].append(data);
	}
	/**
	 * Write a final report line into the output tables.
	 * Each pair of value columns of the final report is written as one cell into its own table.
	 * @param recordData The raw final report data line
	 * @param outArray The output tables
	 */
	public void writeDataColumn( StringBuilder[] recordData, StringBuilder[] outArray ) {
		// Copy the genuine allele data into the output table.
		outArray[2].append("\t").append(recordData[2]).append(" ").append(recordData[3]);
		// Table 3 takes columns 4 and 5, table 4 columns 6 and 7, and table 5 columns 8 and 9.
		// Each cell starts with a tab and has one space inside, so 0.5 and 1.2 give "\t0.5 1.2".
		outArray[3].append("\t").append(recordData[4]).append(" ").append(recordData[5]);
		outArray[4].append("\t").append(recordData[6]).append(" ").append(recordData[7]);
		outArray[5].append("\t").append(recordData[8]).append(" ").append(recordData[9]);
	}
	
	/**
	 * Validate that the data structure has all its minor entries.
	 * @param recordNumber The linenumber of the new major entry record, used for error messages 
	 * @throws IncompleteMajorEntryException, which is a RuntimeException that may be handled. 
	 */
	protected void validateMinorCount(long recordNumber) {
		// Passes for a table with no records, where both values are 0.
		if( minorCount != minorIndex.size() ) {
			Formatter f = new Formatter();
			f.format( "Expecting %s minor entries per major entry; as determined by the first major entry in the report. "
					+"Unexpectedly found a major entry with %s minor entries (major id %s, line number %s).",
					minorIndex.size(), minorCount, currentMajor, recordNumber
					);
			throw new IncompleteMajorEntryException(f.toString());
		}
	}
	
	/**
	 * An Exception that indicates that an incomplete major entry was unexpectedly encountered.
	 */
	public static class IncompleteMajorEntryException
	extends RuntimeException 
	{
		IncompleteMajorEntryException( String msg ) {
			super(msg);
		}
	}
	
	/**
	 * Validate that the xth minor entry is as was declared in the minor index (which we're constructing at the moment).
	 * Throw an IncorrectMinorEntryException if that's not the case.
	 * @param recordNumber The linenumber of the new major entry record, used for error messages 
	 * @param min The entered minor entry; should be equal to previously defined minor entries at this index.
	 */
	protected void validateMinorEntry( long recordNumber, StringBuilder min ) {
		String expectedMinor = minorCount < minorIndex.size() ? minorIndex.get(minorCount) : null;
		if( null == expectedMinor || !expectedMinor.contentEquals(min) ) {
			Formatter f = new Formatter();
			f.format( "Expecting the minor entry %s at index %s; as determined by the first major entry in the report. "
					+"Unexpectedly found a major entry with minor entry %s at index %s (major id %s, line number %s).",
					expectedMinor, minorCount, min, minorCount, currentMajor, recordNumber
					);
			throw new IncorrectMinorEntryException(f.toString());
		}
	}
	
	/**
	 * An Exception that indicates that an incorrect minor entry was unexpectedly encountered.
	 */
	public static class IncorrectMinorEntryException
	extends RuntimeException 
	{
		IncorrectMinorEntryException( String msg ) {
			super(msg);
		}
	}
	
	/**
	 * Validate that both major and minor id are set for the current line.
	 * If not, throw a RuntimeException.
	 * @param recordNumber The current line's number
	 * @param recordData The current line's data.
	 */
	protected void validateIds( long recordNumber, StringBuilder[] recordData ) {
		// Only emptiness is checked: both id columns must be non-empty on every record.
		if( 0 == recordData[0].length() || 0 == recordData[1].length() ) {
			Formatter f = new Formatter();
			f.format( "Expecting all lines to have a SNP and a sample id. "
					+"Unexpectedly found a entry with missing id data: (sample id '%s', SNP id '%s', line number %s).",
					recordData[0], recordData[1], recordNumber
					);
			throw new RuntimeException(f.toString());
		}
	}
	
	/**
	 * Insert the Header line into the table 
	 */
	public void insertHeaderLine( StringBuilder[] outArray ) {
		String header = buildHeaderLine();
		outArray[2].insert(0, header);
		outArray[3].insert(0, header);
		outArray[4].insert(0, header);
		outArray[5].insert(0, header);
	}
	
	/**
	 * Build the Header line from the minor index 
	 */
	public String buildHeaderLine() {
		StringBuilder sb = new StringBuilder();
		// The header is the keystone, then each minor id preceded by a tab, then a newline.
		sb.append(getKeystoneCell());
		Iterator<String> sit = minorIndex.iterator();
		while( sit.hasNext() ) {
			sb.append("\t");
			sb.append( sit.next() );
		}
		sb.append("\n"); // append a newline
		return sb.toString();
	}
	
	/**
	 * Return the content for the top left keystone cell on a table
	 * @return Return a String that should form the top-left keystone of the table.
	 */
	public String getKeystoneCell() {
		if( sampleMajor ) {
			return "INDIV_MAJ";
		}
		return "MARKER_MAJ";
	}
	
	
}
