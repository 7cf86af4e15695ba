/*
 * Merges blocked intervals per chromosome, from chromosome/start/end table rows or from a region
 * map, and cuts them out of other regions. Each build call turns sorted intervals into parallel
 * start/end arrays and appends one IntervalClipper per chromosome to chunks. filterRegions then
 * passes every nonzero-valued region through all of its chromosome's clippers in the order they
 * were added, and emits the leftover pieces with the original value. Builds must come before
 * filtering, and several builds stack.
 */
package bd.nexus.ui.options.filter;

import genome.valregs.Region;
import genome.valregs.RegionFactory;
import genome.valregs.RegionMap;
import genome.model.RegionCollection;
import genome.model.RegionList;
import genome.model.SegmentStats;
import app.util.Pair;
import app.util.dtable.Table;
import app.util.dtable.TableRow;
import cern.colt.list.IntArrayList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class GenomeRegionFilter {
	
	/**
	 * Indexed by chromosome id, so ids must lie in 0..99. Each slot holds one clipper per build
	 * call and stays null until a build touches that chromosome.
	 */
	private ArrayList<IntervalClipper> chunks[] = new ArrayList[100];
	
	/**
	 * Expects rows grouped by chromosome (column 0) and sorted by start (column 1) within each
	 * group; columns 1 and 2 are truncated to int.
	 */
	public void buildFromTable(Table table) {
		Map<Integer,Pair<int[],int[]>> segment = new HashMap(50);
		
		IntArrayList starts = null;
		IntArrayList ends = null;
		
		int previous = -1, start = -1, end = -1;
		for(int r=0;r<table.rowCount();r++) {
			TableRow row = table.rowAt(r);
			
			int c = row.getInt(0);
			int s = (int) row.getDouble(1);
			int e = (int) row.getDouble(2);
			
			// A new chromosome id closes the pending merged interval of the previous group before
			// a fresh one starts.
			if(previous != c) {
				if(starts != null) {
					starts.add(start);
					ends.add(end);
					starts.trimToSize();
					ends.trimToSize();
					segment.put(previous, new Pair(starts.elements(), ends.elements()));
				}
				starts = new IntArrayList();
				ends = new IntArrayList();
				start = s;
				end = e;
				previous = c;
			} else {
				// Overlapping or touching intervals merge: [10,20] then [20,30] becomes [10,30],
				// while [10,20] then [21,30] stays as two segments.
				if(end < s) {
					starts.add(start);
					ends.add(end);
					start = s;
					end = e;
				}
				else{
					end = Math.max(end, e);
				}
			}
		}
		// Flushes the last group; an empty table leaves previous at -1 and stores nothing.
		if(previous >= 0){
			starts.add(start);
			ends.add(end);
			starts.trimToSize();
			ends.trimToSize();
			segment.put(previous, new Pair(starts.elements(), ends.elements()));
		}
		storeSegments(segment);
	}
	
	/**
	 * Applies the same merging as buildFromTable to each chromosome of an existing region map,
	 * assuming its regions are sorted by start.
	 */
	@SuppressWarnings("rawtypes")
	public void fromRegions(RegionMap<?> regions) {
		Map<Integer,Pair<int[],int[]>> segments = new HashMap(50);
		for(int id : regions.chromosomeIds()) {
			regions.regionsOf(id);
			segments.put(id, segmentsOf(regions.regionsOf(id)));
		}
		storeSegments(segments);
	}
	
	private Pair<int[],int[]> segmentsOf(RegionList<?> regions) {
		IntArrayList starts = new IntArrayList(regions.size());
		IntArrayList ends = new IntArrayList(regions.size());
		int start = -1, end = -1;
		
		for(Object o : regions) {
			Region r = (Region)o;
			int s = (int) r.getStart();
			int e = (int) r.getEnd();
			if(start < 0) {
				start = s;
				end = e;
			}
			else if(end < s) {
				starts.add(start);
				ends.add(end);
				start = s;
				end = e;
			}
			else{
				end = Math.max(end, e);
			}
		}
		// An empty list yields empty arrays, and a clipper built from them passes every interval
		// through unchanged.
		if(start >= 0) {
			starts.add(start);
			ends.add(end);
		}
		starts.trimToSize();
		ends.trimToSize();
		return new Pair(starts.elements(), ends.elements());
	}
	
	/**
	 * Appends rather than replaces, so repeated builds accumulate clippers for a chromosome and a
	 * region loses the union of all their segments.
	 */
	private void storeSegments(Map<Integer, Pair<int[], int[]>> segment) {
		for(int id : segment.keySet()) {
			ArrayList<IntervalClipper> subchunks = chunks[id];
			if(subchunks == null) {
				chunks[id] = subchunks = new ArrayList<IntervalClipper>(5);
			}
			subchunks.add(new IntervalClipper(segment.get(id)));
		}
	}
	
	public RegionList<Integer> filterRegions(RegionMap<Integer> regions) {
		RegionCollection<Integer> pruned = SegmentStats.newList();
		for(int id : regions.chromosomeIds()) {
			for(Region<Integer> r : regions.regionsOf(id)) {
				int value = r.getValue();
				// Zero-valued regions are dropped outright and never clipped.
				if(value != 0) {
					Pair<int[], int[]> splits = clipSegments(id, (int)r.getStart(), (int) r.getEnd());
					if(splits.first.length > 0) {
						for(int x = 0; x < splits.first.length; x++) {
							pruned.add(RegionFactory.createIntegerRegion(id, splits.first[x], splits.second[x], value));
						}
					}
				}
			}
		}
		return pruned.build();
	}
	
	/**
	 * Feeds each clipper's output into the next one; once nothing is left, the remaining clippers
	 * are skipped.
	 */
	private Pair<int[], int[]> clipSegments(int chunk, int start, int end){
		int[] starts = {start};
		int[] ends = {end};
		if(chunks[chunk] != null) {
			for(IntervalClipper clip : chunks[chunk]) {
				Pair<int[], int[]> clips = clip.clip(starts, ends);
				if(clips.first.length == 0)
					return clips;
				starts = clips.first;
				ends = clips.second;
			}
		}
		return new Pair(starts, ends);
	}
	
	private static class IntervalClipper{
		private final int[] starts;
		private final int[] ends;
		/**
		 * Only moves forward within one call to clip, so the intervals of a call must be in
		 * ascending start order.
		 */
		private int index;
		
		private IntervalClipper(Pair<int[], int[]> segments) {
			this.starts = segments.first;
			this.ends = segments.second;
			this.index = 0;
		}
		
		// Cuts the stored segments out of the given intervals.
		private Pair<int[], int[]> clip(int[] startSites, int[] endSites) {
			IntArrayList starts = new IntArrayList(2*startSites.length);
			IntArrayList ends = new IntArrayList(2*startSites.length);
			// Resetting lets the stored segments be scanned once per call, which works because the
			// input pieces are ascending and each clip's output stays ascending.
			index = 0;
			for(int d = 0; d<startSites.length; d++) {
				ClipSegment s = nextClip(startSites[d], endSites[d]);
				
				while(s != null) {
					starts.add(s.start);
					ends.add(s.end);
					// A link marks where a stored segment begins, and scanning resumes there for
					// the rest of the same interval. With stored [10,20],[30,40] and input [5,35],
					// the result is [5,10] and [20,30].
					if(s.link >= 0)
						s = nextClip(s.link, endSites[d]);
					else
						s = null;
				}
			}
			starts.trimToSize();
			ends.trimToSize();
			return new Pair(starts.elements(), ends.elements());
		}
		
		// Returns the next part of the interval that lies outside the stored segments, or null if none is left.
		private ClipSegment nextClip(int start, int end) {
			
			// Stored segments ending at or before start cannot overlap this piece or any later
			// one.
			while(index < starts.length && ends[index] <= start) {
				index++;
			}
			
			if(index == starts.length)
				return new ClipSegment(start, end);
			else if(start < starts[index]) {
				// The interval ends before the next stored segment, so it survives whole.
				if(end < starts[index]) {
					return new ClipSegment(start, end);
				}
				else {
					// Keeps the part before the stored segment; the piece ends exactly at the
					// segment start, matching the shared boundaries used when merging.
					ClipSegment segment = new ClipSegment(start, starts[index]);
					segment.link = starts[index];
					return segment;
				}
			}
			else{
				// Start lies inside the stored segment: continue from its end if the interval
				// reaches past it; otherwise nothing remains.
				if(ends[index] < end) {
					return nextClip(ends[index++], end);
				}
				else
					return null;
			}
		}
		
		private static class ClipSegment{
			int start = -1;
			int end = -1;
			/**
			 * -1 means no continuation; otherwise this is the position to resume scanning from.
			 */
			int link = -1;
			
			private ClipSegment(int start, int end) {
				this.start = start;
				this.end = end;
			}
		}
	}
}
