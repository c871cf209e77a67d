/*
 * Compresses each contract's byte buffers through one GZIP stream per context, emitting after
 * every input whatever compressed bytes the stream has produced so far. At the contract's end the
 * stream is finished, so the trailer is emitted, and the total uncompressed byte count is stored
 * on the contract.
 */
package uk.ac.ox.well.t2d.async.gzip;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.zip.GZIPOutputStream;

import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.ProcessingContext;
import uk.ac.ox.well.t2d.async.ProcessingResult;
import uk.ac.ox.well.t2d.async.processors.AbstractConveyor;

/**
 * Gzips the bytes of each contract as one gzip member. At the contract's end it puts the number of
 * bytes read, as a Long, under GzipEncoder.BytesRead.
 */
public class GzipEncoder extends AbstractConveyor<GzipEncoder.Context, ByteBuffer, ByteBuffer> {
    public static final String BYTES_READ_KEY = "GzipEncoder.BytesRead";

    protected Context newContext() {
        return new Context();
    }

    public class Context extends ProcessingContext<ByteBuffer, ByteBuffer> {
        ByteArrayOutputStream baos;
        GZIPOutputStream gzip;
        long bytesRead;

        protected void initialize() {
            baos = new ByteArrayOutputStream();
            bytesRead = 0;
        }

        public ProcessingResult process(ByteBuffer pi, Bucket<ByteBuffer> po, boolean endOfContract) throws Exception {
            // Created lazily on the first call, so the gzip header lands in the first output
            // bucket.
            if (null == gzip) {
                gzip = new GZIPOutputStream(baos);
            }
            if (null != pi) {
                byte[] ba = new byte[pi.remaining()];
                pi.duplicate().get(ba);
                gzip.write(ba);
                bytesRead += ba.length;
            }
            if (endOfContract) {
                gzip.finish();
                getContract().put(BYTES_READ_KEY, bytesRead);
            }
            po.setPayload(ByteBuffer.wrap(baos.toByteArray()));
            // Reset so that each output holds only the bytes produced since the previous call; an
            // output may be empty while the deflater is still buffering.
            baos.reset();
            return ProcessingResult.BOTH_COMPLETE;
        }
    }
}
