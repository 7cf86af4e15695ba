/*
 * Builds SNP segment data for a sample from its raw text table and a companion raw_snps table.
 * Each probe row becomes a single-base region that carries the chosen value column. BAF and
 * allelic-difference values are then attached to those same regions by probe set name. load clears
 * several sample folders first and writes the allele peaks of the primary data. When a matched raw
 * file exists, it subtracts the matched reference from the primary value pair.
 */
package nexus.io.probeloader;

import app.io.RowTableReader;
import app.nexus.process.ValuePair;
import app.nexus.process.ResultSeries;
import app.ui.InputField;
import app.util.AppException;
import app.util.Pair;
import app.util.TextUtil;
import genome.model.RegionCollection;
import genome.model.RegionList;
import genome.model.SegmentStats;
import genome.valregs.DoubleRegion;
import genome.valregs.Region;
import genome.valregs.RegionFactory;
import genome.valregs.RegionMap;
import nexus.data.Sample;
import bd.nexus.operations.ReferenceSubtraction;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class SnpSegmentLoader implements ProbeLoader {

	/**
	 * Column whose numbers become the segment values; it is read alongside the fixed probe set,
	 * chromosome and position columns.
	 */
	private String valueColumn;
	
	public SnpSegmentLoader(String valueColumn) {
		this.valueColumn = valueColumn;
	}
	
	private Pair<ValuePair, RegionList<Double>> loadSegments(Sample s, String typePrefix, InputField p) {
		File segFile = s.getTxtFile(typePrefix + "raw");
		
		String columns = "ProbeSetName" + "/" + "Chromosome" + "/" + "Position"  + "/" + valueColumn;
		RowTableReader reader = new RowTableReader(segFile, columns.split("/"));
		RegionCollection segs = SegmentStats.newListWithCapacity(10000);
		// Maps probe set name to region so the second table can reuse each probe's exact location;
		// a repeated name keeps the last row.
		Map<String, Region> probeToSeg = new HashMap();
		reader.getHeaders();
		for (Map<String, String> row : reader) {
			int chr = TextUtil.toInt(row.get("Chromosome"));
			// Chromosome numbers below 24 shift down by one and higher ones shift down by two, so
			// 1 becomes 0, 23 becomes 22 and 25 becomes 23.
			chr = (chr < 24 ? chr-1 : chr - 2);

			int position = TextUtil.toInt(row.get("Position"));
			DoubleRegion region = RegionFactory.createDoubleRegion(chr, position, position, TextUtil.toDouble(row.get(valueColumn)));
			segs.add(region);
			probeToSeg.put(row.get("ProbeSetName"), region);
		}
		
		File snpFile = s.getTxtFile(typePrefix + "raw_snps");
		RegionCollection baf = (SegmentStats.newListWithCapacity(10000));
		RegionCollection allelPeaks = (SegmentStats.newListWithCapacity(10000));
		columns = "ProbeSetName" + "/" + "BAF" + "/" + "AllelicDifference";
		reader = new RowTableReader(snpFile, columns.split("/"));
		for (Map<String, String> row : reader) {
			String probeSet = row.get("ProbeSetName");
			double bafValue = TextUtil.toDouble(row.get("BAF"));
			double allelPeaksValue = TextUtil.toDouble(row.get("AllelicDifference"));
			Region seg = probeToSeg.get(probeSet);
			// SNP rows whose probe set was absent from the first table are skipped, so the BAF and
			// allele peak lists cover only probes found in both tables.
			if (seg != null) {
				baf.add(RegionFactory.createDoubleRegion(seg.getChromosome(), seg.getStart(), seg.getEnd(), bafValue));
				allelPeaks.add(RegionFactory.createDoubleRegion(seg.getChromosome(), seg.getStart(), seg.getEnd(),
						allelPeaksValue));
			}
		}

		return Pair.of(new ValuePair(segs.build(), baf.build()), allelPeaks.build());
	}

	@Override
	public ResultSeries load(Sample s, InputField p) {
		s.clearFolder("snpsegments");
		s.clearFolder("callthresholds");
		s.clearFolder("zygositythresholds");
		s.clearFolder("snps_allele_peaks");
		Pair<ValuePair, RegionList<Double>> data = loadSegments(s, "", p);
		try {
			// Only the primary sample's allele peaks are written here; the matched file's peaks
			// are not written.
			s.writeDoubles(new RegionMap<Double>(data.second), "snps_allele_peaks");
		} catch (IOException e) {
			throw new AppException(e);
		}
		String typePrefix = "matched_";
		// Without a matched raw file there is no reference, so the primary pair is returned
		// unchanged.
		if (!s.getTxtFile(typePrefix + "raw").exists()) {
			return new ResultSeries(data.first);
		} else {
			Pair<ValuePair, RegionList<Double>> matchedData = loadSegments(s, typePrefix, p);
			return new ResultSeries(ReferenceSubtraction.subtractReference(data.first, matchedData.first));
		}

	}

	@Override
	public boolean isSameKind(ProbeLoader s) {
		// Only the very same instance counts as the same kind, unlike class-based checks.
		return this == s;
	}
	

	@Override
	public boolean isSupported(Sample s) {
		return true;
	}
	
	@Override
	public boolean needsPreprocessing(Sample s) {
		return false;
	}
	
	@Override
	public void release(Sample s) {
		s.clearUnprotectedFiles();
	}
}
