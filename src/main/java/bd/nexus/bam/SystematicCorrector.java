/*
 * Converts bin densities into log2 ratios against the median density after removing a fitted
 * parameter effect. correct first fills per-bin parameters from the cache, or computes them. It
 * then takes the median of positive densities on valid contigs and sets BINWIDTH to the scaled bin
 * width over the median. Next it fits residual = intercept + linear + quadratic terms in each
 * parameter. The fitted part is subtracted from every bin's density, and the result is scored as
 * log2(value/median), floored at -5. When the fit cannot be solved, it scores the plain density
 * ratio instead and logs the reason at INFO.
 */
package bd.nexus.bam;

import app.math.SeriesSummarizer;
import genome.model.ChromosomeInfo;
import nexus.data.BuildSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

class SystematicCorrector {
	
	/**
	 * Used to turn natural logs into log2.
	 */
	private static final double LOG_2 = Math.log(2d);
	/**
	 * 1/32, so no score falls below log2(1/32) = -5.
	 */
	private static final double MIN_FACTOR = 0.03125d;
	private static final long MIN_DEPTH = 10000L;
	private final BinConfig config;
	
	SystematicCorrector(BinConfig config) {
		this.config = config;
	}

	void correct(BuildSource settings, HashSet<String> validContigs, BinGroups depths) {
		// Get metadata
		ChromosomeInfo[] chromosomes = settings.getChromosomes();
		// Get or compute correction parameters
		ParamsCache params = new ParamsCache(settings, config, depths);
		// A cache hit fills the parameters without reading the reference sequence.
		if (params.cacheExists()) {
			params.load();
		}
		else {
			params.applyCorrections();
			if (depths.getTotal() <= MIN_DEPTH) { // Don't cache parameters if depth is high
				params.save();
			}
		}
		double median = medianDepth(chromosomes, validContigs, depths);
		// Guards the divisions by median that follow.
		if (median == 0d) median = 1d;
		// Correct using the computed values (or by pulling them from the cache file)
		List<String> messages = quadraticCorrection(chromosomes, validContigs, depths, median);
		if (!messages.isEmpty()) {
			Logger logger = Logger.getLogger(this.getClass().getPackage().getName());
			for (String msg : messages) {
				logger.log(Level.INFO, "Systematic correction: " + msg);
			}
		}
	}
	
	/**
	 * Counts first and then fills an exactly sized array. Zero densities and invalid contigs are
	 * excluded. Example: densities 2, 4, 6 and 8 give (4+6)/2 = 5; densities 2, 4 and 6 give 4.
	 */
	private double medianDepth(ChromosomeInfo[] chromosomes, HashSet<String> validContigs, BinGroups depths) {
		int nDepths = 0;
		for (int i=0; i<chromosomes.length; ++i) {
			if (validContigs.contains(chromosomes[i].name)) {
				for (Bin indexedDepth : depths.getGroup(i)) {
					if (indexedDepth.getDensity() > 0d) nDepths++;
				}
			}
		}
		double median;
		if (nDepths == 0) {
			median = 1d;
		}
		else {
			double[] depthSamples = new double[nDepths]; int d = 0;
			for (int i=0; i<chromosomes.length; ++i) {
				if (validContigs.contains(chromosomes[i].name)) {
					for (Bin indexedDepth : depths.getGroup(i)) {
						double density = indexedDepth.getDensity();
						if (density > 0d) depthSamples[d++] = density;
					}
				}
			}
			// Both passes must see the same bins; a mismatch means the groups changed between
			// passes.
			if (d != depthSamples.length) throw new IllegalStateException("nDepths != depths.length");
			Arrays.sort(depthSamples);
			int medianIndex = depthSamples.length/2;
			median = depthSamples.length%2 == 1 ? depthSamples[medianIndex] : (depthSamples[medianIndex]+depthSamples[medianIndex-1])/2d;
		}
		return median;
	}
	
	/**
	 * Returns false when any value is NaN; infinite values are not tested.
	 */
	private static boolean allFinite(double ... values) {
		for (double value : values) {
			if (Double.isNaN(value)) return false;
		}
		return true;
	}
	
