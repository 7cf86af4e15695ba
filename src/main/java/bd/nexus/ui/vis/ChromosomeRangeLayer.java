/*
 * Draws threshold lines for each chromosome. Rows of threshold values are indexed by their
 * "Chromosome" entry. getRange spans the four threshold columns over all rows to size the track.
 * loadSeries hands RangeLayer four values, each with a matching color, to draw as lines.
 */
package bd.nexus.ui.vis;

import nexus.data.BuildSource;
import app.nexus.process.Thresholds;
import app.nexus.ui.ColorScheme;
import app.util.DoubleList;
import app.util.Pair;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChromosomeRangeLayer extends RangeLayer {
  
  Map<String, Map<String, String>> rowsByChromosome;

  public static Track create(BuildSource dataset, List<Map<String, String>> rows,
      boolean vertical) {
    // Null or empty rows get an EmptyLayer instead, because getRange over no rows would return
    // positive and negative infinity.
    return (rows == null || rows.isEmpty()) ? new EmptyLayer() :
      new ChromosomeRangeLayer(dataset, rows, vertical);
  }

  private ChromosomeRangeLayer(BuildSource dataset, List<Map<String, String>> rows,
      boolean vertical) {
    super(dataset, vertical);
    this.vertical = vertical;
    rowsByChromosome = new HashMap<String, Map<String, String>>();
    for (Map<String, String> row : rows) {
      // A later row with the same chromosome replaces an earlier one, and a row without that key
      // is stored under null.
      rowsByChromosome.put(row.get("Chromosome"), row);
    }
  }

  @Override
  protected Pair<Double, Double> getRange() {
    double min = Double.POSITIVE_INFINITY, max = Double.NEGATIVE_INFINITY;
    for (Map<String, String> row :
      rowsByChromosome.values()) {
      for (String value : new String[] {
          "Big Loss", Thresholds.LOSS, Thresholds.GAIN, "High Gain"
      }) {
        // A missing value parses to NaN, and since every comparison with NaN is false it changes
        // neither bound; non-numeric text throws NumberFormatException.
        double d = parseNumber(row.get(value));
        if (d < min) {
          min = d;
        }
        if (d > max) {
          max = d;
        }
      }
    }
    return Pair.of(min, max);
  }

  public ChromosomeRangeLayer(BuildSource dataset, List<Map<String, String>> rows,
      boolean vertical, String label) {
    this(dataset, rows, vertical);
    setLabel(label);
  }

  @Override
  protected Pair<List<Double>, List<Color>> loadSeries(String chromosome) {
    ColorScheme paint = ColorScheme.defaults();
    Map<String, String> row = rowsByChromosome.get(chromosome);

    List<Double> segments = new DoubleList();
    List<Color> colors = new ArrayList<Color>();
    
    // Order matters: RangeLayer draws segments by index, so Big Loss is painted last and lies on
    // top where lines coincide.
    segments.add(getValue(row, "High Gain"));
    colors.add(paint.highGainColor);

    segments.add(getValue(row, Thresholds.GAIN));
    colors.add(paint.gainColor);

    segments.add(getValue(row, Thresholds.LOSS));
    colors.add(paint.lossColor);

    segments.add(getValue(row, "Big Loss"));
    colors.add(paint.bigLossColor);

    return Pair.of(segments, colors);
  }

  private static double getValue(Map<String, String> row, String key) {
    // A chromosome with no row makes all four values NaN.
    return row == null ? parseNumber(null) : parseNumber(row.get(key));
  }
  
  private static double parseNumber(String s) {
    return s == null ? Double.NaN : Double.parseDouble(s);
  }
}
