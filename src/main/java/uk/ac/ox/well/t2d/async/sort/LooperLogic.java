/*
 * A strategy that decides whether a looping stage buffers, loops or passes on the payload it has
 * collected.
 */
package uk.ac.ox.well.t2d.async.sort;

public interface LooperLogic {
    public enum Mode { BUFFER, LOOP, PROCESS};

    public void initialize();
    public void nextPayloadIn(Object o, boolean endOfStream);
    public Mode getMode();
    public Object getPayloadOut();
}
