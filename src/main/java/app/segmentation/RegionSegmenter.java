/*
 * Abstract two-stage segmentation. computeSegmentsWith first merges runs of adjacent input regions
 * that share an identical range into one region through computeGroup. It then visits chromosome
 * ids in ascending order, updating the progress field after each and aborting with UiException
 * once that field is editable. Each chromosome may be cut at its centromere, then split at gaps
 * wider than minGap. Groups with too few segments are dropped and the rest go to segmentGroup.
 * Subclasses can use buildRegions to turn a per-segment label list into merged regions through
 * summarizeRun.
 */
package app.segmentation;

import genome.valregs.RegionMap;
import genome.valregs.GenomicRange;
import genome.valregs.Region;
import genome.valregs.RegionFactory;
import genome.model.Genome;
import genome.model.RegionList;
import genome.model.RegionCollection;
import genome.model.ChromosomeInfo;
import genome.model.SegmentStats;
import app.ui.UiException;
import app.ui.InputField;
import app.util.Pair;
import app.util.Numbers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public abstract class RegionSegmenter<From, To> {

	/**
	 * Serves two roles: a gap wider than this splits segments into separate groups, and
	 * buildRegions snaps a first or last boundary to the range limit when it lies within this
	 * distance.
	 */
	protected final double minGap;
	/**
	 * Minimum segment count both for a group kept by splitByChromosome and for a run emitted by
	 * buildRegions.
	 */
	protected final int minSize;
	
	private static boolean timingEnabled=false;
	
	private String label;
	
	
	public RegionSegmenter(double minGap, int minWinSize) {
		this.minGap=minGap;
		this.minSize=minWinSize;
	}
	
	/**
	 * Hook run once on the merged regions, before any chromosome is segmented; the default does
	 * nothing.
	 */
	protected void onSegmentsReady(RegionMap<From> input) {}
	
	public RegionList<To> computeSegments(Genome genome, RegionList<From> segments, InputField progressField) throws UiException {
		return computeSegmentsWith(genome, segments, progressField, false);
	}
	
	public RegionList<To> computeSegmentsWith(Genome genome, RegionList<From> segments, InputField progressField, boolean noCentromere) throws UiException {
		final RegionMap<From> input=groupRegions(segments);
		
		long startTime=System.currentTimeMillis();
		onSegmentsReady(input);
		
		RegionCollection<To> results=SegmentStats.newList();
		List<Integer> chromosoms=new ArrayList<Integer>(input.chromosomeIds());
		Collections.sort(chromosoms);
		
		// Each chromosome adds an equal share, so four chromosomes report 0.25, 0.5, 0.75, 1.0.
		// With no chromosomes the division gives infinity, but the loop then never runs.
		double fraction=1.0/chromosoms.size();
		double progress=0.0;
		
		for (Integer c: chromosoms) {
			//check if we were cancelled
			if (progressField.isEditable()) throw new UiException();
			
			ChromosomeInfo info=genome.getChromosomes()[c];
			// Chromosomes without info produce no regions but still advance the progress.
			if (info != null) {
				results.addAll(segmentChromosome(input.regionsOf(c), info.getCentromereEnd(), info.size, noCentromere));
			}
			
			progress+=fraction;
			progressField.setValue(progress);
		}
		
		if (timingEnabled) {
			long stopTime=System.currentTimeMillis();
			System.out.println("seg time: "+((stopTime-startTime)/1000.0));
		}
		
		return results.build();
	}

	
	
	/**
	 * Only consecutive entries are compared, so ranges A, A, B, A give three groups (A, B, A); a
	 * null from computeGroup drops that group.
	 */
	private RegionMap<From> groupRegions(RegionList<From> segments) {
		RegionCollection<From> combined=SegmentStats.newListWithCapacity(segments.size());
		int head=0;
		int start, end;
		
		while (head < segments.size()) {
			
			//Group everything up to the next range change into one block
			start=head;
			GenomicRange chromosome=segments.get(head).getRange();

			head++;
			while (head < segments.size() && chromosome.equals(segments.get(head).getRange())) head++;
			end=head;
			
			From region=computeGroup(segments, start, end);
			if (region != null) combined.add(RegionFactory.createRegion(chromosome, region));
		}
		
		return new RegionMap<From>(combined.build());
	}
	
	/**
	 * Receives the half-open index span [start, end) of one equal-range run.
	 */
	protected abstract From computeGroup(RegionList<From> segment, int start, int end);
	

	/**
	 * A group ends wherever a segment's start lies more than minGap past the previous end; with
	 * minGap 10, an end at 100 and a next start at 115 split, while 105 does not. An empty list
	 * yields no groups.
	 */
	protected List<RegionList<From>> splitByChromosome(RegionList<From> segments) {
		List<RegionList<From>> groups=new ArrayList<RegionList<From>>();
		
		int head=0;
		int start;
		
		for (int i=1;i<segments.size();i++) {
			if (segments.get(i).getStart()-segments.get(i-1).getEnd() > minGap) {
				start=head;
				head=i;
				groups.add(segments.subList(start, head));
			}
		}

		if (head < segments.size()) groups.add(segments.subList(head, segments.size()));
		
		Iterator<RegionList<From>> it=groups.iterator();
		while (it.hasNext()) {
			if (it.next().size()<minSize) it.remove();
		}
		
		return groups;
	}
	
	
	/**
	 * The centromere end value bounds both halves, 0 to centromere and centromere to size; a
	 * non-finite value or noCentromere segments the whole chromosome at once.
	 */
	private RegionList<To> segmentChromosome(RegionList<From> segments, double centromereStart, double size, boolean noCentromere) {
		if (Numbers.isFinite(centromereStart) && !noCentromere) {
			// segment both sides of the centromere separately
			Pair.SamePair splitPoints=segments.splitAt(centromereStart);
			RegionCollection<To> all=SegmentStats.newList();
			all.addAll(segmentRange((RegionList<From>) splitPoints.first, 0, centromereStart));
			all.addAll(segmentRange((RegionList<From>) splitPoints.second, centromereStart, size));
			return all.build();
		}
		
		return segmentRange(segments, 0, size);
	}
	
	protected abstract RegionList<To> segmentGroup(RegionList<From> group, double start, double end);

	
	protected RegionList<To> segmentRange(RegionList<From> segments, double min, double max) {
		List<RegionList<From>> groups=splitByChromosome(segments);
		
		RegionCollection<To> results=SegmentStats.newList();
		
		for (int l=0;l<groups.size();l++) {
			RegionList<From> seg=groups.get(l);
			
			// Only the outermost groups are stretched to min and max; inner groups are bounded by
			// their own first start and last end.
			RegionList<To> group=segmentGroup(seg,
					(l == 0) ? (min):(seg.get(0).getStart()),
					(l == groups.size()-1) ? (max):(seg.get(seg.size()-1).getEnd()));
			
			for (Region region: group) {
				// Overshooting regions are still kept; only the label records the latest one.
				if (region.getRange().getEnd() > max) {
					// keep a note about regions reaching past the allowed end
					setLabel(region.getRange().getChromosomeName()+"   last region was at index " + region.getRange().getEnd() 
							+" but last possible index was "+max);
				}
			}
			
			results.addAll(group);
		}
		
		return results.build();
	}
	
	/**
	 * segsPos must be index-aligned with segments, and each run of equal consecutive entries
	 * becomes one region. Boundaries between runs lie at the gap midpoint, for example an end at
	 * 100 and a next start at 120 give 110. Overlapping neighbours use the mean of their midpoints
	 * instead. Runs shorter than minSize are skipped, which leaves holes, and a null summary is
	 * skipped the same way.
	 */
	protected RegionList<To> buildRegions(RegionList<From> segments, List<To> segsPos, double min, double max) {
		int head=0;
		int end;
		
		RegionCollection<To> results=SegmentStats.newList();
		
		while (head<segsPos.size()) {
			end=head+1;
			while (end<segsPos.size() && segsPos.get(head).equals(segsPos.get(end))) end++;
			int size=end-head;
			double start, stop;
			
			if (head == 0) {
				start=segments.get(head).getStart();
				if (min + minGap>start) start=min;
			} else if (segments.get(head-1).getEnd() > segments.get(head).getStart()) {
				start=(segments.get(head-1).getRange().getMidpoint() + segments.get(head).getRange().getMidpoint())/2.0;
			} else {
				start=(segments.get(head-1).getEnd() + segments.get(head).getStart())/2.0;
			}
			
			if (end==segsPos.size()) {
				stop=segments.get(end-1).getEnd();
				if (stop + minGap>max) stop=max;
			} else if (segments.get(end-1).getEnd() > segments.get(end).getStart()) {
				stop=(segments.get(end-1).getRange().getMidpoint() + segments.get(end).getRange().getMidpoint())/2.0;
			} else {
				stop=(segments.get(end-1).getEnd() + segments.get(end).getStart())/2.0;
			}
			
			if (size >= minSize) {
				To values=summarizeRun(segments, segsPos, head, end);
				
				if (values != null) {
					results.add(RegionFactory.createRegion(segments.get(head).getChromosome(), start, stop, values));
				}
			}
			
			head=end;
		}
		
		return results.build();
	}
	
	/**
	 * Summarises the half-open run [start, end) of segments sharing one segsPos value.
	 */
	protected abstract To summarizeRun(RegionList<From> segment, List<To> posits, int start, int end);
	
	
	private void setLabel(String label) {
		this.label=label;
	}
	
	/**
	 * Null until some region ends past its allowed maximum; afterwards it holds the message for
	 * the most recent one.
	 */
	public String getLabel() {
		return label;
	}
}
