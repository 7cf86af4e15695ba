/*
 * Reads probe values from delimited text files named in a sample's "File" and optional "Matched
 * File" entries, and turns each row into a single-position region. load refuses the sample unless
 * isSupported finds every required file, then parses each file through readFile into a pair of
 * series. release clears the sample's unprotected files.
 */
package nexus.io.probeloader;

import genome.valregs.RegionFactory;
import genome.model.RegionCollection;
import genome.model.SegmentStats;
import nexus.data.Sample;
import app.nexus.process.ResultSeries;
import app.nexus.process.ValuePair;
import app.ui.InputField;
import app.util.AppException;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.commons.lang3.StringUtils;

public class TextProbeLoader implements ProbeLoader {

	@Override
	public ResultSeries load(Sample s, InputField progressField)
	{
		if (isSupported(s)) {
			ValuePair values = readFile(new File(s.buildSampleInfo().fileMap.get("File")));
			
			ResultSeries results = new ResultSeries(values);
			
			// A matched file adds a second value pair to the same result series, parsed with the
			// same column layout.
			if (s.hasMatchedFile())
				results.append(readFile(new File(s.buildSampleInfo().fileMap.get("Matched File"))));
			
			return results;
		}
		else
			throw new AppException(
					"Cannot find source files referenced in descriptor.");
	}
	
	private ValuePair readFile(File dataFile)
	{
		try {
			DataInputStream in = new DataInputStream(new FileInputStream(dataFile));
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			
			// read header line
			String line = br.readLine();
			// The header must name one or two value columns, counted as occurrences of "alue", and
			// a second one fills the matched series. A missing header counts as zero and is
			// rejected.
			int numNumberCols = StringUtils.countMatches(line, "alue");
			
			if (numNumberCols != 1 && numNumberCols != 2)
				throw new AppException("Non-conforming source file.");
			
			String[] items = line.split("\\t|,");
			// Column 0 is skipped, so chromosome, position and values start at column 1, and a
			// one-value row reads columns 1 to 3.
			int itemCnt = 1;
			int chromCol = 0 + itemCnt;
			int posCol = 1 + itemCnt;
			int valueCol = 2 + itemCnt;
			int matchedValueCol = 3 + itemCnt;
			
			RegionCollection data = SegmentStats.newList();
			RegionCollection matchedData = SegmentStats.newList();
			
			while ((line = br.readLine()) != null) {
				String[] fields = line.split("\\t|,");
				
				String chrom = fields[chromCol];
				// Chromosome names map to zero-based indices, so "chrX" becomes "23" and then 22,
				// and any other non-numeric name fails in parseInt.
				chrom = chrom.replace("chr", "").replace("X", "23").replace("Y", "24");
				int chromIndex = Integer.parseInt(chrom) - 1;
				double pos = Double.parseDouble(fields[posCol]);
				// Each row becomes a zero-width region whose start and end are both the parsed
				// position.
				data.add(RegionFactory.createDoubleRegion(chromIndex, pos, pos, Double.parseDouble(fields[valueCol])));
				
				if (numNumberCols == 2) {
					matchedData.add(RegionFactory.createDoubleRegion(chromIndex, pos, pos, Double.parseDouble(fields[matchedValueCol])));
				}
			}
			
			in.close();
			
			return new ValuePair(data.build(), matchedData.build());
		}
		catch (IOException ex) {
			throw new AppException(ex);
		}
	}

	@Override
	public boolean isSameKind(ProbeLoader otherOp)
	{
		return (otherOp instanceof TextProbeLoader);
	}

	@Override
	public boolean isSupported(Sample s)
	{
		if (s.hasMatchedFile()) {
			String file = s.buildSampleInfo().fileMap.get("File");
			String matchedFile = s.buildSampleInfo().fileMap.get("Matched File");
			
			return file != null && new File(file).exists() && matchedFile != null && new File(matchedFile).exists();
		}
		else {
			String file = s.buildSampleInfo().fileMap.get("File");
			return file != null && new File(file).exists();
		}
	}

	@Override
	public boolean needsPreprocessing(Sample sample)
	{
		return false;
	}

	@Override
	public void release(Sample s)
	{
		s.clearUnprotectedFiles();
	}

}
