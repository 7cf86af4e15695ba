package nexus.data;

import genome.valregs.ArrayRegion;
import genome.valregs.ArrayValue;
import genome.valregs.RegionMap;
import genome.model.RegionList;
import app.util.Pair;

import java.util.List;
import java.util.Map;

/**
 * Transform that returns values, rows and scaled numbers unchanged. Only splitAt does any
 * work.
 */
public class IdentityTransform implements RegionTransform
{

    private boolean enabled = false;

    @Override
    public RegionMap<Double> transform(RegionMap<Double> values) {
        return values;
    }

    @Override
    public RegionList<ArrayValue> toSeries(RegionList<ArrayValue> values) {
        return  values;
    }

    /**
     * Every region must be an ArrayRegion. Any nonzero arrayIndex makes the flag true. An empty
     * list gives an empty array and false.
     */
    @Override
    public Pair<float[], Boolean> splitAt(int chrId,RegionList<ArrayValue> values) {
        boolean hasColors = false;
        float[] scoresForCurrentChr = new float[values.size()];
        for (int t = 0; t < values.size(); t++) {
            ArrayRegion reg = (ArrayRegion) values.get(t);
            scoresForCurrentChr[t] = (float) reg.value;
            if (reg.arrayIndex != 0)
                hasColors = true;
        }
        return Pair.of(scoresForCurrentChr, hasColors);
    }
    @Override
    public List<Map<String,String>> normalizeRows(List<Map<String,String>> rows){
        return rows;
    }

    @Override
    public double scale(double value, int chr) {
        return value;
    }
}
