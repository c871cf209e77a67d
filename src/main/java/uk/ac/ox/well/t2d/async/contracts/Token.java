package uk.ac.ox.well.t2d.async.contracts;

/**
 * A payload that only starts work: the data a processor needs is on the contract.
 */
public class Token {
}
