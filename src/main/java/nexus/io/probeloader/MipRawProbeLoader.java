/*
 * Loads a per-sample probe table into two series: copy number, converted to log2 ratios, and an
 * allele fraction. Probes are first filtered on call rate and copy variability. readProbes maps
 * each row to a single-base position by normalizing the chromosome name and parsing the position,
 * applies the filters, and stores the share of mapped probes it discarded in the sample's QC
 * metrics. load reads the raw file and, when a matched_raw file exists, reads that too and
 * subtracts it as a reference.
 */
package nexus.io.probeloader;

import genome.valregs.GenomicRange;
import genome.valregs.RegionFactory;
import genome.model.RegionCollection;
import genome.model.SegmentStats;
import app.io.RowReader;
import nexus.data.Sample;
import nexus.ascat.AscatMatchedAnalysis;
import bd.nexus.operations.ReferenceSubtraction;
import app.nexus.process.ResultSeries;
import app.nexus.process.ValuePair;
import app.ui.InputField;
import app.ui.NullTaskMonitor;
import app.util.InvalidRegionException;
import app.util.Numbers;
import app.util.RowMapper;
import app.util.TextUtil;

import java.io.File;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MipRawProbeLoader extends AbstractProbeFilter
{
	/**
	 * Key of the optional matched file. isSupported only requires the raw file.
	 */
	public static final String MATCHED_RAW = "matched_raw";
	
	/**
	 * Threshold for the strict call-rate filter in readProbes, also compared in isSameKind.
	 */
	private double minCallRate;
	private double maxCopyRelStdev;
	
	/**
	 * normalizeChrom tries these patterns in a fixed order, so the order there matters more than
	 * the order here.
	 */
	private Pattern chromDigitsPattern = Pattern.compile("chr(\\d{2})_\\d");					// chr01_2
	private Pattern chromNumberPattern = Pattern.compile("chr(\\d{1,2})$");						// chr1
	private Pattern chromSexPattern = Pattern.compile("chr\\d?([x-yX-Y])");						// chrX, chr8X
	private Pattern chromUnderscoreSexPattern = Pattern.compile("chr_([x-yX-Y])");				// chr_X, chr_Y
	
	public MipRawProbeLoader(double minCallRate, double maxCopyRelStdev)
	{
		this.minCallRate = minCallRate;
		this.maxCopyRelStdev = maxCopyRelStdev;
	}

	@Override
	public ResultSeries load(Sample sample, InputField progressField)
	{
		// Only the raw read reports progress to the given field.
		ResultSeries result = toLogRatios(readProbes(sample, "raw", progressField));

		// When a matched_raw file exists, the result is the reference-subtracted pair built from
		// the first series of each read. The plain sample values are not returned in that case.
		if (sample.getTxtFile(MATCHED_RAW).exists()) {
			// The matched read reports no progress.
			ResultSeries matchedResult = toLogRatios(readProbes(sample, MATCHED_RAW, new NullTaskMonitor()));
			// Both series were already converted to log ratios, so the subtraction works on log
			// values.
			ValuePair values = ReferenceSubtraction.subtractReference(result.get(0), matchedResult.get(0));
			return new ResultSeries(values);
		}
		
		return result;
	}

	/**
	 * The copy numbers of the first series as the log2 ratios the analysis takes, to two copies
	 * and floored at -5, as the ASCAT analysis takes them: 2 gives 0, 3 gives 0.58 and 0 gives -5.
	 */
	private static ResultSeries toLogRatios(ResultSeries copyNumbers)
	{
		// Only series 0 is used. Its allele series passes through unchanged, and any further
		// series are dropped.
		ValuePair values = copyNumbers.get(0);
		return new ResultSeries(new ValuePair(AscatMatchedAnalysis.toLogRatios(values.first), values.second));
	}

	/**
	 * Reads one sample file into copy-number and allele series, left in raw copy units. load
	 * converts them to log ratios.
	 */
	public ResultSeries readProbes(Sample sample, String sampleFileKey, InputField progressField)
	{
		File sampleFile = sample.getTxtFile(sampleFileKey);
		RowReader sampleSource = new RowReader(sampleFile);
		// The header names decide below which allele source is used for every row.
		Set<String> queryContains = sampleSource.getHeaders();
		RegionCollection copyNumber = SegmentStats.newListWithCapacity(10000);
		RegionCollection alleleCount = SegmentStats.newListWithCapacity(10000);
		RowMapper<Map<String,String>, GenomicRange> probeMapper = probeMapper();
		int numActualProbes = 0;
		int numPassFilter = 0;
		
		// Allele copies are read only when both Copy_A and Copy_B columns exist. Otherwise the
		// allele fraction comes from AlleleRatio.
		boolean isNonCnv = queryContains.contains("Copy_A") && queryContains.contains("Copy_B");
		
		for (Map<String,String> row : sampleSource) {
			GenomicRange region = probeMapper.apply(row);
			
			if (region != null) {
				++numActualProbes;
				double callRate = TextUtil.toDouble(row.get("Call Rate (%)"));
				double copyRelStdev = TextUtil.toDouble(row.get("Copy_Rel_StDev"));
				
				// Both bounds are strict, so a probe exactly at minCallRate or maxCopyRelStdev is
				// filtered out. Filtered probes add to neither series.
				if (callRate > minCallRate && copyRelStdev < maxCopyRelStdev) {
					++numPassFilter;
					double copyNo = TextUtil.toDouble(row.get("CopyNumber"));
					
					// A negative or non-finite copy number drops only the copy-number point. The
					// allele point may still be added.
					if (Numbers.isFinite(copyNo) && copyNo >= 0)
						copyNumber.add(RegionFactory.createDoubleRegion(region, copyNo));
					
					if (isNonCnv) {
						// plot B allele fraction
						double copyA = TextUtil.toDouble(row.get("Copy_A"));
						double copyB = TextUtil.toDouble(row.get("Copy_B"));
						// The variable first holds the A+B total and then, after the division, the
						// B fraction.
						double minorFraction = copyA + copyB;
						
						if (Numbers.isFinite(minorFraction) && minorFraction > 0) {
							// This is the B fraction, clamped to the range 0 to 1. For example,
							// Copy_A 1 and Copy_B 3 give 0.75.
							minorFraction = copyB / minorFraction;
							
							if (minorFraction > 1)
								minorFraction = 1;
							else if (minorFraction < 0)
								minorFraction = 0;
							
							alleleCount.add(RegionFactory.createDoubleRegion(region, minorFraction));
						}
					}
					else {
						// plot allele fraction derived from AlleleRatio
						double allelicRatio = TextUtil.toDouble(row.get("AlleleRatio"));
						
						// For example, an AlleleRatio of 1 gives 0.5, 3 gives 0.25 and 0 gives 1.
						if (Numbers.isFinite(allelicRatio) && allelicRatio >= 0)
							alleleCount.add(RegionFactory.createDoubleRegion(region, 1/(allelicRatio + 1)));
					}
				}
			}
		}
		
		// With no mapped probes the percentage is left unset, which avoids a division by zero. For
		// example, 200 probes with 150 passing give 25.
		if (numActualProbes != 0) {
			double filteredPercent = ((double)(numActualProbes - numPassFilter)/(double)numActualProbes) * 100.0;
			sample.getQcMetrics().setDiscardedPercent(filteredPercent);
		}
		
		return new ResultSeries(new ValuePair(copyNumber.build(), alleleCount.build()));
	}

	@Override
	public boolean isSameKind(ProbeLoader otherOp)
	{
		if (!(otherOp instanceof MipRawProbeLoader))
			return false;
		
		MipRawProbeLoader other = (MipRawProbeLoader)otherOp;
		
		// Doubles are compared exactly, so loaders with identical thresholds count as the same
		// kind.
		return minCallRate == other.minCallRate && maxCopyRelStdev == other.maxCopyRelStdev;
	}

	/**
	 * Builds a mapper from one row to a single-position GenomicRange, or to null when the row
	 * cannot be placed.
	 */
	private RowMapper<Map<String, String>, GenomicRange> probeMapper()
	{
		return new RowMapper<Map<String,String>, GenomicRange>() {
			@Override
			public GenomicRange apply(Map<String, String> row)
			{
				String chrom = normalizeChrom(row.get("Chrom"));
				// Chrom.Pos takes precedence when present, and Pos is the fallback.
				String posText = row.get("Chrom.Pos");
				
				if (posText == null)
					posText = row.get("Pos");
				
				Double pos;
				
				// A dotted position keeps only the text after the first dot. For example, "3.1500"
				// gives 1500.
				if (posText.indexOf(".") != -1)
					pos = parseNumber(posText.substring(posText.indexOf(".") + 1, posText.length()));
				else
					pos = parseNumber(posText);

				// A row with an unparseable chromosome or position, or an invalid region, maps to
				// null. Such a row is skipped and not counted as a probe.
				if (chrom == null || pos == null)
					return null;
				
				try {
					// Start and end are the same value, so each probe is a single-base range.
					return GenomicRange.create(chrom, pos, pos);
				}
				catch (InvalidRegionException ex) {
					return null;
				}
			}
		};
	}
	
	/**
	 * Used for positions. A null result tells the mapper to skip the row.
	 */
	private Double parseNumber(String number)
	{
		try {
			// Null and unparseable input both yield null.
			return Double.parseDouble(number);
		}
		catch (NullPointerException ex) {
			return null;
		}
		catch (NumberFormatException ex) {
			return null;
		}
	}
	
	/**
	 * This will return null on error.
	 * 
	 * @param sampleChrom example: chr01_27
	 * @return the normalized chromosome name (example: chr1)
	 */
	private String normalizeChrom(String sampleChrom)
	{
		Matcher digitsMatcher = chromDigitsPattern.matcher(sampleChrom);
		Matcher sexMatcher = chromSexPattern.matcher(sampleChrom);
		Matcher underscoreSexMatcher = chromUnderscoreSexPattern.matcher(sampleChrom);
		Matcher numberMatcher = chromNumberPattern.matcher(sampleChrom);
		
		// Order matters here. The zero-padded form goes first, so "chr01_27" gives "chr1". The sex
		// forms come before the number pattern, which is anchored at the end. Integer parsing
		// drops leading zeros.
		if (digitsMatcher.find()) {
			// For example, chr08_3 yields chr8.
			return "chr" + Integer.parseInt(digitsMatcher.group(1));
		}
		else if (sexMatcher.find()) {
			// For example, chr8X yields chrX, because the optional digit before the letter is
			// ignored. Case is kept, so chrx stays chrx.
			return "chr" + sexMatcher.group(1);
		}
		else if (underscoreSexMatcher.find()) {
			return "chr" + underscoreSexMatcher.group(1);
		}
		else if (numberMatcher.find()) {
			// Only one or two trailing digits match, so chr12 gives chr12, while chr123 matches no
			// pattern and yields null.
			return "chr" + Integer.parseInt(numberMatcher.group(1));
		}
		else
			return null;
	}

	@Override
	public boolean isSupported(Sample sample)
	{
		// Only the raw file is required, since matched_raw is optional.
		return sample.getTxtFile("raw").exists();
	}
}
