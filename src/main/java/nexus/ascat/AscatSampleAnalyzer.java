/*
 * Estimates a sample's rho (one minus the contamination fraction) and psi from segmented log-ratio
 * and allele values, then stores integer A/B copy-number calls. analyze smooths and segments the
 * data, scores every (rho, psi) pair on a grid by how close each segment's implied copy numbers
 * lie to whole numbers, and keeps the grid cells that are lowest within two steps in every
 * direction. It drops cells that predict too few zero-copy segments and takes the one with the
 * highest goodness of fit. From that fit it writes summary files, saves calls, zygosity and
 * thresholds, and updates the sample's QC metrics.
 */
package nexus.ascat;

import genome.valregs.GenomicRange;
import genome.valregs.Region;
import genome.valregs.RegionMap;
import genome.io.RegionMapper;
import genome.model.RegionList;
import bd.cgh.segment.BreakpointSegmenter;
import bd.cgh.segment.SegmentStats;
import bd.cgh.segment.Segmenter;
import bd.cgh.segment.TaggedPoint;
import bd.cgh.segment.ValuePair;
import nexus.data.Sample;
import app.nexus.process.ResultLabels;
import app.ui.InputField;
import app.ui.UiException;
import app.util.AppException;
import app.util.ArrayStats;
import app.util.HtmlUtil;
import app.util.Pair;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.ArrayUtils;

public class AscatSampleAnalyzer implements AscatAnalyzer {

	private static final boolean verbose = true;
	protected AscatParameters data;
	/**
	 * Prepended to AppException messages so the failing sample's label follows it.
	 */
	private static String errorPrefix = "Failed to process sample "; // $NON-NLS-1$
	/**
	 * Passed to selectRegions; analyze replaces it with the platform table whenever the sample has
	 * no SNP record.
	 */
	private Map<String, Float> platformMap;

	/**
	 * All 25 offsets from -2 to 2 on both axes, including (0,0), so a cell is always compared with
	 * itself as well as its neighbours.
	 */
	private static final List<Pair<Integer,Integer>> neighbourOffsets = new ArrayList<Pair<Integer,Integer>>();
	
	static {
		for (int i = -2; i <= 2; i++) {
			for (int j = -2; j <= 2; j++) {
				neighbourOffsets.add(new Pair<Integer, Integer>(i, j));
			}
		}
	}
	
	public AscatSampleAnalyzer(AscatPlatforms platforms, Map<String, Float> map) {
		data = platforms;
		platformMap = map;
	}

	
	@Override
	public boolean requiresMatchedFile(){
		return false;
	}

