/*
 * Copies selected columns of one copy number table into per-sample output through RowWriter.
 * process checks that position, call rate and Copy_Rel_StDev columns exist, and picks which
 * per-sample signal suffixes to carry from the first sample's headers. writeOutput then builds the
 * sample column groups and writes every row. Samples the writer finds no entries for cause an
 * AppException. The reader is reset in process whether writing succeeds or throws.
 */
package bd.nexus.io.affymip;

import app.bratetix.io.ColumnSplitting.ColumnSplitter;
import app.io.TableFileReader;
import app.bratetix.io.RowWriter;
import nexus.data.Sample;
import app.nexus.io.SampleRawData;
import app.ui.InputField;
import app.util.AppException;
import app.util.MapUtils;
import app.util.TextUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class CopyNumberProcessor {

	private java.lang.String copyNumberSuffix = "_CopyNumber";

	File file;

	boolean strict;

	public CopyNumberProcessor(File file, boolean strict) {
		this.file = file;
		this.strict = strict;
	}

	public void process(List<Sample> samples, InputField progInput) {

		TableFileReader ioReader = new TableFileReader(file);
		try {
			Set<java.lang.String> inputHeaders = ioReader.getHeaders();
			ArrayList<java.lang.String> columns = new ArrayList<java.lang.String> ();
			// Chrom is required, together with Chrom.Pos or Pos; when both exist, Chrom.Pos is the
			// one taken below.
			if (!inputHeaders.contains("Chrom") || (!inputHeaders.contains("Chrom.Pos") && !inputHeaders.contains("Pos")) ) {
				throw new AppException(ioReader.getSource() + "\ndoesn't contain some or all columns defining chromosomal position.");
			}
			if (!inputHeaders.contains("Call Rate (%)")) {
				throw new AppException(ioReader.getSource() + " doesen't contain " + "Call Rate (%)");
			}
			if (!inputHeaders.contains("Copy_Rel_StDev")) {
				throw new AppException(ioReader.getSource() + " doesen't contain " + "Copy_Rel_StDev");
			}
			columns.add("Chrom");
			columns.add(inputHeaders.contains("Chrom.Pos")? "Chrom.Pos": "Pos");
			columns.add("Call Rate (%)");
			columns.add("Copy_Rel_StDev");
			java.lang.String ratioColumn = "_AlleleRatio";
			java.lang.String copyAColumn = "_Copy_A";
			java.lang.String copyBColumn = "_Copy_B";
			// Keys are the header endings after a sample name and values are the output names.
			// Insertion order sets the output order, so CopyNumber always comes first.
			LinkedHashMap<java.lang.String, java.lang.String> cnMap = new LinkedHashMap<java.lang.String, java.lang.String> (6);
			cnMap.put(copyNumberSuffix, "CopyNumber");
			// Only the first sample decides between the Copy_A and Copy_B pair and AlleleRatio,
			// and that choice applies to every sample. The pair wins when both are present; if
			// neither is present, only CopyNumber is carried. An empty sample list throws from
			// get(0).
			java.lang.String sampleName = AffymipLoader.getSampleName(samples.get(0), strict);
			if (inputHeaders.contains(sampleName + copyAColumn) && inputHeaders.contains(sampleName + copyBColumn)) {
				cnMap.put(copyAColumn, "Copy_A");
				cnMap.put(copyBColumn, "Copy_B");
			}
			else if (inputHeaders.contains(sampleName + ratioColumn)) {
				cnMap.put(ratioColumn, "AlleleRatio");
			}
			writeOutput(ioReader, samples, columns, cnMap, progInput);
		}
		finally {
			ioReader.reset();
		}
	}

	private void writeOutput(TableFileReader ioReader, List<Sample> samples, List<java.lang.String> columns, LinkedHashMap<java.lang.String, java.lang.String> signalSuffixes, InputField progInput) {
		LinkedHashMap<java.lang.String, java.lang.String> colIndex = MapUtils.identityMap(columns);
		// groups tie the table's headers to each sample through the suffix map, so RowWriter can
		// emit the fixed columns plus each sample's own signal columns.
		List<ColumnSplitter> groups = SampleRawData.buildSampleGroups(ioReader.getHeaders(), samples, strict, signalSuffixes);
		RowWriter writer =  new RowWriter(colIndex, signalSuffixes, '\t');
		try {
			writer.write(ioReader, groups, progInput);

			// The TreeSet sorts the reported sample names and drops duplicates, so the error lists
			// each name once in order.
			List<java.lang.String> names = writer.getMessages();
			if (names != null && !names.isEmpty()) {
				TreeSet<java.lang.String> set = new TreeSet<java.lang.String> (names);
				System.out.println("Ignoring " + names);
				throw new AppException(ioReader.getSource() + " has no entries for Samples " + TextUtil.joinObjects(set, ", "));
			}
		}
		catch (IOException x) {
			// IO failures during writing are rethrown unchecked as AppException.
			throw new AppException(x);
		}
	}

	@SuppressWarnings("unused")
	private List<java.lang.String> selectWithSuffix(Set<java.lang.String> columns, List<java.lang.String> names, java.lang.String suffix) {
		List<java.lang.String> selected = new ArrayList<java.lang.String> ();
		for (java.lang.String name : names) {
			if (columns.contains(name + suffix)) {
				selected.add(name);
			}
		}
		return selected;
	}
}
