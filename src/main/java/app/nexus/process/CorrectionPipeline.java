/*
 * Runs each chromosome of a result series through three operations in order: combining replicates,
 * systematic correction, then recentering, reporting each stage on a progress field. Before the
 * loop, a diploid-centering step is given the sample's diploid regions. Probe counts before and
 * after correction feed a cumulative dropped-probe percentage stored on the sample, with a warning
 * above 1%.
 */
package app.nexus.process;

import genome.valregs.GenomicRange;
import nexus.data.Sample;
import bd.nexus.operations.DiploidCentering;
import bd.nexus.operations.NormalizationStep;
import bd.nexus.operations.Normalizer;
import bd.nexus.operations.Transform;
import app.ui.InputField;
import app.util.AppException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

// Combines replicates, applies systematic correction and recentering per chromosome,
// collecting warnings along the way.
public class CorrectionPipeline {

	private List<String> warnings;

	private NormalizationStep recentering;
	private Transform combiner;
	private Normalizer normalizer;

	public CorrectionPipeline( NormalizationStep recentering, Transform combiner, Normalizer normalizer) {
		warnings = new ArrayList<String>();
		this.recentering = recentering;
		this.combiner = combiner;
		this.normalizer = normalizer;
	}

	public ResultSeries apply(Sample sample, ResultSeries data, InputField progress) {

		// Get diploid probes
		if (recentering instanceof DiploidCentering) {
			List<String> probeIds = sample.getDiploidRegions();
			// Diploid centering cannot run without reference regions, so an empty list stops the
			// whole run.
			if (probeIds.isEmpty()) {
				throw new AppException("Diploid Regions not specified for the recentering step of sample '" +
						sample.getLabel() + "'.");
			}

			// The diploid regions are stored as location strings.
			List<GenomicRange> ranges = new ArrayList<GenomicRange>(probeIds.size());
			for (String id : probeIds) {
				ranges.add(GenomicRange.parse(id));
			}
			DiploidCentering operation = (DiploidCentering) recentering;
			// Set once before the chromosome loop because the same operation is applied to every
			// chromosome.
			operation.setProbes(ranges);
		}

		// TreeMap keeps the output chromosomes in ascending key order.
		Map<Integer,ValuePair> result = new TreeMap<Integer,ValuePair>();
		int preCorrection = 0;
		int postCorrection = 0;

		for (int chrom : data.keys()) {

			progress.setText("combining replicates");
			ValuePair combined = combiner.apply(data.get(chrom));
			// Counts use the first list of each pair, summed over all chromosomes.
			preCorrection += combined.first.size();

			progress.setText("performing systematic correction");
			ValuePair normalized = normalizer.normalize(combined);
			postCorrection += normalized.first.size();

			progress.setText("performing recentering");
			ValuePair recentered = recentering.apply(normalized);

			result.put(chrom, recentered);
		}

		if (preCorrection > 0) {
			// cumulative
			Float previous = sample.getQcMetrics().getSysDropped();
			// Combines with any drop already recorded on the sample: with 2% previously dropped,
			// 1000 probes before and 990 after, cut is 0.98 and dropped is
			// 100*(1-0.98*0.99)=2.98%.
			double cut = previous == null ? 1.0 : (1.0 - previous/100.0);
			double dropped = 100*(1.0 - cut * (((double) postCorrection) / preCorrection));
			if (dropped > 1) {
				warnings.add("Systematic Correction dropped " + (String.format(Locale.US, "%3.1f", dropped)) +
						"% probes of sample '" + sample + "'. Please verify the array type and/or genome build.");
			}

			sample.getQcMetrics().setSysDropped(dropped);
		}

		return new ResultSeries(result);
	}


	/**
	 * Warnings accumulate across calls to apply on this instance.
	 */
	public List<String> getWarnings() {
		return warnings;
	}

	public boolean sameSettings(CorrectionPipeline diff) {
		return recentering.equals(diff.recentering) &&
				combiner.equals(diff.combiner) &&
				normalizer.equals(diff.normalizer);
	}
}
