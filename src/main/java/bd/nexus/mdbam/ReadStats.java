package bd.nexus.mdbam;

import htsjdk.samtools.SAMRecord;

import java.io.PrintStream;
import java.util.ArrayList;

/** Statistics counting reads, some mapped, others not. */
class ReadStats {

  /**
   * Per-read tallies of why reads were rejected, plus mapped and mitochondrial counts kept by the
   * caller.
   */
  private long nTotalReads = 0;
  private long nDuplicateReadFlag = 0;
  private long nNotPrimaryAlignmentFlag = 0;
  private long nReadUnmappedFlag = 0;
  private long nUndefRefSeq = 0;
  private long nUnmappedRefSeq = 0;
  private long nBadStart = 0;
  private long nBadEnd = 0;
  private long nBadLength = 0;
  private long nUsableReads = 0;

  /**
   * These are changed only through countMapped and countMitochondrial, never by tally.
   */
  private long nMappedReads = 0;
  private long nMitochondrialReads = 0;

  /** Increment the total number of reads. */
  void countTotal() {
    nTotalReads++;
  }

  /** Increment the number of mapped reads. */
  void countMapped() {
    nMappedReads++;
  }

  /** Increment the number of mitochondrial reads. */
  void countMitochondrial() {
    nMitochondrialReads++;
  }

  /** Return the total number of reads. */
  long getTotalReads() {
    return nTotalReads;
  }

  long getUsableReads() {
    return nUsableReads;
  }

  /** Return the number of mapped reads. */
  long getMappedReads() {
    return nMappedReads;
  }

  /** Return the number of mitochondrial reads. */
  long getMitochondrialReads() {
    return nMitochondrialReads;
  }

  /** Return true if read is usable, i.e. counted. False for duplicate reads etc. */
  boolean tally(SAMRecord frag, int iBamChrom, int iChrom) {
    boolean ok = false;
    final int start = frag.getAlignmentStart();
    final int end = frag.getAlignmentEnd();
    // The checks run in order, and a read is counted only under the first one that applies. For
    // example, a duplicate unmapped read counts as a duplicate only.
    if (frag.getDuplicateReadFlag()) {
      nDuplicateReadFlag++;
    } else if (frag.getNotPrimaryAlignmentFlag()) {
      nNotPrimaryAlignmentFlag++;
    } else if (frag.getReadUnmappedFlag()) {
      nReadUnmappedFlag++;
    } else if (iBamChrom == SAMRecord.NO_ALIGNMENT_REFERENCE_INDEX) {
      nUndefRefSeq++;
    } else if (iChrom == BamHeaders.NO_INDEX) {
      nUnmappedRefSeq++;
    } else if (start == SAMRecord.NO_ALIGNMENT_START) {
      nBadStart++;
    } else if (end == 0) {
      nBadEnd++;
    } else if (end < start) {
      nBadLength++;
    } else {
      // The ten category counters together equal the number of tally calls.
      nUsableReads++;
      ok = true;
    }
    return ok;
  }

  /** Return summary - number of reads out of total. */
  String toSummary() {
    // Integer division truncates: 1,999,999 usable of 2,500,000 prints "1M/2M", and under a
    // million prints "0M".
    return nUsableReads / 1000000 + "M/" + nTotalReads / 1000000 + "M";
  }

  /** Build the report lines with all counts. */
  private ArrayList<String> buildReportLines() {
    ArrayList<String> lines = new ArrayList<>(8);
    lines.add("nTotalReads: " + nTotalReads);
    lines.add("nDuplicateReadFlag: " + nDuplicateReadFlag);
    lines.add("nNotPrimaryAlignmentFlag: " + nNotPrimaryAlignmentFlag);
    lines.add("nReadUnmappedFlag: " + nReadUnmappedFlag);
    lines.add("nUndefRefSeq: " + nUndefRefSeq);
    lines.add("nUnmappedRefSeq: " + nUnmappedRefSeq);
    lines.add("nBadStart: " + nBadStart);
    lines.add("nBadEnd: " + nBadEnd);
    lines.add("nBadLength: " + nBadLength);
    lines.add("nUsableReads: " + nUsableReads);
    lines.add("nMappedReads: " + nMappedReads);
    lines.add("nMitochondrialReads: " + nMitochondrialReads);
    return lines;
  }

  void printReport(PrintStream out) {
    for (String line : buildReportLines()) {
      out.println(line);
    }
  }

}
