/*
 * Loads mini-bin depth arrays, keyed by chromosome name, from a memory-mapped file: a
 * null-terminated text header checked against the given species and build, one skipped long, then
 * records of chromosome index, count and that many ints.
 */
package bd.nexus.mdbam;

import app.util.AppException;

import genome.model.ChromosomeInfo;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;

/** Mini-bin raw depth data by chromosome name. */
@SuppressWarnings("serial")
class RawDepthLoader extends HashMap<String, int[]> {

  private static final String MAGIC_HEADER = "#MdBam-RawDepth-0.1";

  /** Initialize and load data from mmap (memory-mapped file). */
  RawDepthLoader(MdBamConfig config, ChromosomeInfo[] chromosomes, Path path) throws IOException {
    try (FileInputStream stream = new FileInputStream(path.toFile());
        FileChannel channel = stream.getChannel()) {
      long size = channel.size();
      // A mapped buffer is indexed by int, so files beyond Integer.MAX_VALUE bytes are refused
      // before mapping.
      if (size > Integer.MAX_VALUE) {
        throw new AppException("File is too large to map (" + size + "): " + path);
      }
      ByteBuffer data = channel.map(FileChannel.MapMode.READ_ONLY, 0, size);
      // Reading the header moves the buffer position just past its null byte, which is where the
      // skipped long and the int records begin.
      ArrayList<String> lines = BamHeaders.readHeaderLines(data);
      if (lines.isEmpty() || !lines.get(0).equals(MAGIC_HEADER)) {
        throw new AppException("Unexpected magic header (" + lines.get(0) + ")");
      }
      MdBamConfig cnfLoaded = new MdBamConfig(lines);
      if (!cnfLoaded.getGenomeSpecies().equals(config.getGenomeSpecies())) {
        throw new AppException("Genome species mismatch: " + path);
      }
      if (!cnfLoaded.getGenomeBuild().equals(config.getGenomeBuild())) {
        throw new AppException("Genome build mismatch: " + path);
      }
      data.getLong(); // skip a long value
      // The int view starts at the current position and reads big-endian, the mapped buffer's
      // default order.
      IntBuffer idata = data.asIntBuffer();
      System.out.print(path + "...");
      while (idata.hasRemaining()) {
        if (idata.remaining() < 2) {
          throw new AppException("Truncated mini-bins data (" + path + ")");
        }
        int iChrom = idata.get();
        int n = idata.get();
        if (iChrom < 0 || iChrom >= chromosomes.length) {
          throw new AppException("Invalid chromosome index (" + iChrom + "): " + path);
        }
        // Bounding n by the ints left keeps get(data2) from underflowing; with 6 ints remaining, n
        // = 6 is accepted and n = 7 fails.
        if (n < 0 || n > idata.remaining()) {
          throw new AppException("Invalid mini-bins length (" + n + "): " + path);
        }
        System.out.print(chromosomes[iChrom].name + ":" + (n / 2) + "..");
        int[] data2 = new int[n];
        idata.get(data2);
        // put returns the earlier array, so a second record for the same chromosome name fails.
        if (put(chromosomes[iChrom].name, data2) != null) {
          throw new AppException("Expected mini-bins files to be sorted (" + path + ")");
        }
      }
      System.out.println(".done.");
    }
    // Filling the gaps lets callers look up any known chromosome without a null check.
    for (ChromosomeInfo chrom : chromosomes) {
      String name = chrom.name;
      if (get(name) == null) {
        put(name, new int[0]);
      }
    }
  }

}
