/*
 * Static helpers that turn segments carrying value pairs into ASCAT outputs. They trim segment
 * lists by chromosome index, write two double series for a sample, round a candidate's predicted
 * copies, turn those calls into copy-number and allele-state regions, build per-chromosome label
 * maps and compute a weighted sum. The only required order is that roundedPredictions feeds
 * regionsFromCalls. That method reads row 0 as the major allele and row 1 as the minor allele,
 * matched to segments by position. No state is shared between calls.
 */
package nexus.ascat;

import genome.valregs.GenomicRange;
import genome.valregs.Region;
import genome.valregs.RegionFactory;
import genome.valregs.RegionMap;
import genome.model.RegionCollection;
import genome.model.RegionList;
import genome.model.SegmentStats;
import bd.cgh.segment.TaggedPoint;
import bd.cgh.segment.ValuePair;
import nexus.data.BuildSource;
import nexus.data.Sample;
import app.nexus.process.ResultLabels;
import app.util.AppException;
import app.util.Pair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AscatSegments {

	public static <T> RegionList<T> truncatedSegments(RegionList<T> segments) {

		// A null or empty input returns the shared SegmentStats.emptySeries rather than a new
		// list.
		if (segments == null || segments.isEmpty()) {
			return SegmentStats.emptySeries;
		}
		int minSegCount = 22;
		int size = segments.size();
		// start two entries before the search position for the reference region, but not before the first entry
		int index = Math.max(0, Math.abs(segments.binarySearch(RegionFactory.createRegion(minSegCount, 0.0, 0.0, null))) - 2);
		// The result ends just before the first segment from index on with a chromosome index of at
		// least minSegCount, or covers the whole list if there is none.
		while (index < size && segments.get(index).getChromosome() < minSegCount) {
			index++;
		}
		// The result is a view from the first entry up to, but not including, index.
		return segments.subList(0, index);
	}

	public static <T extends ValuePair> void writeSegmentFiles(Sample sample, RegionList<T> segments)  {
		// The first series is written unchanged as "segments". The second, with zeros turned into
		// NaN, is written as "snpsegments". An IOException is rethrown wrapped in AppException.
		Pair.SamePair<RegionList<Double>> valuePairs = pairsNanForZero(segments);
		try {
			sample.writeDoubles(new RegionMap<>(valuePairs.first), "segments");
			sample.writeDoubles(new RegionMap<>(valuePairs.second), "snpsegments");
		} catch (IOException e) {
			throw new AppException(e);
		}
	}

	public static <T extends ValuePair> int[][] roundedPredictions(RegionList<T> segments, AscatCandidate candidate) {
		// There is one column per segment. Math.round rounds halves up, so 1.5 becomes 2 and 0.49
		// becomes 0, and the long result is cast to int.
		int[][] roundedPredictions = new int[2][segments.size()];
		for (int i = 0; i < segments.size(); ++i) {
			ValuePair v = segments.get(i).getValue();
			roundedPredictions[0][i] = (int)Math.round(candidate.predictCopiesA(v.first, v.second));
			roundedPredictions[1][i] = (int)Math.round(candidate.predictCopiesB(v.first, v.second));
		}
		return roundedPredictions;
	}

	public static Pair<RegionList<Integer>, RegionList<Integer>> regionsFromCalls(
			RegionList segments, int[][] roundedPredictions, int ploidy) {
		RegionCollection<Integer> cnvs = SegmentStats.newList();
		RegionCollection<Integer> snps = SegmentStats.newList();
		// The loop length comes from the predictions, so segments must hold at least that many
		// entries.
		for (int i = 0; i < roundedPredictions[0].length; i++) {
			GenomicRange range = segments.get(i).getRange();
			int majorAllele = roundedPredictions[0][i];
			int minorAllele = roundedPredictions[1][i];
			boolean outlier = false;
			// A segment is an outlier when ploidy is at least 2 and the total minus 2 reaches
			// ploidy. For example, with ploidy 2, major 3 and minor 1 give 4 - 2 = 2, which is at
			// least 2, so cnvValue becomes 2.
			if (ploidy >= 2 && majorAllele + minorAllele - 2 >= ploidy) {
				outlier = true;
			}
			// Outside outliers, the total minus 2 is clamped to the range -2 to 1. Major 0 and
			// minor 0 give -2, and major 2 and minor 1 give 1.
			int cnvValue = outlier ? 2 : Math.max(-2, Math.min(1, majorAllele + minorAllele - 2));
			// The state is 0 when both alleles are zero, 1 when only one is zero, 3 when both are
			// nonzero but unequal, and 2 when they are equal and nonzero.
			int snpValue = (majorAllele == 0 && minorAllele == 0) ? 0 :
					(majorAllele == 0 || minorAllele == 0) ? 1 :
							(majorAllele != minorAllele) ? 3 : 2;
			// Only non-neutral calls are stored: cnvValue 0 and snpValue 2 produce no region.
			if (cnvValue != 0) {
				cnvs.add(RegionFactory.createIntegerRegion(range, cnvValue));
			}
			if (snpValue != 2) {
				snps.add(RegionFactory.createIntegerRegion(range, snpValue));
			}
		}
		return Pair.of(cnvs.build(), snps.build());
	}

	public static List<Map<String, String>> buildLossGainLabels(AscatCandidate purePloidyCandidate) {

		Map<String, String> autosomeLabels = new HashMap<>();
		// Each threshold calls inverseLogR with first argument 2.0 and a second argument at a half
		// step between 0.5 and 3.5. The gonosome map holds the same values in a separate map
		// object.
		autosomeLabels.put("Big Loss", Double.toString(purePloidyCandidate.inverseLogR(2.0, 0.5)));
		autosomeLabels.put(ResultLabels.tertiaryLabel, Double.toString(purePloidyCandidate.inverseLogR(2.0, 1.5)));
		autosomeLabels.put(ResultLabels.normalLabel, Double.toString(purePloidyCandidate.inverseLogR(2.0, 2.5)));
		autosomeLabels.put("High Gain", Double.toString(purePloidyCandidate.inverseLogR(2.0, 3.5)));

		Map<String, String> gonosomeLabels = new HashMap<>();
		gonosomeLabels.put("Big Loss", Double.toString(purePloidyCandidate.inverseLogR(2.0, 0.5)));
		gonosomeLabels.put(ResultLabels.tertiaryLabel, Double.toString(purePloidyCandidate.inverseLogR(2.0, 1.5)));
		gonosomeLabels.put(ResultLabels.normalLabel, Double.toString(purePloidyCandidate.inverseLogR(2.0, 2.5)));
		gonosomeLabels.put("High Gain", Double.toString(purePloidyCandidate.inverseLogR(2.0, 3.5)));

		BuildSource buildSource = BuildSource.getCurrentInstance();
		List<Map<String, String>> labels = new ArrayList<>();
		// One entry is added per chromosome index. Every autosome entry is the same map instance,
		// so changing one entry changes all of them.
		for (int i = 0; i < buildSource.getChromosomeCount(); ++i) {
			if (isNumericChromosome(i)) {
				labels.add(autosomeLabels);
			} else {
				labels.add(gonosomeLabels);
			}
		}
		return labels;
	}

	private static boolean isNumericChromosome(int index) {
		try {
			// The name is parsed after its first three characters. Any throwable, such as from a
			// short name or non-digits, gives false.
			String string = GenomicRange.nameOfChromosome(index).substring(3);
			Integer.parseInt(string);
		} catch (Throwable e) {
			return false;
		}
		return true;
	}

	public static Pair.SamePair<RegionList<Double>> pairsSkippingNaN(
			RegionList<ValuePair> segments) {
		RegionCollection<Double> x = SegmentStats.newListWithCapacity(segments.size());
		RegionCollection<Double> y = SegmentStats.newListWithCapacity(segments.size());
		for (Region r : segments) {
			ValuePair v = (ValuePair) r.getValue();
			GenomicRange range = r.getRange();
			// A NaN first value drops the whole pair, which keeps both series aligned. A NaN
			// second value is kept.
			if (Double.isNaN(v.first)) {
				continue;
			}
			x.add(RegionFactory.createDoubleRegion(range, v.first));
			y.add(RegionFactory.createDoubleRegion(range, v.second));
		}
		return Pair.SamePair.ofSame(x.build(), y.build());
	}

	public static <T extends ValuePair> Pair.SamePair<RegionList<Double>> pairsNanForZero(
			RegionList<T> segments) {
		RegionCollection<Double> x = SegmentStats.newListWithCapacity(segments.size());
		RegionCollection<Double> y = SegmentStats.newListWithCapacity(segments.size());
		for (Region r : segments) {
			ValuePair v = (ValuePair) r.getValue();
			GenomicRange range = r.getRange();
			x.add(RegionFactory.createDoubleRegion(range, v.first));
			// Both outputs keep one entry per input segment, and a zero second value becomes NaN.
			if (v.second != 0) {
				y.add(RegionFactory.createDoubleRegion(range, v.second));
			} else {
				y.add(RegionFactory.createDoubleRegion(range, Double.NaN));
			}
		}
		return Pair.SamePair.ofSame(x.build(), y.build());
	}

	public static double weightedSum(RegionList<TaggedPoint> segments) {
		double sum = 0.0;
		boolean weighted = !segments.isEmpty() && segments.get(0).getValue() instanceof TaggedPoint;
		for (Region r : segments) {
			if (!Double.isInfinite(((TaggedPoint) r.getValue()).second)) {
				// Entries with an infinite second value add nothing. A second value of exactly 0.5
				// scales the term by 0.05. With tag 100, such an entry adds 0.25 * 100 * 0.05 =
				// 1.25; with second value 1.0 it adds 25.
				double factor = (((TaggedPoint) r.getValue()).second == 0.5) ? 0.05 : 1.0;
				sum += 0.25 * (weighted ? ((TaggedPoint) r.getValue()).tag :
						(int) r.getRange().getLength()) * factor;
			}
		}
		return sum;
	}
}
