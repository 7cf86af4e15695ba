/*
 * Static factories that turn profile rows, region values or plain lists into a DynamicProbeLayer,
 * each pairing ProbeBuilder output with a color provider. The multi-row factory builds one probe
 * per interval between consecutive bounds and links each to its color row through setColorIndex.
 * The other factories build a single probe and choose one color: the options' "Probe_color" entry,
 * one row of the color grid, or the given list.
 */
package bd.nexus.ui.dynamed;

import genome.valregs.ArrayValue;
import genome.model.RegionList;
import nexus.data.ProfileData;
import bd.nexus.ui.options.DisplayOptions;
import app.util.DoubleList;
import app.util.FloatList;

import java.awt.Color;
import java.util.List;

public class ProbeFactory {

    // Factory method
    public static DynamicProbeLayer fromBounds(double[] positions, ProfileData.LayerData data) {
        // Bounds come in consecutive pairs, so four positions give three probes. An empty array
        // makes n negative and the array allocation throws.
        int n = positions.length - 1;
        ProbeData[] probeData = new ProbeData[n];
        ProbeBuilder builder = new ProbeBuilder();
        for (int i = 0; i < n; i++) {
            probeData[i] = builder
                    .range(positions[i], positions[i + 1])
                    .lengths(data.getLengthsRow(i))
                    .setStarts(data.getStartsRow(i))
                    .ranks(data.getRanksRow(i))
                    .colors(data.getColorRow(i))
                    .setColorIndex(i)
                    .build();
        }

        AbstractColorProvider colorMap;

        // Without a color grid, colors come per row through IndexedColorProvider; otherwise the
        // grid keeps a color for each probe.
        if (data.getColorGrid() == null) {
            colorMap = new IndexedColorProvider(data.getRowColors());
        } else {
            colorMap = new ColorGrid(data.getColorGrid());
        }

        return new DynamicProbeLayer(probeData, colorMap);
    }

    // Factory method
    public static DynamicProbeLayer single(ProfileData.LayerData data, DisplayOptions options, int i) {
        ProbeData probeData = new ProbeBuilder()
                .lengths(data.getLengthsRow(i))
                .setStarts(data.getStartsRow(i))
                .ranks(data.getRanksRow(i))
                .colors(data.getColorRow(i))
                .build();

        ColorMap colorMap;

        if (data.getColorGrid() == null) { 
            colorMap = new SingleColorProvider(options.getDrillDownColor("Probe_color"));
        } else {
            // Only row i is passed, and ColorGrid wraps it as row 0 of a one-row grid.
            colorMap = new ColorGrid(data.getColorGrid()[i]);
        }

        return new DynamicProbeLayer(probeData, colorMap);
    }

    // Factory method
    public static DynamicProbeLayer fromValues(RegionList<ArrayValue> values, DisplayOptions options) {
        ProbeData probeData = new ProbeBuilder()
                .fromRegions(values)
                .build();

        // The color is looked up under the same key as in single.
        SingleColorProvider colorProvider = new SingleColorProvider(options.getDrillDownColor("Probe_color"));
        return new DynamicProbeLayer(probeData, colorProvider);
    }

    // Factory method
    public static DynamicProbeLayer fromLists(DoubleList positions,
                                       FloatList    values,
                                       List<Color>  colorList) {
        ProbeData probeData = new ProbeBuilder()
                .fromDoubleList(positions)
                .fromFloatList(values)
                .build();
        // The list becomes a one-row ColorGrid, so each list entry colors the probe index at the
        // same position.
        return new DynamicProbeLayer(probeData, new ColorGrid(colorList));
    }
}
