/*
 * Configures self-reference copy-number analysis of BAM files on top of the BAF settings, without
 * the separate systematic correction step. The constructor reads a tab-separated config file into
 * the genome-masking choice list and the maskingFiles map, and adds a target bin width. At run
 * time, createProbeLoader takes the chosen masking name, resolves it through that map under the
 * build's organism folder, and builds a SelfReferenceBamLoader. The loader also gets a read filter
 * built from the inherited BAF properties. maskingFiles is filled only during construction, so
 * later config changes are not seen.
 */
package nexus.settings.bam;

import bratetix.settings.SettingsStep;
import nexus.data.BuildSource;
import nexus.io.probeloader.SelfReferenceBamLoader;
import nexus.io.probeloader.ProbeLoader;
import bd.nexus.operations.GenderAssigner;
import app.nexus.process.LogRatioCaller;
import app.nexus.process.Stage;
import bd.nexus.settings.CopyNumberSettingsBase;
import app.util.AppException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class SelfReferenceSettings extends BafSettings
{
	/**
	 * Display name used by the no-argument constructor.
	 */
	public static final String defaultName2 = "BAM (self-reference)";

	// Interface parameter and configuration file for genome masking
	private static final String GENOME_MASKING_KEY = "Genome masking";
	private static final String targetBinWidthKey = "Target bin width";
	private static final int defaultBinWidth = 10000;

	private static final Path genomeMaskingDir = Paths.get("GenomeMasking");	// Genome masking files live here, relative to the build source directory
	/**
	 * Relative to the working directory; each line is "display name<TAB>file name".
	 */
	private static final Path CONFIG_FILE = Paths.get("SrBamGenomeMasking.tsv");

	// ISO_8859_1 encoding supports interpretation of all 8-bit byte values. 
	private static final Charset configCharset = StandardCharsets.ISO_8859_1;
	
	// Fall back position for masking options
	private static final String unavailableMessage = "Genome masking is not available";
	/**
	 * Used as the whole choice list when the config is missing, empty or malformed; isUnavailable
	 * detects this choice.
	 */
	private static final String[] DEFAULT_MASKING_OPTIONS = { unavailableMessage };

	private static final Pattern tabPattern = Pattern.compile("\t");

	/**
	 * Maps display name to a file name under the organism's GenomeMasking folder.
	 */
	private final HashMap<String,String> maskingFiles = new HashMap<String, String>();

	// Provides genome masking configuration that maps display name to file path for masking files
	private String[] loadGenomeMaskingConfig()
	{
		String[] names = DEFAULT_MASKING_OPTIONS;

		try
		{
			// ISO-8859-1 maps every byte to a character, so decoding itself cannot fail on odd
			// bytes.
			List<String> lines = Files.readAllLines(CONFIG_FILE, configCharset);
			
			if ( lines.isEmpty() ) 
			{
				logInfo("Self-Reference genome masking config file (" + CONFIG_FILE + ") is empty.");
			}
			else
			{
				names = new String[lines.size()];
				for ( int i = 0; i < names.length; ++i )
				{
					// For example, "Standard\tmask.bed" gives names[i]="Standard" and maps
					// Standard to mask.bed; extra columns are ignored.
					String [] parts = tabPattern.split(lines.get(i));
					// A line without a tab, including a blank line, rejects the whole file.
					if ( parts.length < 2 )
					{
						// Entries already put into maskingFiles from earlier lines stay in the
						// map.
						names = DEFAULT_MASKING_OPTIONS;
						logInfo("Unable to parse genome masking config file (" + lines.get(i) + ")");
						break;
					}
					names[i] = parts[0];
					// A repeated name appears twice in the choice list, and the later line's file
					// wins in the map.
					maskingFiles.put(parts[0], parts[1]);
				}
			}
		}
		catch (IOException e)
		{
			logInfo("Unable to read genome masking config file (" + CONFIG_FILE + "): " + e.getMessage());
		}
		
		return names;
	}

	private void logInfo(String message)
	{
		// The logger is named after the runtime class's package, so a subclass in another package
		// logs elsewhere.
		Logger.getLogger(this.getClass().getPackage().getName()).log(Level.INFO, message);
	}
	
	private boolean isUnavailable(String name)
	{
		return unavailableMessage.equals(name);
	}
	
	// Provides a way to resolve a masking file name based on the display name and the active build resource.
	private Path resolveMaskingFile(BuildSource buildSource, String maskingName)
	{
		String maskingFileName = maskingFiles.get(maskingName);
		// Any name not in the map throws, including the unavailable message.
		if ( maskingFileName == null )
		{
			String message =  String.format("Unable to find genome masking file that matches label (%s)", maskingName);
			throw new AppException(message);
		}
		
		// For example, this gives <organismDir>/GenomeMasking/mask.bed; existence is not checked
		// here.
		return buildSource.getOrganismDir().toPath().resolve(genomeMaskingDir).resolve(maskingFileName);
	}

	public SelfReferenceSettings()
	{
		this(defaultName2, true, defaultBinWidth);
	}

	protected SelfReferenceSettings(String name, boolean setDefaults, int binWidth)
	{
		// false omits the systematic correction step; setDefaults is forwarded unchanged.
		super(name, false, setDefaults);
		
		String[] maskingConfig = loadGenomeMaskingConfig();
		// Every path through loadGenomeMaskingConfig returns at least one entry, so index 0 exists
		// and becomes the default choice.
		properties.addChoiceProperty(GENOME_MASKING_KEY, maskingConfig, maskingConfig[0]);
		
		properties.addProperty(targetBinWidthKey, Integer.valueOf(binWidth));
		
		// Explain that the separate systematic correction step is not used
		SettingsStep<?> systematic = (SettingsStep<?>)getOption("Systematic Correction");
		// When getOption returns null, nothing is changed; otherwise only the description is
		// replaced.
		if ( null != systematic )
		{
			systematic.setDescription("A separate systematic correction step is not used with the Self-Reference algorithm. " +
					"The systematic correction of the Self-Reference algorithm is integrated with the probe loading (BAM file read counting).");
		}
	}

	@Override
	public String getDisplayName()
	{
		return "Parameters";
	}

	@Override
	protected GenderAssigner defaultOptions()
	{
		return new GenderAssigner(-4.5);
	}

	@Override
	protected SettingsStep<Stage> analysisTask()
	{
		SettingsStep<Stage> analysis = (SettingsStep<Stage>)getOption("Analysis");
		// The cast fails with ClassCastException if the selected operation is not a
		// CopyNumberSettingsBase.
		CopyNumberSettingsBase caller = (CopyNumberSettingsBase)analysis.getSettings();
		// This assumes the "Analysis" step's selected operation is a CopyNumberSettingsBase and switches it
		// to self-reference calling.
		caller.setPolicy(LogRatioCaller.SELF_REFERENCE_POLICY);
		return analysis;
	}

	@Override
	protected ProbeLoader createProbeLoader(BuildSource buildSource)
	{
		String maskingName = (String)getValue(GENOME_MASKING_KEY);
		// Fails before any file resolution when only the fallback option was offered.
		if ( isUnavailable(maskingName) )
		{
			throw new AppException("The Self-Reference BAM-to-CNV algorithm requires genome masking: it can't be run when genome masking is unavailable.");
		}
		
		Path maskingFile = resolveMaskingFile(buildSource, maskingName);
		// Cast assumes the bin width property still holds an Integer.
		Integer targetBinWidth = (Integer)getValue(targetBinWidthKey);
		
		return newProbeLoader(maskingFile, targetBinWidth);
	}
	
	ProbeLoader newProbeLoader(Path maskingFile, Integer targetBinWidth)
	{
		// Builds the read filter from the inherited BAF properties and hands it to the loader.
		BamFileKey filter = createReadFilter();
		return new SelfReferenceBamLoader(maskingFile, targetBinWidth, filter);
	}

	BamFileKey createReadFilter()
	{
		// Re-resolved against the build source current at run time, not the one used at
		// construction.
		File resolvedSnpFile = resolveTrackFile((File)getValue(snpFileKey));
		Object readDepth = getValue(rejectReadDepthKey);
		Object mapq = getValue(rejectMapqKey);
		Object baseQuality = getValue(rejectBaseQualityKey);
		// Null property values fall back to the defaults; for example, a missing MAPQ gives 30. A
		// null SNP file passes a null path.
		return new BamFileKey(
			(resolvedSnpFile == null) ? null : resolvedSnpFile.toPath(),
			readDepth == null ? defaultReadDepth : (Integer) readDepth,
			mapq == null ? defaultMapq : (Integer) mapq,
			baseQuality == null ? defaultBaseQuality : (Integer) baseQuality);
	}
}
