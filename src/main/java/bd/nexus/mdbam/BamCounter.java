/*
 * Counts the reads of a BAM file and feeds each one to a set of coverage sinks, then returns the
 * totals as a summary. A count runs in order: every sink gets its regions from the build source,
 * the file is opened, every sink is told the header's sort order, and each record is then tallied
 * and offered to the sinks. At the end each sink writes its own accepted count into the summary.
 * Read failures and memory or stack exhaustion come back as an AppException with a readable
 * message.
 */
package bd.nexus.mdbam;

import genome.model.ChromosomeInfo;
import nexus.data.BuildSource;
import app.ui.InputField;
import app.util.AppException;

import htsjdk.samtools.SAMException;
import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;
import htsjdk.samtools.ValidationStringency;

import java.io.IOException;
import java.nio.file.Path;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BamCounter {

	/**
	 * Varargs array taken as given by the constructor; the per-sink counters in countReads are
	 * indexed in the same order.
	 */
	private final CoverageSink[] sinks;

	public BamCounter(CoverageSink... sinks) {
		this.sinks = sinks;
	}

	/**
	 * Takes the stringency from a system property if set. valueOf is case-sensitive, so "LENIENT"
	 * is used but "lenient" logs a fine-level message and the default stays.
	 */
	private static ValidationStringency readValidationStringency(ValidationStringency def) {
		String propName = "bam.validation.stringency";
		ValidationStringency stringency = def;
		String strVal = System.getProperty(propName);
		if (strVal != null) {
			try {
				stringency = ValidationStringency.valueOf(strVal);
			} catch (IllegalArgumentException ex) {
				String msg = "Reading BAM file: unrecognized value (" + strVal + ") for system property '" + propName +
						"': defaulting to validation stringency " + stringency;
				Logger.getLogger(BamCounter.class.getName()).fine(msg);
			}
		}
		return stringency;
	}

	/**
	 * Walks to the innermost cause. For an OutOfMemoryError with no cause this gives "Corrupted
	 * BAM file (resulted in OutOfMemoryError)"; an IOException root shows its own message.
	 */
	private static String describeFailure(Throwable ex) {
		Throwable root = ex;
		while (root.getCause() != null) {
			root = root.getCause();
		}

		String cause = root instanceof IOException ? root.getMessage() :
				"resulted in " + root.getClass().getSimpleName();
		return "Corrupted BAM file (" + cause + ")";
	}

	public ReadCountSummary count(BuildSource bamSource, Path path, InputField progress) {

		// Sinks must have their regions before any record reaches accept.
		for (CoverageSink sink : sinks) {
			sink.initRegions(bamSource);
		}

		try {
			ChromosomeInfo[] chromosomes = bamSource.getChromosomes();
			return countReads(path, chromosomes, progress);
		} catch (OutOfMemoryError | StackOverflowError ex) {
			Logger.getLogger(getClass().getPackage().toString()).log(Level.INFO, "Corrupted file: " + path, ex);
			throw new AppException(describeFailure(ex));
		} catch (IOException | SAMException ex) {
			String message = "Unable to read BAM file (" + path + "): " + ex.getMessage();
			Logger.getLogger(getClass().getPackage().getName()).log(Level.INFO, message);
			throw new AppException(message);
		}
	}

	private ReadCountSummary countReads(Path path, ChromosomeInfo[] chromosomes, InputField progress)
			throws IOException {
		ReadStats readStats = new ReadStats();
		long[] sinkCounts = new long[sinks.length];

		ValidationStringency stringency = readValidationStringency(ValidationStringency.SILENT);
		try (SamReader reader = SamReaderFactory.makeDefault()
				.validationStringency(stringency)
				.open(path.toFile())) {
			SAMFileHeader header = reader.getFileHeader();
			SAMFileHeader.SortOrder sortOrder = header.getSortOrder();

			for (CoverageSink sink : sinks) {
				sink.open(sortOrder);
			}

			// Maps each header sequence index to an index in the build's chromosome array.
			int[] translations = BamHeaders.mapChromosomes(chromosomes, header.getSequenceDictionary());

			for (SAMRecord record : reader) {
				readStats.countTotal();

				if (!record.getReadUnmappedFlag()) {
					readStats.countMapped();
				}

				if (BuildSource.MITOCHONDRIAL_NAMES.contains(record.getReferenceName())) {
					readStats.countMitochondrial();
				}

				int decodedId = record.getReferenceIndex();
				// Unaligned records have no header index, so they get NO_INDEX and translations is
				// not read.
				int idx = decodedId == SAMRecord.NO_ALIGNMENT_REFERENCE_INDEX ? BamHeaders.NO_INDEX : translations[decodedId];

				boolean usable = readStats.tally(record, decodedId, idx);

				for (int i = 0; i < sinks.length; ++i) {
					// A finished sink still sees usable records; only unusable ones are skipped
					// for it.
					if (sinks[i].isFinished() && !usable) {
						continue;
					}
					if (sinks[i].accept(record, idx)) {
						++sinkCounts[i];
					}
				}

				// countTotal has already run, so this fires at exactly 1,000,000, 2,000,000 and so
				// on.
				if (readStats.getTotalReads() % 1_000_000 == 0) {
					progress.setText("Processed " + readStats.toSummary() + " BAM reads");
				}
			}
		}

		readStats.printReport(System.out);

		ReadCountSummary acc = new ReadCountSummary();
		acc.totalReads = readStats.getTotalReads();
		acc.usableReads = readStats.getUsableReads();
		acc.mappedReads = readStats.getMappedReads();
		acc.mitochondrialReads = readStats.getMitochondrialReads();

		for (int i = 0; i < sinks.length; ++i) {
			// Each sink records its own accepted count into the shared summary.
			sinks[i].setPosition(acc, sinkCounts[i]);
		}

		return acc;
	}
}
