package uk.ac.ox.well.t2d.async.genotype.affymetrix.calls;

/**
 * Facts of Affymetrix files.
 */
public class AffyProperties {
    public static final String COMMENT_PREFIX = "#%";

    /**
     * True when the text starts with the comment prefix of annotation files.
     */
    public static boolean isCommentPrefix(CharSequence cs) {
        return cs.length() >= COMMENT_PREFIX.length()
                && COMMENT_PREFIX.contentEquals(cs.subSequence(0, COMMENT_PREFIX.length()));
    }
}
