/*
 * Splits the per-chromosome regions read by BinLoader into bins of a fixed number of bases. build
 * loads flat start/end pairs from the configured file, then walks each chromosome's pairs in order
 * through one shared BinAccumulator. addRange cuts a full bin each time enough bases accumulate.
 * When the gap to the next region exceeds the target size, or the chromosome's regions run out,
 * flushChunk settles the leftover and drainTo moves the finished bins into that chromosome's list.
 * The result holds one list per chromosome, in the order of genome.getChromosomes().
 */
package bd.nexus.bam;

import app.util.AppException;
import genome.model.ChromosomeInfo;
import genome.model.Genome;

import java.util.ArrayList;
import java.util.Arrays;

class BinBuilder {
	
	//
	// Private Constants
	//
	
	private static final Region[] EMPTY_BINS = new Region[0];
	
	
	//
	// Public Methods
	//
	
	BinBuilder(final Genome genome, final BinConfig config) {
		// The chromosome order fixed here is the index used both for loading and for the output
		// groups.
		chromosomes = genome.getChromosomes();
		this.config = config;
	}
	
	
	public BinGroups build() {
		final BinLoader binLoader = collectBins();
		return buildBins(binLoader);
	}
	
	
	//
	// Private Methods
	//
	
	private BinLoader collectBins() {
		final BinLoader bins = new BinLoader(chromosomes.length);
		bins.load(chromosomes, config.getPath());
		return bins;
	}
	
	
	private BinGroups buildBins(final BinLoader regionsByPosn) {
		final int CLOSE_THRESHOLD = config.getTargetSize();
		final BinAccumulator builder = new BinAccumulator();
		final ArrayList<ArrayList<Bin>> groups =
				new ArrayList<>(chromosomes.length);
		for (int i = 0; i < chromosomes.length; ++i) {
			final ArrayList<Bin> mainGroup = new ArrayList<>();
			final int[] chrRegions = regionsByPosn.getBins(i);
			if (chrRegions != null) {
				// Because this starts at 0, a region starting at 0 or below fails the order check,
				// so positions are treated as 1-based.
				int lastEnd = 0;
				for (int regionIdx = 0; regionIdx < chrRegions.length;
				     regionIdx += 2) {
					final int start = chrRegions[regionIdx];
					final int end = chrRegions[regionIdx + 1];
					// Regions must strictly increase: a start at or before the previous end
					// throws, while a start one past it (end 100, start 101) is accepted.
					if (lastEnd >= start) {
						throw new AppException(
								"Binnable regions overlap / out-of-order");
					}
					lastEnd = end;
					builder.addRange(start, end);
					final boolean shouldFlush;
					if (regionIdx + 2 < chrRegions.length) {
						final int nextStart = chrRegions[regionIdx + 2];
						// Counts the bases strictly between the regions: end 100 and next start
						// 150 give 49, and the chunk closes only when this exceeds the target
						// size.
						final int gap = nextStart - end - 1;
						shouldFlush = gap > CLOSE_THRESHOLD;
					} else {
						// The last region always closes the chunk, so the shared accumulator is
						// empty before the next chromosome starts.
						shouldFlush = true;
					}
					if (shouldFlush) {
						builder.flushChunk();
						builder.drainTo(mainGroup);
					}
				}
			}
			groups.add(mainGroup);
		}
		return new BinGroups(groups);
	}
	
	
	//
	// Inner Classes
	//
	
	private class BinAccumulator {
		private BinAccumulator() {
			maxBinLength = config.getHighThreshold();
			binSize = config.getBinSize();
			minBinLength = config.getLowThreshold();
			paramCount = config.getParamTypes().length;
		}
		
		/**
		 * Emits a bin each time the running length reaches binSize. For example, with binSize 100,
		 * 30 bases pending and range 1..150, it takes 1..70 to complete a bin and leaves 71..150
		 * (80 bases) pending.
		 */
		private void addRange(final int start, final int end) {
			int remaining = end - start + 1;
			int position = start;
			while (remaining > 0) {
				if (currentLength + remaining >= binSize) {
					final int take = binSize - currentLength;
					currentBins.add(new Region(position, position + take - 1));
					position += take;
					remaining -= take;
					finishedChunks.add(
							new Bin(currentBins.toArray(EMPTY_BINS),
							        paramCount));
					currentBins.clear();
					currentLength = 0;
				} else {
					currentBins.add(new Region(position, end));
					currentLength += remaining;
					remaining = 0;
				}
			}
		}
		
		/**
		 * Settles the pending regions at a chunk boundary; a pending length of at least
		 * minBinLength becomes a bin by itself.
		 */
		private void flushChunk() {
			if (!currentBins.isEmpty()) {
				if (currentLength >= minBinLength) {
					finishedChunks.add(
							new Bin(currentBins.toArray(EMPTY_BINS), paramCount));
				} else {
					// Too short for a bin of its own: merge into the previous bin, capped at the maximum length
					if (!finishedChunks.isEmpty() && maxBinLength > binSize) {
						final int lastChunk = finishedChunks.size() - 1;
						final Region[] regions =
								finishedChunks.get(lastChunk).getRegions();
						// Prepends the previous bin's regions so the combined list stays in
						// position order.
						currentBins.addAll(0, Arrays.asList(regions));
						currentLength = 0;
						int i = 0;
						// Keeps regions from the front until their total reaches maxBinLength; any
						// later regions are dropped.
						while (currentLength < maxBinLength && i < currentBins.size()) {
							final Region bin = currentBins.get(i);
							currentLength += bin.getEnd() - bin.getStart() + 1;
							++i;
						}
						if (i < currentBins.size()) {
							currentBins.subList(i, currentBins.size()).clear();
						}
						// When the last kept region overshoots, its end is pulled back by the
						// excess: with maxBinLength 180 and kept lengths 100 and 90, the total of
						// 190 trims 10 bases off the second.
						if (currentLength > maxBinLength) {
							final Region bin = currentBins.get(i - 1);
							final int start = bin.getStart();
							int end = bin.getEnd() - (currentLength - maxBinLength);
							if (end < start) {
								throw new IllegalStateException("end < start");
							}
							currentBins.set(i - 1, new Region(start, end));
						}
						// The merged bin replaces the previous one rather than being appended.
						finishedChunks.set(lastChunk,
						                   new Bin(currentBins.toArray(EMPTY_BINS), paramCount));
					}
				}
				// Pending state is reset in every case, so a short leftover with no previous bin,
				// or with maxBinLength not above binSize, ends up in no bin.
				currentBins.clear();
				currentLength = 0;
			}
		}
		
		/**
		 * Moves the bins finished so far, in order, into binGroup and empties the list for the
		 * next chunk.
		 */
		private void drainTo(final ArrayList<Bin> binGroup) {
			binGroup.addAll(finishedChunks);
			finishedChunks.clear();
		}
		
		private final int maxBinLength;
		private final int binSize;
		private final int minBinLength;
		private final int paramCount;
		
		/**
		 * Completed bins of the current chunk, waiting for drainTo.
		 */
		private final ArrayList<Bin> finishedChunks = new ArrayList<>();
		/**
		 * Regions of the bin still being filled.
		 */
		private final ArrayList<Region> currentBins = new ArrayList<>();
		/**
		 * Total inclusive bases in currentBins.
		 */
		private int currentLength = 0;
	}
	
	private final ChromosomeInfo[] chromosomes;
	private final BinConfig config;
}
