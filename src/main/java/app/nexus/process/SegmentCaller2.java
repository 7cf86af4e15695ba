/*
 * Merges two per-chromosome value tracks for one sample (fetched feature values and the stored
 * "snps" doubles) by position and segments the merged track with ProfileScorer. It then writes the
 * segment values, calls, zygosity and thresholds back to the sample. Equality and hash depend only
 * on the HomozygousRegion key. run compares itself to the previously run stage to decide whether
 * the stored calls can be reused.
 */
package app.nexus.process;

import genome.valregs.GenomicRange;
import genome.valregs.Region;
import genome.valregs.RegionMap;
import genome.valregs.RegionFactory;
import genome.io.RegionMapper;
import genome.model.RegionCollection;
import genome.model.SegmentStats;
import genome.model.RegionList;
import nexus.data.BuildSource;
import nexus.data.Sample;
import app.ui.InputField;
import app.ui.UiException;
import app.ui.SubProgress;
import app.util.Pair;
import app.util.ProcessingException;
import bd.cgh.segment.ValuePair;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

public class SegmentCaller2 implements Stage {

	/**
	 * Drives equals and hashCode, configures SegmentContext, and is saved as the zygosity
	 * thresholds.
	 */
	HomozygousRegion key;

	public SegmentCaller2(HomozygousRegion key) {
		this.key = key;
	}

