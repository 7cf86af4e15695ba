/*
 * Loads a matched BAM sample as a ResultSeries pairing log ratios with optional allele
 * frequencies. configure stores the window sizes, source file, reference flag and cutoff.
 * isSameKind compares these with another processor and stores the outcome in settingsChanged,
 * which load later reads to decide whether stored SNP values can be reused. load takes log ratios
 * from stored probe data or from the subclass's calculateBafs. It takes allele frequencies from
 * stored SNP data or from BafSource, optionally filtered by the matched sample through selectBafs.
 */
package nexus.settings.bam;

import genome.valregs.Region;
import genome.model.RegionList;
import genome.model.RegionCollection;
import genome.model.SegmentStats;
import bd.cgh.segment.SegmentCursor;
import nexus.data.Sample;
import nexus.data.BuildSource;
import app.nexus.io.BafSource;
import nexus.io.probeloader.ProbeLoader;
import app.nexus.process.ResultSeries;
import app.nexus.process.ValuePair;
import app.ui.InputField;
import app.ui.SubProgress;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public abstract class AbstractBamProcessor implements ProbeLoader {

	private int windowStart = 20;
	private int windowEnd = 30;
	private int windowSpacing = 20;
	private File sourceFile;
	private boolean computeReference = true;
	/**
	 * Stays NaN when no cutoff is configured; hasBafCutoff records that case so load can test it
	 * without a NaN check.
	 */
	private double bafCutoff = Double.NaN;
	private boolean hasBafCutoff;
	/**
	 * Written only by differsFrom, so it stays false until isSameKind has been called with another
	 * AbstractBamProcessor.
	 */
	private boolean settingsChanged = false;
	protected Sample dataSet;
	protected InputField progressReporter;
	/**
	 * Collects IOException messages from load instead of rethrowing them.
	 */
	protected List<String> errors = new LinkedList<String>();

	/**
	 * A NaN cutoff disables BAF computation, so load's bafs stay null unless SNP data is already
	 * stored.
	 */
	void configure(File file, int startwidth, int endwidth, int spacing, boolean useReference, double cutoff) {
		sourceFile = file;
		windowStart = startwidth;
		windowEnd = endwidth;
		windowSpacing = spacing;
		computeReference = useReference;
		hasBafCutoff = !Double.isNaN(cutoff);
		bafCutoff = cutoff;
	}

	@Override
	public ResultSeries load(Sample dataSet, InputField progress) {
		progressReporter = progress;
		// Splits one progress range three ways: 0.5 for the depth step and 0.25 for each BAF read.
		SubProgress progDepth = new SubProgress(progress, 0.0, 0.5);
		SubProgress progMatched = new SubProgress(progress, 0.5, 0.25);
		SubProgress progRef = new SubProgress(progress, 0.75, 0.25);

		ResultSeries ratios = null;
		try {
			String type = dataSet.getProcessingType();
			// Only this exact processing type is accepted; the exception is not caught below, so
			// it reaches the caller.
			if (!"BAM ngCGH (matched)".equals(type)) {
				throw new UnsupportedOperationException("Expected NgCGH processing type (" + type + ")");
			}
			boolean isProbeLoaded = dataSet.hasData("probes");
			boolean isSnpLoaded = dataSet.hasData("snps");
			Map map = dataSet.getSettings();
			File sampleBam = new File((String) map.get("File"));
			File matchedBam = new File((String) map.get("Matched File"));
			RegionList bafs = null;
			RegionList logr;
			if (isProbeLoaded) {
				// probe data is already loaded, reuse it
				logr = dataSet.readDoubles("probes").allRegions();
			}
			else {
				progressReporter.setText("Calculating depth/probe log ratios");
				logr = calculateBafs(sampleBam, matchedBam, progDepth);
			}

			// Stored SNP values are reused only when the last isSameKind call found matching
			// settings.
			if (isSnpLoaded && !settingsChanged) {
				bafs = dataSet.readDoubles("snps").allRegions();
			}
			else if (hasBafCutoff && (settingsChanged || !isSnpLoaded)) {
				// calculate bafs when they are not yet available or settings have changed
				BuildSource ref = dataSet.getReference();
				progressReporter.setText("Calculating target BAFs");
				RegionList<Double> targetSnps = BafSource.readAlleleFrequencies(ref, sampleBam, sourceFile.getPath(),
											 progMatched, windowStart, windowEnd, windowSpacing);
				// Without a reference pass, every target value is kept unfiltered, including NaN
				// values.
				if (!computeReference) {
					bafs = targetSnps;
				}
				else {
					progressReporter.setText("Calculating reference BAFs");
					bafs = selectBafs(targetSnps, BafSource.readAlleleFrequencies(ref, matchedBam, sourceFile.getPath(), progRef, windowStart, windowEnd, windowSpacing), bafCutoff);
				}
			}
			ratios = new ResultSeries(new ValuePair(logr, bafs));
		}
		catch (IOException e) {
			// On a read failure the message is recorded and load returns null rather than a
			// partial series.
			errors.add(e.getMessage());
		}
		return ratios;
	}

	// keeps the regions whose reference value lies strictly between cutoff and 1 - cutoff
	private static RegionList<Double> selectBafs(RegionList<Double> snps, RegionList<Double> referenceSnps, double cutoff) {
		// With cutoff 0.1 the kept range is (0.1, 0.9): a reference value of 0.5 passes, while 0.1
		// and 0.95 fail because both bounds are strict.
		double maxCutoff = 1.0 - cutoff;
		RegionCollection ss = SegmentStats.newList();
		SegmentCursor referenceCursor = new SegmentCursor<>(referenceSnps);
		for (Region r : snps) {
			// Target regions with no reference value at their position come back as null and are
			// dropped.
			Double reference = (Double) referenceCursor.seekValue(r.getRegion());
			if (reference != null && reference > cutoff && reference < maxCutoff
					&& !Double.isNaN((Double) r.getValue())) {
				ss.add(r);
			}
		}
		return ss.build();
	}

	protected abstract RegionList<Double> calculateBafs(File sampleBam, File matchedBam, InputField progress);

	private boolean differsFrom(AbstractBamProcessor proto) {
		// Double.compare treats two NaN cutoffs as equal, so two processors with no cutoff match.
		// Paths are compared ignoring case.
		settingsChanged = windowStart != proto.windowStart
				|| windowEnd != proto.windowEnd
				|| windowSpacing != proto.windowSpacing
				|| !sourceFile.getPath().equalsIgnoreCase(proto.sourceFile.getPath())
				|| computeReference != proto.computeReference
				|| Double.compare(bafCutoff, proto.bafCutoff) != 0;
		return settingsChanged;
	}

	@Override
	public boolean isSameKind(ProbeLoader otherLoader) {
		if (!(otherLoader instanceof AbstractBamProcessor)) {
			return false;
		}
		else {
			return !differsFrom((AbstractBamProcessor) otherLoader);
		}
	}

	public abstract boolean requiresReprocess(AbstractBamProcessor protoloader);

	public List<String> getErrors() {
		return errors;
	}

	@Override
	public boolean isSupported(Sample dataSet) {
		if (dataSet.getProcessingType().contains("(matched)")) {
			String source = dataSet.buildSampleInfo().fileMap.get("File");
			String matched = dataSet.buildSampleInfo().fileMap.get("Matched File");
			// Matched types need both the sample and the matched file to exist on disk; other
			// types need only the sample file.
			return source != null && new File(source).exists() && matched != null && new File(matched).exists();
		}
		else {
			String source = dataSet.buildSampleInfo().fileMap.get("File");
			return source != null && new File(source).exists();

		}
	}

	@Override
	public boolean needsPreprocessing(Sample dataSet) {
		return false;
	}

	@Override
	public void release(Sample dataSet) {
		dataSet.clearUnprotectedFiles();
	}
}
