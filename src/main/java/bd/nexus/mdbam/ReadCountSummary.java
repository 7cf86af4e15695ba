/*
 * Holds the read counts of one run as nullable Long fields and prints them one labelled line each,
 * in a fixed order.
 */
package bd.nexus.mdbam;

import java.io.PrintStream;
import java.util.ArrayList;

/**
 * Summary of reads processed by MdBam.
 */
public class ReadCountSummary {

  public Long totalReads = null;
  public Long usableReads = null;
  public Long mappedReads = null;
  public Long mitochondrialReads = null;
  public Long cnReads = null;
  public Long bafReads = null;

  /**
   * String concatenation renders a field that was never set as null, e.g. "CN Reads: null".
   */
  private ArrayList<String> buildLines() {
    ArrayList<String> lines = new ArrayList<>(4);
    lines.add("Total Reads: " + this.totalReads);
    lines.add("Usable Reads: " + this.usableReads);
    lines.add("Mapped Reads: " + this.mappedReads);
    lines.add("Mitochondrial Reads: " + this.mitochondrialReads);
    lines.add("CN Reads: " + this.cnReads);
    lines.add("BAF Reads: " + this.bafReads);
    return lines;
  }

  /** Print summary report to given print stream. */
  public void printReport(PrintStream out) {
    for (String line : buildLines()) {
      out.println(line);
    }
  }

}
