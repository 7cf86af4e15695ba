package nexus.io.probeloader;

import genome.model.RegionList;
import app.framework.ProductInfo;
import nexus.data.Sample;
import bd.nexus.mdbam.ReadCountClassifier;
import bd.nexus.mdbam.ReadCountSummary;
import app.nexus.process.ResultSeries;
import app.nexus.process.ValuePair;
import nexus.settings.bam.BamFileKey;
import bd.nexus.bam.BinnedAlignmentFilter;
import app.ui.InputField;
import app.util.AppException;

import java.nio.file.Path;
import java.util.ArrayList;

/**
 * Loads a PG-Seq BAM sample that serves as its own reference: the log ratios
 * and the read counts are collected in the same scan of the sample.
 */
public class PgSeqBamLoader
		extends SelfReferenceBamLoader {
	private boolean returnNew;

	public PgSeqBamLoader(
			final Path bamPath,
			final int binSize,
			final BamFileKey key,
			boolean returnNew) {
		super(bamPath, binSize, key);
		this.returnNew = returnNew;
	}

	@Override
	public ResultSeries load(final Sample sample, final InputField monitor) {
		requireFileSetting(
			sample,
			"PG-Find BAM (self-reference)");
		// Both parsers are fed during the single scan done by scanSample.
		ArrayList parsers = new ArrayList<>();
		BinnedAlignmentFilter scout = new BinnedAlignmentFilter(bamPath, binSize);
		parsers.add(scout);
		monitor.setText("Prepared log-ratio calculations");
		ReadCountClassifier sampleCheck = new ReadCountClassifier();
		parsers.add(sampleCheck);
		monitor.setText("Prepared sample check calculations");
		ReadCountSummary readCounts = countReads(sample, monitor, parsers);
		// When returnNew is true, classify is never called and any sample is accepted. Otherwise
		// the sample must classify as PG-Seq.
		if(!(returnNew || sampleCheck.classify(sample.getLabel()))) {
			throw new AppException("Sample " + sample.getLabel() + " does not appear to be generated from" +
					" the PG-Seq assay. \nPlease contact " + ProductInfo.getSupportEmailAddress() + " for assistance.");
		}
		return combineResults(sample, monitor, scout, readCounts);
	}

	/**
	 * Stores the read counts and the density on the sample and wraps the log
	 * ratios of the BinnedAlignmentFilter in a ResultSeries.
	 */
	private ResultSeries combineResults(
			final Sample sample,
			final InputField monitor,
			final BinnedAlignmentFilter scout,
			final ReadCountSummary readCounts) {
		RegionList<Double> logRatios = scout.getValues();
		monitor.setText("Completed log-ratio calculations");
		// The read counts are stored on the sample itself; the returned series holds only the log
		// ratios.
		sample.getQcMetrics().setReadCounts(
				readCounts.totalReads,
				readCounts.mappedReads,
				readCounts.cnReads,
				readCounts.mitochondrialReads);
		sample.getQcMetrics().setDiscardedPercent(scout.getDensity());
		// There is no BAF for this loader, so the second series is null.
		final ValuePair resultPoints = new ValuePair(logRatios, null);
		return new ResultSeries(resultPoints);
	}

}
