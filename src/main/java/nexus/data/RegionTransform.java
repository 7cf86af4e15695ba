/*
 * Declares operations on region data: transforming a RegionMap of doubles, rebuilding or splitting
 * array-valued series, normalizing string rows, and scaling a value per channel.
 */
package nexus.data;

import genome.valregs.ArrayValue;
import genome.valregs.RegionMap;
import genome.model.RegionList;
import app.util.Pair;

import java.util.List;
import java.util.Map;

public interface RegionTransform {
    RegionMap<Double> transform(RegionMap<Double> map);

    RegionList<ArrayValue> toSeries(RegionList<ArrayValue> series);

    Pair<float[], Boolean> splitAt(int pos, RegionList<ArrayValue> series);

    List<Map<String, String>> normalizeRows(List<Map<String, String>> rows);

    double scale(double value, int channel);

}
