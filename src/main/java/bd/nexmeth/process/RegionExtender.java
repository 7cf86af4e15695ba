/*
 * Turns each chromosome's region values into contiguous segments carrying the running median of
 * the values in a sliding window of width step. startIndex is the newest value added to the window
 * and endIndex the oldest one not yet removed. Each pass emits the segment from the previous
 * boundary to the window's end, shifted back by half a step, but only if the window holds at least
 * minCount values.
 */
package bd.nexmeth.process;

import genome.valregs.RegionFactory;
import genome.valregs.RegionMap;
import genome.model.RegionCollection;
import genome.model.RegionList;
import genome.model.SegmentStats;
import nexus.data.Sample;
import app.ui.InputField;
import app.util.RunningPercentile;

import java.util.HashMap;
import java.util.Map;

public class RegionExtender extends AbstractCallDetector {
	private double step;
	private int minCount;
	
	public RegionExtender(double step, int minCount, double threshold) {		
		this.step = step;
		this.minCount = minCount;
		this.threshold = threshold;
	}	
	
	@Override
	protected RegionMap<Double> applyFilter(Sample sample, RegionMap<Double> data, InputField ui) {	
		RunningPercentile percentile = new RunningPercentile(0.5);		
		Map regions = new HashMap();	
		double half = step / 2;
		for (Integer chr : data.chromosomeIds()) {
			RegionCollection regionList = SegmentStats.newList();	
			RegionList current = data.regionsOf(chr);						
			int startIndex = 0, endIndex = 0;
			double curStart = current.get(startIndex).getLocation().getStart();
			percentile.add((Double) current.get(startIndex).getValue());			
		
			while (endIndex < current.size()) {
				if (endIndex > startIndex)
					throw new IllegalStateException();
				
				// get the end of the big window
				double bigWinEnd = Math.min(startIndex+1 == current.size() ? 
									Double.POSITIVE_INFINITY : current.get(startIndex+1).getLocation().getStart(),
										current.get(endIndex).getLocation().getStart() + step);
				// get the start of the small window
				double location = bigWinEnd - step;
				
				if (percentile.size() >= minCount)
					regionList.add(RegionFactory.createDoubleRegion(chr,
						curStart - half, bigWinEnd - half, percentile.getPercentile()));

				curStart = bigWinEnd;
				// advance the large window
				if (endIndex > startIndex)
					throw new IllegalStateException();

				// Drops regions whose start is at or before the window's start.
				while (endIndex < current.size()) {					
					if (current.get(endIndex).getLocation().getStart() <= location) {
						endIndex++;
						percentile.evictOldest();
					} else break;
				}
				
				// Adds regions up to the window's end, and always at least one more if the window
				// emptied, so the next pass has a value.
				while (startIndex+1 < current.size() 
						&& (current.get(startIndex+1).getLocation().getStart() <= bigWinEnd 
							|| endIndex > startIndex)) {
					startIndex++;
					percentile.add((Double) current.get(startIndex).getValue());
				}				
			}
						
			// Reset so each chromosome's median starts from an empty window.
			percentile.clear();
			regions.put(chr, regionList.build());
		}
		return new RegionMap<Double>(regions);
	}
}
