/*
 * Configures import of Affymetrix OncoScan CBZIP archives. Three preprocessing steps run before
 * analysis: combining replicates within an array, systematic correction, then probe recentering,
 * with a 5e-7 threshold. Two quality limits, call rate above 90 and relative standard deviation
 * below 0.3, are passed to MipRawProbeLoader whenever it is created. readFile walks the archive
 * entries through OncoScanEncryptor, skips "_Assays" tables, and parses the first other entry with
 * AffyMipSettings.parseReader.
 */
package bd.nexus.settings.affy;

import app.bratetix.FileSpec;
import bratetix.settings.SettingsStep;
import nexus.data.BuildSource;
import nexus.io.probeloader.ProbeLoader;
import nexus.io.probeloader.MipRawProbeLoader;
import app.nexus.process.LogRatioCaller;
import app.nexus.process.Stage;
import bd.nexus.settings.AnalysisPipelines;
import bd.nexus.settings.BaseAnalysisSettings;
import bd.nexus.settings.CopyNumberSettingsBase;
import bd.nexus.tool.oncoscan.OncoScanEncryptor;
import app.ui.FileDialogs;
import app.util.AppException;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.GeneralSecurityException;
import java.util.Collections;
import java.util.List;

public class OncoScanSettings extends BaseAnalysisSettings {

	public static final String NAME = "Affymetrix OncoScan CBZIP";
	public static final String FORMAT_NAME = "cbzip";
	
	public OncoScanSettings() {
		super(NAME, new SettingsStep[] { 
				AnalysisPipelines.combineReplicates("Combine Replicates Within Array"), 
				AnalysisPipelines.systematicCorrection(NAME), 
				AnalysisPipelines.recenterProbes()}, 
				5e-7, true);
		properties.addProperty("Call rate greater than", 90d);
		properties.addProperty("Relative standard deviation less than", .3d);
		applyGainLossThresholds(1.2, .3, -.3, -1.2);
		HomozygousFrequencyDefaults.applyHomozygousThreshold(getOption("Analysis"));
	}
	
	@Override
	protected ProbeLoader createProbeLoader(BuildSource buildSource) {
		// Both limits are read at call time, so edits made before loading take effect.
		return new MipRawProbeLoader(properties.getDouble("Call rate greater than"), properties.getDouble("Relative standard deviation less than"));
	}

	@Override
	protected SettingsStep<Stage> analysisTask() {
		// The cast assumes the inherited analysis settings are CopyNumberSettingsBase; any other type
		// throws ClassCastException.
		SettingsStep<Stage> ret = super.analysisTask();
		((CopyNumberSettingsBase)ret.getSettings()).setPolicy(LogRatioCaller.sexMaxRule);
		return ret;
	}
	
	public List<FileSpec> readFile(File file) {
		try {
			// Each call to OncoScanEncryptor reopens the archive by path, and the entry size is
			// passed to the parser alongside the reader.
			for (String entryName : OncoScanEncryptor.getEntries(file.getPath())) {
				// assay tables are skipped; the first other entry is parsed
				if (FileDialogs.baseName(entryName).endsWith("_Assays")) {
					continue;
				}
				return AffyMipSettings.parseReader(
						new InputStreamReader(OncoScanEncryptor.getInputStream(file.getPath(), entryName)), 
						file.getPath(), 
						OncoScanEncryptor.getFileEntrySize(file.getPath(), entryName), NAME);
			}
		} catch (IOException e) {
			// I/O and security failures are wrapped the same way: the file name goes in the
			// message and the original exception is kept as the cause.
			throw new AppException(e, "Failed to read file " + file.getName());
		} catch (GeneralSecurityException e) {
			throw new AppException(e, "Failed to read file " + file.getName());
		}
		// This is reached when the archive has no entries or only "_Assays" entries.
		return Collections.emptyList();
	}

}
