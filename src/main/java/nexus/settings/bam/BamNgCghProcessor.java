/*
 * Turns a matched sample/reference BAM pair into a genome-wide series of log2 copy-number ratios.
 * Each window spans a fixed number of non-duplicate reference reads, and the value is the log2 of
 * the sample's read count over the reference's read count in that span. calculateBafs indexes both
 * files and builds one WindowTask per recognised chromosome from the reference header. It runs the
 * tasks through ParallelRunner and then shifts every value so the median becomes zero. The tasks
 * open their own readers from the file fields that calculateBafs sets first.
 */
package nexus.settings.bam;

import genome.model.RegionCollection;
import genome.model.RegionList;
import genome.model.SegmentStats;
import genome.valregs.GenomicRange;
import genome.valregs.Region;
import genome.valregs.RegionFactory;
import app.ui.InputField;
import app.util.AppException;
import app.util.ArrayStats;
import bd.nexus.threading.ParallelRunner;
import nexus.io.probeloader.ProbeLoader;

import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMRecordIterator;
import htsjdk.samtools.SAMSequenceDictionary;
import htsjdk.samtools.SAMSequenceRecord;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;
import htsjdk.samtools.ValidationStringency;

import java.io.File;
import java.io.IOException;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.ArrayUtils;

public class BamNgCghProcessor extends AbstractBamProcessor {
	/**
	 * Divisor that turns a natural log into a log2 ratio.
	 */
	private static final double LN_2 = Math.log(2);
	/**
	 * Used for windows where the sample has no reads, since log2 of zero is undefined.
	 */
	private static final double NO_COUNT_LOG_RATIO = -5.0;
	/**
	 * Number of aligned reads per CN data point.
	 */
	private final int readsPerPoint;
	/**
	 * Sample BAM file
	 */
	private File sampleFile;
	/**
	 * Reference BAM file
	 */
	private File referenceFile;
	
	BamNgCghProcessor(int readsPerPoint) {
		this.readsPerPoint = readsPerPoint;
	}

	@Override
	public boolean isSameKind(ProbeLoader loader) {
		// True only when the other loader is also this type and requiresReprocess finds both have
		// the same readsPerPoint.
		return super.isSameKind(loader) && loader instanceof BamNgCghProcessor && requiresReprocess((BamNgCghProcessor)loader);
	}

	@Override
	public boolean requiresReprocess(AbstractBamProcessor other) {
		return other instanceof BamNgCghProcessor && readsPerPoint == ((BamNgCghProcessor)other).readsPerPoint;
	}

	@Override
	protected RegionList<Double> calculateBafs(File sampleFile, File referenceFile, final InputField progress) {
		// Each WindowTask reads these fields when it opens its readers, so they must be set before
		// the tasks run.
		this.sampleFile = sampleFile;
		this.referenceFile = referenceFile;
		if (referenceFile == null) {
			throw new IllegalArgumentException("ngCGH processing requires a reference file. No file given."); 
		}
		
		new BamIndexer(progress).indexFiles(sampleFile, referenceFile);
		// An editable progress field is taken as a cancel signal, both here and inside each task's
		// loop.
		if (progress.isEditable()) {
			throw new AppException("Processing cancelled");
		}
		
		progress.setText("Performing ngCGH Conversion");
		
		// Create and sort by length
		final Queue<WindowTask> tasks = new PriorityQueue<WindowTask>();
		try (
				SamReader referenceReader = SamReaderFactory.makeDefault().validationStringency(ValidationStringency.SILENT).open(referenceFile);
				) {
			SAMSequenceDictionary dict = referenceReader.getFileHeader().getSequenceDictionary();
			for (SAMSequenceRecord seq : dict.getSequences()) {
				String chromosomeName = seq.getSequenceName();
				int chromosomeIndex = GenomicRange.indexOfChromosome(chromosomeName);
				// Sequences whose names indexOfChromosome does not recognise (it returns -1) get
				// no task.
				if (chromosomeIndex != -1) {
					tasks.add(new WindowTask(chromosomeName, seq.getSequenceLength(), chromosomeIndex));
				}
			}
		} catch (IOException e) {
			throw new AppException(e, "Unable to open reference BAM file");
		}
		RegionList<Double> series = ParallelRunner.builder(tasks)
				.withListener(progress)
				.withLimit(100_000)
				.withScale(2)
				.build()
				.execute(false);
		
		// Center the log ratios on their median
		double refMedian = ArrayStats.median(SegmentStats.toValues(series));
		RegionCollection bafs = SegmentStats.newListWithCapacity(series.size());
		for (Region r : series) {
			bafs.add(RegionFactory.createDoubleRegion(r.getRange(), (double)r.getValue() - refMedian));
		}
		return bafs.build();
	}
	
