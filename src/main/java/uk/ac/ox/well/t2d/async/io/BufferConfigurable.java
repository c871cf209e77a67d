package uk.ac.ox.well.t2d.async.io;

/**
 * A processor whose output buffers can be sized.
 */
public interface BufferConfigurable {
    public void setBufferCapacity(int i);
}