	@Override
	public boolean equals(Object object) {
		if (object instanceof SegmentCaller2) {
			SegmentCaller2 sc = (SegmentCaller2) object;
			return key.equals(sc.key);
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		return key.hashCode();
	}

	@Override
	public boolean run(LazyResult featureService, Sample sample, Stage last, InputField input) throws UiException {
		boolean matched = sample.hasMatchedFile();
		// Reuse happens only when the feature service is not cached, the last stage had an equal
		// key, "calls" already exist, there is no matched file, and the sample is neither dirty
		// nor changed. Returning false then reports that nothing was recomputed.
		if (!featureService.isCached() && equals(last)
				&& sample.hasData("calls")
				&& !matched
				&& !sample.isAnalysisDirty() && !sample.isAnalysisDirty() &&
				!sample.hasChanges()) {
			System.err.println("" + sample + ":using cached" + " segments and calls");
			return false;
		}
		SegmentContext models = new SegmentContext(key, sample.getSex(),
				sample.getControlGender(), matched);

		SubProgress params = new SubProgress(input, 0, 0.1);
		RegionMap gams = new RegionMap(
				featureService.getValues(sample, params));
		try {
			RegionMap baf = sample
					.readDoubles("snps");
			RegionList<ValuePair> segs = callSegments(gams, baf, models,
					sample.getReference(), input);
			// Both lists share each segment's position; the first component is written to
			// "segments" and the second to "snpsegments".
			Pair.SamePair pair = toPair(segs);
			sample.writeDoubles(new RegionMap<Double>((RegionList) pair.first), "segments");
			sample.writeDoubles(new RegionMap<Double>((RegionList) pair.second), "snpsegments");
			// The first list holds the calls and the second the zygosity, both derived from the
			// segments and the raw "snps" values.
			Pair<RegionList<Integer>, RegionList<Integer>> calls = models.mapValues(segs, baf);
			sample.saveRecords("calls", (Iterable) calls.first, RegionMapper.INTEGER_VALUE_TYPE);
			sample.saveRecords("zygosity", (RegionList) calls.second,
					RegionMapper.INTEGER_VALUE_TYPE);
		} catch (IOException ex) {
			throw new ProcessingException(ex);
		}

		sample.saveRows("callthresholds",
				models.mapValues(sample.getReference()), ResultLabels.labelNames);
		sample.saveMap("zygositythresholds",
				key.toMap());
		// Returns true only after every output above has been written; an IOException is rethrown
		// as ProcessingException before this point.
		sample.resetGenders();
		sample.resetDiploidRegions();
		return true;
	}

	private RegionList<ValuePair> callSegments(
			RegionMap<Double> gams, RegionMap<Double> baf,
			SegmentContext models, BuildSource reference, InputField input) throws UiException {
		// ProfileScorer receives one ValuePair per position, with NaN marking a side that had no
		// value there.
		RegionMap<ValuePair> samples = mergeSamples(gams, baf);
		ProfileScorer caller = new ProfileScorer(models);
		return caller.computeSegments(reference, samples.allRegions(), input);
	}

	// Half the mean squared step between successive values lying strictly inside (from, to)
	private static double estimateVariance(RegionMap<Double> medians, double from, double to) {
		double sum = 0.0;
		double count = 0.0;
		for (Integer chrom : medians.chromosomeIds()) {
			RegionList r = medians.regionsOf(chrom);
			int i;
			// Skips leading values outside the open interval; the first value inside becomes prev.
			// Later outside values are skipped without resetting prev, so the step spans them. For
			// example, values 1, 5, 2, 3 with interval (0, 4) give steps 1→2 and 2→3, so the
			// result is 2/(2·2) = 0.5.
			for (i = 0; i < r.size()
					&& (!(from < (Double) r.get(i).getValue())
					|| !((Double) r.get(i).getValue() < to)); i++) {}
			if (i < r.size()) {
				double prev = (Double) r.get(i).getValue();
				i++;
				for (; i < r.size(); i++) {
					double curr = (Double) r.get(i).getValue();
					if (from < curr && curr < to) {
						double diff = prev - curr;
						sum += diff * diff;
						count += 1.0;
						prev = curr;
					}
				}
			}
		}
		// With no qualifying pair, both sum and count are zero and the result is NaN.
		return sum / (2.0 * count);
	}

	private static Pair.SamePair<RegionList<Double>> toPair(
			RegionList<ValuePair> segs) {
		// Capacity matches the input because each segment adds exactly one entry to each list.
		RegionCollection lgams = SegmentStats.newListWithCapacity(segs.size());
		RegionCollection lbafs = SegmentStats.newListWithCapacity(segs.size());
		for (Region<ValuePair> region : segs) {
			ValuePair segment = region.getValue();
			GenomicRange position = region.getRegion();
			lgams.add(RegionFactory.createDoubleRegion(position, segment.first));
			lbafs.add(RegionFactory.createDoubleRegion(position, segment.second));
		}
		return new Pair.SamePair<RegionList<Double>>(lgams.build(), lbafs.build());
	}

	// Joins both value tracks per chromosome by position, filling the missing side with NaN
	private static RegionMap<ValuePair> mergeSamples(
			RegionMap<Double> gams, RegionMap<Double> baf) {
		Map<Integer, RegionList<ValuePair>> samples = new HashMap<>();
		// The TreeSet gives the union of both chromosome sets, so each chromosome is visited once
		// in ascending order.
		TreeSet<Integer> mergedChroms = new TreeSet<>(gams.chromosomeIds());
		mergedChroms.addAll(baf.chromosomeIds());
		mergedChroms.forEach((c) -> {
			RegionList gr = gams
					.regionsOf(c);
			// Only the gams list is checked for order; any entry comparing greater than its
			// successor aborts the whole merge.
			for (int i = 0; i < gr.size() - 1; i++) {
				if (gr.get(i)
						.compareTo(
								gr.get(
										i + 1)) > 0) {
					throw new ProcessingException(
							"Order : " + gr.get(i)
							.getRegion() + " >= "
							+ gr.get(i + 1)
									.getRegion());
				}
			}
			RegionList br = baf
					.regionsOf(c);
			RegionCollection data
					= SegmentStats.newListWithCapacity(
							(int) Math.round(1.2
									* Math.max(gr.size(), br.size())));
			int j = 0;
			int k = 0;
			// A sorted two-pointer merge: equal positions produce one paired entry, and otherwise
			// the smaller position is emitted with NaN for the other track.
			while (j < gr.size() && k < br.size()) {
				Region first = gr.get(j);
				Region second = br.get(k);
				int cmp = first.getRegion()
						.compareTo(second.getRegion());
				if (cmp == 0) {
					data.add(RegionFactory.createRegion(first.getRegion(),
							new ValuePair(((Double) first.getValue()).doubleValue(),
							((Double) second.getValue()).doubleValue())));
					j++;
					k++;
				} else if (cmp < 0) {
					data.add(RegionFactory.createRegion(first.getRegion(),
							new ValuePair(((Double) first.getValue()).doubleValue(), Double.NaN)));
					j++;
				} else {
					data.add(RegionFactory.createRegion(second.getRegion(),
							new ValuePair(Double.NaN, ((Double) second.getValue()).doubleValue())));
					k++;
				}
			}
			// Whatever remains of either list after the other runs out is appended with NaN for
			// the missing side.
			while (j < gr.size()) {
				Region d = gr.get(j);
				data.add(RegionFactory.createRegion(d.getRegion(),
						new ValuePair(((Double) d.getValue()).doubleValue(), Double.NaN)));
				j++;
			}
			while (k < br.size()) {
				Region d = br.get(k);
				data.add(RegionFactory.createRegion(d.getRegion(),
						new ValuePair(Double.NaN, ((Double) d.getValue()).doubleValue())));
				k++;
			}
			samples.put(c, data.build());
		});
		return new RegionMap<>(samples);
	}
}
