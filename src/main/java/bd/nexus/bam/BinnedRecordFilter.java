/*
 * Counts read coverage into bins. For each chromosome group, the regions of the group's Bins are
 * flattened into one sorted array alongside their ends. accept binary-searches those ends for the
 * first region a record's alignment reaches, then adds the overlap length to that region and to
 * each following one until a region no longer overlaps. accept returns whether any region was hit.
 */
package bd.nexus.bam;

import nexus.data.BuildSource;

import htsjdk.samtools.SAMRecord;

import java.util.ArrayList;

class BinnedRecordFilter extends DepthCollector {
	BinnedRecordFilter(final BuildSource chrInfo, final BinGroups bins,
	                   final SystematicCorrector sysCorr) {
		super(chrInfo, bins, sysCorr);
		final int nChr = bins.getGroups().size();
		binIndexes = new ArrayList<>(nChr);
		for (final ArrayList<Bin> chrBins : bins.getGroups()) {
			binIndexes.add(new BinIndex(chrBins));
		}
	}
	
	
	@Override
	public boolean accept(final SAMRecord samrec, int chrIdx) {
		final int minRead = samrec.getAlignmentStart();
		final int maxRead = samrec.getAlignmentEnd();
		return binIndexes.get(chrIdx).markOverlaps(minRead, maxRead);
	}
	
	
	private class BinIndex {
		private final int totalBins;
		// Holds each bin's end position, in order, for the binary search
		private final int[] binStarts;
		private final Region[] bins;
		
		/**
		 * Rejects any region that does not start after the previous end; since lastEnd starts at
		 * 0, a region starting at 0 or below also fails.
		 */
		private BinIndex(final ArrayList<Bin> chrBins) {
			int n = 0;
			for (final Bin mainChunk : chrBins) {
				n += mainChunk.getRegions().length;
			}
			totalBins = n;
			binStarts = new int[totalBins];
			bins = new Region[totalBins];
			int binIdx = 0;
			int lastEnd = 0;
			for (final Bin chunk : chrBins) {
				for (final Region bin : chunk.getRegions()) {
					final int start = bin.getStart();
					final int end = bin.getEnd();
					if (start <= lastEnd) {
						throw new IllegalStateException(
								"Bins are not properly sorted by position.");
					}
					binStarts[binIdx] = lastEnd = end;
					bins[binIdx++] = bin;
				}
			}
		}
		
		/**
		 * Overlap is counted in inclusive bases: region 101..200 and read 150..260 give 200 - 150
		 * + 1 = 51. The walk stops at the first region without overlap, relying on the sorted
		 * order.
		 */
		boolean markOverlaps(final int minRead, final int maxRead) {
			boolean isRecordUsed = false;
			int binIdx = findFirstBin(minRead);
			if (binIdx != NO_BIN) {
				while (binIdx < totalBins) {
					final Region bin = bins[binIdx];
					final int overlap =
							Math.min(bin.getEnd(), maxRead) -
							Math.max(bin.getStart(), minRead) + 1;
					if (overlap <= 0) break;
					bin.addCount(overlap);
					isRecordUsed = true;
					++binIdx;
				}
			}
			return isRecordUsed;
		}
		
		/**
		 * Finds the smallest k with binStarts[k] >= minRead, or NO_BIN when every end is below
		 * minRead. For ends 100, 200, 300 and minRead 150, the first probe k = 1 succeeds because
		 * binStarts[0] is below 150.
		 */
		private int findFirstBin(final int minRead) {
			int result = NO_BIN;
			int i = 0;
			int j = totalBins;
			while (result == NO_BIN && j - i > 0) {
				final int k = (i + j) / 2;
				if (binStarts[k] < minRead) {
					i = k + 1;
				} else if (k > 0 && binStarts[k - 1] >= minRead) {
					j = k;
				} else {
					result = k;
				}
			}
			return result;
		}
	}
	
	
	private final int NO_BIN = -1;
	private final ArrayList<BinIndex> binIndexes;
}
