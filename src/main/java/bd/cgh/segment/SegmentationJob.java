/*
 * Connects a profile of paired values, a level and a band per region, to the segment search.
 * toRange splits the pairs into two arrays for a SegmentScorer. valueAt summarizes each segment as
 * its median level and the distance of its median band from the center of the bounds. The static
 * segment method derives two variances from the ratio and baf maps, merges the maps into one
 * paired map, and runs the segmentation with settings from RegionStats.
 */
package bd.cgh.segment;

import genome.valregs.RegionMap;
import genome.model.Genome;
import genome.model.RegionList;
import nexus.data.BuildSource;
import app.nexus.process.RegionStats;
import app.ui.InputField;
import app.ui.UiException;
import app.util.ArrayUtils;
import app.util.Numbers;

public class SegmentationJob extends ProfileSegmenter<ValuePair,ValuePair> {
	public static final double DEFAULT_SCORE = 0.02; // delta used when too many
							// bands lie outside the bounds

	private final double minOutlierRatio;
	private final double windowLength;
	private final double alpha;
	private final double lowerBound;
	private final double upperBound;
	private final double radiusSquared;

	public SegmentationJob(Genome g, double alpha, int index, double radiusFactor,
			double lowerBound, double upperBound, double minOutlierRatio,
			double stepSquared, double signalSquared) {
		super(g, alpha, index);
		
		radiusSquared = radiusFactor * radiusFactor;
		this.lowerBound = lowerBound;
		this.upperBound = upperBound;
		this.minOutlierRatio = minOutlierRatio;
		this.windowLength = stepSquared;
		this.alpha = signalSquared;
	}

	@Override
	protected SegmentFinder toRange(RegionList<ValuePair> profiles) {
		double[][] data = toArrays(profiles);
		// Arguments map by position: radiusSquared becomes the scorer's alpha, index its
		// minLength, windowLength its noiseLevel and alpha its dyadVariance.
		return new SegmentScorer(data[0], data[1], lowerBound, upperBound,
				radiusSquared, index, windowLength, alpha);
	}

	private double[][] toArrays(RegionList<ValuePair> list) {
		// Row 0 holds the levels and row 1 the bands, in region order.
		double[][] data = new double[2][list.size()];
		for (int i = 0; i < list.size(); i++) {
			ValuePair values = list.get(i).getValue();
			data[0][i] = values.first;
			data[1][i] = values.second;
		}
		return data;
	}

	@Override
	protected ValuePair valueAt(RegionList<ValuePair> regions, int first,
			int last) {
		double[] levels = new double[last - first];
		double[] dyads = new double[last - first];
		double center = (lowerBound + upperBound) / 2.0;
		int outliers = 0;
		int nonInf = 0;
		int nonNaN = 0;
		for (int i = 0; i < levels.length; i++) {
			ValuePair values = regions.get(first + i).getValue();
			levels[i] = values.first;
			if (Numbers.isFinite(values.first))
				nonInf++;
			double variance = values.second;
			if (Numbers.isFinite(variance)) {
				nonNaN++;
				// Bands strictly inside the bounds become distances from the center; finite bands
				// on or outside a bound are counted as outliers.
				if (lowerBound < variance && variance < upperBound) {
					dyads[i] = Math.abs(center - variance);
				} else {
					outliers++;
					dyads[i] = Double.NaN;
				}
			} else {
				dyads[i] = Double.NaN;
			}
		}
		// If fewer finite levels than index are present, the median is NaN.
		double median = nonInf < index ? Double.NaN : ArrayUtils.median(levels);
		double delta;
		// Example: with bounds 0.2 and 0.8 the center is 0.5. For 10 finite bands with 3 outliers
		// and minOutlierRatio 0.5, a median distance of 0.1 gives delta 0.4, while 5 outliers
		// would give DEFAULT_SCORE instead.
		if (nonNaN < index || nonNaN == 0)
			delta = Double.NaN;
		else if (outliers >= minOutlierRatio * nonNaN)
			delta = DEFAULT_SCORE;
		else
			delta = center - ArrayUtils.median(dyads);
		return new ValuePair(median, delta);
	}

	public static RegionList<ValuePair> segment(RegionMap<Double> ratio,
	          RegionMap<Double> baf, BuildSource source, RegionStats regionStats, InputField field)
	          throws UiException {
	    double deviation = RegionMap.merge(ratio);
	    double sigma2 = deviation * deviation;
	    // The sum of squared steps uses the same two frequencies that later serve as the band
	    // bounds.
	    double gamma = RegionMap.sumSquaredStepsWithin(baf, regionStats.minorFrequency, regionStats.majorFrequency);
	    RegionMap bivariate = RegionMap.merge(ratio, baf);
	    // Settings map by position: frequency to alpha, count to index, rate to radiusFactor,
	    // minorFrequency and majorFrequency to the bounds, offset to minOutlierRatio, sigma2 to
	    // stepSquared and gamma to signalSquared.
	    SegmentationJob segmentation = new SegmentationJob(source, regionStats.frequency, regionStats.count,
	        regionStats.rate, regionStats.minorFrequency, regionStats.majorFrequency, regionStats.offset, sigma2,
	        gamma);
	    return segmentation.segmentProfile(bivariate, field);
	  }

}
