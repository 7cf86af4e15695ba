package bd.nexus.mdbam;

import genome.valregs.RegionFactory;
import genome.model.RegionCollection;
import genome.model.RegionList;
import genome.model.SegmentStats;
import bd.nexus.mdbam.SnpCounter.SnpBinState;

import htsjdk.samtools.SAMRecord;

/**
 * Keeps a queue of SNP bin states, linked through next, and turns them into frequency regions in
 * queue order.
 */
public class RegionCoverage {

//// FIELDS

	/////////// Region entries
	private int[]   positions = null;
	private int 	index = -1;
	private RegionCollection<Double> builder = SegmentStats.newList();
	
	/////////// Internal pointers
	private SnpBinState head = null;
	private SnpBinState tail = null;
	
	// Alternates the reported frequency between f and 1 - f
	private boolean flip = false;

	/**
	 * Resets the scan. Positions must be ascending, because loadRange only ever moves index
	 * forward.
	 */
	void setPositions(int[] pos) {
		this.positions = pos;
		this.index     = 0;
	}
	
	private void emit( int chrPos, SnpBinState bin) {
		
		Double freq = bin.minorFrequency();
		
		// A bin with no frequency adds nothing and leaves flip alone, so the alternation counts
		// emitted regions only.
		if( freq != null ) {
			if( flip ) {
				freq = 1 - freq;
				
			}
			builder.add( RegionFactory.createDoubleRegion(
				chrPos, bin.bin, bin.bin, freq ));
			flip = !flip;
		}
	}
	
	// Flush to the end
	void flush(int chrPos) {
		
		for( SnpBinState bin = head; bin != null;	
				bin = bin.next )
			emit( chrPos, bin );
		
		head = tail = null;
	}
	
	// Flush from the head of the queue to the index position
	void flushBefore(int idx, int chrPos) {
		
		// Stops at the first bin at or past idx, so the queue must hold bins in ascending order;
		// head moves past each emitted bin.
		for( SnpBinState bin = head; bin != null &&
				bin.bin < idx; bin = head = bin.next )
			emit( chrPos, bin );
		
		// An empty queue also clears tail, so the next loadRange starts a new head.
		if( head == null )
			tail = null;
	}
	
	// Queue bin states for the positions within the given range
	void loadRange(int binStart, int binEnd, SnpCounter counter) {
		
		// Positions before binStart are skipped for good and never queued.
		while( index < positions.length && positions[index] < binStart)
			++index;
		
		while( index < positions.length && positions[index] <= binEnd ) {

 	 		SnpBinState bin = counter.createState(positions[index++]);

 	 		if( tail == null )
    			 head = bin;
    		else tail.next = bin;
    		
    		tail = bin;
		}
	}
	
	
	boolean overlapsRead( int startPos, int endPos, SAMRecord rec) {
		
		boolean hasSnps = false;
		
    	for( SnpBinState state = head; state != null; state = state.next ) {
    		// There is no early exit, so countAt runs on every in-range state for this record, not
    		// just the first.
    		if( startPos <= state.bin &&  state.bin <= endPos  && 
    			state.countAt( state.bin, rec))
    			hasSnps = true;
    	}
    	
    	return hasSnps;
	}
	
	// Convert to regions object
	RegionList<Double> getResults() {
		return builder.build();
	}
}
