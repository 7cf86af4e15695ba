/*
 * Reads a sample's BAM file once through a counter that feeds two coverage sinks. One is a binned
 * alignment filter built from bamPath and binSize, and the other is a scaled reader configured
 * from the BAM key. After counting, the filter's and reader's values are paired into one result
 * series. Read counts and the filter's density are written to the sample's QC metrics, and
 * progress text is updated at each stage.
 */
package nexus.io.probeloader;

import genome.model.RegionList;
import bd.bratetix.process.ProcessConfigReader;
import nexus.data.BuildSource;
import nexus.data.Sample;
import bd.nexus.mdbam.BamCounter;
import bd.nexus.mdbam.CoverageSink;
import bd.nexus.mdbam.ReadCountSummary;
import bd.nexus.mdbam.ScaledBamReader;
import app.nexus.process.ResultSeries;
import app.nexus.process.ValuePair;
import nexus.settings.bam.BamFileKey;
import bd.nexus.bam.BinnedAlignmentFilter;
import app.ui.InputField;
import app.util.AppException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;

/**
 * Loads log-ratio values using BAM data and a self-reference value computed from the same BAM file.
 */
public class SelfReferenceBamLoader extends AbstractProbeFilter {
	/**
	 * Serves only as the type argument to toArray, which allocates a correctly sized array
	 * whenever the list is non-empty.
	 */
	private static final CoverageSink[] NO_SINKS = new CoverageSink[] {};
	final Path bamPath;
	final int binSize;
	private final BamFileKey key;

	public SelfReferenceBamLoader(Path bamPath, int binSize, BamFileKey key) {
		this.bamPath = bamPath;
		this.binSize = binSize;
		this.key = key;
	}

	@Override
	public ResultSeries load(Sample sample, InputField progress) {
		// Fails before any reader is built when the sample has no File setting.
		requireFileSetting(sample, "BAM (self-reference)");
		ArrayList<CoverageSink> sinks = new ArrayList<>();
		BinnedAlignmentFilter binFilter = new BinnedAlignmentFilter(bamPath, binSize);
		sinks.add(binFilter);
		progress.setText("Prepared log-ratio calculations");
		ScaledBamReader reader = new ScaledBamReader(key.getDepth(), key.getMapq(), key.getBaseQuality(),
				key.getPath());
		sinks.add(reader);
		progress.setText("Prepared BAF calculations");
		// Both sinks are already in the list when countReads builds the counter; combine reads
		// their values only after countReads has returned.
		return combine(sample, progress, binFilter, reader, countReads(sample, progress, sinks));
	}

	/**
	 * Returns when File is non-null and non-empty; otherwise throws an AppException whose message
	 * names the description, the descriptor file path and the File key.
	 */
	void requireFileSetting(Sample sample, String description) {
		String file = sample.getSettings().get("File");
		if (file != null && !file.isEmpty())
			return;
		String message = ProcessConfigReader.descriptorError(description, sample.getDescriptorFile().getPath(), "File");
		throw new AppException(message);
	}

	/**
	 * Expects File to be set, as load checks first; counts that BAM against the sample's reference
	 * build and prints the summary to standard output before returning it.
	 */
	ReadCountSummary countReads(Sample sample, InputField progress, ArrayList<CoverageSink> sinks) {
		BuildSource reference = sample.getReference();
		Path path = Paths.get(sample.getSettings().get("File"));
		BamCounter counter = new BamCounter(sinks.toArray(NO_SINKS));
		progress.setText("Prepared BAM reader");
		ReadCountSummary summary = counter.count(reference, path, progress);
		summary.printReport(System.out);
		return summary;
	}

	private ResultSeries combine(Sample sample, InputField progress, BinnedAlignmentFilter binFilter,
			ScaledBamReader reader, ReadCountSummary summary) {
		RegionList binnedValues = binFilter.getValues();
		progress.setText("Completed log-ratio calculations");
		RegionList bafValues = reader.getValues();
		progress.setText("Completed BAF calculations");
		sample.getQcMetrics().setReadCounts(summary.totalReads, summary.mappedReads, summary.bafReads,
				summary.mitochondrialReads);
		sample.getQcMetrics().setDiscardedPercent(binFilter.getDensity());
		return new ResultSeries(new ValuePair(binnedValues, bafValues));
	}

	@Override
	public boolean isSameKind(ProbeLoader other) {
		boolean z = false;
		if (other instanceof SelfReferenceBamLoader) {
			SelfReferenceBamLoader loader = (SelfReferenceBamLoader) other;
			z = isSameFile(bamPath, loader.bamPath) && binSize == loader.binSize && key.equals(loader.key);
		}
		return z;
	}

	/**
	 * Equal paths compare true without file access; otherwise an IOException, such as a missing
	 * file, is rethrown as an AppException naming both paths.
	 */
	private boolean isSameFile(Path path, Path path1) {
		try {
			return Files.isSameFile(path, path1);
		} catch (IOException e) {
			throw new AppException(
					"Unable to determine whether files are equal (" + path + ") (" + path1 + "): " + e.getMessage());
		}
	}

	@Override
	public boolean isSupported(Sample sample) {
		String file = sample.getSettings().get("File");
		return file != null && !file.isEmpty() && new File(file).exists();
	}

}