	@Override
	public void analyze(Sample sample, RegionList<ValuePair> record, RegionList<Double> snprecord, InputField ui) throws UiException {

		RegionList unsmoothedLogrs = SegmentStats.collapseRuns(record);
		List<RegionList<ValuePair>> unsmoothedLogrsMapped = SegmentStats.splitRuns(sample.getReference(), unsmoothedLogrs);
		
		String platform = sample.buildSampleInfo().fileMap.get("Platform");
		
		// A platform lookup is needed only when no SNP record is available; a null or blank
		// platform name aborts the sample.
		if ((snprecord == null) || (snprecord.size() == 0)) {
			if ((platform == null) || ("".equals(platform.trim()))) {
				throw new AppException(errorPrefix + sample.getLabel() + "\nbecause array platform for sample has not been specified.");
			} else {
				this.platformMap = AscatPlatforms.getPlatformParameters(platform);
				if (this.platformMap == null) {
					throw new AppException(HtmlUtil.wrapHtml(
							"Platform " + platform + " is not included in this version of Nexus CN." + //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
									"<br>Please contact <a href=\"http://www.vendor.example/product-support/\">Product Support</a>")); //$NON-NLS-1$
				}
			}
		}
		
		RegionList smoothedLogrs = 
				SegmentStats.selectRegions(unsmoothedLogrs, snprecord, data.foldedPurity, platformMap, sample.getReference());
		
		// Re-aligns the smoothed values onto the per-run split so the segmenter receives raw and
		// smoothed lists with matching shape.
		List<RegionList<ValuePair>> logrs = SegmentStats.remapRuns(unsmoothedLogrsMapped, smoothedLogrs);

		Segmenter segmenter = new BreakpointSegmenter(unsmoothedLogrsMapped, logrs, data);
		RegionList segments = segmenter.segment(ui);
		
		// A non-null result means some probes fell outside their chromosome, and the sample is
		// rejected rather than segmented.
		if (segmenter.getOutOfBoundChromosomes() != null)
			throw new AppException(errorPrefix + sample.getLabel() + 
				"\nbecause some probes are outside the chromosome region for " + segmenter.getOutOfBoundChromosomes());
		
		RegionList filteredSegments;
		// Only human references are truncated; other organisms use the segments unchanged.
		if (sample.getReference().getOrganism().equalsIgnoreCase("Human"))
			filteredSegments = AscatSegments.truncatedSegments(segments);
		else
			filteredSegments = segments;
		// Rho runs 0.1 to 1.0 in steps of 0.01 (91 values) and psi runs 1.55 to 4.85 in steps of
		// 0.05 (67 values). The bounds sit just above 1.0 and 4.85 so rounding drift in the loops
		// does not drop those endpoints.
		PurityPloidyGrid ascatGrid = new PurityPloidyGrid(filteredSegments,data.sampleScale, 0.1, 1.001, 0.01, 1.55, 4.8501, 0.05);
		AscatCandidate[][] grid = ascatGrid.getGrid();

		try {
			// getGrid has already filled the grid, which toString reads. A failed write is
			// ignored.
			FileUtils.writeStringToFile(new File(sample.getDirectory(), "scores.txt"), ascatGrid.toString());
		} catch (IOException e) {
			//can't write but that's not a fatal problem 
		}

		List<AscatCandidate> localMinima = findLocalMinima(grid);
		// Happens when the grid has fewer than three rows or columns, since only interior cells
		// are examined.
		if (localMinima.isEmpty())
			throw new AppException("Could not find a good solution that can explain sample"); //$NON-NLS-1$

		TreeMap<Double,AscatCandidate> nicefitMaxima = new TreeMap<Double,AscatCandidate>();
		
		// keep only candidates that predict enough zero-copy segments
		for (AscatCandidate candidate: localMinima) {
			double goodnessOfFit = candidate.scorePercent();
			double aaTotalSegl = 0;
			double aaZeroCnA = 0;
			double aaZeroCnB = 0;
			double aaZeroCnAb = 0;
			double aaZeroCnBb = 0;
			double aaCopiesSnps = 0;
			
			for (Region r : (Iterable<Region>) filteredSegments) {
				// The tag is used as each segment's weight in every total below.
				int totalCopies = ((TaggedPoint)r.getValue()).tag;
				double predictedCnA = candidate.predictCopiesA(((TaggedPoint)r.getValue()).first, ((TaggedPoint)r.getValue()).second);
				double predictedCnB = candidate.predictCopiesB(((TaggedPoint)r.getValue()).first, ((TaggedPoint)r.getValue()).second);

				boolean iscnazero = Math.round(predictedCnA) == 0;
				boolean iscnbzero = Math.round(predictedCnB) == 0;
								
				// A second value of exactly 0.5 marks a segment without usable allele information.
				boolean hasSnps = ((TaggedPoint)r.getValue()).second != 0.5;
				
				aaTotalSegl += totalCopies;
				aaZeroCnA += iscnazero ? totalCopies : 0;
				aaZeroCnB += iscnbzero ? totalCopies : 0;

				aaZeroCnAb += iscnazero && hasSnps ? totalCopies : 0;
				aaZeroCnBb += iscnbzero && hasSnps ? totalCopies : 0;
				aaCopiesSnps += hasSnps ? totalCopies : 0;
			}
			
			// Example: 30 weight zero in A, 0 in B, total weight 1000 gives 0.03, above 0.01, so
			// the candidate is kept.
			double aapercentzero = (aaZeroCnA + aaZeroCnB) / aaTotalSegl;
			
			double aaCopiesSnpsSegl =  (aaZeroCnAb + aaZeroCnBb) / aaCopiesSnps;
			// 0/0 becomes NaN when no segment has allele information, which is counted as zero
			// here.
			aaCopiesSnpsSegl = Double.isNaN(aaCopiesSnpsSegl) ? 0 : aaCopiesSnpsSegl;
			
			if (!((aapercentzero > 0.01) || (aaCopiesSnpsSegl > 0.1))) {
				System.err.println("percentzero=" + aapercentzero + " perczeroAbb=" + aaCopiesSnpsSegl); //$NON-NLS-1$ //$NON-NLS-2$
				continue;
			}
		
			// Keyed by goodness of fit, so a later candidate with an identical value replaces an
			// earlier one.
			nicefitMaxima.put(goodnessOfFit, candidate);
			
		}
		
		if (nicefitMaxima.isEmpty())
			throw new AppException("No solution found"); //$NON-NLS-1$

		
		// The highest key, i.e. the best goodness of fit among the surviving candidates.
		AscatCandidate bestFit = nicefitMaxima.lastEntry().getValue();

		// labels[0] holds rounded A copies and labels[1] holds rounded B copies, one entry per
		// filtered segment.
		int[][] labels = AscatSegments.roundedPredictions(filteredSegments, bestFit);

		// convert the labels to call segments
		Pair calls =
				AscatSegments.regionsFromCalls(filteredSegments, labels, data.ploidy);

		StringBuilder sb = new StringBuilder();
		sb.append(String.format("score\t%f\n",bestFit.getScore()));		
		sb.append(String.format("gof\t%f\n",bestFit.scorePercent()));		
		sb.append(String.format("rho\t%f\n",bestFit.getRho()));		
		sb.append(String.format("ploidy\t%f\n",bestFit.getPloidy()));		
		sb.append(String.format("psi\t%f\n",bestFit.getPsi()));		
		// One tab-separated line per segment: chromosome, start, end, A copies, B copies.
		for (int i = 0; i < labels[0].length; ++i) {
			GenomicRange chr = filteredSegments.get(i).getRange();
			int cna = labels[0][i];
			int cnb = labels[1][i];
			sb.append(String.format("%s\t%d\t%d\t%d\t%d\n", chr.getChromosomeName(),(long)chr.getStart(),(long)chr.getEnd(),cna,cnb)); //$NON-NLS-1$
		}
		
		
		try {
			FileUtils.writeStringToFile(new File(sample.getDirectory(), "ascat_summary.txt"), sb.toString()); //$NON-NLS-1$
		} catch (IOException e) {
			//can't write but that's not a fatal problem 
		}
		
		AscatSegments.writeSegmentFiles(sample, filteredSegments);

		try {
			Pair.SamePair probeCalls = AscatSegments.pairsSkippingNaN(unsmoothedLogrs);
			Pair.SamePair snpCalls = AscatSegments.pairsSkippingNaN(smoothedLogrs);
			
			// Probe output uses the first list of the unsmoothed pairs, while SNP output uses the
			// second list of the smoothed pairs.
			sample.writeDoubles(new RegionMap<Double>((RegionList) probeCalls.first), "probes");
			sample.writeDoubles(new RegionMap<Double>((RegionList) snpCalls.second), "snps");

		} catch (IOException err) {
			throw new AppException(err);
		}
		
		sample.saveRecords("calls", (Iterable) calls.first,
						   RegionMapper.INTEGER_VALUE_TYPE);

		sample.saveRecords("zygosity", (RegionList) calls.second,
						   RegionMapper.INTEGER_VALUE_TYPE);

		sample.saveRows("callthresholds",
						AscatSegments.buildLossGainLabels(bestFit),
						ResultLabels.labelNames);
	
		sample.getQcMetrics().setPloidy((float)bestFit.getPloidy());
		// Example: rho 0.7 gives 30 percent contamination.
		sample.getQcMetrics().setContaminationPercent((float)(1 - bestFit.getRho())*100);
		
		sample.resetGenders();
		sample.resetDiploidRegions();
		 
	}
	
