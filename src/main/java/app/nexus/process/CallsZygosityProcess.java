/*
 * Imports a sample's probe values and segments from a file, turns the segment values into stored
 * calls and zygosity, and records a quality score computed by the configured transform. When the
 * loaded settings show the stored results are still current, the file is not read again. In that
 * case the quality is recomputed from the stored probes only if it is missing or the trim fraction
 * has changed. setColumnName and setOperation must both be called before run, because run
 * dereferences both fields.
 */
package app.nexus.process;

import genome.valregs.RegionFactory;
import genome.valregs.RegionMap;
import genome.io.RegionMapper;
import genome.model.RegionCollection;
import genome.model.RegionList;
import genome.model.SegmentStats;
import genome.model.Sex;
import app.framework.ProductInfo;
import nexus.data.Sample;
import app.nexus.io.CychpReader;
import nexus.io.probeloader.ProbeFiles;
import bd.nexus.operations.DiffVarianceScore;
import bd.nexus.operations.ValueTransform;
import bd.nexus.settings.ProcessSettings;
import app.ui.InputField;
import app.ui.SubProgress;
import app.util.AppException;
import app.util.Pair;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * Reads probe values and segments from a file and stores the probe values, calls and zygosity of a sample.
 */
public class CallsZygosityProcess extends AbstractProcessStep {
	/**
	 * Column read from the file. It is compared with the "Ratio Column" setting, so a null value
	 * fails in isNotRatioColumn.
	 */
	private String columnName;
	/**
	 * Transform applied to the probe values to produce the sample's quality score.
	 */
	private ValueTransform operation;

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	public void setOperation(ValueTransform operation) {
		this.operation = operation;
	}

	/**
	 * A mismatch means the stored data came from another column, which forces a full re-import.
	 */
	private boolean isNotRatioColumn(ProcessSettings settings) {
		return !columnName.equals(settings.getValue("Ratio Column"));
	}

	/**
	 * Returns true only when the configured option and this operation are both DiffVarianceScore
	 * and their trim fractions differ. Any other mix, such as two different transform types,
	 * returns false.
	 */
	private boolean isDifferentRobustOperation(ProcessSettings settings) {
		ValueTransform option = (ValueTransform) settings.getOption("Robust Variance Sample QC Calculation").createOperation();
		return option instanceof DiffVarianceScore && operation instanceof DiffVarianceScore &&
				((DiffVarianceScore) option).getTrimFraction() != ((DiffVarianceScore) operation).getTrimFraction();
	}

	@Override
	public void run(Sample sample, InputField progress) {
		ProcessSettings settings = SettingsLoader.loadSettings(sample);
		Map parameters = sample.getSettings();
		// A full re-import happens when there are no settings, no stored calls, a different
		// column, or a dirty analysis.
		if (settings == null || !sample.hasData("calls") || isNotRatioColumn(settings) || sample.isAnalysisDirty()) {
			File file = readFile(parameters);
			Map segmentsFile = null;
			// Without a probe type in the parameters, the reader gets a null mapping.
			if (ProbeFiles.hasProbeType(parameters)) {
				segmentsFile = ProbeFiles.findMapping(sample.getReference(), parameters).getMapping();
			}
			Pair probeResult = new CychpReader(segmentsFile).readProbeSets(file, columnName,
					new SubProgress(progress, 0.0, 0.5));
			RegionList values = (RegionList) probeResult.first;
			// An empty probe list stops the import before anything is written to the sample.
			if (values.isEmpty()) {
				throw new AppException("No values were found for the column " + columnName + ".");
			}
			try {
				sample.writeDoubles(new RegionMap<Double>(values), "probes");
				// SNP values are optional, and a null second element means the file had none.
				if (probeResult.second != null) {
					RegionList snpValues = (RegionList) probeResult.second;
					sample.writeDoubles(new RegionMap<Double>(snpValues), "snps");
				}
			}
			catch (IOException e) {
				throw new AppException(e);
			}

			Pair segmentResult = new CychpReader(null).readSegments(file, new SubProgress(progress, 0.5, 0.5));
			progress.setText("Creating calls");
			RegionCollection calls = SegmentStats.newListWithCapacity(((RegionList) segmentResult.first).size());
			Sex sex = sample.getSex();
			for (int i = 0; i < ((RegionList) segmentResult.first).size(); i++) {
				genome.valregs.Region region = ((RegionList) segmentResult.first).get(i);
				String chromosomeName = region.getRange().getChromosomeName();
				// On male X and Y the value minus one is capped at 2, so 1 becomes 0, 2 becomes 1
				// and 4 becomes 2. Everywhere else the value minus two is used, so 2 becomes 0 and
				// 3 becomes 1.
				if (Sex.Male == sex && ("chrX".equalsIgnoreCase(chromosomeName) || "chrY".equalsIgnoreCase(chromosomeName))) {
					calls.add(RegionFactory.createIntegerRegion(region.getRegion(), Math.min((Integer) region.getValue() - 1, 2)));
				}
				else {
					calls.add(RegionFactory.createIntegerRegion(region.getRegion(), (Integer) region.getValue() - 2));
				}
			}
			RegionCollection zygosity = SegmentStats.newListWithCapacity(((RegionList) segmentResult.second).size()); // new Zygosity
			for (int i = 0; i < ((RegionList) segmentResult.second).size(); i++) {
				genome.valregs.Region region = ((RegionList) segmentResult.second).get(i);
				// A value of 1 is kept as 1, and any other value becomes 2.
				zygosity.add(RegionFactory.createIntegerRegion(region.getRegion(), (Integer) region.getValue() == 1 ? 1 : 2));
			}
			sample.saveRecords("calls", calls.build(), RegionMapper.INTEGER_VALUE_TYPE);
			sample.saveRecords("zygosity", zygosity.build(), RegionMapper.INTEGER_VALUE_TYPE);

			// The quality score is skipped when the product code is "NM".
			if (!"NM".equals(ProductInfo.getProductCodeStatic())) {
				storeResult(sample, (RegionList) probeResult.first);
			}

			sample.writeDescriptor("Post Processing");
		}
		else if (sample.hasData("probes")) {
			// A stored quality is reused unless the robust trim fraction now differs.
			if (sample.getQcMetrics().getQuality() == null || isDifferentRobustOperation(settings)) {
				try {
					storeResult(sample, sample.readDoubles("probes").allRegions());
				}
				catch (IOException e) {
					throw new AppException(e);
				}
			}
		}
	}

	/**
	 * Overwrites any earlier quality in the sample's QC metrics.
	 */
	private void storeResult(Sample sample,
							 RegionList<Double> values) {
		double threshold = operation.apply(values);
		sample.getQcMetrics().setQuality(threshold);
	}
}
