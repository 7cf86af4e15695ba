/*
 * Loads copy-number values for a sample from either a BAM file or a depth file, with the format
 * picked by the extension of the sample's "File" setting. The BAM path builds a log-ratio reader
 * over the "Multiscale Reference" setting and a BAF reader over this loader's own file, and runs
 * both through a single counting pass. The depth path yields log ratios only. In both cases a
 * quality score is recorded on the sample's QC metrics before the pair of series is returned.
 */
package nexus.io.probeloader;

import genome.model.RegionList;
import genome.model.RegionCollection;
import genome.model.SegmentStats;
import bd.bratetix.process.ProcessConfigReader;
import nexus.data.BuildSource;
import nexus.data.Sample;
import bd.nexus.mdbam.BamCounter;
import bd.nexus.mdbam.DepthNormalizer;
import bd.nexus.mdbam.ReadCountSummary;
import bd.nexus.mdbam.ScaledBamReader;
import bd.nexus.mdbam.ValidatingReader;
import app.nexus.process.ResultSeries;
import app.nexus.process.ValuePair;
import bd.nexus.ui.loader.MultiscaleSamplePanel;
import app.ui.InputField;
import app.util.AppException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

public class BamLoader extends AbstractProbeFilter
{
	/**
	 * These column indices are handed to the BAF reader, and together with the sample file they
	 * decide whether two loaders match in isSameKind.
	 */
	private final int sampleIndex;
	private final int alleleIndex;
	private final int chromIndex;
	/**
	 * This file is read for BAF values, but the read counter and the extension check use the
	 * settings' "File" path instead.
	 */
	private final File sampleFile;

	public BamLoader(File samplePath, int sampleIndex, int alleleIndex, int chromIndex)
	{
		this.sampleIndex = sampleIndex;
		this.alleleIndex = alleleIndex;
		this.chromIndex = chromIndex;
		this.sampleFile = samplePath;
	}

	@Override
	public ResultSeries load(Sample sample, InputField progressField)
	{
		BuildSource reference = sample.getReference();
		RegionList<Double> logRatios;
		RegionList<Double> bafs;
		double errors;

		Map<String,String> settings = sample.getSettings();
		String referenceSetting = settings.get("Multiscale Reference");
		String sampleFileSetting = settings.get("File");
		// Both settings are required before any file is opened, and a null or empty value raises
		// an error naming the missing key.
		if (referenceSetting == null || referenceSetting.isEmpty())
			throw new AppException(ProcessConfigReader.descriptorError("BAM (multiscale reference)", sample.getLabel(), "Multiscale Reference"));
		if (sampleFileSetting == null || sampleFileSetting.isEmpty())
			throw new AppException(ProcessConfigReader.descriptorError("BAM (multiscale reference)", sample.getLabel(), "File"));
		Path referencePath = Paths.get(referenceSetting);
		Path samplePath = Paths.get(sampleFileSetting);
		// The extension picks the path: BAM input gives log ratios and BAFs from one counting
		// pass, while depth input gives log ratios only.
		if (MultiscaleSamplePanel.BAM_FILTER.accept(samplePath.toFile())) {
			ValidatingReader lrr = new ValidatingReader(referencePath);
			progressField.setText("Prepared log-ratio calculations");

			ScaledBamReader baf = new ScaledBamReader(sampleIndex, alleleIndex, chromIndex,
					sampleFile.toPath());
			progressField.setText("Prepared BAF calculations");

			BamCounter bamCounter = new BamCounter(lrr, baf);
			progressField.setText("Prepared BAM reader");
			// Counting drives both readers, so their values and the log-ratio score are only read
			// after this call returns.
			ReadCountSummary readCounts = bamCounter.count(reference, samplePath, progressField);
			readCounts.printReport(System.out);

			logRatios = lrr.getValues();
			progressField.setText("Completed log-ratio calculations");
			bafs = baf.getValues();
			progressField.setText("Completed BAF calculations");
			errors = lrr.getScore();

			sample.getQcMetrics().setReadCounts(
					readCounts.totalReads, readCounts.mappedReads, readCounts.usableReads, readCounts.mitochondrialReads);
		}
		else {
			// test if file extension matches either
			if (MultiscaleSamplePanel.DEPTH_FILTER.accept(samplePath.toFile())) {
				// calculate ratios etc
				DepthNormalizer normalizer = DepthNormalizer.create(reference, referencePath, samplePath, progressField);
				logRatios = normalizer.getValues();
				// Depth input carries no allele data, so BAF is an empty series and the NaN
				// percentage becomes the quality score.
				bafs = SegmentStats.emptySeries;
				errors = normalizer.getNanPercent();
			}
			else {
				throw new AppException("Unrecognized sample file extension (" + samplePath + ")");
			}
		}

		sample.getQcMetrics().setQuality(errors);
		return new ResultSeries(new ValuePair(logRatios, bafs));
	}

	@Override
	public boolean isSameKind(ProbeLoader otherOp)
	{
		boolean isSame = false;

		if (otherOp instanceof BamLoader) {
			BamLoader other = (BamLoader)otherOp;

			try {
				// Paths are compared in canonical form so that two spellings of the same file
				// match, and a failure to resolve either one is rethrown as AppException.
				isSame = this.sampleFile.getCanonicalPath().equals(other.sampleFile.getCanonicalPath()) &&
					this.sampleIndex == other.sampleIndex &&
					this.alleleIndex == other.alleleIndex &&
					this.chromIndex == other.chromIndex;
			} catch (IOException ex) {
				throw new AppException(ex);
			}
		}

		return isSame;
	}

	@Override
	public boolean isSupported(Sample sample)
	{
		String fileString = sample.getSettings().get("File");
		// Only the "File" setting is checked here, while the reference setting is checked only
		// when load runs.
		return fileString != null && !fileString.isEmpty() && new File(fileString).exists();
	}
}
