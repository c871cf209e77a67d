package uk.ac.ox.well.t2d.async.transpose;

import java.nio.CharBuffer;
import java.util.Formatter;

import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.Contract;
import uk.ac.ox.well.t2d.async.io.CharBufferFactory;
import uk.ac.ox.well.t2d.async.parser.CharArraySequence;
import uk.ac.ox.well.t2d.async.parser.CsvParsingLogic;
import uk.ac.ox.well.t2d.async.parser.TableCellHandler;
import uk.ac.ox.well.t2d.async.parser.TableCellHandlerBase;
import uk.ac.ox.well.t2d.async.parser.TableCellMetadata;
import uk.ac.ox.well.t2d.async.parser.TableParser;
import uk.ac.ox.well.t2d.async.parser.TableParsingLogic;

/**
 * The <code>Transpositor</code> is responsible for transposing large textual CSV files. It 
 * may take several passes over the input, each pass handling a range of columns, and 
 * writes the transposed output into the payload buffers. 
 * 
 * The cell work is deferred to a <code>TranspositorLogic</code> held by the handler. 
 */
public class Transpositor extends TableParser<CharBuffer> {

	public static final String MIN_COLUMNS_PER_PASS = "Transpositor.MinColPerPass";
	public static final String MAX_COLUMNS_PER_PASS = "Transpositor.MaxColPerPass";
	public static final String BUFFER_MAX = "Transpositor.BufferMax";
	public static final String KEYSTONE_VALUE = "Transpositor.KeyStone";

	
	public Transpositor() {
		super();
		// Register our default payload class
		setPayloadManager(new CharBufferFactory());
		// Process only one command at a time
		super.getCommandQueue().setDepth(1);
	}
	
	@Override
	protected TableParsingLogic newLogic() {
		return new CsvParsingLogic();
	}

	@Override
	protected TableCellHandler newHandler() {
		return new Handler();
	}

	@Override
	protected TableParsingContext<CharBuffer> getContext(Contract cntrct) {
		// Contexts are looked up by the super contract, so every pass shares one context and
		// therefore one Handler and its state.
		return super.getContext(cntrct.getSuperContract());
	}

	// Here we override to prevent contexts from being deleted when they are not fully TRANSPOSED 
	@Override
	synchronized protected void removeContext(Contract c) {
		TableParsingContext<CharBuffer> cxt = super.getContext(c.getSuperContract());
		Handler handler = (Handler)cxt.getLogic().getHandler();
		
		// Remove the context if it's finished transposing
		if (handler.isTranspositionFinished()) {
			// Resets the handler before the context is removed, so a later table starts again at
			// iteration 1 with no keystone.
			handler.reset();
			// Clean up context as usual
			super.removeContext(c.getSuperContract());
		} else {
			// Otherwise, clear our logic and mark the contract as fully assigned
			cxt.clear();
			// The context and its handler state survive here so the next pass can resume at the
			// logic's column offset.
			this.bucketManager.setFullyAssigned(c);
		}
	}
		
	/**
	 * The <code>Handler</code> is given events from the <code>TableCellHandler</code>. This class acts as 
	 * a helper, deferring most of the actual logic to a <code>TranspositorLogic</code> object that is responsible 
	 * for executing the actual transposition operations. 
	 */
	protected class Handler extends TableCellHandlerBase<CharBuffer> {
		CharArraySequence keyStoneValue = null;
		int iterationCount = 0;
		TranspositorLogic logic = new TranspositorLogic();
		WriteIterator wit = null;

		public Handler() {}

		public boolean isTranspositionFinished() {
			return logic.isFinished();
		}
		
		// Prepare a new pass and drop the writing iterator
		public void clear() {
			logic.setupNewPass();
			wit = null;
		}
		
		// Reset all of our state
		public void reset() {
			keyStoneValue = null;
			iterationCount = 0;
			logic.reset();
			wit = null;
		}
		
		@Override
		public boolean startTable(Bucket<CharBuffer> buf) throws Exception {
			
			// Make sure we get our needed values and start our CSV process
			if (null == logic.getMode()) {
				// Runs only while the logic has no mode, so the contract is read once per
				// transposition and not on every pass.
				this.setup(getContract());
				logic.initialize();
			}
			
			// Keep track of the number of iterations of pass we've made
			iterationCount++;
			
			// Alert the user that we're starting another pass
			if (1 == iterationCount) {
				Transpositor.this.logger.info("Iteration "+iterationCount+": Starting transposition intial pass...");
			} else {
				Transpositor.this.logger.info("Iteration "+iterationCount+": Resuming transposition at column "+
						logic.getColumnOffset()+", found "+logic.getColumnCount()+" columns so far.");
			}
			
			// Need to return and read in data chunks until entire table is read (below)
			return false;
		}

