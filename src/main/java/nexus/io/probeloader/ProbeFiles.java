package nexus.io.probeloader;

import genome.valregs.GenomicRange;
import app.framework.SilentException;
import bd.bratetix.process.ProcessConfigReader;
import nexus.data.BuildSource;
import nexus.data.Sample;
import bd.nexus.data.organsim.MappingSource;
import app.ui.ApplicationUi;
import app.util.AppException;
import app.util.ProblemLog;
import java.io.File;
import java.util.Map;

/**
 * Utility class which provides helper functions for probe files and probe
 * mappings named in a sample's settings.
 */
public class ProbeFiles {
	/** Name of the column in the descriptor file specifying the probe mapping. */
	public static String PROBE_TYPE_COLUMN = "Probe Type";
	
	/** Message displayed when probe has start position after end position. */
	private static final String START_AFTER_END_MESSAGE =
		"The following Probe IDs have start positions after the end position:\n";
	
	/** Prompt options for handling start position after end position issues. */
	private static final String[] FAILURE_OPTIONS =
			new String[] {"Ignore", "Cancel", "Ignore All"};
	
	public static File resolveFile(final Map<String, String> settings) {
		return ProcessConfigReader.readFile(settings);
	}

	public static File resolveNamedFile(String name, final Map<String, String> settings) {
		return ProcessConfigReader.readFileColumn(name, settings);
	}
	
	/**
	 * Returns the file named under the given key in the sample's settings.
	 * @param rec the sample data.
	 * @param key the settings key naming the file.
	 * @return the file.
	 */
	public static final File probeFile(
			final Sample rec, final String key) {
		// The key is a settings column whose value names the file, not a path.
		return resolveNamedFile(key, rec.getSettings());
	}

	/**
	 * Determines and returns the probe mapping for the specified sample.
	 * @param genome The genome to map probes to.
	 * @param config The sample configuration file.
	 * @return The probe mapping, or null if no probe type is given.
	 */
	static MappingSource resolveMapping(
			final BuildSource genome, final Map<String, String> config) {
		final String probeType = config.get(PROBE_TYPE_COLUMN);
		// Unlike hasProbeType, a value of only whitespace counts as absent here and yields null.
		final boolean hasProbeType = probeType != null && !probeType.trim().equals("");
		return hasProbeType ? findMapping(genome, config) : null;
	}
	
	/**
	 * Returns the probe regions of the sample's probe mapping.
	 * 
	 * @param rec
	 *            the sample data
	 * @return the probe regions, or null if the sample has no probe type
	 */
	public static final Map<String, GenomicRange> loadProbeMap(final Sample rec) {
		Map<String, GenomicRange> map = null;
		if (hasProbeType(rec.getSettings())) {
			// findMapping throws when the named mapping is missing, so null is returned only when
			// no probe type is set. A whitespace-only type still reaches findMapping and is looked
			// up untrimmed.
			final MappingSource mapping = findMapping(rec.getReference(), rec.getSettings()); 
			map = mapping.getMapping();
		}
		return map;
	}

	/**
	 * Attempts to locate a named probe mapping for a given sample, and returns
	 * that mapping. Will throw an application exception if we cannot find a
	 * mapping with the requested name.
	 * @param genome The genome to map probes to.
	 * @param config The sample configuration file.
	 * @return The probe mapping 
	 */
	public static MappingSource findMapping(
			final BuildSource genome, final Map<String, String> config) {
		if (config.containsKey(PROBE_TYPE_COLUMN)) {
			final String probeType = config.get(PROBE_TYPE_COLUMN);
			MappingSource mapping = genome.getProbeMappings().getMapping(config.get(PROBE_TYPE_COLUMN));
			
			if (mapping != null) {
				return mapping;
			} else {
				// A present key with an unknown mapping name fails here; a missing key fails in
				// the else branch.
				throw new AppException("There is no probe mapping named '" + probeType + "' in probe mapping descriptor file.");
			}
		} 
		else {
			throw new AppException(
				"Required column " + PROBE_TYPE_COLUMN +
				" not in configuration file");
		}
	}

	public static boolean hasProbeType(final Map<String, String> settings) {
		return isNonEmpty(settings.get(PROBE_TYPE_COLUMN));
	}

	static boolean isNonEmpty(final String str) {
		return str != null && str.length() > 0;
	}

	/**
	 * Report any errors as warnings to the user... give them the option of
	 * continuing.
	 */
	static void promptIgnoreFailures() {
		// The prompt appears only when problems were logged and the log is still enabled.
		if (ProblemLog.getInstance().hasItems() && ProblemLog.getInstance().isEnabled()) {
			// The returned index follows FAILURE_OPTIONS: 0 is Ignore, 1 is Cancel and 2 is Ignore
			// All.
			final int option = ApplicationUi.getInstance().showOptionDialog(
				ProblemLog.getInstance().createPanel(START_AFTER_END_MESSAGE),
				"Chromosome Region Failures",
				ProbeFiles.FAILURE_OPTIONS);

			// Only "Ignore" (0) and "Ignore All" (2) continue.
			if ((option != 0) &&
				(option != 2)) {
				// Cancel, or any return value other than 0 or 2, aborts through SilentException.
				throw new SilentException();
			} else {
				// Ignore All disables the log, so later calls skip the prompt. Ignore leaves the
				// log enabled.
				ProblemLog.getInstance().setEnabled(option != 2);
			}
		}
	}
}
