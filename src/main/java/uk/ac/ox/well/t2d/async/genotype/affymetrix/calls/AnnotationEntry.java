/*
 * Holds one row of an annotation table and renders it as text. set copies nine columns by header
 * name and then calls validate, which throws if any required field is null and flags rows whose
 * chromosome is "---" as invalid. toStringBuilder writes the nine fields in a fixed order, and the
 * nested Header overrides it to write the column names in that same order, so its output lines up
 * with entry rows. appendCallInfo and appendChpCallInfo turn a one-character call code into a
 * space-separated pair of allele letters.
 */
package uk.ac.ox.well.t2d.async.genotype.affymetrix.calls;

import java.util.Map;

import uk.ac.ox.well.t2d.async.table.HeaderTableEntry;

public class AnnotationEntry implements HeaderTableEntry {
  private String probeSetId;
  private String affySnpId;
  private String rsId;
  private String locType;
  private String chromosome;
  private String startPosition;
  private String endPosition;
  private String alleleA;
  private String alleleB;

  /**
   * Only validate sets this, so it stays false until set or validate has run.
   */
  private boolean isValid;

  @Override
  public void set(long lineNumber, Map<String, String> recordData) throws Exception {
    setProbeSetId(recordData.get("Probe Set ID"));
    setAffySnpId(recordData.get("Affy SNP ID"));
    setRsId(recordData.get("dbSNP RS ID"));
    setLocType(recordData.get("dbSNP Loctype"));
    setChromosome(recordData.get("Chromosome"));
    setStartPosition(recordData.get("Physical Position"));
    setEndPosition(recordData.get("Position End"));
    setAlleleA(recordData.get("Allele A"));
    setAlleleB(recordData.get("Allele B"));

    validate();
  }

  @Override
  public void validate() throws Exception {
    // Loc type and end position are optional here, so either may stay null. toStringBuilder then
    // appends the text "null" for it.
    if(null == getProbeSetId() || null == getAffySnpId() || null == getRsId() || null == getChromosome() ||
      null == getStartPosition() || null == getAlleleA() || null == getAlleleB()) {
      throw new NullPointerException("One or more fields has not been set");
    }

    // An unplaced chromosome does not throw an error. It only clears the flag, so callers must
    // check isValid to filter such rows.
    isValid = !"---".equals(getChromosome());
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();

    toStringBuilder(sb, "\t");

    return sb.toString();
  }

  public StringBuilder toStringBuilder(String separator) {
    StringBuilder sb = new StringBuilder();

    toStringBuilder(sb, separator);

    return sb;
  }

  public void toStringBuilder(StringBuilder sb, String separator) {
    sb
      .append(getProbeSetId()).append(separator)
      .append(getAffySnpId()).append(separator)
      .append(getRsId()).append(separator)
      .append(getLocType()).append(separator)
      .append(getChromosome()).append(separator)
      .append(getStartPosition()).append(separator)
      .append(getEndPosition()).append(separator)
      .append(getAlleleA()).append(separator)
      .append(getAlleleB());
  }

  public boolean isValid() {
    return isValid;
  }

  /**
   * A missing loc type counts as a true SNP, as does a value of exactly "2".
   */
  public boolean isTrueSnp() {
    return getLocType() == null || "2".equals(getLocType());
  }

  /**
   * Writes four tab-separated columns: chromosome, probe set id, a literal 0 and the start
   * position. No trailing tab or newline is added, so the caller must add them.
   */
  public void appendSnpInfo(StringBuilder sb) {
    sb.append(getChromosome()).append("\t");
    sb.append(getProbeSetId()).append("\t");
    sb.append("0").append("\t");
    sb.append(getStartPosition());
  }

  /**
   * Codes '0', '1' and '2' give AA, AB and BB. With A="C" and B="T", call '1' appends "C T". Any
   * other character, including a missing-call marker, appends "0 0".
   */
  public void appendCallInfo(StringBuilder sb, char call) {
    switch (call) {
      case '0':
        sb.append(getAlleleA()).append(" ").append(getAlleleA());
        break;

      case '1':
        sb.append(getAlleleA()).append(" ").append(getAlleleB());
        break;

      case '2':
        sb.append(getAlleleB()).append(" ").append(getAlleleB());
        break;

      default:
        sb.append("0 0");
    }
  }

  /**
   * Uses a different code set from appendCallInfo. '6' gives AA, '7' gives BB and '8' gives the
   * heterozygous AB, so the codes are not in allele order. Anything else appends "0 0".
   */
  public void appendChpCallInfo(StringBuilder sb, char call) {
    switch (call) {
      case '6':
        sb.append(getAlleleA()).append(" ").append(getAlleleA());
        break;

      case '7':
        sb.append(getAlleleB()).append(" ").append(getAlleleB());
        break;

      case '8':
        sb.append(getAlleleA()).append(" ").append(getAlleleB());
        break;

      default:
        sb.append("0 0");
    }
  }

  /**
   * Its toString and toStringBuilder(String) reach the overriding method by dynamic dispatch, so
   * they print the header names without set ever being called.
   */
  public static class Header extends AnnotationEntry {
    @Override
    public void toStringBuilder(StringBuilder sb, String separator) {
      sb
        .append("Probe Set ID").append(separator)
        .append("Affy SNP ID").append(separator)
        .append("dbSNP RS ID").append(separator)
        .append("dbSNP Loctype").append(separator)
        .append("Chromosome").append(separator)
        .append("Physical Position").append(separator)
        .append("Position End").append(separator)
        .append("Allele A").append(separator)
        .append("Allele B");
    }
  }

	/*
   * Accessors and Mutators
	 */

  public String getProbeSetId() {
    return probeSetId;
  }

  public void setProbeSetId(String probeSetId) {
    this.probeSetId = probeSetId;
  }

  public String getAffySnpId() {
    return affySnpId;
  }

  public void setAffySnpId(String affySnpId) {
    this.affySnpId = affySnpId;
  }

  public String getRsId() {
    return rsId;
  }

  public void setRsId(String rsId) {
    this.rsId = rsId;
  }

  public String getLocType() {
    return locType;
  }

  public void setLocType(String locType) {
    this.locType = locType;
  }

  public String getChromosome() {
    return chromosome;
  }

  public void setChromosome(String chromosome) {
    this.chromosome = chromosome;
  }

  public String getStartPosition() {
    return startPosition;
  }

  public void setStartPosition(String startPosition) {
    this.startPosition = startPosition;
  }

  public String getEndPosition() {
    return endPosition;
  }

  public void setEndPosition(String endPosition) {
    this.endPosition = endPosition;
  }

  public String getAlleleA() {
    return alleleA;
  }

  public void setAlleleA(String alleleA) {
    this.alleleA = alleleA;
  }

  public String getAlleleB() {
    return alleleB;
  }

  public void setAlleleB(String alleleB) {
    this.alleleB = alleleB;
  }
}
