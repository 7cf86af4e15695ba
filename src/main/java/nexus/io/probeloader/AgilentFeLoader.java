/*
 * Loads an Agilent Feature Extraction probe file for a sample into two region lists: log2 ratios
 * and, when a reference genotype table is configured, B-allele frequencies. load reads the file
 * row by row, places each probe through the sample's probe map or else its SystematicName, and
 * converts the base-10 log ratio to base 2. loadReferenceGenotypes and readGenotypeTable first
 * build a probe-to-allele-count map, which decides whether a row feeds the BAF list or the ratio
 * list. isFlagged applies the SpotFilter's flag columns to ratio rows.
 */
package nexus.io.probeloader;

import genome.model.RegionList;
import genome.valregs.GenomicRange;
import genome.valregs.RegionFactory;
import genome.model.RegionCollection;
import genome.model.RegionSet;
import genome.model.SegmentStats;
import genome.model.Sex;
import app.framework.SilentException;
import app.io.DelimitedReader;
import app.bratetix.io.FeatureExtractorReader;
import bd.bratetix.operations.SpotFilter;
import nexus.data.Sample;
import app.nexus.process.ValuePair;
import app.nexus.process.ChannelLoader;
import app.ui.InputField;
import app.util.AppException;
import app.util.ListUtils;
import app.util.ProblemLog;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AgilentFeLoader extends BaseProbeDataLoader {
	private static final String probeNameColumn = "ProbeName";
	private static String systematicNameColumn = "SystematicName";
	private static String logRatioColumn = "LogRatio";
	private static String controlTypeColumn = "ControlType";
	/**
	 * ControlType value marking the rows used for genotype-based BAFs; rows that have a genotype
	 * but another control type reach neither list.
	 */
	private static String negativeControlValue = "-15000";
	/**
	 * Multiplying a log10 value by log2(10), about 3.32, gives its log2 value, so a LogRatio of
	 * 0.3 becomes about 1.0.
	 */
	private static double log10ToLog2Factor = Math.log(10) / Math.log(2);
	
	private SpotFilter operation;
	/**
	 * When set, each log ratio is negated, which turns ratio r into 1/r.
	 */
	private boolean invertRatio;

	public AgilentFeLoader(SpotFilter operation, boolean invertRatio) {
		this.operation = operation;
		this.invertRatio = invertRatio;
	}
	
	/**
	 * Two loaders match only when they hold equal SpotFilters and the same inversion setting.
	 */
	@Override
	public boolean isEquivalent(ChannelLoader obj) {
		if (obj instanceof AgilentFeLoader) {
			AgilentFeLoader other = (AgilentFeLoader) obj;
			return operation.equals(other.operation)
					&& invertRatio == other.invertRatio;
		}
		return false;
	}

	@Override
	public ValuePair load(Sample sample, String engine, InputField field) {
		File file = ProbeFiles.probeFile(sample, engine);
		Map<String, Integer> genotypeMap = loadReferenceGenotypes(sample);
		// A null genotype map means no ReferenceGenotype setting, so every row takes the log-ratio
		// path and the BAF list stays empty.
		final boolean useZwt = genotypeMap != null;
			
		FeatureExtractorReader reader = new FeatureExtractorReader(file);
		RegionCollection raws = SegmentStats.newList();
		RegionCollection bafs = SegmentStats.newList();
		RegionCollection zwts = SegmentStats.newList();
		RegionCollection allgenos = SegmentStats.newList();
		ProblemLog.getInstance().clear();
			
		int totalSnps = 0;
		Map<String, GenomicRange> probeMap = ProbeFiles.loadProbeMap(sample);
		// Only a Gender value parsed as Male lowers the allele ceiling on sex chromosomes.
		boolean isMale = Sex.Male.equals(Sex.fromString(sample.getValues().get("Gender")));
		
		for (Map<String, String> row: reader) {
			totalSnps++;
			try {
				GenomicRange gr = null;
				// Checked for each row; an editable field aborts the load with a SilentException,
				// which the catches below do not handle.
				if (field.isEditable()) {
					throw new SilentException("Cancelled");
				}
				// Lookup by ProbeName in the probe map takes priority; a probe absent from the
				// map, or a SystematicName that yields null, is skipped.
				if (probeMap != null) {
					gr = probeMap.get(row.get(probeNameColumn));
				}
				else {
					gr = GenomicRange.parse(row.get(systematicNameColumn));
				}
				if (gr == null) { 
					continue;
				}
				// Reversed coordinates are recorded in ProblemLog by probe name, but the row is
				// still used.
				if (gr.getStart() > gr.getEnd()) {
					ProblemLog.getInstance().add(row.get(probeNameColumn));
				}
				double logRatio;
				try {
					logRatio = log10ToLog2Factor * Double.parseDouble(row.get(logRatioColumn));
				}
				catch (NumberFormatException x) {
					continue;
				}
				if (invertRatio) {
					logRatio *= -1;
				}
				boolean hasGenoValue = false;
				if (useZwt) {
					Integer genotypeValue = genotypeMap.get(row.get(probeNameColumn)); 
					hasGenoValue = genotypeValue != null;
					if (hasGenoValue && negativeControlValue.equals(row.get(controlTypeColumn))) {
						allgenos.add(RegionFactory.createRegion(gr, genotypeValue));
						zwts.add(RegionFactory.createDoubleRegion(gr, logRatio));
						// Genotype 0 marks a doubly cut probe, which keeps its region entries but
						// gets no BAF.
						if (genotypeValue != 0) {
							double v = Math.pow(2, logRatio) * genotypeValue;
							double maxAlleles = 2;
							if (isMale && isSexChromosome(gr)) {
								maxAlleles = 1;
							}
							// Scales the copy estimate into 0..1 against the allele ceiling: with
							// log ratio 0, a heterozygous call (1) gives 1/(1+1)=0.5, a homozygous
							// call (2) gives 2/(0+2)=1, and on a male chrX or chrY a ceiling of 1
							// makes genotype 1 give 1/(0+1)=1.
							v = v / (Math.max(0, maxAlleles - v) + v);
							bafs.add(RegionFactory.createDoubleRegion(gr, v));
						}
					}
				}
				// Ratio rows are non-control probes without a genotype that pass the flag filter;
				// without a genotype map hasGenoValue stays false, so only the control and flag
				// tests apply.
				if (!hasGenoValue && !negativeControlValue.equals(row.get(controlTypeColumn)) && !isFlagged(row, reader)) {
					raws.add(RegionFactory.createDoubleRegion(gr, logRatio));
				}
			}
			catch (NullPointerException x) {
				x.printStackTrace();
				throw new AppException("Not an Agilent FE file.  Error encountered " + reader.describePosition());				
			}
			catch (NumberFormatException e) {
				throw new AppException("Not an Agilent FE file.  Error encountered " + reader.describePosition());
			}
 		}
		ProbeFiles.promptIgnoreFailures();
		
		RegionList<Double> rawSet = raws.build();
		RegionList<Double> bafSet = useZwt ? bafs.build() : SegmentStats.<Double>newEmpty();
		
		// Percentage of rows that reached neither list: 1000 rows giving 900 ratios and 50 BAFs
		// yield 100*(1-950/1000)=5.
		double percentRemoved = 100 * (1d - ((double) (rawSet.size() + bafSet.size()) / (double) totalSnps));

		sample.getQcMetrics().setDiscardedPercent(percentRemoved);
			
		return new ValuePair(rawSet, bafSet);
	}
	
	/**
	 * Matches only the names chrX and chrY, ignoring case; a name such as X is not treated as a
	 * sex chromosome.
	 */
	private boolean isSexChromosome(GenomicRange gr) {
		String chr = gr.getChromosomeName();
		return chr.equalsIgnoreCase("chrX") || chr.equalsIgnoreCase("chrY"); 
	}
	
	private double[] parseValues(Map<String, String> row, String[] columns) {
		double[] values = new double[columns.length];
		for (int i = 0; i < columns.length; i++) {
			values[i] = Double.parseDouble(row.get(columns[i]));
		}
		return values;
	}
	
	/**
	 * A row is flagged when any non-blank filter column holds 1; if the row lacks that column, the
	 * r- and g-prefixed columns are checked instead and either being 1 flags the row, while
	 * missing either of them is an error. Empty values count as unflagged.
	 */
	private boolean isFlagged(Map<String, String> row, FeatureExtractorReader reader) {
		boolean flagged = false;
		for (String col: operation.getFlagged()) {
			if (col != null && !"".equals(col.trim())) {
				String flag = row.get(col);
				if (flag != null) {
					flagged |= (flag.length() > 0) && (Integer.parseInt(flag) == 1);
				}
				else {
					String rflag = row.get("r" + col);
					String gflag = row.get("g" + col);
					if (rflag != null && gflag != null) {
						try {
							flagged |= (gflag.length() > 0 && Integer.parseInt(gflag) == 1)
								| (rflag.length() > 0 && Integer.parseInt(rflag) == 1);
						}
						catch(NumberFormatException x) {
							throw new AppException("Illegal flag value " + reader.describePosition());
						}
					}
					else {
						throw new AppException("Flag column " + col + " cannot be found.");
					}
				}
			}
		}
		return flagged;
	}

	/**
	 * Returns null when the sample has no ReferenceGenotype setting; otherwise a Control Gender
	 * value and an existing file are required, and the reader is closed even when parsing throws.
	 */
	private Map<String, Integer> loadReferenceGenotypes(Sample sample) {
		String zwtFile = sample.getSettings().get("ReferenceGenotype");
		String controlGender = sample.getValues().get("Control Gender");
		if (zwtFile == null) {
			return null;
		}
		else if (controlGender == null) {
			throw new AppException("Control Gender not specified for sample " + sample.getLabel());
		}
		else {
			File file = new File(zwtFile);
			if (!file.exists()) {
				throw new AppException("Cannot find Reference file,\n" + file.getName());
			}
			DelimitedReader reader = new DelimitedReader(file, true);
			try {
				return readGenotypeTable(reader, controlGender);
			}
			finally {
				reader.close();
			}
		}
	}
	
	/**
	 * Expects a header row starting with reference_id and holding a Gender column, then one row
	 * per reference until a row starting with probe_id, which heads the probe table.
	 */
	private Map<String, Integer> readGenotypeTable(DelimitedReader reader, String controlGender) {
		//ensure file is formatted correctly
		String[] line = reader.next();
		int genderCol = -1;
		boolean genderColFound = false;
		for (String s : line) {
			genderCol++;
			if ("Gender".equalsIgnoreCase(s)) {
				genderColFound = true;
				break;
			}
		}
		if (!genderColFound) {
			throw new AppException("Could not find Gender column in the Reference file:\n" + reader.getFile().getPath());
		}
		if (!line[0].equalsIgnoreCase("reference_id")) {
			throw new AppException("Could not find reference_id column in the Reference file:\n" + reader.getFile().getPath());
		}
		//exract the reference id for the control gender
		String refId = null;
		line = reader.next();
		while (!line[0].equalsIgnoreCase("probe_id")) {
			// The first reference whose gender equals or starts with the control gender, ignoring
			// case, supplies the id, so a control gender of M matches Male.
			if (line[genderCol].equalsIgnoreCase(controlGender)
					|| line[genderCol].toLowerCase().startsWith(controlGender.toLowerCase())) {
				refId = line[0];
				break;
			}
			line = reader.next();
		}
		if (refId == null) {
			throw new AppException("Could not find reference id for gender " + controlGender + " in the Reference file:\n" + reader.getFile().getPath());
		}
		//look for header line
		while (line != null && !line[0].equalsIgnoreCase("probe_id")) {
			line = reader.next();
		}
		if (line == null || !line[0].equalsIgnoreCase("probe_id")) {
			throw new AppException("Could not find probe_id column in the Reference file:\n" + reader.getFile().getPath());
		}
		List<String> names = Arrays.asList(line);
		String genotypeCol = refId + "|" + "genotype";
		String cutCol = refId + "|" + "is_doubly_cut";
		// Columns qualified by the reference id take priority; unqualified genotype and
		// is_doubly_cut columns are the fallback.
		int genotypeIndex = ListUtils.indexOfIgnoreCase(names, genotypeCol);
		if (genotypeIndex == -1) {
			genotypeIndex = ListUtils.indexOfIgnoreCase(names, "genotype");
		}
		int cutIndex = ListUtils.indexOfIgnoreCase(names, cutCol);
		if (cutIndex == -1) {
			cutIndex = ListUtils.indexOfIgnoreCase(names, "is_doubly_cut");	
		}
		if (genotypeIndex < 0 || cutIndex < 0) {
			throw new AppException("Expected cols " + "genotype and is_doubly_cut not in reference file"
					+ "\n" + reader.getFile().getPath());
		}
		//parse the genotypes
		final int probeIndex = 0;
		Map<String, Integer> genotypes = new HashMap<String, Integer>();
		while (reader.hasNext()) {
			String[] values = reader.next();
			// Maps each probe to an allele count: 0 when is_doubly_cut is 1, 2 for a genotype
			// whose first two characters match such as AA, and 1 for a mixed pair such as AB or
			// for a single character.
			int n = Integer.parseInt(values[cutIndex]);
			int zwt = 0;
			boolean cut = (n == 1);
			if (!cut) {
				String x = values[genotypeIndex];
				if (x.length() > 1) {
					if (x.charAt(0) == x.charAt(1)) {
						zwt = 2;
					}
					else {
						zwt = 1;
					}
				}
				else {
					zwt = 1;
				}
			}
			genotypes.put(new String(values[probeIndex]), zwt);
		}
		return genotypes;
	}

	@Override
	public boolean isAvailable(Sample sample, String engine) {
		return ProbeFiles.probeFile(sample, engine).exists();
	}
	
	@Override
	public boolean isSupported(Sample sample) {
		// Applies only to Agilent SNP FE samples whose analysis is marked dirty.
		return "Agilent SNP FE".equals(sample.getProcessingType()) 
				&& sample.isAnalysisDirty();
	}
}