		@Override
		public boolean cell(TableCellMetadata meta, CharArraySequence cell, Bucket<CharBuffer> buf) throws Exception {
			// For first pass, inject the keystone value (if used) in place of the first cell
			if (1 == iterationCount && null != keyStoneValue && 
					1 == meta.getLineNumber() && 
					1 == meta.getColumnNumber()) {
				// Metadata line and column numbers are 1-based, but the logic takes 0-based ones.
				// The keystone replaces only the top-left cell and only on the first pass.
				logic.cell((int)(meta.getLineNumber()-1), (int)(meta.getColumnNumber()-1), keyStoneValue);
			} else {
				logic.cell((int)(meta.getLineNumber()-1), (int)(meta.getColumnNumber()-1), cell);
			}
			return false; 
		}

		@Override
		public boolean endTable(Bucket<CharBuffer> buf) throws Exception {
			// If we've not created a writing iterator yet, we're still parsing
			if (null == wit) {
				// endTable can be called again for the same pass while output remains. A non-null
				// iterator means parsing is done and we only resume writing.
				logic.endTable();
				// Keep this iterator until writing is complete
				wit = logic.iterator();
			}
			
			// Dump out what we can into the payload
			CharBuffer cb = buf.getPayload();
			// If we're actually writing, write what we can to our buffer
			if (logic.isWriting()) {
					// Fills the buffer until it is full or the iterator runs out, then flips it so
					// the payload can be read from the start.
					do {	
						if (!cb.hasRemaining()) break;
						if (!wit.hasNext()) break;
						wit.writeNext(cb);
					} while (true);
					cb.flip();
			}
			
			// If we had nothing left that we couldn't write, we're done
			boolean rv = wit.hasNext(); 
			// A true return keeps the iterator for another call because output remains.
			if (!rv) {
				// Our iterator is now finished
				wit = null;
				// Notify whether we've finished transposition
				Boolean complete = Boolean.FALSE;
				// FALSE tells the reiterator that another pass over the input is still needed.
				if (logic.isFinished()) complete = Boolean.TRUE;
				// Pass this notification on to our <code>PayloadReiterator</code>
				getContract().put("PayloadReiterator.COMPLETE", complete);
			}
			
			return rv;
		}

		public void setup(Contract c) {
			// Get and configure our behavior based on values from the contract (or defaults)
			int minColumnsPerPass = getIntegerValue(c, MIN_COLUMNS_PER_PASS, 1000); 
			int maxColumnsPerPass = getIntegerValue(c, MAX_COLUMNS_PER_PASS, 10000);
			int buffTotal = getIntegerValue(c, BUFFER_MAX, 100000000);
			
			// Number of stripes per pass 
			int stripeMax = maxColumnsPerPass/minColumnsPerPass;
			// Number of buffers to keep around
			int bufMax = stripeMax*12;
			// Split the total character budget evenly across the buffers
			int buffSize = buffTotal/bufMax;
			
			// Set the values on our logic
			logic.getStriper().setColPerStripe(minColumnsPerPass);
			// With the defaults, stripeMax = 10000/1000 = 10, bufMax = 120 and buffSize =
			// 100,000,000/120 = 833,333. A min of 0, or a min greater than the max, makes the
			// divisions above throw ArithmeticException.
			logic.getStriper().setStripeMax(stripeMax);
			logic.getStriper().setBuffMax(bufMax);
			logic.getStriper().setBuffSize(buffSize);
			
			// Display what we're doing
			Formatter f = new Formatter();
			f.format("Initializing Transpositor: minColsPerPass=%,d, maxColsPerPass=%,d, totalBufMax=%,d ", 
					minColumnsPerPass, maxColumnsPerPass, buffTotal);
			f.format("(StripeMax=%,d, ColPerStripe=%,d, MaxBuffers=%,d, BuffSize=%,d)", 
					stripeMax, minColumnsPerPass, bufMax, buffSize);
			Transpositor.this.logger.info(f.toString());
			
			// Record the keystone value if necessary 
			String keyStoneStr = (String)c.get(KEYSTONE_VALUE);
			// When the key is absent, any earlier keystone stays until reset clears it.
			if (null != keyStoneStr) {
				Transpositor.this.logger.info("Using KeyStone value: "+keyStoneStr);
				keyStoneValue = new CharArraySequence(keyStoneStr);
			}
		}
		
		public int getIntegerValue(Contract c, String key, int def) {
			int rv = def;
			Object o = c.get(key);
			if (null!= o) {
				// Values that are not Integer are parsed from their toString. Text that does not
				// parse throws NumberFormatException.
				if (o instanceof Integer) {
					rv = (Integer)o;
				} else {
					// If another object type, parse as integer from string
					rv = Integer.parseInt(o.toString()); 
				}
			}
			return rv;
		}
	} 
}
