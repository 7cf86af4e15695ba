/*
 * Splits Affymetrix MIP data files so that each file is read once for all the samples that name
 * it. split first groups samples by their main file and, in matched mode, by their matched file.
 * It then sums the byte sizes of every grouped file for progress, and processes the main group
 * before the matched group. processFiles chooses a reader by file name: a "cbzip" extension, a
 * suffix recognized by CopyNumberSplitter, or else the general processor. Problems found while
 * grouping and while processing are gathered into one map from sample to message.
 */
package bd.nexus.io.affymip;

import bd.bratetix.process.ProcessConfigReader;
import nexus.data.Sample;
import app.ui.FileDialogs;
import app.ui.InputField;
import app.ui.SubProgress;
import app.util.AppException;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * Affymetrix MIP loader that splits the data files of the samples.
 * 
 *
 */
public class AffymipLoader
{
	
	public static final String CHROM_CLASS_COLUMN = "Chrom";
	public static final String CHROMOSOME_COLUMN = "Chromosome";
	public static final String CHROM_POS_COLUMN = "Chrom.Pos";
	public static final String CALL_RATE_PERCENT_COLUMN = "Call Rate (%)";
	public static final String[] CALL_RATE_COLUMNS = { "Call_Rate", "Call_Rate (%)" };
	public static final String COPY_REL_STDEV_COLUMN = "Copy_Rel_StDev";
	public static final String COPY_NUMBER_COLUMN = "CopyNumber";
	public static final String ALLELE_RATIO_COLUMN = "AlleleRatio";
	public static final String COPY_A_COLUMN = "Copy_A";
	public static final String COPY_B_COLUMN = "Copy_B";
	public static final String POS_COLUMN = "Pos";
	/**
	 * Byte total of every grouped file in both groups; split sets it before any processing, and
	 * each file's progress span is its length divided by this total.
	 */
	private double totalSize;
	/**
	 * Bytes already handled in the current processFiles call, used as the start of the next file's
	 * progress span; it is reset to zero at the start of each call.
	 */
	private double processedSize;
	
	/**
	 * Adds the sample to the list keyed by its file path, so that a path shared by several samples
	 * yields one list; a missing or empty path or an absent file records an error instead.
	 */
	private void addToGroup(Map<String, List<Sample>> groups, Sample sample, boolean matched, Map<Sample, String> errors) {
		String fileName = getFileName(sample, matched);
		if (fileName != null && fileName.length() != 0) {
			File file = new File(fileName);
			if (!file.exists()) {
				CopyNumberSplitter.putIfAbsent(errors, sample, "could not find file \"" + file.getName());
			} else {
				List<Sample> list = groups.get(fileName);
				if (list == null) {
					list = new ArrayList<Sample>();
					groups.put(fileName, list);
				}
				list.add(sample);
			}
		} else {
			CopyNumberSplitter.putIfAbsent(errors, sample, ProcessConfigReader.descriptorError("Affymetrix MIP", getSampleName(sample, matched), "File"));
		}
	}

	/**
	 * In matched mode an empty or missing "Matched File" entry falls back to the "File" entry, so
	 * a sample without a matched file lands in the matched group under its main file.
	 */
	private String getFileName(Sample mainSample, boolean matched) {
		if (matched) {
			String matchedFile = mainSample.buildSampleInfo().fileMap.get("Matched File");
			if (matchedFile != null && matchedFile.length() != 0) {
				return matchedFile;
			}
		}
		return mainSample.buildSampleInfo().fileMap.get("File");
	}

	public static String getSampleName(Sample mainSample, boolean matched) {
		if (matched) {
			return mainSample.buildSampleInfo().fileMap.get("Matched Sample");
		} else {
			return mainSample.getLabel();
		}
	}

	public static String getRawSuffix(boolean matched) {
		if (matched) {
			return "matched_raw";
		} else {
			return "raw";
		}
	}

	/**
	 * The progress value runs from 1/n to 1 while grouping n samples; the returned map holds
	 * grouping errors merged with the errors from processing.
	 */
	public Map<Sample, String> split(List<Sample> samples, boolean matched, InputField input) {
		LinkedHashMap<String, List<Sample>> fileToSamplesMap = new LinkedHashMap<String, List<Sample>>();
		LinkedHashMap<String, List<Sample>> matchedFileToSamplesMap = null;
		if (matched) {
			matchedFileToSamplesMap = new LinkedHashMap<String, List<Sample>>();
		}
		Map<Sample, String> errors = new HashMap<Sample, String>();
		int i = 0;
		for (Sample sample : samples) {
			i++;
			input.setValue((double) i / samples.size());
			addToGroup(fileToSamplesMap, sample, false, errors);
			if (matched) {
				addToGroup(matchedFileToSamplesMap, sample, true, errors);
			}
		}
		// The total must be complete before processFiles runs, because each SubProgress range is a
		// fraction of it; for files of 300 and 100 bytes, a span of 100/400 covers the second
		// file.
		totalSize = 0.0;
		for (String file : fileToSamplesMap.keySet()) {
			totalSize += (double)new File(file).length();
		}
		if (matched) {
			for (String file : matchedFileToSamplesMap.keySet()) {
				totalSize += (double)new File(file).length();
			}
		}
		Map<Sample, String> result = processFiles(fileToSamplesMap, false, input);
		CopyNumberSplitter.mergeIfAbsent(errors, result);
		if (matched) {
			result = processFiles(matchedFileToSamplesMap, true, input);
			CopyNumberSplitter.mergeIfAbsent(errors, result);
		}
		input.setText("Splitting finished");
		return errors;
	}

	/**
	 * Each entry of the insertion-ordered map is processed in grouping order, with every sample
	 * that shares the file passed together.
	 */
	private Map<Sample, String> processFiles(LinkedHashMap<String, List<Sample>> fileToSamplesMap, boolean matched, InputField input) {
		Map<Sample, String> errors = new HashMap<Sample, String>();
		processedSize = 0.0;
		for (String fileName : fileToSamplesMap.keySet()) {
			File file = new File(fileName);
			input.setText("Splitting file: " + file.getName());
			SubProgress subProgress = new SubProgress(input, processedSize / totalSize, file.length() / totalSize);
			if (FileDialogs.getExtension(file.getName()).toLowerCase().equals("cbzip")) {
				try {
					new AssayCopyNumberLoader(file, matched).load(fileToSamplesMap.get(fileName), input);
				} catch (AppException e) {
					// A failure of the cbzip loader is assigned to every sample of that file, not
					// only to one.
					CopyNumberSplitter.putAllIfAbsent(errors, fileToSamplesMap.get(fileName), e.getMessage());
				}
			} else if (CopyNumberSplitter.suffixOf(file.getName()) != null) {
				Map<Sample, String> result = new CopyNumberSplitter(file, matched).matchAssays(fileToSamplesMap.get(fileName), subProgress);
				CopyNumberSplitter.mergeIfAbsent(errors, result);
			} else {
				new CopyNumberProcessor(file, matched).process(fileToSamplesMap.get(fileName), subProgress);
				this.processedSize += (double)file.length();
			}
		}
		return errors;
	}
	
}
