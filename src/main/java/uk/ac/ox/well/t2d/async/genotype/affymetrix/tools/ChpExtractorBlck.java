/*
 * Specialises the dataset extraction pipeline for CHP files. The scanner accepts plain and gzipped
 * .chp files. The name extractor tries a strict pattern before a loose one, and the data extractor
 * is pointed at data group "MultiData", set "Genotype". Rig runs one such block.
 */
package uk.ac.ox.well.t2d.async.genotype.affymetrix.tools;

import java.util.regex.Pattern;

import uk.ac.ox.well.t2d.async.contracts.PrimaryContract;
import uk.ac.ox.well.t2d.async.testing.ExecutionRig;

public class ChpExtractorBlck extends DataSetExtractorBlck {
  protected static final String CHP_FILE_PATTERN = "glob:**.chp";
  protected static final String GZ_CHP_FILE_PATTERN = "glob:**.chp.gz";
  /**
   * For ".../S01.run.chp" the strict pattern captures S01, the part before the middle
   * dot-separated segment. The loose pattern captures everything before ".chp", dots included.
   * Order matters because the first pattern that finds a match wins.
   */
  protected static final Pattern STRICT_CHP_NAME_PATTERN = Pattern.compile("([\\w-]*)\\.[\\w-]*\\.chp");
  protected static final Pattern LOOSE_CHP_NAME_PATTERN = Pattern.compile("([\\w-\\.]*)\\.chp");

  public ChpExtractorBlck() {
    getPathScanner().addPattern(CHP_FILE_PATTERN);
    getPathScanner().addPattern(GZ_CHP_FILE_PATTERN);

    getNameExtractor().addPattern(STRICT_CHP_NAME_PATTERN);
    getNameExtractor().addPattern(LOOSE_CHP_NAME_PATTERN);

    getDataExtractor()
      .setDataGroupName("MultiData")
      .setDataSetName("Genotype");
  }

  public static class Rig extends ExecutionRig {
    ChpExtractorBlck blck = new ChpExtractorBlck();

    @Override
    public PrimaryContract execute() throws Exception {
      return execute(blck);
    }

    public ChpExtractorBlck getBlock() {
      return blck;
    }
  }
}
