/*
 * Turns a sample's region values into per-chromosome arrays for drawing, in up to three layers.
 * The constructor first sets the shared static window width. It then builds the primary layer from
 * the sample results through a ploidy or identity transform, the secondary layer from reference or
 * source values left unscaled, and the tertiary layer from labeled region values with fixed
 * two-color coding. The hasColors flag is instance state shared across buildLayer calls, so the
 * primary layer's result also decides how the secondary layer is colored.
 */
package nexus.data;

import app.segmentation.Smoothing;
import genome.valregs.ArrayValue;
import genome.valregs.LabeledRegion;
import genome.valregs.RegionMap;
import genome.valregs.Region;
import genome.valregs.SortableRegion;
import genome.model.ChromosomeInfo;
import genome.model.RegionList;
import bd.nexus.ui.options.DisplayOptions;
import app.nexus.ui.sampledrilldown.ProbeColors;
import app.util.Pair;

import java.awt.Color;
import java.util.List;
import java.util.Map;

public class ProfileData
{
    /**
     * Full smoothing window in bases, static and therefore shared by all instances; each
     * constructor overwrites it, so a smoothing value of 8 gives 8.0E6.
     */
    public static double windowBases = 8.0E6;

    /**
     * Parallel arrays where the outer index is the chromosome's position in the build's chromosome
     * array and the inner index is the region's position in that chromosome's list, so
     * starts[i][j], lengths[i][j], ranks[i][j] and scores[i][j] describe one region.
     */
    public static class LayerData
    {
        /**
         * Regions summed over all chromosomes.
         */
        private final int count;

        private final int[][] starts;

        /**
         * Both builders fill this from each region's getEnd().
         */
        private final int[][] lengths;

        private final int[][] ranks;

        private final float[][] scores;

        /**
         * The builders in this class set at most one of colorGrid and rowColors.
         */
        private Color[][] colorGrid;

        private Color[] rowColors;

        /**
         * Windowed means for a primary layer with the moving average shown, the second array from
         * ranksAndScores for the tertiary layer, and null otherwise.
         */
        private float[][] weights;

        private LayerData(int count, int[][] ranks, int[][] starts, int[][] lengths, float[][] scores, float[][] weights)
        {
            this.count = count;
            this.starts = starts;
            this.scores = scores;
            this.weights = weights;
            this.lengths = lengths;
            this.ranks = ranks;
        }

        public int[][] getStarts()
        {
            return this.starts;
        }

        public float[][] getScores()
        {
            return this.scores;
        }

        public void setColorGrid(final Color[][] colorGrid)
        {
            this.colorGrid = colorGrid;
        }

        public Color[][] getColorGrid()
        {
            return this.colorGrid;
        }

        public void setRowColors(final Color[] colors)
        {
            this.rowColors = colors;
        }

        public Color[] getRowColors()
        {
            return this.rowColors;
        }

        public float[][] getWeights()
        {
            return this.weights;
        }

        public int[] getStartsRow(int index)
        {
            return starts[index];
        }

        public int[] getLengthsRow(int index)
        {
            return lengths[index];
        }

        public int[] getRanksRow(int index)
        {
            return ranks[index];
        }

        public float[] getScoresRow(int index)
        {
            return scores[index];
        }

        public Color[] getColorRow(int index)
        {
            return colorGrid == null ? null : colorGrid[index];
        }

        public int getCount()
        {
            return count;
        }

        public float[] getWeightsRow(int index)
        {
            return weights[index];
        }
    }

    /**
     * Null when the sample has no results or no annotation rows.
     */
    private List<Map<String, String>> rows;
    private LayerData primaryLayer;
    private LayerData secondaryLayer;
    private LayerData tertiaryLayer;
    private double[] positions;
    /**
     * Only ever ORed to true, never cleared.
     */
    private boolean hasColors;

    public List<Map<String,String>> getRows(){
        return rows;
    }

