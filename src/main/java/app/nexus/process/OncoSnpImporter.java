/*
 * Imports OncoSNP results for a sample. It reads either a segment file (.cnvs) or a per-probe file
 * (.ggs) and turns it into stored call, zygosity and note records; .ggs files also yield probe and
 * SNP value tracks. run checks the high-copy threshold, skips the work when saved settings hold
 * the same threshold, and then picks an importer by file extension. Both importers read rows by
 * header name, turn copy numbers into call levels using highCopyThreshold, and finish by reading
 * an optional sibling .qc file for stromal contamination. The .ggs path also joins consecutive
 * equal-valued probes into segments before saving the calls.
 */
package app.nexus.process;

import genome.valregs.GenomicRange;
import genome.valregs.Region;
import genome.valregs.RegionFactory;
import genome.valregs.RegionMap;
import genome.io.RegionMapper;
import genome.model.RegionCollection;
import genome.model.RegionList;
import genome.model.SegmentStats;
import app.bratetix.io.HeaderedTextReader;
import nexus.data.Sample;
import bd.nexus.settings.OncoSnpSettings;
import bd.nexus.settings.ProcessSettings;
import app.nexus.ui.sampledrilldown.CallInfo;
import app.ui.FileDialogs;
import app.ui.InputField;
import app.util.AppException;
import app.util.InvalidRegionException;
import app.util.TextUtil;
import app.util.ValueMapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;

public class OncoSnpImporter extends AbstractProcessStep {

	private static final String CHROMOSOME = "Chromosome";
	private static final String START_POSITION = "StartPosition";
	private static final String END_POSITION = "EndPosition";
	private static final String COPY_NUMBER = "Copy Number";
	private static final String LOH = "LOH";

	private static final String CHR = "Chr";
	private static final String POS = "Pos";
	private static final String LOG_R_RATIO = "Log R Ratio";
	/**
	 * A header spelled with two spaces; importGgs accepts either spelling but needs one of them.
	 */
	private static final String LOG_R_RATIO_SPACED = "Log  R Ratio";
	private static final String B_ALLELE_FREQ = "B Allele Freq";

	/**
	 * An optional column in .cnvs files; when it is absent, the notes carry a null normal-content
	 * value.
	 */
	private static final String NORMAL_CONTENT = "Normal Content %";

	/**
	 * Copy numbers of 4 or more map to call 1 below this value and to 2 at or above it; run
	 * rejects values under 4.
	 */
	private double highCopyThreshold;

	public OncoSnpImporter(double highCopyThreshold) {
		this.highCopyThreshold = highCopyThreshold;
	}

	private boolean isThresholdDifferent(ProcessSettings settings) {
		// True when the threshold differs from the one stored in the sample's settings, which is
		// what makes run import again.
		return highCopyThreshold != (double) settings.getValue(OncoSnpSettings.HIGH_COPY_THRESHOLD_KEY);
	}

	@Override
	public void run(Sample sample, InputField loadProgressField) {
		if (highCopyThreshold < 4)
			throw new AppException("High Copy Threshold value in the OncoSNP settings cannot be less than 4." +
					"\nPlease change the value in the settings.");
		ProcessSettings settings = SettingsLoader.loadSettings(sample);
		Map data = sample.getSettings();
		// With saved settings and an unchanged threshold, the earlier import stands and nothing is
		// reread; with no saved settings, the file is always imported.
		if (settings != null && !isThresholdDifferent(settings))
			return;

		File importedFile = readFile(data);

		String extension = FileDialogs.getExtension(importedFile.getName());
		// The extension match ignores case, so names such as .CNVS or .Ggs are accepted too.
		if ("cnvs".equalsIgnoreCase(extension))
			importCnvs(importedFile, sample);
		else if ("ggs".equalsIgnoreCase(extension))
			importGgs(importedFile, sample);
		else
			throw new AppException("Only .cnvs and .ggs file formats are supported.");
	}

