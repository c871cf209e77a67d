package uk.ac.ox.well.t2d.async.sort;

import java.util.List;

/**
 * Accumulates incoming lists into one; loops once it holds more than one element,
 * otherwise processes it at end of stream.
 */
public class OnManyLooperLogic implements LooperLogic {

    List al = null;
    Mode mode = Mode.BUFFER;
    boolean looped = false;

    public void initialize() {
        al = null;
        mode = Mode.BUFFER;
    }

    public Mode getMode() {
        return mode;
    }

    public void nextPayloadIn(Object o, boolean endOfStream) {
        List l = (List) o;
        if (null == al) {
            // The first list is kept itself and later lists are appended into it, so that input
            // list is modified.
            al = l;
        } else {
            al.addAll(l);
        }
        // The mode only moves out of BUFFER and stays there until getPayloadOut resets it. Once
        // a list has looped, the rest of the stream loops too, however small.
        if (Mode.BUFFER.equals(mode)) {
            if (al.size() > 1 || (endOfStream && looped)) {
                mode = Mode.LOOP;
                looped = true;
            } else if (endOfStream) {
                mode = Mode.PROCESS;
            }
        }
    }

    public Object getPayloadOut() {
        List rv = al;
        // Reading the payload resets this logic to BUFFER with no list.
        initialize();        
        return rv;
    }  
}
