package app.nexus.solo;

import app.framework.UpdateSettings;
import app.nexus.ui.LabelConstants;
import app.util.PropertyStore;

/**
 * Stores user preferences.
 */

public class SoloPreferences extends UpdateSettings {

	/**
	 * Organism property key.
	 */
	static final String ORGANISM_KEY = "Organism";

	/**
	 * Build property key.
	 */
	static final String BUILD_KEY = "Build";

	/**
	 * Probe type property key.
	 */
	static final String PROBE_TYPE_KEY = "Probe Type";

	/**
	 * Processing type property key.
	 */
	static final String PROCESSING_TYPE_KEY = "Processing Type";

	/**
	 * Last file import browse directory property key.
	 */
	static final String LAST_BROWSE_DIR_KEY = "last.browse.dir";

	/**
	 * Getter.
	 * 
	 * @return Organism.
	 */
	public static String getOrganism() {
		// All preferences share one UI settings file. Each key must stay distinct and unchanged,
		// or values saved earlier are no longer read back.
		return PropertyStore.getProperty(LabelConstants.UI_SETTINGS_FILE,
				ORGANISM_KEY);
	}

	/**
	 * Setter.
	 * 
	 * @param organism
	 *            Organism.
	 */
	public static void setOrganism(String organism) {
		PropertyStore.setProperty(LabelConstants.UI_SETTINGS_FILE,
				ORGANISM_KEY, organism);
	}

	/**
	 * Getter.
	 * 
	 * @return Build.
	 */
	public static String getBuild() {
		return PropertyStore.getProperty(LabelConstants.UI_SETTINGS_FILE,
				BUILD_KEY);
	}

	/**
	 * Setter.
	 * 
	 * @param build
	 *            Build.
	 */
	public static void setBuild(String build) {
		PropertyStore.setProperty(LabelConstants.UI_SETTINGS_FILE, BUILD_KEY,
				build);
	}

	/**
	 * Getter.
	 * 
	 * @return Probe type.
	 */
	public static String getProbeType() {
		return PropertyStore.getProperty(LabelConstants.UI_SETTINGS_FILE,
				PROBE_TYPE_KEY);
	}

	/**
	 * Setter.
	 * 
	 * @param type
	 *            Probe type.
	 */
	public static void setProbeType(String type) {
		PropertyStore.setProperty(LabelConstants.UI_SETTINGS_FILE,
				PROBE_TYPE_KEY, type);
	}

	/**
	 * Getter.
	 * 
	 * @return Processing type.
	 */
	public static String getProcessingType() {
		return PropertyStore.getProperty(LabelConstants.UI_SETTINGS_FILE,
				PROCESSING_TYPE_KEY);
	}

	/**
	 * Setter.
	 * 
	 * @param type
	 *            Processing type.
	 */
	public static void setProcessingType(String type) {
		PropertyStore.setProperty(LabelConstants.UI_SETTINGS_FILE,
				PROCESSING_TYPE_KEY, type);
	}

	/**
	 * Setter.
	 * 
	 * @param dir
	 *            Last file browse directory.
	 */
	public static void setLastBrowseDir(String dir) {
		// The stored key differs in style from the others. Renaming it would orphan the directory
		// saved under the old name.
		PropertyStore.setProperty(LabelConstants.UI_SETTINGS_FILE,
				LAST_BROWSE_DIR_KEY, dir);
	}

	/**
	 * Getter.
	 * 
	 * @return Last file browse directory.
	 */
	public static String getLastBrowseDir() {
		return PropertyStore.getProperty(LabelConstants.UI_SETTINGS_FILE,
				LAST_BROWSE_DIR_KEY);
	}
}
