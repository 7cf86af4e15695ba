package bd.nexus.mdbam;

import app.util.AppException;

import genome.model.ChromosomeInfo;
import htsjdk.samtools.SAMSequenceDictionary;
import htsjdk.samtools.SAMSequenceRecord;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * Reads the null-terminated text header of MdBam files and maps BAM sequence names to chromosome
 * indices.
 */
public class BamHeaders {

  /**
   * Same value that mapChromosomes stores for a dictionary entry with no matching chromosome.
   */
  public static final int NO_INDEX = -1;

  /** Use UTF-8 encoding for the header lines. */
  private static final Charset CHARSET = StandardCharsets.UTF_8;

  /** Split the header lines delimited by new-line. */
  private static final Pattern NEWLINE = Pattern.compile("\n");

  /** The initial size of the line buffer. */
  private static final int BUFFER_SIZE = 1024;

  /** Matches the major chromosome names given without the "chr" prefix. */
  private static final Pattern CHROMOSOME_PATTERN = Pattern.compile("\\d+|X|Y|M|MT");

  /**
   * Only a whole-name match is prefixed: "7" becomes "chr7" and "MT" becomes "chrMT", while "chr7"
   * and lowercase "x" are returned unchanged.
   */
  public static String prefixChr(String name) {
    if (CHROMOSOME_PATTERN.matcher(name).matches()) {
      name = "chr" + name;
    }
    return name;
  }

  /**
   * Map each sequence of the BAM dictionary to a chromosome.
   *
   * @return Index in chromosomes for each dictionary entry, or -1.
   */
  static int[] mapChromosomes(ChromosomeInfo[] chromosomes, SAMSequenceDictionary dictionary) {
    final Logger logger = Logger.getLogger(BamCounter.class.getPackage().getName());
    boolean hasValidChromosome = false;
    int[] indices = new int[dictionary.size()];
    for (int iSequence = 0; iSequence < dictionary.size(); iSequence++) {
      SAMSequenceRecord record = dictionary.getSequence(iSequence);
      String name = prefixChr(record.getSequenceName());
      int length = record.getSequenceLength();
      int foundIndex = NO_INDEX;
      // The first chromosome with an equal name wins, and the search stops there.
      for (int iChrom = 0; iChrom < chromosomes.length && foundIndex == NO_INDEX; iChrom++) {
        final ChromosomeInfo chrom = chromosomes[iChrom];
        if (chrom.name.equals(name)) {
          foundIndex = iChrom;
          hasValidChromosome = true;
          // A length mismatch is only logged at FINE level, and the sequence stays mapped.
          if (chrom.size != length) {
            String message = "BAM chromosome '" + chrom.name + "' length mismatch: " + chrom.size
                + " != " + length;
            logger.log(Level.FINE, message);
          }
        }
      }
      indices[iSequence] = foundIndex;
    }
    // Fails only when no sequence matched at all, which includes an empty dictionary.
    if (!hasValidChromosome) {
      throw new AppException("None of the chromosomes in the BAM file were recognized,"
          + " perhaps due to a wrong genome build.");
    }
    return indices;
  }

  /** Read header lines from given data, delimited by a single null. */
  static ArrayList<String> readHeaderLines(ByteBuffer data) {
    byte[] buffer = new byte[BUFFER_SIZE];
    int n = 0;
    while (true) {
      if (!data.hasRemaining()) {
        throw new AppException("Unable to find null terminator of header lines");
      }
      final byte b = data.get();
      // The terminator is consumed, so the buffer is left positioned just past it for the caller's
      // binary data.
      if (b == 0) {
        break;
      } else {
        if (n >= buffer.length) {
          // The buffer grows by 1024 bytes at a time: 1024, then 2048, then 3072.
          buffer = Arrays.copyOf(buffer, n + BUFFER_SIZE);
        }
        buffer[n++] = b;
      }
    }
    // All bytes are decoded at once, so multi-byte UTF-8 characters are never split.
    final String text = new String(buffer, 0, n, CHARSET);
    // Trailing empty lines are dropped by split, and "\r" is kept. Empty text still yields one
    // empty line.
    final String[] lines = NEWLINE.split(text);
    return new ArrayList<>(Arrays.asList(lines));
  }

  /** Read header lines from given stream, delimited by a single null. */
  private static ArrayList<String> readHeaderLines(InputStream stream) throws IOException {
    byte[] buffer = new byte[BUFFER_SIZE];
    int n = 0;
    while (true) {
      int b = stream.read();
      if (b == -1) {
        throw new AppException("Unable to find null terminator of header lines");
      } else if (b == 0) {
        break;
      } else {
        if (n >= buffer.length) {
          buffer = Arrays.copyOf(buffer, n + BUFFER_SIZE);
        }
        buffer[n++] = (byte) b;
      }
    }
    final String text = new String(buffer, 0, n, CHARSET);
    final String[] lines = NEWLINE.split(text);
    return new ArrayList<>(Arrays.asList(lines));
  }

  /** Read header lines from given file path, delimited by a single null. */
  static ArrayList<String> readHeaderLines(Path path) throws IOException {
    // The buffered stream keeps the byte-by-byte reads cheap. Only the header is read before the
    // file is closed.
    try (BufferedInputStream stream = new BufferedInputStream(Files.newInputStream(path))) {
      return readHeaderLines(stream);
    }
  }

}