    public ProfileData(SampleData sample, DisplayOptions o) {
        // Must be set before buildLayer runs, since it derives the half window from this static.
        ProfileData.windowBases = o.getSmoothing().getValue() * 1e6;
        boolean hideMovingAverage = o.isHideMovingAverage();
        this.positions = sample.buildSource.getCumulativeLengths();

        // Without probe values, the primary layer and rows stay null.
        if (sample.getResults() != null) {

            RegionTransform transform;
            // Copy-number display passes values through PloidyAdjuster, which is told whether
            // non-empty reference values exist, whether the source label matches either
            // self-reference label, the sample's sex and a platform scale.
            if (o.isProbeValuesCn())
                transform = new PloidyAdjuster(sample.buildSource,
                                               sample.getRefValues() != null && sample.getRefValues().countAll() > 0,
                                               "BAM (self-reference)".equals(sample.sourceLabel) || "PG-Find BAM (self-reference)".equals(sample.sourceLabel),
                                               sample.sample.getSex(),
                                               PloidyAdjuster.platformScale(sample.sourceLabel));
            else transform = new IdentityTransform();

            rows = (sample.annotationRows == null) ? null : transform.normalizeRows(sample.annotationRows);

            ProbeColors colors;

            colors = new ProbeColors(sample.buildSource.getChromosomeCount(), o);

            this.primaryLayer = buildLayer(sample.buildSource.getChromosomes(),
                                           sample.getResults(),
                                           !hideMovingAverage,
                                           colors,transform);
        }
        // Built even when there are no results; it uses source values when the SNP probe display
        // type is chosen and they exist, otherwise the reference values, always without weights.
        if (sample.getRefValues() != null) {
            this.secondaryLayer =
                buildLayer(sample.buildSource.getChromosomes(),
                           o.isSnpProbesDisplayType() && sample.sourceValues != null ? sample.sourceValues : sample.getRefValues(),
                           false,
                           new ProbeColors(sample.buildSource.getChromosomeCount(),o), new IdentityTransform());
        }
        if (sample.getRegionValues() != null) {
            this.tertiaryLayer = buildColoredLayer(sample.buildSource.getChromosomes(), sample.getRegionValues());
        }
    }

    /**
     * Builds a layer in two passes: the first gathers starts, ends, list-order ranks and
     * transformed scores per chromosome and totals the count; the second needs the final
     * hasColors, so it runs after every chromosome has been seen. A chromosome with no regions
     * yields zero-length rows.
     */
    private LayerData buildLayer(ChromosomeInfo[] chromosomes,
                                 RegionMap<ArrayValue> values,
                                 boolean weights,
                                 ProbeColors colorizer, RegionTransform t) {

        int totalCount = 0;
        float[][] scores = new float[chromosomes.length][];
        float[][] controlCN = weights ? new float[chromosomes.length][] : null;

        // With windowBases 8.0E6 the half window is 4.0E6 bases on each side.
        double ww = ProfileData.windowBases / 2.0;

        int[][] ranks = new int[chromosomes.length][];
        int[][] starts = new int[chromosomes.length][];
        int[][] lengths = new int[chromosomes.length][];

        for (int i = 0; i < chromosomes.length; i++) {
            RegionList forChr = values.regionsOf(chromosomes[i].name);
            int sz = forChr.size();
            int[] startsForChr = new int[sz];
            int[] lengthsForChr = new int[sz];
            int[] ranksForChr = new int[sz];
            for (int j = 0; j < sz; j++) {
                Region reg = forChr.get(j);
                startsForChr[j] = (int) reg.getStart();
                lengthsForChr[j] = (int) reg.getEnd();
                // The list is in position order, so a region's index is its rank.
                ranksForChr[j] = j;
            }
            // For IdentityTransform the flag is true when any region has a nonzero array index.
            Pair<float[], Boolean> scoresForCurrentChr = t.splitAt(i, values.regionsOf(chromosomes[i].name));
            scores[i] = scoresForCurrentChr.first;
            hasColors = hasColors | scoresForCurrentChr.second;
            ranks[i] = new int[sz];
            starts[i] = new int[sz];
            lengths[i] = new int[sz];
            totalCount += sz;
            for (int j = 0; j < sz; j++) {
                ranks[i][j] = ranksForChr[j];
                starts[i][j] = startsForChr[j];
                lengths[i][j] = lengthsForChr[j];
            }
        }
        LayerData result = new LayerData(totalCount, ranks, starts, lengths, scores, controlCN);

        // Once any chromosome sets hasColors, every chromosome gets a color row, including ones
        // that had no nonzero index.
        Color[][] colors = hasColors ? new Color[chromosomes.length][] : null;
        for (int i = 0; i < chromosomes.length; i++) {
            if (hasColors) {
                colors[i] = colorizer.probeColorsFor(values.regionsOf(chromosomes[i].name));
            }
            // Weights follow the transformed scores, so with PloidyAdjuster the moving average
            // uses adjusted values.
            if (controlCN != null) {
                // The mean is taken over base positions, using the half window ww.
                float[] chrWeights =Smoothing.windowedMean(starts[i], scores[i], ww) ;
                controlCN[i] = chrWeights;
            }
        }

        if (hasColors)
            result.setColorGrid(colors);
        else
            result.setRowColors(colorizer.getDefaultColors());

        return result;
    }