	private void importCnvs(File importedFile, Sample sample) {
		HeaderedTextReader headeredTextReader = new HeaderedTextReader(importedFile);
		// Extra columns are allowed; if any of these five is missing, the import stops before any
		// record is written.
		if (!headeredTextReader.getHeaders()
				.containsAll(Arrays.asList(CHROMOSOME, START_POSITION, END_POSITION, COPY_NUMBER, LOH)))
			throw new AppException("File " + importedFile.getName() + " should contain the following header,\n"
					+ CHROMOSOME + ", " + START_POSITION + ", " + END_POSITION + ", " + COPY_NUMBER + ", " + LOH
					+ ".");
		RegionCollection<Integer> calls = SegmentStats.newList();
		RegionCollection<Integer> zygosity = SegmentStats.newList();
		RegionCollection<CallInfo> callNotes = SegmentStats.newList();
		RegionCollection<CallInfo> zygosityNotes = SegmentStats.newList();
		for (Map<String, String> row : headeredTextReader) {
			// Chromosome cells get a prefix, so a cell holding 7 becomes chr7.
			String chromosome = "chr" + row.get(CHROMOSOME).trim();
			double startPosition = Double.parseDouble(row.get(START_POSITION).trim());
			double endPosition = Double.parseDouble(row.get(END_POSITION).trim());
			// A copy number or LOH cell that is not an integer throws NumberFormatException and
			// stops the whole import.
			int copyNumber = Integer.parseInt(row.get(COPY_NUMBER).trim());
			int loheValue = Integer.parseInt(row.get(LOH).trim());
			String normalCont = null;
			if(row.containsKey(NORMAL_CONTENT)) {
				normalCont = row.get(NORMAL_CONTENT).trim();
			}
			// Rows whose range GenomicRange rejects are dropped without a message, and the other
			// rows still import.
			try {
				GenomicRange range = GenomicRange.create(chromosome, startPosition, endPosition);

				// Copy numbers below 4 become copyNumber - 2 (2→0, 1→-1, 0→-2, 3→1); 4 and above
				// become 1 below highCopyThreshold and 2 at or above it, so with a threshold of 6,
				// 5→1 and 6→2.
				calls.add(
						RegionFactory.createIntegerRegion(range, (copyNumber >= 4) ? (copyNumber < highCopyThreshold) ? 1 : 2 : copyNumber - 2));
				callNotes.add(RegionFactory.createRegion(range, new CallInfo(null, null, normalCont)));
				// Only rows flagged LOH 1 produce zygosity records and notes; any other value
				// leaves a gap.
				if (loheValue == 1) {
					zygosity.add(RegionFactory.createIntegerRegion(range, 1));
					zygosityNotes.add(RegionFactory.createRegion(range, new CallInfo(null, null, normalCont)));
				}
			} catch (InvalidRegionException ignored) {
			}
		}
		sample.saveRecords("calls", calls.build(), RegionMapper.INTEGER_VALUE_TYPE);
		sample.saveRecords("zygosity", zygosity.build(), RegionMapper.INTEGER_VALUE_TYPE);
		sample.saveRecords("call notes", callNotes.build(), CallInfo.mapCodec);
		sample.saveRecords("zygosity notes", zygosityNotes.build(), CallInfo.mapCodec);

		// The QC file shares the input's base name, e.g. s1.cnvs gives s1.qc.
		File qcFile = FileDialogs.changeExtension(importedFile, ".qc");
		importQcFile(sample, qcFile);
	}

