/*
 * Prepares the per-sample data that subclasses cluster on. run fixes a sample order, takes each
 * sample's copy-number calls and builds a profile aggregate of gains and losses. pairForSamples
 * then cuts the gain and loss maps at one shared set of boundaries. generateClustersPlaceholder
 * turns each sample into a vector with one value per paired region: the squared gain or the
 * negated squared loss. The vectors are stored in data before generateClusters runs, and
 * computeDistanceMatrix is a helper subclasses can use on them.
 */
package bd.nexus.cluster;

import genome.valregs.RegionFactory;
import genome.valregs.RegionMap;
import genome.valregs.GenomicRange;
import genome.valregs.Region;
import genome.model.SegmentStats;
import genome.model.RegionCollection;
import genome.model.RegionList;
import nexus.data.SampleDetail;
import nexus.data.Sample;
import nexus.data.BuildSource;
import app.nexus.ui.ResultsViewController;
import bd.nexus.ui.ProfileAggregate;
import app.ui.UiException;
import app.ui.InputField;
import app.util.Tuples;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class BaseClusterAlgorithm extends AbstractClusterAlgorithm {

	private static final String ignoreSexChromosomesKey = "Ignore Sex Chromosomes";

	public BaseClusterAlgorithm(String title) {
		super(title);
		// Sex chromosomes are ignored unless this property is later turned off.
		parameters.addProperty(ignoreSexChromosomesKey, true);
	}

	/**
	 * Cluster numbers start at 1 in iteration order; a sample listed in two clusters keeps the
	 * later number.
	 */
	protected Map<Sample, Integer> indexClusters(Collection<Set<Integer>> clusters, List<Sample> samples) {
		Map<Sample, Integer> result = new HashMap<Sample, Integer>();
		int clusterIndex = 1;
		for(Set<Integer> cluster : clusters) {
			// bin is an index into samples, so every value in a cluster must be below
			// samples.size().
			for(int bin : cluster) result.put(samples.get(bin), clusterIndex);
			clusterIndex++;
		}
		return result;
	}

	@Override
	public void run(ResultsViewController source, InputField status) throws UiException {
		// The loaded per-sample results of the view; callRegions are the copy-number calls.
		Map<Sample, SampleDetail> results = source.getDataSource().sampleDetails;
		// items fixes the sample order; valuesFor reads it, so cnData rows line up with items.
		this.items = new ArrayList<Sample>(results.keySet());
		List<RegionMap<Integer>> cnData = valuesFor(results);

		status.setText("Building profile aggregate");
		ProfileAggregate pair = new ProfileAggregate(BuildSource.getCurrentInstance(), results.values(), status);

		// The gains go to the first slot and the losses to the second. Both come back cut at the
		// same boundaries, so their i-th regions cover the same range.
		Tuples.Pair<RegionList<Integer>> pairedGains = pairForSamples(pair.source, pair.gains, pair.losses);
		// Infinite cutoff keeps all positions unless sex chromosomes are ignored; then the chrX
		// length becomes the cutoff.
		double xStart = Double.POSITIVE_INFINITY;
		if ((parameters.hasProperty(ignoreSexChromosomesKey) && parameters.getBoolean(ignoreSexChromosomesKey))) {
			double xLength = BuildSource.getCurrentInstance().getLengthOf("chrX");
			// xStart is still positive infinity here, which is not NaN, so this test always
			// passes. profileDistances compares the cutoff with the genome coordinate of each
			// paired region's end.
			if (!Double.isNaN(xStart)) xStart = xLength;
		}
		// One row per sample in items order, with one column per paired region.
		data = generateClustersPlaceholder(pair.source, cnData, pairedGains.first, pairedGains.second, xStart);

		status.setText("Generation clusters");
		// Runs after data is set, so the subclass sees the finished sample vectors.
		generateClusters(status);
		
	}

	private Tuples.Pair<RegionList<Integer>> pairForSamples(BuildSource refGenome,
			RegionMap<Integer> panelGenome, RegionMap<Integer> clusterGenome) {
		// Pieces are added chromosome by chromosome in the order refGenome.getNames gives, so the
		// built lists keep that order.
		RegionCollection<Integer> panelRegions = SegmentStats.newList();
		RegionCollection<Integer> clusterRegions = SegmentStats.newList();

		for(String chrom : refGenome.getNames()) {
			// The merge walk expects each chromosome's regions sorted by start and not
			// overlapping.
			Tuples.Pair<RegionList<Integer>> pair = pairForChromosome(panelGenome.regionsOf(chrom), clusterGenome.regionsOf(chrom));
			panelRegions.addAll(pair.first);
			clusterRegions.addAll(pair.second);
		}
		return Tuples.Pair.ofSame(panelRegions.build(), clusterRegions.build());
	}

	// Splits both region lists at the union of their boundaries; gaps get the value 0
	private Tuples.Pair<RegionList<Integer>> pairForChromosome(RegionList<Integer> panelGenome, RegionList<Integer> clusterGenome) {
		// Walk begins at the earlier first start; with both lists empty it is infinite and no
		// region is emitted.
		double limit = Math.min(
				panelGenome.size() > 0 ? panelGenome.get(0).getStart() : Double.POSITIVE_INFINITY,
						clusterGenome.size() > 0 ? clusterGenome.get(0).getStart() : Double.POSITIVE_INFINITY);
		int i,j;

		// Each step adds exactly one region to each side, so the two lists always end up the same
		// length and aligned by index.
		RegionCollection<Integer> panelNext = SegmentStats.newListWithCapacity(panelGenome.size() + clusterGenome.size());
		RegionCollection<Integer> clusterNext = SegmentStats.newListWithCapacity(panelGenome.size() + clusterGenome.size());

		// Merge walk over both sorted lists: each step cuts at the nearer boundary, which is a
		// region's start while limit sits in a gap before it, else its end. E.g. panel [0,10)=2
		// and cluster [5,15)=3 give [0,5) as 2/0, then [5,10) as 2/3, then splitRemaining adds
		// [10,15) as 0/3.
		for(i = j = 0; i < panelGenome.size() && j < clusterGenome.size();) {
			Region<Integer> panelRegion = panelGenome.get(i);
			Region<Integer> clusterRegion = clusterGenome.get(j);

			double next = Math.min(
					limit < panelRegion.getStart() ? panelRegion.getStart() : panelRegion.getEnd(),
							limit < clusterRegion.getStart() ? clusterRegion.getStart() : clusterRegion.getEnd());
			// The chromosome is taken from the panel region; both lists come from regionsOf for
			// the same chromosome.
			GenomicRange range = new GenomicRange(panelRegion.getChromosome(), limit, next);

			// A side whose current region has not started yet at limit gets 0 for this piece;
			// otherwise it gets its own value.
			panelNext.add(RegionFactory.createIntegerRegion(range, !(limit < panelRegion.getStart()) ? panelRegion.getValue() : 0));
			clusterNext.add(RegionFactory.createIntegerRegion(range, !(limit < clusterRegion.getStart()) ? clusterRegion.getValue() : 0));

			// Both indices advance when the two regions end at the same point.
			if(next == panelRegion.getEnd()) i++;
			if(next == clusterRegion.getEnd()) j++;

			// The next piece starts where this one ended, so the pieces tile the whole walked span
			// without gaps.
			limit = next;
		}

		// At most one list has regions left; when the cluster list remains, its collection goes in
		// the first slot so its values stay on the cluster side. Two empty lists add nothing.
		if(i < panelGenome.size()) {
			splitRemaining(limit, i, panelGenome, panelNext, clusterNext);
		} else {
			splitRemaining(limit, j, clusterGenome, clusterNext, panelNext);
		}

		return Tuples.Pair.ofSame(panelNext.build(), clusterNext.build());
	}

	/**
	 * The other side gets 0 for every piece, since its list is exhausted.
	 */
	private static void splitRemaining(double limit, int start, RegionList<Integer> remaining, 
			RegionCollection<Integer> panelNext, RegionCollection<Integer> clusterNext) {
		// Same cut rule as the merge walk, applied while only one list has regions left.
		int i = start;
		while(i < remaining.size()) {
			Region<Integer> next = remaining.get(i);
			double nextPoint = limit < next.getStart() ? next.getStart() : next.getEnd();
			GenomicRange range = new GenomicRange(next.getChromosome(), limit, nextPoint);
			panelNext.add(RegionFactory.createIntegerRegion(range, !(limit < next.getStart()) ? next.getValue() : 0));
			clusterNext.add(RegionFactory.createIntegerRegion(range, 0));
			if(nextPoint == next.getEnd()) i++;
			limit = nextPoint;
		}
	}

	protected abstract void generateClusters(InputField status) throws UiException;

	/**
	 * Returns a lower-triangular jagged matrix: row i holds distances to rows 0..i-1, so row 0 is
	 * empty. Editable status aborts with UiException.
	 */
	protected static double[][] computeDistanceMatrix(double[][] clusterData, InputField status) throws UiException {
		// Row i is allocated with length i, so the matrix holds n(n-1)/2 values. For example, 4
		// samples give 0+1+2+3 = 6 distances.
		double[][] distances = new double[clusterData.length][];
		// With zero rows this is infinity, but the loop then never reads it.
		double progressIncrement = 1.0/distances.length;

		for(int i = 0; i < distances.length; i++) {
			// Checked once per row and again after every distance below, so a cancel takes effect
			// in the middle of a row.
			if(status.isEditable()) throw new UiException();
			// Progress rises by row toward 1. For example, 4 rows report 0, 0.25, 0.5 and 0.75.
			status.setValue(progressIncrement * i);
			distances[i] = new double[i];
			for(int j = 0; j < i; j++) {
				distances[i][j] = euclideanDistance(clusterData[i], clusterData[j]);
				if(status.isEditable()) throw new UiException();	
			}
		}

		return distances;
	}

	/**
	 * Iterates over v1's length; v2 must be at least as long.
	 */
	private static double euclideanDistance(double[] v1, double[] v2) {
		double sum = 0;
		// For example, (0,0) and (3,4) sum to 9+16 = 25, which gives a distance of 5.
		for(int i = 0; i < v1.length; i++) {
			sum+=(v1[i] - v2[i])*(v1[i] - v2[i]);
		}
		return Math.sqrt(sum);
	}

	private static double[][] generateClustersPlaceholder(BuildSource refPanel, List<RegionMap<Integer>> cnData, RegionList<Integer> pairedProfile, RegionList<Integer> otherProfile, double xStart) {
		double[][] result = new double[cnData.size()][];

		for(int i = 0; i < result.length; i++) {
			result[i] = profileDistances(refPanel, cnData.get(i).allRegions(), pairedProfile, otherProfile, xStart);
		}
		return result;
	}

	private static double squaredDifference(BuildSource refPanel, GenomicRange range) {
		// Returns refPanel's genome coordinate for the end of the range; profileDistances compares
		// positions by this value.
		return refPanel.toGenomeCoordinate(range.getChromosome(), range.getEnd());
	}

	// Positive sample regions take the first profile's value squared, negative ones the negated square of the second's
	private static double[] profileDistances(BuildSource refPanel, RegionList<Integer> segmentData, RegionList<Integer> pairedProfile, RegionList<Integer> otherProfile, double xStart) {
		// Some entries are never written and stay 0: positions past xStart, positions with no
		// sample region at or after them, and positions whose sample call is 0.
		double[] distances = new double[pairedProfile.size()];
		int j = 0;

		for(int i = 0; i < distances.length; i++) {
			double region = squaredDifference(refPanel, pairedProfile.get(i).getRegion());
			// Break, not skip: every later position is also past the cutoff.
			if(region > xStart) break;

			while(j < segmentData.size() && squaredDifference(refPanel, segmentData.get(j).getRegion()) < region) j++;

			// j only moves forward, so the pass is linear. The chosen sample region is the first
			// one whose end coordinate is not below the paired region's end.
			if(j < segmentData.size()) {
				Region<Integer> referenceVariant = segmentData.get(j);

				// For example, a gain value of 3 under a positive call gives 9, and a loss value
				// of 2 under a negative call gives -4.
				if(referenceVariant.getValue() > 0) distances[i] = square(pairedProfile.get(i).getValue());
				else if (referenceVariant.getValue() < 0) distances[i] = -square(otherProfile.get(i).getValue());
			}
		}
		return distances;
	}


	private static double square(double d) {
		return d*d;
	}

	private List<RegionMap<Integer>> valuesFor(Map<Sample, SampleDetail> results) {
		List<RegionMap<Integer>> cnv = new ArrayList<RegionMap<Integer>>(items.size());
		// items was built from the keys of results, so every lookup finds an entry.
		for(Sample sample : items) cnv.add(results.get(sample).callRegions);
		return cnv;
	}

}
