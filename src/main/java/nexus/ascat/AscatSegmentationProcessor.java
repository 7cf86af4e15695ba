/*
 * Estimates allele-specific copy numbers for a tumor sample and saves them on the sample.
 * `analyze` drives the whole flow: it filters probe segments by their matching SNP value,
 * re-segments them with `AlleleSegmenter`, builds an autosome profile weighted by probe counts,
 * scores a grid of tumor fraction and ploidy pairs, and takes the lowest-scoring local minimum.
 * That solution turns each segment into rounded allele counts, then into copy-number calls and
 * zygosity codes. `SegmentCounter` and `RegionLookup` are forward-only cursors, so the lists they
 * walk must be queried in increasing position order.
 */
package nexus.ascat;

import genome.valregs.RegionFactory;
import genome.valregs.RegionMap;
import genome.valregs.GenomicRange;
import genome.valregs.Region;
import genome.io.RegionMapper;
import genome.model.SegmentStats;
import genome.model.RegionCollection;
import genome.model.RegionList;
import bd.cgh.segment.ValuePair;
import bd.cgh.segment.Segmenter;
import bd.cgh.segment.AlleleSegmenter;
import nexus.data.Sample;
import nexus.data.BuildSource;
import app.nexus.process.ProcessException;
import app.nexus.process.ResultLabels;
import app.ui.UiException;
import app.ui.InputField;
import app.util.IntArrayList2;
import app.util.DoubleList;
import app.util.Pair;
import app.util.AppException;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AscatSegmentationProcessor implements AscatAnalyzer {

	/**
	 * Supplies `foldedPurity`, the segmenter settings, `sampleScale` and the integer `ploidy` used
	 * in `analyze`.
	 */
	protected AscatParameters parameters;
	/**
	 * Passed only to `AlleleSegmenter`; the one-argument constructor leaves it at 0.
	 */
	private double purity;
	
	public AscatSegmentationProcessor(AscatParameters parameters) {
		this(parameters,0);
	}
	public AscatSegmentationProcessor(AscatParameters parameters,double purity) {
		this.parameters=parameters;
		this.purity=purity;
	}
	
	/* (non-Javadoc)
	 * @see nexus.ascat.AscatAnalyzer#requiresMatchedFile()
	 */
	@Override
	public boolean requiresMatchedFile() {
		return true;
	}

	/* (non-Javadoc)
	 * @see nexus.ascat.AscatAnalyzer#analyze(nexus.data.Sample, genome.model.RegionList, genome.model.RegionList, app.ui.InputField)
	 */
	@Override
	public void analyze(Sample sample,RegionList<ValuePair> probes,RegionList<Double> snps,InputField progress) throws UiException {
		// Keeps only segments whose SNP value on the identical range lies strictly inside
		// (`foldedPurity`, 1 - `foldedPurity`) and whose two values are both numbers.
		RegionList<ValuePair> psegmentGraph=filterSegments(probes,snps,parameters.foldedPurity);
		ValuePair.toSeries(psegmentGraph);
		Segmenter<ValuePair,ValuePair> segmenter=new AlleleSegmenter(parameters.shapeParameter,parameters.gridSize,parameters.scaleParameter,purity,sample.getReference(),psegmentGraph);
		RegionList preport=segmenter.segment(progress);

		// A non-null result aborts before anything is saved for this sample.
		if (segmenter.getOutOfBoundChromosomes()!=null)
			throw new AppException("Failed to process sample "+sample.getLabel()+"\nbecause some probes are outside the chromosome region for " + segmenter.getOutOfBoundChromosomes());
		// Segments are written before the candidate search, so they remain stored even when the
		// next step throws for lack of a solution.
		saveSegments(sample,preport);
		
		// The sample scale (gamma) is the LRR scale of every candidate.
		List<CandidateSolution> plist=findCandidates(buildProfile(preport,probes,parameters.sampleScale));
		// The list is sorted by ascending score, so element 0 is the best fit.
		if (plist.isEmpty()) throw new ProcessException("Could not find a good solution that can explain sample");
		AscatSegmentationProcessor.CandidateSolution solution=plist.get(0);

		int[][] snpcounts=countsFor(preport,solution);

		// Calls use the configured integer ploidy, not the fitted `solution.ploidy`.
		Pair<RegionList<Integer>,RegionList<Integer>> result=splitCounts(preport,snpcounts,parameters.ploidy);
		Pair.SamePair series=ValuePair.toSeries(psegmentGraph);
		
		try	{
			sample.writeDoubles(new RegionMap<Double>((RegionList) series.first),"probes");
			sample.writeDoubles(new RegionMap<Double>((RegionList) series.second),"snps");
		} catch	(IOException e) { throw new AppException(e); }
		
		sample.saveRecords("calls",(Iterable) result.first,RegionMapper.INTEGER_VALUE_TYPE);
		sample.saveRecords("zygosity",(RegionList) result.second,RegionMapper.INTEGER_VALUE_TYPE);
		sample.saveRows("callthresholds",buildCallThresholds(solution),ResultLabels.labelNames);

		System.out.println("tumor fraction = " + solution.tumorFraction);
		System.out.println("ploidy = " + solution.ploidy);

		sample.getQcMetrics().setPloidy((float)solution.ploidy);
		// The cast applies to (1 - tumorFraction) before scaling; a tumor fraction of 0.7 records
		// 30 percent.
		sample.getQcMetrics().setContaminationPercent((float)(1-solution.tumorFraction)*100);
		
		sample.resetGenders();
		sample.resetDiploidRegions();
		
	}

	/**
	 * Both inputs are read once, front to back, through one `RegionLookup`, so `segmentGraph` must
	 * be ordered like `snpGraph`. A segment is dropped when no SNP region has exactly its range.
	 */
	protected RegionList<ValuePair> filterSegments(RegionList<ValuePair> segmentGraph,RegionList<Double> snpGraph,double allowedgap) {
		RegionCollection filteredSegmentGraphBuilder = SegmentStats.newList();
		RegionLookup<Double> valueLookup=new RegionLookup<Double>(snpGraph);
		
		for (Region part : segmentGraph) {
			Double probeValue=valueLookup.find(part.getRegion());
			if (probeValue==null) continue;
			if (!isWithinBounds(probeValue,allowedgap)) continue;
			ValuePair psd = (ValuePair) part.getValue();
			if (Double.isNaN(psd.first)||Double.isNaN(psd.second)) continue;
			filteredSegmentGraphBuilder.add(part);
		}
		
		return filteredSegmentGraphBuilder.build();
	}

	/**
	 * Bounds are strict: with an allowed gap of 0.1, the values 0.1 and 0.9 fail and 0.5 passes.
	 */
	protected boolean isWithinBounds(double probevalue,double allowedgap) {
		return allowedgap < probevalue && probevalue < 1 - allowedgap;
	}

	/**
	 * The first series is stored as "segments" and the second as "snpsegments".
	 */
	protected void saveSegments(Sample sample,RegionList<ValuePair> filteredSegmentGraph) {
		Pair.SamePair smoothbaf = ValuePair.toSeries(filteredSegmentGraph);
		
		try	{
			sample.writeDoubles(new RegionMap<Double>((RegionList) smoothbaf.first),"segments");
			sample.writeDoubles(new RegionMap<Double>((RegionList) smoothbaf.second),"snpsegments");
		} catch	(IOException e) { throw new AppException(e); }
	}	
	
	
	/**
	 * The `purity` argument receives `sampleScale` from `analyze` and becomes every candidate's
	 * LRR scale. One `SegmentCounter` is shared across the loop, so segments must arrive in
	 * position order. An autosome segment containing no probe midpoint throws
	 * `IllegalStateException`.
	 */
	protected Profile buildProfile(RegionList<ValuePair> segmentGraph,RegionList<ValuePair> probeGraph,double purity) {
		SegmentCounter counter=new SegmentCounter(probeGraph);
		Set<Integer> autos=autosomeIds();
		Profile profile=new Profile(purity);
	
		for (int i = 0; i < segmentGraph.size(); i++) {
			Region part=segmentGraph.get(i);
			if (!autos.contains(part.getChromosome())) continue;
			
			Pair<Integer,Integer> startend= counter.countIn(part.getRegion());
			// The counter returns a half-open index range, so the difference is the number of
			// probes in the segment.
			int probeNum = startend.second - startend.first;
			ValuePair psd = (ValuePair) part.getValue();
			profile.add(psd.first, psd.second, probeNum);
		}
		return profile;	
	}
	

	private Set<Integer> autosomeIds() {
		HashSet<Integer> autosomeids=new HashSet<Integer>();
		
		String[] namevec=GenomicRange.getChromosomeNames();
		
		for (int i = 0; i < namevec.length; i++) {
			if(!isAutosome(i)) continue;
			autosomeids.add(i);
		}
		return autosomeids;
	}
	
	private boolean isAutosome(int i) {
		// A chromosome counts as an autosome when its name, minus the first three characters,
		// parses as an integer. For a name like chr12 this passes; for chrX, or any name shorter
		// than three characters, the exception makes it false.
		try	{ Integer.parseInt(GenomicRange.nameOfChromosome(i).substring(3));}
		catch	(Throwable t) { return false; }
		return true;
		
	}
	
	
	/**
	 * Scores a grid of tumor fraction and ploidy values against the profile
	 * 
	 * @param profile
	 *            the segment profile to score
	 * @return list of "candidate" solutions, sorted by score
	 */
	protected List<CandidateSolution> findCandidates(Profile profile) {
		// Tumor fractions run from 0.1 up to 1 in steps of 0.01.
		DoubleList tf = new DoubleList();
		for (double i = 0.1; i <= 1; i += 0.01)
			tf.appendValue(i);
		DoubleList pl = new DoubleList();
		// Ploidies run from 1.55 upward in steps of 0.05, staying below 4.85.
		for (double i = 1.55; i < 4.85; i += 0.05)
			pl.appendValue(i);

		CandidateSolution[][] candidateSolutions = new CandidateSolution[tf.size()][pl
			.size()];
		// Every grid cell is scored at construction; a NaN score throws here and ends the search.
		for (int i = 0; i < tf.size(); i++)
			for (int j = 0; j < pl.size(); j++)
				candidateSolutions[i][j] = new CandidateSolution(profile,tf
					.get(i), pl.get(j));

		List<CandidateSolution> top = localMinima(candidateSolutions);
		Collections.sort(top);
		return top;
	}
	

	// keeps inner grid points whose score is lower than that of all eight neighbours
private List<CandidateSolution> localMinima(
			CandidateSolution[][] candidateSolutions
	) {
		List<CandidateSolution> local = new ArrayList<CandidateSolution>();
		// Edge rows and columns are never tested, so a minimum lying on the grid border is never
		// returned. Equal scores also disqualify, because the comparison is `>=`.
		for (int i = 1; i < candidateSolutions.length - 1; i++)
			for (int j = 1; j < candidateSolutions[0].length - 1; j++) {
				boolean isLocal = true;
				for (int k = i - 1; isLocal && k <= i + 1; k++)
					for (int l = j - 1; isLocal && l <= j + 1; l++)
						if (!(k == i && l == j)) {
							if (candidateSolutions[i][j].score >= candidateSolutions[k][l].score) {
								isLocal = false;
								continue;
							}
						}
				if (isLocal)
					local.add(candidateSolutions[i][j]);
			}
		return local;
	}

	
	/**
	 * Row 0 holds the rounded `alleleOne` estimate and row 1 the `alleleTwo` estimate, indexed
	 * like the segment list; for example, 1.6 becomes 2.
	 */
	protected int[][] countsFor(RegionList<ValuePair> segmentTree, AscatSegmentationProcessor.CandidateSolution csSol) {

		int[][] snpcounts = new int[2][segmentTree.size()];
		for (int i = 0; i < segmentTree.size(); i++) {
			Region part = segmentTree.get(i);
			ValuePair idx = (ValuePair) part.getValue();
			snpcounts[0][i] = (int) Math.round(csSol.alleleOne(idx.first, idx.second));
			snpcounts[1][i] = (int) Math.round(csSol.alleleTwo(idx.first, idx.second));
		}

		return snpcounts;
	}

	/**
	 * The call is the total copy number minus 2, clamped to [-2, 1], unless ploidy is at least 2
	 * and the excess reaches ploidy, which gives 2. With ploidy 2: a=3, b=1 gives 2; a=2, b=1
	 * gives 1; a=1, b=0 gives -1. Zygosity is 0 for no copies, 1 when one allele is absent, 3 when
	 * the alleles are unequal and 2 when they are equal.
	 */
	protected Pair<RegionList<Integer>,RegionList<Integer>> splitCounts(RegionList<ValuePair> filteredSegses,int[][] snpcounts,int ploidy) {
		RegionCollection CallSourceBuilder=SegmentStats.newList();
		RegionCollection ZygoSourceBuilder=SegmentStats.newList();
		
		for (int i = 0; i < snpcounts[0].length; i++) {
			GenomicRange range = filteredSegses.get(i).getRegion();

			int a = snpcounts[0][i];
			int b = snpcounts[1][i];
			int call = 0;
			int zygosity;
			if (ploidy >= 2 && a + b - 2 >= ploidy)
				call = 2;
			else
				call = Math.max(-2, Math.min(1, a + b - 2));
			
			if (a == 0 && b == 0)
				zygosity=0;
			else if (a == 0 || b == 0)
				zygosity=1;
			else
				if (a != b)
					zygosity=3;
				else 
					zygosity=2;
			
			
			// Neutral segments, with call 0 or zygosity 2, are left out of the saved lists.
			if (call!=0) CallSourceBuilder.add(RegionFactory.createIntegerRegion(range,call));
			if (zygosity!=2) ZygoSourceBuilder.add(RegionFactory.createIntegerRegion(range,zygosity));
		}
		
		return Pair.of(CallSourceBuilder.build(),ZygoSourceBuilder.build());
	}

	
	/**
	 * Keeps its position between calls, so each `countIn` must ask for a region after the previous
	 * one.
	 */
	private class SegmentCounter {
		private int index;
		RegionList<ValuePair> regions;
		
		public SegmentCounter(RegionList<ValuePair> regions) {
			index=0;
			this.regions=regions;
		}
		
		public Pair<Integer,Integer> countIn(GenomicRange p) { 
			// assumes the probes are sorted by position
			while (index < regions.size()) {
				GenomicRange otherpos=regions.get(index).getRegion();
				int comparison=otherpos.compareTo(p);
				if (comparison < 0) 
					if (!isInside(p, index)) {							index++;	continue; }
				break;
			}
		
			// From there it counts consecutive probes whose midpoint lies in the region; the first
			// probe outside ends the range.
			int start=index;
			while (index < regions.size()) {
				if (!isInside(p, index)) break;
				index++;
			}
			
			if (start==index) throw new IllegalStateException("Segment of zero length detected at genome position "+start+" for region "+p.toString());
			return Pair.of(start,index); 
		}
		private boolean isInside(GenomicRange p, int index) {
			GenomicRange segmentspos = regions.get(index).getRegion();
			double midpoint = segmentspos.getMidpoint();
			return p.getChromosome()==segmentspos.getChromosome() && p.getStart() <= midpoint && midpoint <= p.getEnd();// check if the probe midpoint lies within the region
		}
	}
	

	/**
	 * Thresholds are the expected LRR at total copy numbers 0.5, 1.5, 2.5 and 3.5 with a normal
	 * copy number of 2. With tumor fraction 1, ploidy 2 and scale s, the 2.5 boundary is
	 * s·log2(1.25), about 0.32s. The autosome and non-autosome maps hold identical values.
	 */
	protected List<Map<String,String>> buildCallThresholds(AscatSegmentationProcessor.CandidateSolution o) {
		Map<String,String> autoSomeLabelSource=new HashMap<String,String>();
		autoSomeLabelSource.put("Big Loss",Double.toString(o.scaleOf(2,0.5)));
		autoSomeLabelSource.put(ResultLabels.tertiaryLabel,Double.toString(o.scaleOf(2,1.5)));
		autoSomeLabelSource.put(ResultLabels.normalLabel,Double.toString(o.scaleOf(2,2.5)));
		autoSomeLabelSource.put("High Gain",Double.toString(o.scaleOf(2,3.5)));
		
		Map<String,String> sexSomeLabelSource=new HashMap<String,String>();
		sexSomeLabelSource.put("Big Loss",Double.toString(o.scaleOf(2,0.5)));
		sexSomeLabelSource.put(ResultLabels.tertiaryLabel,Double.toString(o.scaleOf(2,1.5)));
		sexSomeLabelSource.put(ResultLabels.normalLabel,Double.toString(o.scaleOf(2,2.5)));
		sexSomeLabelSource.put("High Gain",Double.toString(o.scaleOf(2,3.5)));
		
		List<Map<String,String>> modelvec=new ArrayList<Map<String,String>>();
		BuildSource labelsrc= BuildSource.getCurrentInstance();
		// One row is added per chromosome index, and rows share the same two map instances.
		for (int i=0;i<labelsrc.getChromosomeCount();i++)
			if (isAutosome(i))
				modelvec.add(autoSomeLabelSource);
			else
				modelvec.add(sexSomeLabelSource);
		
		return modelvec;
	}
	
	/**
	 * Parallel lists with one entry per autosome segment; `purity` actually carries the LRR scale.
	 */
	protected class Profile {
		double purity;
		DoubleList lrr;
		DoubleList baf;
		IntArrayList2 probeCounts;
		
		Profile(double purity) {
			this.purity=purity;
			lrr=new DoubleList();
			baf=new DoubleList();
			probeCounts=new IntArrayList2();
		}
		
		void add(double lrrvalue,double bafvalue,int probecount) {
			lrr.appendValue(lrrvalue);
			baf.appendValue(bafvalue);
			probeCounts.append(probecount);
		}
		@Override
		public String toString() {
			StringBuilder st=new StringBuilder();
			st.append("** Profile **\n");
			st.append("probeCounts: [");
			for (int i=0;i<probeCounts.size();++i) {
				if (i!=0) st.append(", ");
				st.append(probeCounts.get(i));
			}
			st.append("]\n");

			st.append("lrr: [");
			for (int i=0;i<lrr.size();++i) {
				if (i!=0) st.append(", ");
				st.append(lrr.get(i));
			}
			st.append("]\n");

			st.append("baf: [");
			for (int i=0;i<baf.size();++i) {
				if (i!=0) st.append(", ");
				st.append(baf.get(i));
			}
			st.append("]\n");
			
			return st.toString();
		}
	}
	
	
	public class CandidateSolution implements Comparable<CandidateSolution> {
		double tumorFraction;
		double ploidy;
		double scale;
		double score;

		public CandidateSolution(double tumorFraction, double ploidy, double scale, double score) {
			this.tumorFraction = tumorFraction;
			this.ploidy = ploidy;
			this.scale = scale;
			this.score = score;
		}

		/**
		 * Takes its scale from the profile and computes the score immediately, so building the
		 * grid does all the scoring work.
		 */
		public CandidateSolution(Profile profile, double tumorFraction,
				double ploidy) {
			this.tumorFraction = tumorFraction;
			this.ploidy = ploidy;
			this.scale = profile.purity;
			this.score = scoreOf(profile);
			// A NaN score would break the ordering and the local minimum comparisons, so it is
			// rejected here.
			if(Double.isNaN(score))
				throw new IllegalStateException();
		}

		@Override
		public String toString() {
			DecimalFormat format = new DecimalFormat("#.##");
			return "Candidate[ tumor % = " + format.format(tumorFraction)
					+ ", ploidy = " + format.format(ploidy) + ", score="
					+ format.format(score) + "]";
		}

		/**
		 * With r = 2^(LRR/scale), the estimate is (tf - 1 + r·(1 - baf)·(2(1 - tf) + tf·ploidy)) /
		 * tf. At tf=1, ploidy 2, LRR 0 and baf 0.5 this gives 1.
		 */
		public double alleleOne(double LRR, double baf) {
			double r = Math.pow(2.0, LRR / scale);
			return ((tumorFraction - 1) + r * (1 - baf)
					* (2 * (1 - tumorFraction) + tumorFraction * ploidy))
					/ tumorFraction;
		}

		/**
		 * Same formula with baf in place of 1 - baf; in the balanced example above it also gives
		 * 1.
		 */
		public double alleleTwo(double LRR, double baf) {
			double r = Math.pow(2.0, LRR / scale);
			return ((tumorFraction - 1) + r
					* baf
					* (2 * (1 - tumorFraction) + tumorFraction * ploidy))
					/ tumorFraction;
		}

		/**
		 * Inverts the allele model to give the expected LRR for total copy number k against normal
		 * copy number S. At tf=1 and k equal to ploidy the result is 0.
		 */
		public double scaleOf(double S, double k) {
			return scale * Math.log((S * (1 - tumorFraction) + tumorFraction * k)
					/ ploidy)
					/ Math.log(2);
		}

		private double scoreOf(Profile prof) {
			double score = 0;
			for (int i = 0; i < prof.probeCounts.size(); i++) {
				score += scoreOf(prof.lrr.get(i), prof.baf.get(i),
						prof.probeCounts.get(i));
				if(Double.isNaN(score)) {
					// recomputed for inspection only, the result is not used
					scoreOf(prof.lrr.get(i), prof.baf.get(i),
							prof.probeCounts.get(i));
				}
			}
			return score;
		}

		/**
		 * Segments with a NaN value add nothing to the score. BAF above 0.5 throws, so profile
		 * values must be folded to at most 0.5.
		 */
		private double scoreOf(double LRR, double baf, double probeCount) {
			if (Double.isNaN(LRR) || Double.isNaN(baf))
				return 0;
			else if (baf > 0.5)
				throw new IllegalStateException();
			// Balanced segments (baf exactly 0.5) get 5 percent of their probe count as weight.
			// Only the second allele's error is weighted; the first counts once.
			double w = (baf == 0.5 ? 0.05 : 1) * probeCount;
			double a1 = alleleOne(LRR, baf);
			double a2 = alleleTwo(LRR, baf);
			return distance(a1) + w * distance(a2);
		}

		private double distance(double a) {
			// Squared distance to the nearest non-negative integer: 2.3 gives 0.09, and -0.4 is
			// measured against 0, giving 0.16.
			double d = a - Math.max(0, Math.round(a));
			return d * d;
		}

		@Override
		public int compareTo(CandidateSolution o) {
			// The sign of the score difference orders candidates ascending, returning -1, 0 or 1.
			return (int) Math.signum(score - o.score);
		}

	}
	
	/**
	 * A forward cursor that returns a value only for a region equal to the query; the index is
	 * never reset, so queries must not decrease.
	 */
	protected class RegionLookup<T> {
		private int index;
		RegionList<T> regions;
		
		public RegionLookup(RegionList<T> regions) {
			this.regions=regions;
			index=0;
		}
		
		public T find(GenomicRange pos) {
			for (;index<regions.size();++index) {
				Region part=regions.get(index);
				int comparison=part.getRegion().compareTo(pos);
				// Stops at the first region not before the query. On a miss the cursor stays
				// there, so a later, larger query can still match that region.
				if (comparison >= 0)
					break; 
			}
			if (index<regions.size()) {
				Region part=regions.get(index);
				if (part.getRegion().compareTo(pos)==0)
					return (T) part.getValue();
			}
			return null;
		}
	}
	
}
