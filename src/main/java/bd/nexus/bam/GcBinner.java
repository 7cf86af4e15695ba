package bd.nexus.bam;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Gathers GC-content statistics per region. Works by sorting the start and end
 * indices of the regions we're interested in, then scanning through the chunk
 * across the boundaries while tracking which regions are currently open.
 */
class GcBinner implements ChunkVisitor {
	/**
	 * Only probe parameters get a slot; each keeps its position in the original parameter array.
	 */
	private final ParamSlot[] slots;
	private final ArrayList<RegionAccumulator.EdgePoint> edges = new ArrayList<RegionAccumulator.EdgePoint>();
	private final ArrayList<RegionAccumulator.EdgePoint> group = new ArrayList<RegionAccumulator.EdgePoint>();
	private final ArrayList<RegionAccumulator> active = new ArrayList<RegionAccumulator>();
	private final BinCounter counter = new BinCounter();
	
	GcBinner(Word[] parameters) {
		ArrayList<ParamSlot> slotsList = new ArrayList<ParamSlot>(parameters.length);
		for (int index = 0; index < parameters.length; index++) {
			Word parameter = parameters[index];
			if (parameter.isProbe()) {
				slotsList.add(new ParamSlot(parameter, index));
			}
		}
		this.slots = slotsList.toArray(ParamSlot.EMPTY);
	}

	@Override
	public boolean hasMore() {
		return slots.length > 0;
	}
	
	@Override
	public void handleChunk(ArrayList<Bin> bins, byte[] eventData) {
		// We reset everything
		collectEdges(bins, eventData.length);	
		sweep(eventData);
	}
	
	private void collectEdges(ArrayList<Bin> bins, int chunkSize) {
		edges.clear();
		edges.ensureCapacity(2 * bins.size()); // each region has a start and an end
		// We add edges for each bin and each slot, then sort 
		for (Bin bin : bins) {
			for (ParamSlot slot : slots) {
				RegionAccumulator region = new RegionAccumulator(bin, slot.index, slot.paramType, chunkSize);
				edges.add(region.start);
				edges.add(region.end);
			}
		}
		// Sorting by position lets the sweep treat all edges sharing a position as one group.
		Collections.sort(edges);
	}
	
	/*
	 * Sweeps through a sorted list of boundary markers to gather
	 * GC content statistics.
	 */
	private void sweep(byte[] eventData) {
		final int N = edges.size();
		group.clear();
		active.clear();
		
		// With no edges (no bins or no slots) this get(0) throws IndexOutOfBoundsException.
		int leftIndex = edges.get(0).position;
		
		// Add regions which start at the first boundary
		int i;
		for (i = 0; i < N && edges.get(i).position == leftIndex; i++) {
			RegionAccumulator.EdgePoint edge = edges.get(i);
			if (edge.isStart) {
				active.add(edge.getOwner());
			} else {
				throw new IllegalStateException("First GC-content boundaries should all be 'start' boundaries");
			}
		}
		// At least two distinct positions are needed, or no stretch exists to count.
		if (i >= N) {
			throw new IllegalStateException("All GC-content boundaries have same index (" + i + " >= " + N + ")");
		}
		
		// Now we add the counts of each stretch of event data to every
		// region which covers it. 
		while (i < N) {
			group.clear();
			
			// Gather the group of edges on the boundary.
			int rightIndex = edges.get(i).position;
			// Positions are strictly increasing after the sort, so each stretch has positive
			// length.
			if (rightIndex <= leftIndex) {
				throw new IllegalStateException("rightIndex <= leftIndex");
			}
			while (i < N && edges.get(i).position == rightIndex) {
				group.add(edges.get(i));
				i++;
			}
			
			// Count how many GC bases in our area. 
			if (!active.isEmpty()) {
				// The range is half-open: for edges at 0, 10 and 25, this counts bytes 0..9, then
				// 10..24.
				counter.count(eventData, leftIndex, rightIndex);
				for (RegionAccumulator region : active) {
					region.accumulate(counter.gcCount, counter.nCount);
				}
			}
			
			// Now we re-calculate the list of regions we're in. 
			for (RegionAccumulator.EdgePoint edge : group) {
				RegionAccumulator region = edge.getOwner();
				if (edge.isStart) {
					active.add(region);
				} else {
					region.finish();
					active.remove(region);
				}
			}
			
			leftIndex = rightIndex;
			
		}
		// Every start edge must be matched by an end edge.
		if (!active.isEmpty()) {
			throw new IllegalStateException("GC-content bins remain after last boundary");
		}
	}

	private static class BinCounter {
		private int gcCount = 0;
		private int nCount = 0;
				
		void count(byte[] cd, int start, int end) {
			// The counter is reused for every stretch, so both totals start again at zero.
			gcCount = 0;
			nCount = 0;
			for (int i = start; i < end; i++) {
				switch(cd[i]) {
				case 'C':
				case 'G':
				case 'c':
				case 'g':
					gcCount++;
					break;
				case 'N':
				case 'n':
					nCount++;
					break;
				default: // No default action for regular T/A or gaps
				}
			}
		}
	}
	
}