	/**
	 * Scans grid[0][0] plus the interior cells and keeps the lower score. On a tie the later cell
	 * wins, because the comparison is strict.
	 */
	private static AscatCandidate minScoreCell(AscatCandidate[][] grid) {
		AscatCandidate min = grid[0][0];
		for (int rhoIndex = 1; rhoIndex < grid.length-1; ++rhoIndex)
			for (int psiIndex = 1; psiIndex < grid[0].length-1; ++psiIndex) {
				min = (min.getScore() < grid[rhoIndex][psiIndex].getScore()) ? min : grid[rhoIndex][psiIndex];
			}
		return min;
	}
	
	/**
	 * Border rows and columns are never reported. A cell counts as a local minimum only when the
	 * lowest score in its 5x5 neighbourhood is its own.
	 */
	private static List<AscatCandidate> findLocalMinima(AscatCandidate[][] grid) {
		int dim1 = grid.length;
		int dim2 = grid[0].length;
		List<AscatCandidate> localMinima = new ArrayList<AscatCandidate>();
		for (int psiIndex = 1; psiIndex < dim2-1; ++psiIndex)
			for (int rhoIndex = 1; rhoIndex < dim1-1; ++rhoIndex) {
				// first is the psi (column) index and second is the rho (row) index, matching
				// grid[second][first].
				Pair<Integer,Integer> from = new Pair<Integer,Integer>(psiIndex,rhoIndex);
				Pair<Integer,Integer> to = findLowestNeighbour(grid,from);
				if (from.equals(to))
					localMinima.add(grid[to.second][to.first]);
			}
		return localMinima;
	}

