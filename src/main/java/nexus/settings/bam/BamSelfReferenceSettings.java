/*
 * Configures PG-Find on BAM files against a self reference, setting Rank Segmentation defaults and
 * removing its sex-chromosome gain and loss rules. When the analysis step is built, a
 * SettingsScaler converts its four gain and loss thresholds in place to log2 ratios over 2.
 * createProcess and writeTo restore the original values and drop the scaler, so the process is
 * built from log2 values while written documents keep the unscaled ones. Probe loading uses
 * PgSeqBamLoader with an empty read filter.
 */
package nexus.settings.bam;

import bratetix.settings.OperationSettings;
import bratetix.settings.SettingsStep;
import nexus.io.probeloader.PgSeqBamLoader;
import nexus.io.probeloader.ProbeLoader;
import bd.nexus.operations.GenderAssigner;
import app.nexus.process.AnalysisProcess;
import app.nexus.process.Stage;
import bd.nexus.settings.GainLossThresholds;
import bd.nexus.settings.SettingsBase;
import nexus.data.BuildSource;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Document;

/**
 * Settings for PG-Find on BAM files using a self reference.
 */
public class BamSelfReferenceSettings extends SelfReferenceSettings {
	public static final String NAME = "PG-Find BAM (self-reference)";
	private static final int DEFAULT_WINDOW_SIZE = 500_000;
	
    /**
     * Passed through to every PgSeqBamLoader this class creates.
     */
    private boolean forReturn;
    private SettingsScaler scaler;
    
	public BamSelfReferenceSettings(boolean iForReturn) {
		super(NAME, false, DEFAULT_WINDOW_SIZE);
		
		// Only the operation named Rank Segmentation receives these defaults; other operations are
		// left as built.
		for (OperationSettings operation : getOption("Analysis").getOperations()) {
			if (operation.getName().equals("Rank Segmentation")) {
				operation.setValue("Significance Threshold", 1.00e-07);
				operation.setValue("Max Contiguous Probe Spacing (Kbp)", 50000);
				operation.setValue("High Gain", 3.7);
				operation.setValue(GainLossThresholds.smallGainKey, 2.7);
				operation.setValue(GainLossThresholds.smallLossKey, 1.3);
				operation.setValue("Big Loss", 0.3);
				// disable sex chromosome rules
				operation.removeProperty("Male Sex Chromosomes Big Loss");
				operation.removeProperty("3:1 Sex chromosome gain");
				operation.removeProperty("4:1 Sex chromosome gain");
			}
		}
		
		this.forReturn = iForReturn;
	}
	
	
	@Override
	protected SettingsStep<Stage> analysisTask() {
		SettingsStep<Stage> rv = super.analysisTask();
		SettingsBase operation = (SettingsBase)rv.getSettings();
		operation.setActive(true);
		
		// Kept so createProcess can restore the originals once the operation holds the log2 values.
		scaler = new SettingsScaler(operation);
		// temporarily convert the thresholds into log2 ratios against a scale of 2
		scaler.setLog2Ratio("High Gain", 2);
		// Each key's current value v becomes log2(v/2); for example 4 becomes 1 and 1 becomes -1.
		scaler.setLog2Ratio(GainLossThresholds.smallGainKey, 2);
		scaler.setLog2Ratio(GainLossThresholds.smallLossKey, 2);
		scaler.setLog2Ratio("Big Loss", 2);
		
		return rv;
	}
	
	@Override
	public AnalysisProcess createProcess(BuildSource buildSource) {
		try {
			return super.createProcess(buildSource);
		} finally {
			// the process holds the log2 thresholds: put back the unscaled values
			if (scaler != null) {
				scaler.restore();
				scaler = null;
			}
		}
	}

	@Override
	protected GenderAssigner defaultOptions() {
		// log2(0.1), about -3.32, is passed to GenderAssigner.
		double log2 = Math.log(0.1) / Math.log(2);
		return new GenderAssigner(log2);
	}

	@Override
	public boolean isValid() {
		// Always reports valid, without checking any settings.
		return true;
	}
	
	@Override
	public Set<String> getKeys() {
		Set<String> rv = new HashSet<>(5);
		rv.add("Recenter Probes");
		rv.add("Robust Variance Sample QC Calculation");
		return rv;
	}
	
	@Override
	protected BamFileKey createReadFilter() {
		// The self-reference loader gets no path and zero cutoffs.
		return BamFileKey.EMPTY;
	}
	
	@Override
	protected ProbeLoader newProbeLoader(Path iFile, Integer iNormalIndex) {
		return new PgSeqBamLoader(iFile, iNormalIndex, createReadFilter(), forReturn);
	}
	
	@Override
	public Document writeTo(Document iDoc) {
		// put back the unscaled values before writing
		if (scaler != null) {
			scaler.restore();
			scaler = null;
		}
		return super.writeTo(iDoc);
	}


	/**
	 * Temporarily rescales settings values to log2 ratios and restores the originals
	 */
	private class SettingsScaler {
		private SettingsBase settings;
		/**
		 * Values before scaling, keyed by setting name; restore writes each one back.
		 */
		private HashMap<String, Double> originalValues;
		
		private SettingsScaler(SettingsBase iBaseToAdjust) {
			settings = iBaseToAdjust;
			originalValues = new HashMap<>();
		}
		
		private void setLog2Ratio(String iKey, int iScale) {
			double val = settings.getDouble(iKey);
			// The original is recorded before the setting is overwritten. A value of 0 gives
			// negative infinity and a negative value gives NaN.
			originalValues.put(iKey, val);
			// temporarily set to log2
			double log = Math.log(val/iScale) / Math.log(2);
			settings.setValue(iKey, log);
		}
		
		private void restore() {
			// The map is not cleared, so calling restore again rewrites the same originals.
			for (String key : originalValues.keySet()) {
				settings.setValue(key, originalValues.get(key));
			}
		}
	}
}