    /**
     * Single-pass builder for the tertiary layer; every region must be a SortableRegion, and the
     * colorizer here gets null display options.
     */
    private LayerData buildColoredLayer(ChromosomeInfo[] chromosomes, RegionMap<LabeledRegion> values) {

        int totalCount = 0;
        float[][] scores = new float[chromosomes.length][];
        float[][] controlCN = new float[chromosomes.length][];
        Color[][] rowColors = new Color[chromosomes.length][];

        ProbeColors colorizer = new ProbeColors(chromosomes.length, null);

        int[][] ranks = new int[chromosomes.length][];
        int[][] starts = new int[chromosomes.length][];
        int[][] lengths = new int[chromosomes.length][];

        for (int i = 0; i < chromosomes.length; i++) {
            RegionList forChr = values.regionsOf(chromosomes[i].name);
            int sz = forChr.size();
            int[] startsForChr = new int[sz];
            int[] lengthsForChr = new int[sz];
            int[] ranksForChr = new int[sz];
            Color[] colorsForChr = new Color[sz];
            for (int j = 0; j < sz; j++) {
                SortableRegion reg = (SortableRegion) forChr.get(j);
                startsForChr[j] = (int) reg.getStart();
                lengthsForChr[j] = (int) reg.getEnd();
                ranksForChr[j] = (int) reg.getRank();
                // A score of exactly zero is drawn red; only positive scores are blue.
                colorsForChr[j] = (reg.getValue().getScore() > 0.0F) ? Color.BLUE : Color.RED;
            }
            // Scores and weights both come from ranksAndScores, not from the loop above.
            Pair.SamePair<float[]> scoresForCurrentChr = colorizer.ranksAndScores(values.regionsOf(chromosomes[i].name));
            scores[i] = scoresForCurrentChr.first;
            controlCN[i] = scoresForCurrentChr.second;
            ranks[i] = ranksForChr;
            starts[i] = startsForChr;
            lengths[i] = lengthsForChr;
            rowColors[i] = colorsForChr;
            totalCount += sz;
        }
        LayerData result = new LayerData(totalCount, ranks, starts, lengths, scores, controlCN);
        result.setColorGrid(rowColors);
        return result;
    }

    /**
     * For an empty positions array this returns -1.
     */
    public int getLastIndex() {
        return positions.length - 1;
    }

    public double[] getPositions() {
        return positions;
    }

    public LayerData getPrimaryLayer() {
        return primaryLayer;
    }

    public LayerData getSecondaryLayer() {
        return secondaryLayer;
    }

    public LayerData getTertiaryLayer() {
        return tertiaryLayer;
    }

    public boolean isColored() {
        return hasColors;
    }
}