	// returns the index of the lowest scoring cell within two steps of from
	private static Pair<Integer,Integer> findLowestNeighbour(AscatCandidate[][] grid, Pair<Integer,Integer> from) {
		// Scores are the keys, so equal scores collapse to the offset visited last. A tie between
		// a cell and a later neighbour therefore stops that cell from being returned as its own
		// minimum.
		TreeMap<Double,Pair<Integer,Integer>> treemap = new TreeMap<Double,Pair<Integer,Integer>>();
		for (Pair<Integer,Integer> offset : neighbourOffsets) {
			Pair<Integer,Integer> neighbour = new Pair<Integer,Integer>(from.first + offset.first, from.second + offset.second);
			// Offsets that leave the grid are skipped, so edge cells have smaller neighbourhoods.
			if (neighbour.first < 0 || neighbour.second < 0 || neighbour.first >= grid[0].length || neighbour.second >= grid.length)
				continue;
			treemap.put(grid[neighbour.second][neighbour.first].getScore(), neighbour);
		}
		return treemap.firstEntry().getValue();
	}
	/**
	 * Holds the rho and psi axes for one set of filtered segments and lazily builds the candidate
	 * grid, indexed [rho][psi].
	 */
	private class PurityPloidyGrid {
		private final RegionList<TaggedPoint> probes;
		private final double scale;
		private AscatCandidate[][] grid= null;
		private final double[] rhos;
		private final double[] psis;
		private final double offset;
		
		public PurityPloidyGrid(RegionList<TaggedPoint> probes, double scale, double minrho, double maxrho, double deltarho, double minpsi, double maxpsi, double deltapsi) {
			this.probes = probes;
			this.scale = scale;
			// Computed once and shared by every candidate in the grid.
			offset = AscatSegments.weightedSum(probes);
			
			List<Double> rhosList = new ArrayList<Double>((int)Math.ceil((maxrho-minrho)/deltarho));
			for (double rho = minrho; rho <= maxrho; rho += deltarho)
				rhosList.add(rho);
			this.rhos = ArrayUtils.toPrimitive(rhosList.toArray(new Double[rhosList.size()]));
			
			List<Double> psisList = new ArrayList<Double>((int)Math.ceil((maxpsi-minpsi)/deltapsi));
			for (double psi = minpsi; psi <= maxpsi; psi += deltapsi)
				psisList.add(psi);
			this.psis = ArrayUtils.toPrimitive(psisList.toArray(new Double[psisList.size()]));
		}

		public double[] getRhos() {
			return rhos;
		}

		public double[] getPsis() {
			return psis;
		}
		
		public AscatCandidate[][] getGrid() {
			// The grid is built on first request and cached for later calls and for toString.
			if (grid == null) {
				computeGrid();
			}
			
			return grid;
		}
		
