/*
 * Splits a copy number table and its assay table, read row by row in step, into one tab-delimited
 * text file per sample. matchAssays finds the assay file beside the copy number file and uses
 * checkColumns to record a rejection message for each unusable sample. It then drops those samples
 * and passes the rest to writeSamples. writeSamples checks the headers again, opens a writer for
 * each output file, writes a header, then one line per row pair. It then closes the writers,
 * deletes the outputs if writing did not complete, and resets both readers.
 */
package bd.nexus.io.affymip;

import app.io.RowSource;
import app.io.TableFileReader;
import nexus.data.Sample;
import app.ui.FileDialogs;
import app.ui.InputField;
import app.util.AppException;
import app.util.ArrayUtils;
import app.util.CollectionUtil;
import app.util.TextUtil;
import app.util.UnaryFunction;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CopyNumberSplitter {

	private java.lang.String copyNumberSuffix = "_CopyNumber";

	private File copyNumberFile;

	private boolean strict;
	private java.lang.String baseName;

	public CopyNumberSplitter(File copyNumberFile, boolean strict) {
		this.copyNumberFile = copyNumberFile;
		this.strict = strict;
		// baseName is passed to Sample.getTxtFile to name each sample's output file.
		baseName = AffymipLoader.getRawSuffix(strict);
	}


	/**
	 * Never overwrites, so the first message recorded for a sample is the one reported.
	 */
	public static void putIfAbsent(Map<Sample, java.lang.String> target, Sample sample, java.lang.String value) {
		if (!target.containsKey(sample)) {
			target.put(sample, value);
		}
	}

	public static void putAllIfAbsent(Map<Sample, java.lang.String> target, List<Sample> samples, java.lang.String value) {
		for (Sample sample : samples) {
			putIfAbsent(target, sample, value);
		}
	}

	/**
	 * Merges with the same first-wins rule: entries already in target are kept.
	 */
	public static void mergeIfAbsent(Map<Sample, java.lang.String> target, Map<Sample, java.lang.String> source) {
		for (Sample sample : source.keySet()) {
			putIfAbsent(target, sample, source.get(sample));
		}
	}

	/**
	 * Match samples to assays, check that necessary columns are present
	 * and write the samples that pass.
	 * @return messages for the samples that were rejected
	 */

	public Map<Sample, java.lang.String> matchAssays(List<Sample> samples, InputField progressInput) {
		Map<Sample, java.lang.String> messages = new HashMap<Sample, java.lang.String> ();
		java.lang.String suffix = suffixOf(copyNumberFile.getName());
		// The assay file sits in the same folder, with every match of the copy number ending
		// replaced by _Assays; for example, X_CopyNumber.txt becomes X_Assays.txt.
		File assayFile = new File(copyNumberFile.getParent(), copyNumberFile.getName().replaceAll(suffix, "_Assays"));
		if (!assayFile.exists()) {
			putAllIfAbsent(messages, samples, "Assay file corresponding to copy number file " + copyNumberFile.getName() + " could not be found.");
			return messages;
		}
		// Fresh readers are opened for writing below, separate from the ones used for the checks.
		checkColumns(messages, new TableFileReader(copyNumberFile), new TableFileReader(assayFile), samples);
		// Rejected samples are removed from the caller's list, so the list passed in is changed.
		for (Sample key : messages.keySet()) {
			samples.remove(key);
		}
		// Writing is skipped when every sample was rejected.
		if (!samples.isEmpty()) {
			writeSamples(new TableFileReader(copyNumberFile), new TableFileReader(assayFile), samples, progressInput);
		}
		return messages;
	}


	/**
	 * Runs the same tests as writeSamples but records messages instead of throwing, so one bad
	 * sample does not stop the others. A problem in the assay headers rejects every sample and
	 * returns early.
	 */
	private void checkColumns(Map<Sample, java.lang.String> messages, RowSource cnReader, RowSource assayReader, List<Sample> samples) {
		Set<java.lang.String> assayColumns = assayReader.getHeaders();
		// The call rate column is the first assay header that appears in
		// AffymipLoader.CALL_RATE_COLUMNS.
		java.lang.String callRateColumn = CollectionUtil.findFirst(assayColumns, new UnaryFunction<java.lang.String, Boolean>() {
			@Override
			public Boolean apply(java.lang.String argument) {
				return ArrayUtils.indexOf(AffymipLoader.CALL_RATE_COLUMNS, argument) != -1;
			}

		});
		if (!assayColumns.contains("Chromosome") || !(assayColumns.contains("Chrom.Pos") || assayColumns.contains("Pos"))) {
			putAllIfAbsent(messages, samples, assayReader.getSource() + "\ndoesn't contain some or all columns defining chromosomal position.");
			return;
		}
		if (callRateColumn == null) {
			putAllIfAbsent(messages, samples, assayReader.getSource() + " doesen't contain " + TextUtil.joinArray(AffymipLoader.CALL_RATE_COLUMNS, " or "));
			return;
		}
		if (!assayColumns.contains("Copy_Rel_StDev")) {
			putAllIfAbsent(messages, samples, assayReader.getSource() + " doesen't contain " + "Copy_Rel_StDev");
			return;
		}

		java.lang.String ratioColumn = "_AlleleRatio";
		java.lang.String copyAColumn = "_Copy_A";
		java.lang.String copyBColumn = "_Copy_B";

		Set<java.lang.String> cnColumns = cnReader.getHeaders();
		for (Sample sample : samples) {
			java.lang.String sampleName = AffymipLoader.getSampleName(sample, strict);
			// The _CopyNumber column and the allele columns below are all looked up by
			// getSampleName.
			java.lang.String realSampleName = AffymipLoader.getSampleName(sample, strict);

			if (!cnColumns.contains(realSampleName + copyNumberSuffix)) {
				putIfAbsent(messages, sample, "column " + realSampleName + copyNumberSuffix + " is missing in file " + sample.buildSampleInfo().fileMap.get("File"));
				continue;
			}
			// A sample passes with both Copy_A and Copy_B, or else with AlleleRatio, so a sample
			// with Copy_A alone and no AlleleRatio is rejected.
			if (!((cnColumns.contains(sampleName + copyAColumn)) && cnColumns.contains(sampleName + copyBColumn))) {
				if (!(cnColumns.contains(sampleName + ratioColumn))) {
					putIfAbsent(messages, sample, "column " + sampleName + ratioColumn + " is missing in file " + sample.buildSampleInfo().fileMap.get("File"));
					continue;
				}
			}
		}
		cnReader.reset();
		assayReader.reset();
	}

	/**
	 * Writes a tab-delimited file for each sample from the copy number and assay readers.
	 */
	public void writeSamples(RowSource cnReader, RowSource assayReader, List<Sample> samples, InputField progressInput) {
		// fault keeps the first exception raised. Later ones from closing or resetting are only
		// printed, and fault is rethrown after all cleanup has run.
		RuntimeException fault = null;
		try {
			Set<java.lang.String> assayColumns = assayReader.getHeaders();
			java.lang.String callRateColumn = CollectionUtil.findFirst(assayColumns, new UnaryFunction<java.lang.String, Boolean>() {
				@Override
				public Boolean apply(java.lang.String argument) {
					return ArrayUtils.indexOf(AffymipLoader.CALL_RATE_COLUMNS, argument) != -1;
				}
			});
			// These checks match checkColumns but throw, since callers such as
			// AssayCopyNumberLoader reach this method without running checkColumns.
			if (!assayColumns.contains("Chromosome") || !(assayColumns.contains("Chrom.Pos") || assayColumns.contains("Pos"))) {
				throw new AppException(assayReader.getSource() + "\ndoesn't contain some or all columns defining chromosomal position.");
			}
			if (callRateColumn == null) {
				throw new AppException(assayReader.getSource() + " doesen't contain " + TextUtil.joinArray(AffymipLoader.CALL_RATE_COLUMNS, " or "));
			}
			if (!assayColumns.contains("Copy_Rel_StDev")) {
				throw new AppException(assayReader.getSource() + " doesen't contain " + "Copy_Rel_StDev");
			}

			// columns taken from the assay file
			ArrayList<java.lang.String> assayOutputColumns = new ArrayList<java.lang.String> ();
			assayOutputColumns.add("Chromosome");
			assayOutputColumns.add(assayColumns.contains("Chrom.Pos")? "Chrom.Pos": "Pos");
			// Whichever call rate header was found is copied, but output files always label it
			// Call Rate (%).
			assayOutputColumns.add(callRateColumn);
			assayOutputColumns.add("Copy_Rel_StDev");
			// columns taken from the copy number file
			ArrayList<java.lang.String> cnc = new ArrayList<java.lang.String> (2);
			cnc.add("CopyNumber");
			cnc.add("AlleleRatio");
			ArrayList<java.lang.String> cnac = new ArrayList<java.lang.String> (3);
			cnac.add("CopyNumber");
			cnac.add("Copy_A");
			cnac.add("Copy_B");
			java.lang.String ratioColumn = "_AlleleRatio";
			java.lang.String copyAColumn = "_Copy_A";
			java.lang.String copyBColumn = "_Copy_B";

			java.lang.String sampleName;
			ArrayList<java.lang.String> sampleNames = new ArrayList<java.lang.String> ();
			// sample name -> output files
			Map<java.lang.String, List<File>> byName = new LinkedHashMap<java.lang.String, List<File>> ();
			for (Sample sample : samples) {
				sampleName = AffymipLoader.getSampleName(sample, strict);
				sampleNames.add(sampleName);
				List<File> files = byName.get(sampleName);
				if (files == null) {
					files = new ArrayList<File> ();
					byName.put(sampleName,  files);
				}
				files.add(sample.getTxtFile(baseName));
			}

			Set<java.lang.String> cnColumns = cnReader.getHeaders();
			// One slot for each distinct name, in byName key order. The writing loops walk byName
			// and os in the same order, so index lines up. For example, names A then B, where only
			// B has Copy_A and Copy_B, give [false, true].
			boolean [] withCopyAB = new boolean [byName.keySet().size()];
			int index = 0;
			for (java.lang.String key : byName.keySet()) {
				if (!cnColumns.contains(key + copyNumberSuffix)) {
					throw new AppException("Missing header. Expected " + key + copyNumberSuffix);
				}
				// The Copy_A and Copy_B pair is preferred over AlleleRatio; both valid branches
				// advance index, and an entry left false means AlleleRatio.
				if (cnColumns.contains(key + copyAColumn) && cnColumns.contains(key + copyBColumn)) {
					withCopyAB[index++] = true;
				}
				else if (!cnColumns.contains(key + ratioColumn)) {
					throw new AppException("Missing header. Expected " + key + ratioColumn);
				}
				else {
					index++;
				}
			}
			// Maps each output name to the header ending after the sample name, so CopyNumber for
			// sample S is read from column S_CopyNumber.
			LinkedHashMap<java.lang.String, java.lang.String> cnMap = new LinkedHashMap<java.lang.String, java.lang.String> ();
			cnMap.put("CopyNumber", copyNumberSuffix);
			cnMap.put("AlleleRatio", ratioColumn);
			cnMap.put("Copy_A", copyAColumn);
			cnMap.put("Copy_B", copyBColumn);
			Map<java.lang.String, List<BufferedWriter>> os = new LinkedHashMap<java.lang.String, List<BufferedWriter>> ();
			List<BufferedWriter> writers;
			List<File> files;
			java.lang.String colName;
			java.lang.String value;
			Map<java.lang.String, java.lang.String> assayValues, cnValues;
			boolean success = false;
			int cnIndex;
			try {
				index = 0;
				for (java.lang.String key: byName.keySet()) {
					files = byName.get(key);
					writers = new ArrayList<BufferedWriter> (files.size());
					os.put(key,  writers);
					boolean withABC = withCopyAB[index++];
					for (File file : files) {
						// Every output file is created and given its header before any row is
						// read. The header says Chrom and Chrom.Pos even when the assay columns
						// are Chromosome or Pos.
						BufferedWriter writer = new BufferedWriter(new FileWriter(file));
						if (withABC) {
							writer.write(TextUtil.joinArray(new java.lang.String[] {"Chrom", "Chrom.Pos", "Call Rate (%)", "Copy_Rel_StDev", "CopyNumber", "Copy_A", "Copy_B"}, "\t"));
						}
						else {
							writer.write(TextUtil.joinArray(new java.lang.String[] {"Chrom", "Chrom.Pos", "Call Rate (%)", "Copy_Rel_StDev", "CopyNumber", "AlleleRatio"}, "\t"));
						}
						writer.newLine();
						writers.add(writer);
					}
				}
			    Iterator<Map<java.lang.String, java.lang.String>> assayIt = assayReader.iterator();
			    Iterator<Map<java.lang.String, java.lang.String>> cnIt = cnReader.iterator();
			    // Rows are paired by position: the n-th assay row is written with the n-th copy
			    // number row, and the loop stops when either table runs out.
			    while (assayIt.hasNext() && cnIt.hasNext()) {
			    	assayValues = assayIt.next();
			    	cnValues = cnIt.next();
			    	index = 0;
			    	for (java.lang.String key: os.keySet()) {
			    		boolean withAB = withCopyAB[index++];
			    		for (BufferedWriter writer : os.get(key)) {
			    			for (java.lang.String columnName : assayOutputColumns) {
			    				value = assayValues.get(columnName);
			    				// Each assay value is followed by a tab. The copy number values
			    				// are tab-separated with none after the last, which gives 4 plus 2
			    				// or 3 fields, 6 or 7, matching the header.
			    				writer.write(value);
			    				writer.write("\t");
			    			}
			    			cnIndex = 0;
			    			List<java.lang.String> columns = withAB? cnac: cnc;
			    			for (java.lang.String columnName : columns) {
			    				colName = key + cnMap.get(columnName);
			    				value = cnValues.get(colName);
			    				writer.write(value);
			    				if (cnIndex < columns.size() - 1) {
			    					writer.write("\t");
			    				}
			    				cnIndex++;
			    			}
			    			writer.newLine();
			    		}
			    	}
			    	// When the progress field becomes editable, the loop stops early. The line
			    	// count check below is then skipped, and success stays unset.
			    	if (!progressInput.isEditable()) {
			    		// Progress follows the copy number reader only.
			    		progressInput.setValue(cnReader.getProgress());
			    	}
			    	else {
			    		break;
			    	}
			    }

			    // Rows left in either table mean the files differ in length. The error is caught
			    // below as fault, so the outputs are deleted.
			    if (!progressInput.isEditable() && (assayIt.hasNext() || cnIt.hasNext())) {
			    	throw new AppException("Copy number file " + copyNumberFile.getPath() + " and its assay file have different number of lines");
			    }
			    success = !progressInput.isEditable();
			}
			catch (IOException x) {
				fault = new AppException(x);
			}
			catch (RuntimeException x) {
				fault = x;
			}
			finally {
				try {
					// Each close has its own try, so one failing close does not leave the other
					// writers open.
					for (List<BufferedWriter> list : os.values()) {
						for (BufferedWriter writer :  list) {
							try {
								writer.close();
							}
							catch (IOException x) {
								x.printStackTrace();
							}
						}
					}
					// Files are deleted when an exception escaped or the writing was cancelled. The
					// writers are closed first so that no file is held open.
					if (!success) {
						for (List<File> pieces : byName.values()) {
							for (File piece : pieces) {
								piece.delete();
							}
						}
					}
				}
				catch (RuntimeException x) {
					// A cleanup failure is kept only when nothing earlier failed; otherwise it is
					// just printed.
					if (fault == null) {
						fault = x;
					}
					else {
						x.printStackTrace();
					}
				}
			}
		}
		finally {
			try {
				// Resetting runs even when the header checks above threw.
				cnReader.reset();
				assayReader.reset();
			}
			catch (RuntimeException x) {
				if (fault == null) {
					fault = x;
				}
				else {
					x.printStackTrace();
				}
			}
		}
		if (fault != null) {
			throw fault;
		}
	}

	/**
	 * Returns which of four copy number endings the name has once its extension is removed, or
	 * null if it has none; for example, T_Copy_Numbers.txt gives _Copy_Numbers.
	 */
	public static java.lang.String suffixOf(java.lang.String value) {
		value = FileDialogs.removeExtension(value);
		java.lang.String result;
		if (value.endsWith("_Copy_Numbers")) {
			result = "_Copy_Numbers";
		}
		else if (value.endsWith("_Copy_Number")) {
			result = "_Copy_Number";
		}
		else if (value.endsWith("_CopyNumbers")) {
			result = "_CopyNumbers";
		}
		else if (value.endsWith("_CopyNumber")) {
			result = "_CopyNumber";
		}
		else {
			result = null;
		}
		return result;
	}
}
