/*
 * Pairs an event kind code with the region map of segments to show for that kind. The private
 * constructor leaves the four static factories as the only way to build one, so kind is always one
 * of the four constants. ContinuousTrack reads kind to pick a color and walks regions to draw and
 * describe its bars.
 */
package bd.nexus.ui.comparison.continuous;

import genome.valregs.RegionMap;

/**
 * One event kind of a continuous comparison (gain, loss, allelic imbalance or the imbalance
 * calls) with the segments that pass the current threshold and mode.
 */
public class ComparisonView<T> {
	public static final int GAIN = 0;
	public static final int LOSS = 1;
	public static final int ALLELIC_IMBALANCE = 2;
	public static final int IMBALANCE = 3;

	public final int kind;
	/**
	 * The map given to the factory is held as is, so changes made to it through another reference
	 * change what the track shows.
	 */
	public final RegionMap<T> regions;

	private ComparisonView(int kind, RegionMap<T> regions) {
		this.kind = kind;
		this.regions = regions;
	}

	public static <T> ComparisonView<T> gain(RegionMap<T> regions) {
		return new ComparisonView<T>(GAIN, regions);
	}

	public static <T> ComparisonView<T> loss(RegionMap<T> regions) {
		return new ComparisonView<T>(LOSS, regions);
	}

	public static <T> ComparisonView<T> allelicImbalance(RegionMap<T> regions) {
		return new ComparisonView<T>(ALLELIC_IMBALANCE, regions);
	}

	public static <T> ComparisonView<T> imbalance(RegionMap<T> regions) {
		return new ComparisonView<T>(IMBALANCE, regions);
	}
}