		private AscatCandidate[][] computeGrid() {
			AscatCandidate[][] grid = new AscatCandidate[rhos.length][psis.length];
			
			for (int rhosindex =0; rhosindex<rhos.length;rhosindex++) {
				double rho = rhos[rhosindex];
				for (int psisindex =0; psisindex<psis.length;psisindex++) {
					double psi = psis[psisindex];
					
					double[] cnas = new double[probes.size()];
					double totalCnas = 0;

					double[] cnats = new double[probes.size()];
					double totalCnats = 0;

					// per-segment weights for the fit error
					double[] cnastw2 = new double[probes.size()];
					
					//weighted average copies
					long totalcopies = 0;
					double avcopies = 0;

					for (int probeindex = 0; probeindex < probes.size(); probeindex++) {
						Region r = probes.get(probeindex);
						

						double cnr = ((TaggedPoint)r.getValue()).second;
						// A zero second value becomes NaN, so that segment's estimates are left
						// out of the sums.
						double cnrNoZero = (cnr == 0) ? Double.NaN : cnr;
						
						double cnpos  = ((TaggedPoint)r.getValue()).first;
						int totalCopies = ((TaggedPoint)r.getValue()).tag;
						
						// Example: rho 1, psi 2, first value 0 (factor 1), second value 0.5 gives
						// (0 - (-0.5)*2)/1 = 1 copy here, and the next line gives (0 + 0.5*2)/1 =
						// 1.
						cnas[probeindex] = (rho-1-(cnrNoZero-1)*Math.pow(2.0,cnpos/scale)*((1-rho)*2+rho*psi))/rho;
						if (!(Double.isNaN(cnas[probeindex])))
							totalCnas += cnas[probeindex];
							
						cnats[probeindex] = (rho-1+cnrNoZero*Math.pow(2.0,cnpos/scale)*((1-rho)*2+rho*psi))/rho;
						if (!(Double.isNaN(cnats[probeindex])))
							totalCnats += cnats[probeindex];
						
						// Only segments where both estimates are finite add to the weighted copy
						// average.
						if (!Double.isNaN(cnas[probeindex]) &&
							!Double.isNaN(cnats[probeindex]) &&
							!Double.isInfinite(cnas[probeindex]) &&
							!Double.isInfinite(cnats[probeindex])){
							avcopies += (cnas[probeindex] + cnats[probeindex])*totalCopies;
							totalcopies += totalCopies;
						}

						// Segments whose minor allele frequency is at least 0.495 get weight 0.05
						// in the error; all others get 1.0.
						boolean aretthreeSegmentsRepresented = 
										SegmentStats.minorAlleleFreq(cnrNoZero) >= 0.495;

						cnastw2[probeindex] = aretthreeSegmentsRepresented ? 0.5*0.1 : 1.0;
						
					}
					
					// Becomes NaN if no segment contributed, because the count is then zero.
					avcopies = avcopies/totalcopies;
					
					// The error is measured on whichever estimate array has the smaller total.
					double[] cnas2 = totalCnas < totalCnats ? cnas : cnats;

					// weighted squared distance of each segment to its nearest non-negative integer copy number
					double cnastw1rt = 0;
					for (int probeindex = 0; probeindex < probes.size(); probeindex++) {
						Region r = probes.get(probeindex);
						
						int totalCopies = ((TaggedPoint)r.getValue()).tag;

						// Distance to the nearest integer, clamped at zero. For example, 2.3 gives
						// 0.3 and -0.4 gives 0.4; the square is then weighted by the tag and the
						// weight from the first pass.
						double cnastw1 = Math.abs((cnas2[probeindex]-(Math.max(Math.round(cnas2[probeindex]),0))));
						double cnastw1w2t = Math.pow(cnastw1,2)*totalCopies*cnastw2[probeindex];
						
						if (!Double.isNaN(cnastw1w2t)) 
							cnastw1rt += cnastw1w2t;
					}
					grid[rhosindex][psisindex] = new AscatCandidate(rho, psi, avcopies, scale, offset, cnastw1rt);
				}
				
			}
			// Caches the result so getGrid does not rebuild it.
			this.grid = grid;
			return grid;
		}
		
		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			
			sb.append("rhos: "); //$NON-NLS-1$
			sb.append(ArrayStats.formatDoubles(rhos));
			
			sb.append("\n"); //$NON-NLS-1$
			
			sb.append("psis: "); //$NON-NLS-1$
			sb.append(ArrayStats.formatDoubles(psis));
			
			sb.append("\n"); //$NON-NLS-1$
			
			for (int rhoIndex = 0; rhoIndex < rhos.length; ++rhoIndex) {
				for (int psiIndex = 0; psiIndex < psis.length; ++psiIndex) {
					if (psiIndex != 0)
						sb.append("\t"); //$NON-NLS-1$
					sb.append(grid[rhoIndex][psiIndex].getScore());
				}
				sb.append("\n"); //$NON-NLS-1$
			}
			
			return sb.toString();
		}

	}
}
