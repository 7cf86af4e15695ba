/*
 * Produces a fixed number of per-pixel float values across a genome span by averaging stored data.
 * readSummary turns the chromosome range into absolute positions from cumulative chromosome
 * lengths, splits the pixels among the chromosomes, and reads each chromosome through one reader.
 * It uses a precomputed summary level if one is coarse enough, and otherwise reads the raw
 * doubles. Levels are loaded once and shared; if the file holds none for the prefix, they are
 * computed and written to it first.
 */
package bd.nexus.io.indexed;

import app.util.Numbers;
import app.util.Pair;
import genome.model.SegmentStats;
import genome.model.RegionList;
import genome.valregs.RegionMap;
import nexus.data.BuildSource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ZoomSummaryReader {
  private static final String SUMMARY_MARKER = ":summary:";
  private File file;
  private String prefix;
  /**
   * Null until loadLevels fills it. It is volatile so that the double-checked locking there
   * publishes the finished list to other threads.
   */
  private volatile List<SummaryLevel> levels;

  /**
   * For a missing file, levels starts out empty. loadLevels then never reads the file, and queries
   * fall back to a ProbeReader with no data.
   */
  public ZoomSummaryReader(File file, String prefix) {
    if (file.exists()) {
      this.file = file;
      this.prefix = prefix;
    } else {
      this.file = null;
      levels = new ArrayList<>(0);
    }
  }

  public void loadLevels() throws IOException {
    if (levels == null) {
      synchronized (this) {
        if (levels == null) {
          List<String> names = findSummaryNames(file, prefix);
          List<SummaryLevel> levels = new ArrayList<SummaryLevel>();
          for (String name : names) {
            levels.add(IndexedGenomeStore.readSampleGenome(file, name));
          }
          this.levels = levels;
        }
      }
    }
  }

  public float[] readSummary(
      int startChr, double startOffset, int endChr, double endOffset, int valueCount)
      throws IOException {
    loadLevels();
    double[] chrEdges = BuildSource.getCurrentInstance().getCumulativeLengths();
    double absStart = chrEdges[startChr] + startOffset;
    // Example: with cumulative edges 0, 1000 and 2500, a query from chromosome 0 offset 200 to
    // chromosome 1 offset 300 over 10 values gives absStart 200 and pixelLength 110.
    double pixelLength = (chrEdges[endChr] + endOffset - absStart) / valueCount;

    Reader2 reader = chooseReader(startChr, startOffset, endChr, endOffset, pixelLength);
    int[] chromPixelStart = new int[(endChr - startChr + 2)];
    chromPixelStart[0] = 0;
    // Each chromosome boundary maps to a rounded pixel index. In that example, 1000 becomes
    // round(800 / 110) = 7, so chromosome 0 fills pixels 0 to 6 and chromosome 1 fills pixels 7 to
    // 9.
    for (int i = startChr; i < endChr; i++)
      chromPixelStart[i - startChr + 1] = (int) Math.round((chrEdges[i + 1] - absStart) / pixelLength);
    chromPixelStart[chromPixelStart.length - 1] = valueCount;

    float[] viewValues = new float[valueCount];

    double off = startOffset;
    for (int i = startChr; i <= endChr; i++) {
      float[] vals = reader.read(i, off, chromPixelStart[i - startChr + 1] - chromPixelStart[i - startChr]);
      // Only the first chromosome starts partway in; every later one is read from offset zero.
      off = 0;
      System.arraycopy(vals, 0, viewValues, chromPixelStart[i - startChr], vals.length);
    }

    return viewValues;
  }

  private Reader2 chooseReader(
      int startChr, double startOffset, int endChr, double endOffset, double pixelLength)
      throws IOException {
    SummaryLevel level = selectLevel(pixelLength);

    // No level qualifies when there are none, or when every factor exceeds the pixel length.
    if (level == null) {
      System.out.println("probe level");
      return new ProbeReader(startChr, startOffset, endChr, endOffset, pixelLength);
    } else {
      System.out.println("sampled " + level.getFactor());
      return new SampledReader(level, startChr, startOffset, endChr, endOffset, pixelLength);
    }
  }

  // coarsest level whose factor still fits within one pixel
  private SummaryLevel selectLevel(double pixelLength) {
    SummaryLevel best = null;
    for (SummaryLevel level : levels) {
      // With factors 1000 and 10000 and a pixel length of 5000, only 1000 fits. Among equal
      // factors, the first one seen is kept.
      if (level.getFactor() <= pixelLength) if (best == null || best.getFactor() < level.getFactor())
        best = level;
    }
    return best;
  }

  private static List<String> findSummaryNames(File file, String prefix) throws IOException {
    List<String> result = new ArrayList<String>();
    if (file != null && file.exists()) {
      // Keeps the names under the sampled-genome tag that begin with the prefix followed by the
      // summary marker.
      List<String> allMarkers = IndexedGenomeStore.findValues(file, IndexedGenomeStore.sampledGenomeTag());
      String summMarker = prefix + SUMMARY_MARKER;
      for (String marker : allMarkers) {
        if (marker.startsWith(summMarker)) result.add(marker);
      }
    }
    if (result.size() == 0) result = buildSummaries(file, prefix);
    return result;
  }

  private static List<String> buildSummaries(File file, String prefix) throws IOException {
    RegionMap<Double> domainVals = IndexedGenomeStore.readDoubles(file, prefix);
    double[] chrEdges = BuildSource.getCurrentInstance().getCumulativeLengths();
    double totalWidth = chrEdges[chrEdges.length - 1];
    int domainsCount = domainVals.countAll();
    List<String> result = new ArrayList<String>();
    // Levels use 1000, 10000 and so on pixels across the whole genome, for as long as that count
    // stays below the stored value count. So 25000 values yield two levels, and 1000 or fewer
    // yield none.
    for (int pixelsCount = 1000; pixelsCount < domainsCount; pixelsCount *= 10) {
      String summary = writeSummary(file, prefix, pixelsCount, totalWidth, domainVals);
      result.add(summary);
    }
    return result;
  }

  private static String writeSummary(
      File file, String prefix, int pixelsCount, double totalWidth, RegionMap<Double> domainVals)
      throws IOException {
    String marker = prefix + SUMMARY_MARKER + pixelsCount;
    // The bin width is rounded up so the bins cover totalWidth; a width of 2500 over 1000 pixels
    // gives 3.
    int pixelLength = (int) Math.ceil(totalWidth / pixelsCount);
    // The row count is the chromosome of the last region plus one; chromosomes with no data get
    // empty rows.
    int chrCount =
        domainVals.allRegions().get(domainVals.allRegions().size() - 1).getChromosome() + 1;
    float[][] table = new float[chrCount][];
    for (int i = 0; i < chrCount; i++) {
      RegionList<Double> chrData = domainVals.regionsOf(i);
      table[i] = averageBins(chrData, pixelLength);
    }
    IndexedGenomeStore.writeSampleGenome(file, marker, new SummaryTable(pixelLength, table));
    return marker;
  }

  private static float[] averageBins(RegionList<Double> chrData, int binSizeInt) {
    int valueCount = chrData.size();
    if (valueCount == 0) return new float[0];
    int pixelCount =
        (int) Math.ceil(chrData.get(chrData.size() - 1).getRegion().getEnd() / binSizeInt);
    float[] pixelVals = new float[pixelCount];
    int chrDataI = 0;
    for (int i = 0; i < pixelCount; i++) {
      double data = 0;
      int dataCount = 0;
      double nextPos = (i + 1) * binSizeInt;
      // Regions go to bins by start position through a cursor that only moves forward, so chrData
      // must be sorted by start. Non-finite values are skipped.
      while (chrDataI < valueCount && chrData.get(chrDataI).getStart() < nextPos) {
        double v = chrData.get(chrDataI).getValue();
        if (Numbers.isFinite(v)) {
          data += v;
          dataCount++;
        }
        chrDataI++;
      }
      // A bin without finite values stores 0/0, which is NaN.
      pixelVals[i] = (float) (data / dataCount);
    }
    return pixelVals;
  }

  /**
   * Fills widthInPixels values for one chromosome; readSummary calls it for each chromosome in
   * order.
   */
  private interface Reader2 {
    float[] read(int chr, double startOffset, int widthInPixels);
  }

  private class SampledReader implements Reader2 {
    int startIndex;
    float[][] rows;
    int rowStart;
    int factor;
    double span;

    SampledReader(
        SummaryLevel level,
        int startChr,
        double startOfset,
        int endChr,
        double endOffset,
        double span) {
      startIndex = startChr;
      factor = level.getFactor();
      this.span = span;
      Pair<Integer, float[][]> rowsStart = level.getRows(startIndex, startOfset, endChr, endOffset);
      rowStart = rowsStart.first;
      rows = rowsStart.second;
    }

    // each pixel is a weighted average of the level bins it covers, partial bins by overlap
    public float[] read(int chr, double startOffset, int widthInPixels) {
      float[] row = rows[chr - startIndex];
      float result[] = new float[widthInPixels];
      // The pixel width in units of the level factor; pos and posEnd count those units from the
      // start of the row.
      double binSize = span / factor;
      for (int i = 0; i < result.length; i++) {
        double val = 0;
        double weight = 0;
        double pos = i * binSize;
        double posEnd = (i + 1) * binSize;
        // Example: span 2500 and factor 1000 give 2.5, so pixel 1 covers 2.5 to 5.0. Bin 2 adds
        // weight 0.5, bins 3 and 4 add weight 1 each, and bin 5 adds weight 0.
        int firstIntegral = (int) Math.ceil(pos);
        int endIntegral = (int) Math.floor(posEnd);
        if (firstIntegral > 0 && firstIntegral - 1 < row.length) {
          double partialWeight = firstIntegral - pos;
          if (Numbers.isFinite(row[firstIntegral - 1])) {
            val += row[firstIntegral - 1] * partialWeight;
            weight += partialWeight;
          }
        }
        for (int j = firstIntegral; j < endIntegral && j < row.length; j++) {
          if (Numbers.isFinite(row[j])) {
            val += row[j];
            weight++;
          }
        }
        // Non-finite bins add no weight, and a pixel with no usable bin gets 0/0, which is NaN.
        if (endIntegral < row.length) {
          double partialWeight = posEnd - endIntegral;
          if (Numbers.isFinite(row[endIntegral])) {
            val += row[endIntegral] * partialWeight;
            weight += partialWeight;
          }
        }
        result[i] = (float) (val / weight);
      }
      return result;
    }
  }

  private class ProbeReader implements Reader2 {
    RegionMap<Double> series;
    double resolution;

    ProbeReader(int startChr, double startOffset, int endChr, double endOffset, double resolution)
        throws IOException {
      this.resolution = resolution;
      // Without a file the series is empty, so every pixel comes out as NaN.
      if (file == null) series = new RegionMap<>(SegmentStats.newEmpty());
      else series = new RegionMap<>(IndexedGenomeStore.readDoubleRange(file, prefix, startChr, startOffset, endChr, endOffset));
    }

    public float[] read(int chr, double startOffset, int widthInPixels) {
      RegionList<Double> chrData = series.regionsOf(chr);
      float[] pixelVals = new float[widthInPixels];
      int chrDataSampleIndex = 0;
      double nextPosition;

      for (int i = 0; i < pixelVals.length; i++) {
        // Pixel i ends at startOffset + (i + 1) * resolution, for example 310 and then 420 for
        // offset 200 and resolution 110. Samples starting before startOffset fall into pixel 0,
        // and an empty pixel yields NaN.
        nextPosition = startOffset + (i + 1) * resolution;
        double data = 0;
        int dataCount = 0;
        while (chrDataSampleIndex < chrData.size()
            && chrData.get(chrDataSampleIndex).getStart() < nextPosition) {
          data += chrData.get(chrDataSampleIndex++).getValue();
          dataCount++;
        }
        pixelVals[i] = (float) (data / dataCount);
      }
      return pixelVals;
    }
  }
}