	/** Processes the two BAMs for a single chromosome */
	private class WindowTask implements Callable<RegionList<Double>>, Comparable<WindowTask> {
		private final String chromosomeName;
		private final int length;
		private final int chromosomeIndex;
		
		WindowTask(String chromosomeName, int length, int chromosomeIndex) {
			this.chromosomeName = chromosomeName;
			this.length = length;
			this.chromosomeIndex = chromosomeIndex;
		}
		
		/**
		 * Skips reads flagged as duplicates and returns null once the iterator is exhausted, which
		 * ends the window loops.
		 */
		private SAMRecord firstNonDuplicate(SAMRecordIterator itr) {
			SAMRecord rec = null;
			while (itr.hasNext()) {
				SAMRecord next = itr.next();
				if (!next.getDuplicateReadFlag()) {
					rec = next;
					break;
				}
			}
			return rec;
		}
		
		@Override
		public RegionList<Double> call() throws Exception {
			// Stays the empty series if either query returns null or the run is cancelled, so
			// partial results are never returned.
			RegionList<Double> result = SegmentStats.emptySeries;
			try (
					SamReader referenceReader = SamReaderFactory.makeDefault().validationStringency(ValidationStringency.SILENT)
							.enable(SamReaderFactory.Option.CACHE_FILE_BASED_INDEXES)
							.open(referenceFile);
					SamReader sampleReader = SamReaderFactory.makeDefault().validationStringency(ValidationStringency.SILENT)
							.enable(SamReaderFactory.Option.CACHE_FILE_BASED_INDEXES)
							.open(sampleFile);
					) {
				
				SAMRecordIterator refItr, itr;
				try {
					refItr = referenceReader.queryOverlapping(chromosomeName, 0, length);
				} catch (RuntimeException e) {
					throw new AppException(".bai file is corrupted. Please reindex and try again. " + e.toString());
				}
				try {
					itr = sampleReader.queryOverlapping(chromosomeName, 0, length);
				} catch (RuntimeException e) {
					throw new AppException(".bai file is corrupted. Please reindex and try again. " + e.toString());
				}
				
				if (refItr != null && itr != null) {
					// Intialize outer loop over each window of reference
					try {
						SAMRecord refRecord = firstNonDuplicate(refItr);
						SAMRecord record = firstNonDuplicate(itr);
						RegionCollection points = SegmentStats.newListWithCapacity(1000);
						while (refRecord != null && !progressReporter.isEditable()) {
							// Inner loop to count the number of reads in the window
							// First position
							int windowL = refRecord.getAlignmentStart();
							// With readsPerPoint 1000, the window opens at the first read's start
							// and closes at the 1000th read's start. If the reference runs out
							// first, that trailing partial window adds no point.
							int refCount = 1;
							while (refCount < readsPerPoint) {
								refRecord = firstNonDuplicate(refItr);
								if (refRecord == null) {
									break;
								}
								refCount++;
							}
							
							// Once we reach the desired number of reads, we stop searching, but we
							// include the following reads that start at the same position.
							if (refRecord != null) {
								// End position
								int windowR = refRecord.getAlignmentStart();
								refRecord = firstNonDuplicate(refItr);
								// Extra reads that start at windowR join the window, so refCount
								// can go past readsPerPoint. The first read past windowR is kept
								// as the start of the next window.
								while (refRecord != null && refRecord.getAlignmentStart() <= windowR) {
									refRecord = firstNonDuplicate(refItr);
									refCount++;
								}
								
								// Loop over sample reads until we are past the window
								int sampleCount = 0;
								// Both iterators advance in step by start position. Sample reads
								// before windowL are used up uncounted, and the first read past
								// windowR is kept for the next window.
								while (record != null) {
									int start = record.getAlignmentStart();
									
									if (start > windowR) {
										break;
									}
									if (start >= windowL) {
										sampleCount++;
									}
									
									record = firstNonDuplicate(itr);
								}
								
								// For example, 500 sample reads against 1000 reference reads gives
								// log2(0.5) = -1.
								double sampleRatio = (sampleCount == 0 ? NO_COUNT_LOG_RATIO : Math.log(sampleCount/(double)refCount)/LN_2);
								
								points.add(RegionFactory.createDoubleRegion(chromosomeIndex, windowL, windowR, sampleRatio));
							}
						}
						if (!progressReporter.isEditable()) {
							result = points.build();
						}
					} finally {
						refItr.close();
						itr.close();
					}
				}
			}
			return result;
		}

		@Override
		public int compareTo(WindowTask other) {
			// Reversed length difference, so a PriorityQueue gives the longest chromosome first.
			return other.length - this.length;
		}
	}
}
