/*
 * Splits Illumina final-report text files into per-sample tab-delimited files: a Log R Ratio file
 * and, when the report has a B Allele Freq column, a second file with B Allele Freq and GC Score
 * if present. load reads each sample's config map, groups the sample descriptors by source report
 * path, then calls parseSampleFile once per report with its own slice of the progress bar.
 * parseSampleFile streams the report's rows and opens a SampleWriter per sample block. Rows are
 * placed either through a probe mapping or through the report's own Chr and Position columns.
 */
package app.nexus.process;

import app.framework.SilentException;
import app.io.DelimitedReader;
import app.io.DelimitedWriter;
import app.bratetix.FileSpec;
import app.ui.ApplicationUi;
import app.ui.InputField;
import app.ui.NullTaskMonitor;
import app.ui.SubProgress;
import app.util.AppException;
import app.util.FileParseException;
import app.util.Numbers;
import app.util.Pair;
import app.util.TextUtil;
import genome.valregs.GenomicRange;
import bd.nexus.data.organsim.ProbeMappingRegistry;
import nexus.data.Project;
import nexus.data.Sample;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class IlluminaSampleLoader {
	private static final String FILE_SAMPLE_NAME="File Sample Name";
	private static final String FILE_SAMPLE_ID="File Sample ID";
	private static final String MATCHED_FILE_SAMPLE_NAME="Matched File Sample Name";
	private static final String MATCHED_FILE_SAMPLE_ID="Matched File Sample ID";
	private static final String CHR="Chr";
	private static final String POSITION="Position";
	private static final String LOG_R_RATIO="Log R Ratio";
	private static final int BUFFER_SIZE = 64*1024;
	/**
	 * Null until loadProbes finds a "Probe Type" setting; when non-null, rows are located by their
	 * SNP Name through this map instead of the Chr and Position columns.
	 */
	private Map<String, GenomicRange> probes;

	/**
	 * Exactly one of the two keys must be present; both or neither is a config error, so the
	 * result also validates the map.
	 */
	private static boolean usesSampleId(Map<String, String> fileMap) {
		if (fileMap.containsKey(FILE_SAMPLE_NAME) && fileMap.containsKey(FILE_SAMPLE_ID)) {
			throw new AppException("Both File Sample Name and File Sample ID appear in the config file, but only one should");
		} else if (fileMap.containsKey(FILE_SAMPLE_NAME)) {
			return false;
		} else if (fileMap.containsKey(FILE_SAMPLE_ID)) {
			return true;
		} else {
			throw new AppException("Either File Sample Name or File Sample ID must appear in the config file");
		}
	}

	/**
	 * True only when the matched key that fits the chosen ID mode has a non-empty value; it throws
	 * like usesSampleId when the mode itself is invalid.
	 */
	public static boolean hasMatchedSample(Map<String, String> fileMap) {
		String matchedFileSampleName = fileMap.get(usesSampleId(fileMap) ? MATCHED_FILE_SAMPLE_ID : MATCHED_FILE_SAMPLE_NAME);
		return (matchedFileSampleName != null && matchedFileSampleName.length() != 0);
	}

	/**
	 * Loads the registry's mappings only when collectUnloaded reports this type as not yet loaded,
	 * then resets the shared progress bar to zero before file parsing reuses it.
	 */
	private void loadProbes(Sample ds, final InputField progress) {
		String type = ds.getSettings().get("Probe Type");
		if (type != null) {
			ProbeMappingRegistry registry = ds.getReference().getProbeMappings();
			if (registry.collectUnloaded(Collections.singletonList(type))) {
				registry.loadProbeMappings(progress);
				progress.setValue(0.0);
			}
			probes = registry.getMapping(type).getMapping();
		}
	}

	/**
	 * Collects output writers for one report sample; each row is written to every writer in the
	 * list, so one report sample can feed several project samples.
	 */
	private static class SampleWriter {
		private HashSet<Sample> samples;
		private List<DelimitedWriter> rawWriters=Collections.emptyList();
		private List<DelimitedWriter> matchedWriters=Collections.emptyList();
		private boolean hasGcScore;
		private StringBuilder line;

		private SampleWriter() {}
		
		/**
		 * Each pair's first file receives Log R Ratio rows and the second, only when hasMatched is
		 * true, receives B Allele Freq rows.
		 */
		private SampleWriter(List<Pair<File, File>> files, boolean hasMatched, boolean hasGcScore) {
			samples = new HashSet<>();
			this.hasGcScore = hasGcScore;
			rawWriters = new ArrayList<>(files.size());
			if (hasMatched) {
				matchedWriters = new ArrayList<>(files.size());
			} else {
				matchedWriters = Collections.emptyList();
			}
			for(Pair<File, File> p: files) {
				// Matched outputs are skipped here so progress is reported only to the project
				// samples that own the raw file, found by the output file's parent directory name.
				if (!p.first.getPath().endsWith("matched_raw.txt")) {
					String sampleName = p.first.getParentFile().getName();
					samples.add(Project.getCurrent().getSampleByName(sampleName));
				}
				DelimitedWriter w = new DelimitedWriter(p.first, BUFFER_SIZE);
				w.writeHeader(new String[] {"Chromosome", "Start", "End", "Value"});
				rawWriters.add(w);
				if (hasMatched) {
					w = new DelimitedWriter(p.second, BUFFER_SIZE);
					if (this.hasGcScore) {
						w.writeHeader(new String[] {"Chromosome", "Start", "End", "B Allele Freq", "GC Score"});
					} else {
						w.writeHeader(new String[] {"Chromosome", "Start", "End", "B Allele Freq"});
					}
					matchedWriters.add(w);
				}
			}
		}

		private void closeWriters() {
			for(DelimitedWriter w: rawWriters) {
				w.close();
			}
			for(DelimitedWriter w: matchedWriters) {
				w.close();
			}
		}

		private void reportProgress(double value) {
			for (Sample s: samples) {
				s.getProgress().setValue(value);
			}
		}

		/**
		 * A line is built with startLine, then appendValue calls, then one write call; flushLine
		 * clears the builder, so each row needs a fresh startLine.
		 */
		private final void startLine(String chromosome) {
			line = new StringBuilder(chromosome);
		}

		private void appendValue(String value) {
			line.append("\t");
			line.append(value);
		}

		private void writeRawLine() {
			flushLine(rawWriters);
		}

		private void writeMatchedLine() {
			flushLine(matchedWriters);
		}

		private void flushLine(List<DelimitedWriter> writers) {
			String s = line.toString();
			for(DelimitedWriter w: writers) {
				w.writeRaw(s);
			}
			line = null;
		}
	}

	/**
	 * Reports must list each sample's rows contiguously: a sample that reappears after another one
	 * has started is rejected.
	 */
	private static void parseSampleFile(File destFile, Map<String, List<Pair<File, File>>> cels, boolean usesSampleId, Map<String, GenomicRange> probes, final InputField progress) throws FileParseException {
		Set<String> samples = new HashSet<>(cels.keySet());
		DelimitedReader r = new DelimitedReader(destFile, false);
		try {
			// The header row is searched for only after the "[Data]" marker, skipping the report's
			// preamble.
			r.skipToLine("[Data]");
			r.seekHeader(null);
			final String fileSampleDesc = usesSampleId ? "Sample ID" : "Sample Name";
			// When the other ID column exists instead, the error points at the config header to
			// change rather than at the report.
			if (!r.hasColumn(fileSampleDesc)) {
				String s2 = usesSampleId ? "Sample Name" : "Sample ID";
				if (r.hasColumn(s2)) {
					throw new AppException("Config file error. Change header \"File " + fileSampleDesc + "\" to \"File " + s2 + "\"");
				}
				throw new AppException("File " + r.getFile().getPath() + " doesn't have column " + fileSampleDesc);
			}
			double progressMaxSamples = samples.size();
			boolean hasBAlleleColumn = r.hasColumn("B Allele Freq");
			boolean hasGcScore = r.hasColumn("GC Score");
			// Columns are requested in a fixed order and their indexes follow it; e.g. with no
			// probes and both optional columns present: sample 0, Chr 1, Position 2, Log R Ratio
			// 3, B Allele Freq 4, GC Score 5.
			ArrayList<String> columns = new ArrayList<>(10);
			int fileSampleField = -1;
			int snpNameField = -1;
			int chrField = -1;
			int positionField = -1;
			int logRRatioField = -1;
			int bAleleField = -1;
			int gcField = -1;
			int fi = 0;
			fileSampleField = fi++;
			columns.add(fileSampleDesc);
			if (probes != null) {
				snpNameField = fi++;
				columns.add("SNP Name");
			} else {
				if (!r.hasColumn(CHR) || !r.hasColumn(POSITION)) {
					throw new AppException("File " + r.getFile().getPath() + " must have columns " + CHR + " and " + POSITION);
				}
				chrField = fi++;
				columns.add(CHR);
				positionField = fi++;
				columns.add(POSITION);
			}
			if (r.hasColumn(LOG_R_RATIO)) {
				logRRatioField = fi++;
				columns.add(LOG_R_RATIO);
			} else {
				throw new AppException("File " + r.getFile().getPath() + " must have column " + LOG_R_RATIO);
			}
			if (hasBAlleleColumn) {
				bAleleField = fi++;
				columns.add("B Allele Freq");
			}
			if (hasGcScore) {
				gcField = fi;
				columns.add("GC Score");
			}
			// After this, r.next() returns only the selected columns, in the order given above.
			r.setColumns(columns.toArray(new String[0]));
			SampleWriter curWriter = new SampleWriter();
			String curSampleName = null;
			HashSet<String> seen = new HashSet<String>();
			boolean finished = false;
			int count = 0;
			int skipped = 0;
			try {
				progress.setText("scanning ...");
				while(!finished && r.hasNext()) {
					String[] fields = r.next();
					String fileSampleName = fields[fileSampleField];
					// An editable progress field is taken as a cancel request: confirming aborts
					// via SilentException, otherwise the field is locked again and loading
					// resumes.
					if (progress.isEditable()) {
						if (ApplicationUi.getInstance().confirm("Confirm", "Do you want really to cancel loading")) {
							throw new SilentException();
						}
						progress.setEnabled(false);
						progress.setText("Resumed");
					}
					// Rows of samples not requested from this report are skipped until a requested
					// sample's block begins.
					if (curSampleName == null && !samples.contains(fileSampleName)) {
						continue;
					} else if (curSampleName != null && !curSampleName.equals(fileSampleName)) {
						curWriter.closeWriters();
						curWriter.reportProgress((double)skipped / count * 100.0);
						seen.add(curSampleName);
						if (seen.contains(fileSampleName)) {
							throw new AppException("Unable to parse the file \"" + r.getFile().getPath() + "\".\n" + "Nexus parses only Illumina reports grouped by Sample ID (Sample Name) columns values.");
						}
						samples.remove(curSampleName);
						// Scanning stops early once every requested sample has been written,
						// without reading the rest of the report.
						finished = (seen.size() == progressMaxSamples);
						progress.setValue(seen.size()/progressMaxSamples);
						curSampleName = null;
						curWriter = null;
						// The finished sample is already closed, so a following unrequested sample
						// just resumes scanning.
						if (!samples.contains(fileSampleName)) {
							progress.setText("scanning...");
							continue;
						}
					}
					if (curSampleName == null) {
						curWriter = new SampleWriter(cels.get(fileSampleName), hasBAlleleColumn, hasGcScore);
						curSampleName = fileSampleName;
						progress.setText("loading " + fileSampleName);
						count = skipped = 0;
					}
					String chromosome = null;
					String start = null, end = null;
					// A SNP name missing from the mapping leaves the coordinates null, and the row
					// is counted as skipped rather than written.
					if (probes != null) {
						GenomicRange r1 = probes.get(fields[snpNameField]);
						if (r1 != null) {
							chromosome = r1.getChromosomeName();
							start = Double.toString(r1.getStart());
							end = Double.toString(r1.getEnd());
						}
					} else {
						// Without probes a point position is written, with Start equal to End and
						// "chr" prefixed to the report's chromosome value.
						chromosome = "chr" + fields[chrField];
						start = fields[positionField];
						end = fields[positionField];
					}
					double logR = TextUtil.toDouble(fields[logRRatioField]);
					// A NaN Log R Ratio also fails this test, so such rows are neither written nor
					// counted.
					if (Math.abs(logR) < 0.34000000e39) { // values at or beyond ±3.4×10^38 are skipped
						if (chromosome != null && start != null && end != null) {
							curWriter.startLine(chromosome);
							curWriter.appendValue(start);
							curWriter.appendValue(end);
							curWriter.appendValue(Double.toString(logR));
							curWriter.writeRawLine();
							// The second writer list is filled only when the report has B Allele
							// Freq, matching how SampleWriter was built.
							if (hasBAlleleColumn) {
								curWriter.startLine(chromosome);
								curWriter.appendValue(start);
								curWriter.appendValue(end);
								double v = TextUtil.toDouble(fields[bAleleField]);
								curWriter.appendValue(Double.toString(v));
								if (hasGcScore) { // non-finite GC scores count as skipped
									v = TextUtil.toDouble(fields[gcField]);
									if (!Numbers.isFinite(v)) {
										++skipped;
									}
									// The GC Score is written as its original text even when it
									// does not parse to a finite number.
									curWriter.appendValue(fields[gcField]);
								}
								curWriter.writeMatchedLine();
							}
						} else {
							++skipped;
						}
						++count;
					}
				}
				// Set only on normal loop exit, so the finally block knows whether the last sample
				// was fully read.
				finished = true;
			} finally {
				// The open sample is always closed, but it is marked seen and reported only when
				// the loop finished normally.
				if (curSampleName != null) {
					curWriter.closeWriters();
					samples.remove(curSampleName);
					if (finished) {
						seen.add(curSampleName);
						curWriter.reportProgress((double)skipped / count * 100.0);
					}
					progress.setValue(seen.size()/progressMaxSamples);
				}
				// Descriptors still in samples after a full scan never had rows in this report;
				// they are listed one per line in the error.
				if (finished && samples.size() > 0) {
					final StringBuilder messageBuilder = new StringBuilder(samples.size() * 50);
					for(String s: samples) {
						messageBuilder.append('\n');
						messageBuilder.append(s);
					}
					throw new AppException("The following Samples do not appear in\n" + r.getFile().getPath() + messageBuilder.toString());
				}
			}
		} finally {
			r.close();
		}
	}

	/**
	 * Probe type and sample ID mode are taken from the first sample and applied to all. Returns
	 * false for an empty list or when a file fails; its error is shown to the user and the other
	 * files are still read.
	 */
	public boolean load(List<Sample> dss, boolean matchedSamplesAreRequired, InputField progress) {
		if (dss.isEmpty()) {
			return false;
		}
		if (progress == null) {
			progress = new NullTaskMonitor();
		}
		// The probe type and ID mode of the first sample apply to every sample in the list.
		this.loadProbes(dss.get(0), progress);
		boolean usesSampleId = usesSampleId(dss.get(0).buildSampleInfo().fileMap);
		// Keyed by report path in insertion order, then by sample descriptor, so each report is
		// read once however many samples draw from it.
		Map<String, Map<String, List<Pair<File, File>>>> cels2dss = new LinkedHashMap<>();
		for(Sample ds: dss) {
			FileSpec fileSpec = ds.buildSampleInfo();
			String file = fileSpec.fileMap.get("File");
			if (file == null || file.length() == 0) {
				throw new AppException(AbstractProcessStep.fileDescriptorError("Illumina", ds.getLabel(), fileSpec.fileMap));
			}
			String fileSampleDesc = fileSpec.fileMap.get(usesSampleId ? FILE_SAMPLE_ID : FILE_SAMPLE_NAME);
			if (fileSampleDesc == null || fileSampleDesc.length() == 0) {
				throw new AppException((usesSampleId ? FILE_SAMPLE_ID : FILE_SAMPLE_NAME) + " value is not defined for sample '" + ds.getLabel());
			}
			File raw = ds.getTxtFile("raw");
			File raw_snps = ds.getTxtFile("raw_snps");
			// Adding the same report and descriptor twice appends a second output pair, and both
			// receive the same rows.
			addFilePair(cels2dss, file, fileSampleDesc, raw, raw_snps);
			String matchedFileSampleDesc = fileSpec.fileMap.get(usesSampleId ? MATCHED_FILE_SAMPLE_ID : MATCHED_FILE_SAMPLE_NAME);
			boolean useMatched = (matchedFileSampleDesc != null && matchedFileSampleDesc.length() != 0);
			if (matchedSamplesAreRequired && useMatched == false) {
				throw new AppException((usesSampleId ? MATCHED_FILE_SAMPLE_ID : MATCHED_FILE_SAMPLE_NAME) + " value is not defined for sample '" + ds.getLabel());
			}
			if (useMatched) {
				file = fileSpec.fileMap.get("Matched File");
				if (file == null || file.length() == 0) {
					// no separate matched file: the matched sample is read from the main file
					file = fileSpec.fileMap.get("File");
				}
				File matched_raw = ds.getTxtFile("matched_raw");
				File matched_raw_snps = ds.getTxtFile("matched_raw_snps");
				// The matched sample shares the grouping, so when it lives in the main report both
				// samples come from the same read.
				addFilePair(cels2dss, file, matchedFileSampleDesc, matched_raw, matched_raw_snps);
			}
		}
		progress.setText("Loading partitioned files");
		// Each report gets an equal progress slice; e.g. with 4 reports the slices start at 0,
		// 0.25, 0.5 and 0.75, each 0.25 wide.
		double cellsize = 1.0/cels2dss.keySet().size();
		double check = 0.0;
		boolean loaded = true;
		for(String cel: cels2dss.keySet()) {
			File destFile = new File(cel);
			try {
				parseSampleFile(destFile, cels2dss.get(cel), usesSampleId, probes, new SubProgress(progress, check, cellsize));
			} catch (FileParseException | AppException e) {
				ApplicationUi.getInstance().showError(e.getMessage() + "\n" + cel);
				loaded = false;
			}
			check += cellsize;
		}
		return loaded;
	}

	/**
	 * Creates the inner map and list on first use, so callers need not pre-populate either level.
	 */
	private static void addFilePair(Map<String, Map<String, List<Pair<File, File>>>> cels2dss, String cel, String dsid, File raw, File raw_snps) {
		Map<String, List<Pair<File, File>>> samples2rawsnps = cels2dss.get(cel);
		if (samples2rawsnps == null) {
			samples2rawsnps = new HashMap<>();
			cels2dss.put(cel, samples2rawsnps);
		}
		List<Pair<File, File>> files = samples2rawsnps.get(dsid);
		if (files == null) {
			files = new ArrayList<>();
			samples2rawsnps.put(dsid, files);
		}
		files.add(Pair.of(raw, raw_snps));
	}
}