	/**
	 * When BINWIDTH is present, its slot in every bin, on all contigs, becomes
	 * binScale(binSize)/median. When it is absent, nothing changes.
	 */
	private void normalizeCoverage(final BinGroups depths, double median) {
		Word[] paramTypes = config.getParamTypes();
		int binSize = config.getBinSize();
		int binWidthIndex = 0;
		while (binWidthIndex < paramTypes.length &&
				!Word.BINWIDTH.equals(paramTypes[binWidthIndex])) binWidthIndex++;
		if (binWidthIndex < paramTypes.length) {
			for (ArrayList<Bin> group : depths.getGroups()) {
				for (Bin indexedDepth : group) {
					indexedDepth.getValues()[binWidthIndex] = indexedDepth.binScale(binSize)/median;
				}
			}
		}
	}
	
	private List<String> quadraticCorrection(ChromosomeInfo[] chromosomes, HashSet<String> validContigs,
			BinGroups depths, double median) {
		ArrayList<String> messages = new ArrayList<>();
		Word[] paramTypes = config.getParamTypes();
		// With no parameter types, no bin receives a score here.
		if (paramTypes.length > 0) {
			// Normalize
			this.normalizeCoverage(depths, median);
			SeriesSummarizer ss = new SeriesSummarizer(paramTypes.length);
			for (int i=0; i<chromosomes.length; ++i) {
				if (validContigs.contains(chromosomes[i].name)) {
					for (Bin indexedDepth : depths.getGroup(i)) {
						double density = indexedDepth.getDensity();
						double[] binVariables = indexedDepth.getValues();
						// Only bins within a factor of 2 of the median train the fit. With a
						// median of 100, a density of 60 is used, while 40 and 210 are not.
						if (density > 0 && allFinite(binVariables)) {
							double residual = density - median;
							double relative = density/median;
							if (0.5 <= relative && relative <= 2.0) {
								ss.addSample(binVariables, residual);
							}
						}
					}
				}
			}
			double[][] parameters = null;
			try {
				// The result is read as rows of intercept, linear coefficients and quadratic
				// coefficients. A system that cannot be solved raises IllegalArgumentException.
				parameters = ss.summarize();
			} catch (IllegalArgumentException e) {
				messages.add("Couldn't perform quadratic correction because the equations could not be solved uniquely.");
				messages.add("This may be caused by two columns that are the same for all rows or a column that has the same value for all rows.");
			}
			// Fallback scoring: density 50 with median 100 gives log2(0.5) = -1.
			if (parameters == null) {
				for (ArrayList<Bin> group : depths.getGroups()) {
					for (Bin indexedDepth : group) {
						double relativeDepth = indexedDepth.getDensity()/median;
						if (relativeDepth < MIN_FACTOR) relativeDepth = MIN_FACTOR;
						indexedDepth.setScore(Math.log(relativeDepth)/LOG_2);
					}
				}
			}
			else {
				double I = parameters[0][0];
				double[] L = parameters[1];
				double[] Q = parameters[2];
				for (ArrayList<Bin> group : depths.getGroups()) {
					for (Bin indexedDepth : group) {
						double[] binVariables = indexedDepth.getValues();
						// Bins with a NaN parameter get no score in this branch.
						if (allFinite(binVariables)) {
							// This subtracts the fitted effect from the density. Example: density
							// 120, I=5, one variable x=0.5, L=20 and Q=40 give 120-5-10-10 = 95.
							// With a median of 100 that is 0.95, a score of about -0.074.
							double expectedDepth = indexedDepth.getDensity() - I;
							// Linear and quadratic terms
							for (int iBinVar=0; iBinVar<binVariables.length; ++iBinVar) {
								double binVar = binVariables[iBinVar];
								expectedDepth -= L[iBinVar]*binVar;
								expectedDepth -= Q[iBinVar]*binVar*binVar;
							}
							double correctedDepth = expectedDepth/median;
							if (correctedDepth < MIN_FACTOR) correctedDepth = MIN_FACTOR;
							indexedDepth.setScore(Math.log(correctedDepth)/LOG_2);
						}
					}
				}
			}
		}
		return messages;
	}
}
