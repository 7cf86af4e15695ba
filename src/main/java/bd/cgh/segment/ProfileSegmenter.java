package bd.cgh.segment;

import genome.valregs.GenomicRange;
import genome.valregs.RegionFactory;
import genome.valregs.RegionMap;
import genome.valregs.Region;
import genome.model.SegmentStats;
import genome.model.ChromosomeInfo;
import genome.model.Genome;
import genome.model.RegionCollection;
import genome.model.RegionList;
import app.ui.UiException;
import app.ui.InputField;
import app.util.Triple;
import app.util.InvalidRangeException;
import app.util.AppException;

import java.util.List;

/**
 * Segments a profile chromosome by chromosome.
 *
 * @param <T> value type of the input regions
 * @param <U> value type of the resulting segments
 */
public abstract class ProfileSegmenter<T,U> {
	
	Partitioner segmenter;
	Genome genome;
	protected int index;
	
	/**
	 * @param genome genome whose chromosomes are segmented
	 * @param penalty breakpoint penalty, in kb-scale
	 * @param n passed on to the partitioner
	 */
	public ProfileSegmenter(Genome genome, 
			double penalty, int n) {
		this.genome = genome;
		this.index = n;
		// The penalty is scaled by 1000 before it reaches the partitioner, e.g. 2.5 becomes 2500.
		this.segmenter = new Partitioner(genome,penalty*1000,n);
	}
	
	/**
	 * Segments every chromosome of the genome and returns all segments,
	 * reporting progress to the field.
	 */
	public RegionList<U> segmentProfile(RegionMap<T> data,
					InputField field) throws UiException {
		RegionCollection<U> segBuffer = SegmentStats.newList();
		// Held as a double so that nchrDone/nchrs is a fractional division.
		double nchrs = genome.getChromosomes().length;
		int nchrDone = 0;
		for (ChromosomeInfo chr : genome.getChromosomes()) {
			RegionList<T> chrData=data.regionsOf(chr.name);
			List<Triple<List<RegionList<T>>,Double,Double>> segments = 
					segmenter.partition(chrData, chr);
			int nsegInChrDone = 0;
			double baseProgress = nchrDone/nchrs;
			// Each chromosome gets 1/nchrs of the progress range, split evenly over its segments.
			// For example, with 4 chromosomes and 5 segments each step adds 0.05.
			double subprogressIncr = (1/nchrs)/ segments.size();
			for (Triple<List<RegionList<T>>,Double,Double> s : segments) {
				// An editable field aborts the run with UiException, checked before each segment.
				if (field.isEditable()) throw new UiException();
				RegionList<U> subSegments=subdivideRegions(s.first, s.second, s.third);
				segBuffer.addAll(subSegments);
				nsegInChrDone++;
				double progress = baseProgress + subprogressIncr*nsegInChrDone; 
				field.setValue(progress);
			}
			nchrDone++;
			field.setValue(nchrDone/nchrs);
		}
		return segBuffer.build();
	}
	
	/**
	 * Segments each map of rsegs in turn. The very first segment is stretched
	 * back to start, and the very last one forward to end, when they lie
	 * within the partitioner's penalty distance of them.
	 */
	private RegionList<U> subdivideRegions(List<RegionList<T>> rsegs, double start, double end) {
		RegionCollection<U> cghData=SegmentStats.newList();

		for (int m=0; m < rsegs.size(); m++) {
			RegionList<U> map=segmentAll(rsegs.get(m));
			for (int j=0; j < map.size(); j++) {
				Region<U> region=map.get(j);
				
				double useStart=map.get(j).getStart();
				double useEnd=map.get(j).getEnd();
				boolean changed=false;
				
				// Only the first region of the first map is stretched, and only when its start
				// lies within the penalty of start. For example, with start 0, penalty 2000 and
				// region start 1500, it becomes 0.
				if ((m == 0) && j == 0 && start+segmenter.penalty > region.getStart()) {
					changed=true;
					useStart=start;
				}
				
				if ((m == rsegs.size() -1) && (j == map.size() -1)  && (region.getEnd() + segmenter.penalty > end)) {
					changed=true;
					useEnd=end;
				}
				
				// Untouched regions are reused; stretched ones are rebuilt with the same value.
				if (changed) {
					U value = region.getValue();
					Region<U> reg = RegionFactory.createRegion(
							new GenomicRange(region.getChromosome(),
							useStart,useEnd), 
							value);
					cghData.add(reg);
				} else {
					cghData.add(region);
				}
			}
		}
		return cghData.build();
	}

	/**
	 * Runs segmentation upon one chromosome.
	 */
	protected RegionList<U> segmentAll(RegionList<T> data) {
		RegionCollection<U> segBuffer = SegmentStats.newList();
		List<Integer> bkpts = RecursiveSplitter.segment(toRange(data));
		// Consecutive breakpoints delimit one segment, so equal neighbours would give an empty
		// range.
		for (int i=1; i < bkpts.size(); i++) {
			if (bkpts.get(i-1).equals(bkpts.get(i))) 
				throw new IllegalArgumentException("duplicate "+bkpts.get(i));
			//there had better not be two regions that are the same
			segBuffer.add(regionBetween(data,bkpts.get(i-1),bkpts.get(i)));
		}
		return segBuffer.build();
	}
	
	protected abstract SegmentFinder toRange(RegionList<T> data);

	protected Region<U> regionBetween(RegionList<T> sub, int minInd,
			int maxInd) {
		Region<U> reg=RegionFactory.createRegion(rangeBetween(sub, minInd, maxInd), 
				valueAt(sub, minInd, maxInd));
		return reg;
	}
	
	protected abstract U valueAt(RegionList<T> sub, int minInd,
				int maxInd);
	
	protected GenomicRange rangeBetween(RegionList<T> sub, int minInd, int maxInd) {
		if (minInd == maxInd) throw new IllegalArgumentException("start and end are the same");
		String chr = sub.get(minInd).getRange().getChromosomeName();
		double start,end;
		// The end of one segment and the start of the next use the same split rule, so adjacent
		// segments meet exactly. For example, a previous end of 100 and a start of 140 give a
		// split at 120.
		if (minInd == 0) {
			start=sub.get(minInd).getStart();
		} else {
			if (sub.get(minInd -1).getEnd() > sub.get(minInd).getStart()) {
				//overlap of regions - take mean posn
				start=(sub.get(minInd -1).getMidpoint() + sub.get(minInd).getMidpoint())/2;
			} else {
				//break the difference
				start=(sub.get(minInd -1).getEnd() + sub.get(minInd).getStart())/2;
			}
		}
		// maxInd is exclusive; equal to size means the segment ends at the last region's end.
		if (maxInd == sub.size()) {
			end=sub.get(maxInd -1).getEnd();
		} else {
			if (sub.get(maxInd -1).getEnd() > sub.get(maxInd).getStart()) {
				end=(sub.get(maxInd -1).getMidpoint() + sub.get(maxInd).getMidpoint())/2;
			} else {
				end=(sub.get(maxInd -1).getEnd() + sub.get(maxInd).getStart())/2;
			}
		}
		try {
			return GenomicRange.create(chr, start, end);
		} catch (InvalidRangeException e) {
			throw new AppException(e);
		}
	}

	

}
