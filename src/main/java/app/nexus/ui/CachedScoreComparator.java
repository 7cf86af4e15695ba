package app.nexus.ui;

import genome.valregs.GenomicRange;
import genome.valregs.Region;
import genome.valregs.RegionFactory;
import nexus.data.Sample;
import app.util.ConfigurationException;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * Provides a basis for implementing sorting of samples on a score that is computed for each sample. 
 * Scores are cached to improve performance
 */
public abstract class CachedScoreComparator implements Comparator<Sample> {
	
	
	protected String key;
	protected double threshold;
	protected double direction;
	protected Region<Integer> valueRange;
	
	/**
	 * Subclasses will compute the score.
	 * @param sample the sample to score
	 * @return the score of the sample
	 */
	protected abstract double computeScore(Sample sample);
	
	/**
	 * Call this method to set up the parameters used for scoring. Clears the score cache.
	 * @param key
	 * @param threshold
	 * @param scoreAscending
	 * @param selectedRange
	 * @param group
	 * @throws ConfigurationException
	 */
	void configure(String key, double threshold, boolean scoreAscending, GenomicRange selectedRange, String group) throws ConfigurationException {
		
		// The cache is cleared first so that scores computed under the previous settings are not
		// reused.
		scoreCache.clear();
		
		this.key = key;
		this.threshold = threshold;
		// Ascending maps to -1 and descending to 1.
		this.direction = scoreAscending  ? -1 : 1;
		
		this.valueRange = RegionFactory.createIntegerRegion(selectedRange.getChromosomeName(), selectedRange.getStart(), selectedRange.getEnd(), 0);
		this.group = group;
	}

	protected Map<Sample,Double> scoreCache = new HashMap<Sample, Double>();
	protected String group;
	
	@Override
	public int compare(Sample o1, Sample o2) {
		double s1 = scoreOf(o1);
		double s2 = scoreOf(o2);
		
		// Lower scores come first. Equal scores, and a NaN difference (which fails both tests),
		// fall back to the Sample's natural order, so distinct samples do not compare as equal.
		double diff = s1-s2;
		if (diff < 0) {
			return -1;
		} else if (diff > 0) {
			return 1;
		}
		
		return o1.compareTo(o2);
	}

	private double scoreOf(Sample sample) {
		// Cached per Sample by equals and hashCode, so computeScore runs at most once per sample
		// after each configure.
		Double d = scoreCache.get(sample);
		if (d == null) {
			
			// not in the cache
			d = computeScore(sample);
			scoreCache.put(sample, d);
		}
		
		return d;
	}

	
}
