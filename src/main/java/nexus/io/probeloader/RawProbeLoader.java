/*
 * Produces a sample's probe values paired with B allele frequencies. When both "raw" and
 * "raw_snps" text files exist, they are read directly, and a matched pair is subtracted as
 * reference if "matched_raw" exists. Otherwise loadFromSource rebuilds the pair from whatever the
 * sample holds. Probe values come from the raw file or from probe calls, and calls-derived values
 * are saved as "raw". Frequencies come from raw_snps, from snps calls, or are left null. A sample
 * counts as supported only when its raw file exists.
 */
package nexus.io.probeloader;

import genome.io.RegionMapper;
import genome.model.RegionList;
import genome.model.SegmentStats;
import nexus.data.Sample;
import bd.nexus.operations.ReferenceSubtraction;
import app.nexus.process.ResultSeries;
import app.nexus.process.ValuePair;
import app.ui.InputField;
import app.util.AppException;
import app.util.Converter;

import java.io.File;
import java.io.IOException;
import java.util.Map;

public class RawProbeLoader extends AbstractProbeFilter {
	public static final String GC_SCORE_KEY = "GC Score";
	public static final String B_ALLELE_FREQ_KEY = "B Allele Freq";
	public static final String MATCHED_RAW_KEY = "matched_raw"; 
	public static final String MATCHED_RAW_SNPS_KEY = "matched_raw_snps";
	
	private boolean available;
	
	public RawProbeLoader(final Object config) {
		super();
		// The flag is false when config is null or its text is "N/A". In this class it is read
		// only by isSameKind.
		this.available = config != null && !"N/A".equals(config.toString());
	}

	@Override
	public boolean isSameKind(final ProbeLoader other) {
		if (!(other instanceof RawProbeLoader)) {
			return false;
		}
		RawProbeLoader cheProbeLoader = (RawProbeLoader)other;
		// Two raw loaders are the same kind exactly when their availability flags agree.
		return this.available == cheProbeLoader.available;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ResultSeries load(
			final Sample rec, final InputField progress) {
		if (rec.getTxtFile("raw").exists() && rec.getTxtFile("raw_snps").exists()) {
			final ValuePair pair = loadRawPair(rec, "raw", "raw_snps");
			
			// Only the presence of matched_raw is checked before both matched files are read.
			if (rec.getTxtFile(MATCHED_RAW_KEY).exists()) {
				final ValuePair matched = loadRawPair(rec, MATCHED_RAW_KEY, MATCHED_RAW_SNPS_KEY);
				return new ResultSeries(ReferenceSubtraction.subtractReference(pair, matched));
			} else {
				return new ResultSeries(pair);
			}
		} else {
			try {
				return new ResultSeries(loadFromSource(rec));
			} catch (final IOException e) {
				throw new AppException(e);
			}
		}
	}

	private ValuePair loadFromSource(final Sample rec) throws IOException {
		// Check if the raw file exists: if not, it needs to be calculated from
		// the segment data.
		RegionList<Double> probeIt = null;
		if (rec.getTxtFile("raw").exists()) {
			probeIt = rec.loadRecords("raw", RegionMapper.createDoubleMapper(false));
		} else {
			// With no raw file, probe values are derived from the sample's "probes" calls.
			probeIt = SegmentStats.toDoubleRegions(rec.loadCalls("probes").allRegions());
			
			// The calculated values are saved only if the raw file is still missing.
			if (!rec.getTxtFile("raw").exists()) {
				rec.saveRecords(
					"raw",
					probeIt,
					RegionMapper.DOUBLE_VALUE_TYPE);
			}
		}
		
		// Rename an existing raw-snp-data file to raw_snps.txt.
		final File snpDataFile = rec.getTxtFile("raw-snp-data");
		if (snpDataFile.exists()) {
			snpDataFile.renameTo(new File(snpDataFile.getParent(), "raw_snps.txt"));
		}

		// The rename above may already have supplied raw_snps, so this check comes after it.
		if (!rec.getTxtFile("raw_snps").exists()) {
			// Take the frequencies from the snps calls if present, else
			// they stay null.
			RegionList<Double> allelePairIt = null;
			// Without a snps calls file, the frequency series stays null.
			if (rec.getIvgFile("snps").exists()) {
				allelePairIt = SegmentStats.toDoubleRegions(rec.loadCalls("snps").allRegions());
			}
			return new ValuePair(probeIt, allelePairIt);
		} else {
			// Read frequencies from the existing snp data file.
			final RegionList<Double> alleleFreq = loadAlleleFreqs(rec, "raw_snps");
			return new ValuePair(probeIt, alleleFreq);
		}
	}
	
	/**
	 * Reads a probe file and its allele-frequency file by name. load uses it for both the sample
	 * pair and the matched reference pair.
	 */
	public static ValuePair loadRawPair(final Sample rec, final String probe, final String snp) {
		final RegionList<Double> probeIt = rec.loadRecords(probe, RegionMapper.createDoubleMapper(false));
		final RegionList<Double> alleleFreq = loadAlleleFreqs(rec, snp);
		return new ValuePair(probeIt, alleleFreq);
	}

	private static RegionList<Double> loadAlleleFreqs(
			final Sample rec, final String qual) {
		return rec.loadRecords(
				qual,
				new RegionMapper.MapToRegion<>(new Converter<Map<String, String>, Double>() {
					@Override
					public Double apply(final Map<String, String> from) {
						// Each record must carry a numeric "B Allele Freq" column. A missing value
						// or non-numeric text makes Double.parseDouble throw.
						final double value = Double.parseDouble(from.get(B_ALLELE_FREQ_KEY));
						return new Double(value);
					}
				})
		);
	}

	@Override
	public boolean isSupported(final Sample sample) {
		return sample.getTxtFile("raw").exists();
	}
}