	private void importGgs(File importedFile, Sample sample) {
		HeaderedTextReader headeredTextReader = new HeaderedTextReader(importedFile);
		Set<String> headers = headeredTextReader.getHeaders();
		if (!headers.containsAll(Arrays.asList(CHR, POS, B_ALLELE_FREQ, COPY_NUMBER, LOH)))
			throw new AppException("File " + importedFile.getName() + " should contain the following headers,\n" + CHR
					+ ", " + POS + ", , " + B_ALLELE_FREQ + ", " + COPY_NUMBER + ", " + LOH + ".");

		String logRIdentifier;
		// The single-space spelling wins when both log R columns are present.
		if (headers.contains(LOG_R_RATIO)) {
			logRIdentifier = LOG_R_RATIO;
		} else if (headers.contains(LOG_R_RATIO_SPACED)) {
			logRIdentifier = LOG_R_RATIO_SPACED;
		} else
			throw new AppException("File " + importedFile.getName() + " does not contain log r ratio column.");
		RegionCollection<Integer> calls = SegmentStats.newList();
		RegionCollection<Integer> zygosity = SegmentStats.newList();
		RegionCollection<Double> probes = SegmentStats.newList();
		RegionCollection<Double> snps = SegmentStats.newList();
		for (Map<String, String> row : headeredTextReader) {
			String chromosome = "chr" + row.get(CHR).trim();
			double position = Double.parseDouble(row.get(POS).trim());
			String copyNo = row.get(COPY_NUMBER).trim();
			String logRValue = row.get(logRIdentifier).trim();
			String bAllFreq = row.get(B_ALLELE_FREQ).trim();
			String lohValue = row.get(LOH).trim();

			try {
				// Each .ggs row is one probe, so its range starts and ends at the same position.
				GenomicRange range = GenomicRange.create(chromosome, position, position);
				// NaN cells are skipped column by column, so a probe can feed some tracks and not
				// others.
				if (copyNo != null && !("NaN".equalsIgnoreCase(copyNo)))
					calls.add(RegionFactory.createIntegerRegion(range, Integer.parseInt(copyNo)));
				if (lohValue != null && !("NaN".equalsIgnoreCase(lohValue)))
					zygosity.add(RegionFactory.createIntegerRegion(range, Integer.parseInt(lohValue)));
				if (logRValue != null && !("NaN".equalsIgnoreCase(logRValue)))
					probes.add(RegionFactory.createDoubleRegion(range, Double.parseDouble(logRValue)));
				if (bAllFreq != null && !("NaN".equalsIgnoreCase(bAllFreq)))
					snps.add(RegionFactory.createDoubleRegion(range, Double.parseDouble(bAllFreq)));
			} catch (InvalidRegionException ignored) {
			}
		}
		// Raw log R ratios and B allele frequencies are stored unmerged; a write failure is
		// rethrown as AppException carrying only the message.
		try {
			sample.writeDoubles(new RegionMap<Double>(probes.build()), "probes");
			sample.writeDoubles(new RegionMap<Double>(snps.build()), "snps");
		} catch (IOException e) {
			throw new AppException(e.getMessage());
		}
		// Probe calls are first merged into runs and then mapped with the same level rule as
		// importCnvs, so the merge compares raw copy numbers.
		RegionList<Integer> mergedCalls = mergeAdjacentRegions(calls.build(), new ValueMapper<Integer, Integer>() {
			@Override
			public Integer apply(Integer value) {
				return (value >= 4) ? (value < highCopyThreshold) ? 1 : 2 : value - 2;
			}
		});
		sample.saveRecords("calls", mergedCalls, RegionMapper.INTEGER_VALUE_TYPE);
		// The identity mapping keeps each zygosity run's raw LOH value so that the filter below
		// can test it.
		RegionList<Integer> mergedZygosity = mergeAdjacentRegions(zygosity.build(), new ValueMapper<Integer, Integer>() {
			@Override
			public Integer apply(Integer value) {
				return value;
			}
		});
		RegionCollection<Integer> filteredZygosity = SegmentStats.newList();
		for (Region<Integer> zygo : mergedZygosity) {
			// Only LOH runs with value 1 are saved, as in importCnvs, where zygosity records exist
			// only for LOH 1.
			if (zygo.getValue() == 1) {
				filteredZygosity.add(RegionFactory.createIntegerRegion(zygo.getLocation(), 1));
			}
		}
		sample.saveRecords("zygosity", filteredZygosity.build(), RegionMapper.INTEGER_VALUE_TYPE);
		File qcFile = FileDialogs.changeExtension(importedFile, ".qc");
		importQcFile(sample, qcFile);
	}

