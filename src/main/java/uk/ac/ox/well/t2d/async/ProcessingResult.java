package uk.ac.ox.well.t2d.async;

/**
 * INPUT_COMPLETE: the input is used up and the output is kept for the next input.
 * OUTPUT_COMPLETE: the output is full and goes on; the same input is processed again.
 * BOTH_COMPLETE: the input is used up and the output goes on.
 */
public enum ProcessingResult {
    INPUT_COMPLETE, OUTPUT_COMPLETE, BOTH_COMPLETE, FAILURE
}
