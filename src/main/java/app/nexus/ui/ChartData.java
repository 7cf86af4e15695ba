/*
 * Bundles what a threshold track needs to draw one profile. The constructor keeps the caller's
 * maps, so later changes to them show through.
 */
package app.nexus.ui;

import genome.valregs.RegionMap;
import nexus.data.BuildSource;

/**
 * The frequency maps of one profile as the threshold tracks draw them: where the high-level and
 * the plain thresholds start and end along each chromosome of the build, counted over a number of
 * samples. The tracks scale every bar by 1 / count.
 */
public class ChartData {

	public final BuildSource regions;

	public final int count;

	public final RegionMap<Integer> highUpStarts;
	public final RegionMap<Integer> upStarts;
	public final RegionMap<Integer> highUpEnds;
	public final RegionMap<Integer> upEnds;

	public ChartData(BuildSource regions, int count,
			RegionMap<Integer> highUpStarts, RegionMap<Integer> upStarts,
			RegionMap<Integer> highUpEnds, RegionMap<Integer> upEnds) {
		this.regions = regions;
		this.count = count;
		this.highUpStarts = highUpStarts;
		this.upStarts = upStarts;
		this.highUpEnds = highUpEnds;
		this.upEnds = upEnds;
	}
}