	// Joins runs of consecutive regions on the same chromosome with the same value and maps each run's value.
	private RegionList<Integer> mergeAdjacentRegions(RegionList<Integer> calls, ValueMapper<Integer, Integer> mapper) {
		RegionCollection<Integer> list = SegmentStats.newList();
		String currentChromosome = null;
		double currentStart = 0;
		double currentEnd = 0;
		Integer currentValue = null;
		for (Region<Integer> call : calls) {
			// The first region opens the first run; the chromosome and the value are null only at
			// that point.
			if (currentChromosome == null) {
				currentChromosome = call.getLocation().getChromosomeName();
				currentStart = call.getLocation().getStart();
				currentEnd = call.getLocation().getEnd();
			}

			if (currentValue == null) {
				currentValue = call.getValue();
				// There is nothing to compare against yet, so the loop moves to the next region.
				continue;
			}

			// The same chromosome and value extend the run to this region's end, taking in any
			// gaps between probes. E.g. chr1 100 (2), chr1 200 (2), chr1 300 (3) gives chr1
			// 100-200 mapped to 0, then chr1 300-300 mapped to 1.
			if (currentChromosome.equalsIgnoreCase(call.getLocation().getChromosomeName())
					&& call.getValue() == currentValue) {
				currentEnd = call.getLocation().getEnd();
			} else {
				// Closes the run that ends before this region; runs that GenomicRange rejects are
				// dropped.
				try {
					list.add(RegionFactory.createRegion(GenomicRange.create(currentChromosome, currentStart, currentEnd),
							mapper.apply(currentValue)));
				} catch (InvalidRegionException ignored) {
				}
				// this call starts the next run
				currentChromosome = call.getLocation().getChromosomeName();
				currentStart = call.getLocation().getStart();
				currentEnd = call.getLocation().getEnd();
				currentValue = call.getValue();
			}
		}

		// Flushes the last open run, which the loop itself never emits.
		try {
			list.add(RegionFactory.createRegion(GenomicRange.create(currentChromosome, currentStart, currentEnd),
					mapper.apply(currentValue)));
		} catch (InvalidRegionException ignored) {
		}

		return list.build();
	}

	private void importQcFile(Sample sample, File qcFile) {
		// The QC file is optional; without it, no contamination value is set.
		if (!qcFile.exists())
			return;

		float stromalCont;

		String[] log = {};
		String[] stromal = {};

		try {
			BufferedReader br = new BufferedReader(new FileReader(qcFile));
			String line;

			while ((line = br.readLine()) != null) {
				// When a prefix appears on more than one line, the last such line wins; each match
				// is also echoed to standard output with commas.
				if (line.startsWith("Stromal Contamination")) {
					stromal = line.split("\t");
					System.out.println(TextUtil.joinArray(line.split("\t"), ","));
				} else if (line.startsWith("Log-likelihood")) {
					log = line.split("\t");
					System.out.println(TextUtil.joinArray(line.split("\t"), ","));
				}
			}
			// Each line must split into exactly a label and two tab-separated values; otherwise no
			// contamination is set.
			if (log.length == 3 && stromal.length == 3) {
				float f = 0f;
				// Takes the stromal value from the column with the higher log-likelihood, e.g. log
				// -10 vs -12 with stromal 0.2 vs 0.3 picks 0.2, stored as 20 percent.
				if (Float.valueOf(log[1].trim()) > Float.valueOf(log[2].trim()))
					f = Float.valueOf(stromal[1].trim());
				else
					f = Float.valueOf(stromal[2].trim());

				stromalCont = f;

				sample.getQcMetrics().setContaminationPercent(stromalCont * 100);
			}
		} catch (IOException e) {
			// Read errors are printed and swallowed, so the call and zygosity records saved
			// earlier remain.
			e.printStackTrace();
		}
	}

}
