/*
 * Holds the BAF analysis settings shared by the BAM settings classes in this package. Every
 * constructor chains to the four-argument one, which builds the step list with withDefaultSteps,
 * may seed the read-filter thresholds and the SNP file, and then adjusts two analysis operation
 * values. When the systematic correction step is requested, applySystematicCorrection points its
 * first quadratic correction at an NGS correction file if that file exists. resolveTrackFile maps
 * a missing relative track file into the current build source's folder.
 */
package nexus.settings.bam;

import bratetix.settings.OperationSettings;
import bratetix.settings.SettingsStep;
import nexus.data.BuildSource;
import bd.nexus.operations.Normalizer;
import bd.nexus.settings.AnalysisPipelines;
import bd.nexus.settings.BaseAnalysisSettings;
import bratetix.settings.QuadraticCorrectionSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class BafSettings extends BaseAnalysisSettings
{
	/**
	 * Passed to the BaseAnalysisSettings constructor as its tolerance argument.
	 */
	private static final double tolerance = 1.0e-6;

	private static final String defaultOrganism = "Human";
	private static final String defaultBuild = "NCBI Build 37";

	/**
	 * SelfReferenceSettings.createReadFilter reads these property keys back, so renaming one
	 * breaks that lookup.
	 */
	static final String rejectReadDepthKey = "Reject reads with read depth less than";
	static final String rejectMapqKey = "Reject reads with MAPQ less than";
	static final String rejectBaseQualityKey = "Reject bases with base quality less than";

	static final String snpFileKey = "SNP file for BAF";

	public static final String NGS_CORRECTION_FILE = "ngs_correction.txt";
	
	/**
	 * Used both to seed the properties and as fallbacks when a stored value is null.
	 */
	static final int defaultReadDepth = 20,
		defaultMapq = 30,
		defaultBaseQuality = 20;

	/**
	 * Relative name that resolveTrackFile turns into a real path.
	 */
	private static final String dbSnpFileName = "dbSNPs.bed.bin";

	BafSettings(String displayName, boolean addSystematicCorrectionStep)
	{
		this(displayName, new SettingsStep[0], addSystematicCorrectionStep);
	}

	BafSettings(String displayName, boolean addSystematicCorrectionStep, boolean setDefaults)
	{
		this(displayName, new SettingsStep[0], addSystematicCorrectionStep, setDefaults);
	}

	BafSettings(String displayName, SettingsStep[] additionalSteps, boolean addSystematicCorrectionStep)
	{
		this(displayName, additionalSteps, addSystematicCorrectionStep, true);
	}
	
	BafSettings(String displayName, SettingsStep[] additionalSteps, boolean addSystematicCorrectionStep, boolean setDefaults)
	{
		// withDefaultSteps is static because it must run before super; properties may only be
		// touched after this call.
		super(displayName, withDefaultSteps(displayName, additionalSteps, addSystematicCorrectionStep), tolerance, setDefaults);
		// When false, none of the four filter properties are added here.
		if ( setDefaults )
		{
			properties.addProperty(rejectReadDepthKey, Integer.valueOf(defaultReadDepth));
			properties.addProperty(rejectMapqKey, Integer.valueOf(defaultMapq));
			properties.addProperty(rejectBaseQualityKey, Integer.valueOf(defaultBaseQuality));
			// Resolved at construction: if dbSNPs.bed.bin is not in the working directory and a
			// build source exists, the stored value becomes
			// <organismDir>/customtracks-bin/dbSNPs.bed.bin.
			properties.addProperty(snpFileKey, resolveTrackFile(new File(dbSnpFileName)));
		}

		// Runs whatever setDefaults is, and only changes operations that already hold a non-null
		// value for the key. For example, a present homozygous threshold becomes 0.97.
		for ( OperationSettings operation : ((SettingsStep<?>)getOption("Analysis")).getOperations() )
		{
			if ( null != operation.getValue("Homozygous Frequency Threshold") )
				operation.setValue("Homozygous Frequency Threshold", 0.97);
			if ( null != operation.getValue("Minimum LOH Length (KB)") )
				operation.setValue("Minimum LOH Length (KB)", 2000);
		}
	}

	private static SettingsStep[] withDefaultSteps(String displayName, SettingsStep[] additionalSteps, boolean addSystematicCorrectionStep)
	{
		// The extra capacity of two covers the optional correction step and the recenter step.
		List<SettingsStep> defaultSteps = new ArrayList<SettingsStep>(additionalSteps.length + 2);
		defaultSteps.addAll(Arrays.asList(additionalSteps));

        if ( addSystematicCorrectionStep )
        	defaultSteps.add(applySystematicCorrection(displayName));
        
		// Recentering always comes last. For example, additional [A] with correction on gives [A,
		// systematic correction, recenter].
		defaultSteps.add(AnalysisPipelines.recenterProbes());

		return defaultSteps.toArray(new SettingsStep[defaultSteps.size()]);
	}

	@Override
	public String getDisplayName()
	{
		return "BAF Parameters";
	}

	// A missing file is looked up by name in the current build source's customtracks-bin folder.
	File resolveTrackFile(File candidate)
	{
		BuildSource buildSource = BuildSource.getCurrentInstance();
		// Returns the candidate unchanged when it is null, already exists, or there is no current
		// build source. The resolved path is not checked for existence.
		if ( null == candidate || candidate.exists() || null == buildSource )
			return candidate;

		return new File(buildSource.getOrganismDir(), "customtracks-bin" + File.separator + candidate.getName());
	}

	private static SettingsStep<Normalizer> applySystematicCorrection(String displayName)
	{
		SettingsStep<Normalizer> analysis = AnalysisPipelines.systematicCorrection(displayName);
		for ( OperationSettings operation : analysis.getOperations() )
		{
			if ( operation instanceof QuadraticCorrectionSettings )
			{
				// Only the first QuadraticCorrectionSettings is used. When the NGS file exists,
				// "Quadratic Correction" is selected.
				if ( applyNgsCorrectionFile((QuadraticCorrectionSettings)operation) )
					analysis.setOperation("Quadratic Correction");
				break;
			}
		}

		return analysis;
	}

	private static boolean applyNgsCorrectionFile(QuadraticCorrectionSettings systematicCorrectionSettings)
	{
		// Resolved against the working directory with a fixed organism and build, not the current
		// BuildSource.
		File ngsCorrection = new File("Organisms" + File.separator + defaultOrganism
			+ File.separator + defaultBuild + File.separator
			+ "SystematicCorrection" + File.separator + "NGS" + File.separator + NGS_CORRECTION_FILE);

		// When the file is missing, nothing is set and false keeps the step's current selection.
		if ( ngsCorrection.exists() )
		{
			systematicCorrectionSettings.setFile(ngsCorrection);
			return true;
		}
		return false;
	}
}
