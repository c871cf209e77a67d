package uk.ac.ox.well.t2d.async.sort;

import java.util.List;

/**
 * Collects incoming lists in pairs and loops each pair; a lone list seen before any
 * pairing is processed directly at end of stream.
 */
public class PairingLooperLogic implements LooperLogic {
    List[] array = new List[2];
    int offset = 0;
    boolean looping;
    Mode mode = Mode.BUFFER;

    public PairingLooperLogic() {
        looping = false;
    }

    public void initialize() {
        array = new List[2];
        offset = 0;
        mode = Mode.BUFFER;
        looping = false;
    }

    public Mode getMode() {
        return mode;
    }

    public void nextPayloadIn(Object o, boolean endOfStream) {
        array[offset] = (List) o;
        offset++;
        // A full pair loops. Once any pair has looped, a lone list at end of stream also loops,
        // with slot 1 null.
        if (offset >= array.length) {
            mode = Mode.LOOP;
            looping = true;
        } else if (endOfStream) {
            if (looping) {
                mode = Mode.LOOP;
            } else {
                mode = Mode.PROCESS;
            }
        } else {
            mode = Mode.BUFFER;
        }
    }

    /**
     * Only the array is reset. mode and looping are kept until initialize is called.
     */
    public Object getPayloadOut() {
        List[] rv = array;
        array = new List[2];
        offset = 0;
        return rv;
    }  
}
