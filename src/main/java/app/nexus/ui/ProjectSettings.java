/*
 * Loads and saves a project's view settings as two property files in the project's directory.
 * loadState replaces the general properties and feeds each stored column state and excluded column
 * into the shared StateRegistry. saveState flattens the registry back into prefixed keys.
 * getGeneralProperties hands out the live object, so caller changes are written by the next
 * saveState.
 */
package app.nexus.ui;

import nexus.data.Project;
import app.ui.StateRegistry;
import app.util.PropertyStore;

import java.io.File;
import java.util.Map;
import java.util.Properties;

/**
 * The view settings a project keeps in its folder: general properties (column visibility under
 * "show-" keys, the selected term, the probe platform) and the state of the sample table columns.
 */
public class ProjectSettings {

	private static final String SETTINGS_FILE = "projectsettings.txt";
	private static final String TABLE_STATE_FILE = "tablestate.txt";

	/**
	 * Keys of the table state file: a column's state is stored under STATE_PREFIX + column, an
	 * excluded column under EXCLUDED_PREFIX + column.
	 */
	private static final String STATE_PREFIX = "state.";
	private static final String EXCLUDED_PREFIX = "excluded.";

	private static final String PLATFORM_KEY = "platform";

	private final Project project;
	private final StateRegistry tableState;
	/**
	 * loadState replaces this object as a whole. A reference taken earlier from
	 * getGeneralProperties is then no longer the one that gets saved.
	 */
	private Properties generalProperties = new Properties();

	/**
	 * The table state is filled from the project folder by loadState.
	 */
	public ProjectSettings(Project project, StateRegistry tableState) {
		this.project = project;
		this.tableState = tableState;
	}

	/**
	 * Reads both files from the project folder. Missing files leave the properties empty and the
	 * table state as it was, as for a new project.
	 */
	public void loadState() {
		generalProperties = PropertyStore.load(getFile(SETTINGS_FILE));

		Properties states = PropertyStore.load(getFile(TABLE_STATE_FILE));
		for (String key : states.stringPropertyNames()) {
			// A key "state.Name" sets column Name to the stored integer; for example "state.Gene"
			// with value 3 gives Gene the state 3. A value that is not an integer makes parseInt
			// throw and ends the load partway through. Keys with neither prefix are ignored.
			if (key.startsWith(STATE_PREFIX)) {
				tableState.setState(key.substring(STATE_PREFIX.length()),
						Integer.parseInt(states.getProperty(key)));
			} else if (key.startsWith(EXCLUDED_PREFIX)) {
				// Only the key matters for excluded columns. The stored value is never read, so
				// any value marks the column as excluded.
				tableState.addExcluded(key.substring(EXCLUDED_PREFIX.length()));
			}
		}
	}

	/**
	 * Writes both files into the project folder, replacing their previous content.
	 */
	public void saveState() {
		PropertyStore.store(generalProperties, getFile(SETTINGS_FILE).getPath());

		// The table state is rebuilt from the registry into a fresh Properties each time, so a
		// column no longer in the registry drops out of the file.
		Properties states = new Properties();
		for (Map.Entry<String, Integer> entry : tableState.getStates().entrySet()) {
			states.setProperty(STATE_PREFIX + entry.getKey(), entry.getValue().toString());
		}
		for (String excluded : tableState.getExcluded()) {
			// "true" is written, but loadState never reads the value.
			states.setProperty(EXCLUDED_PREFIX + excluded, "true");
		}
		PropertyStore.store(states, getFile(TABLE_STATE_FILE).getPath());
	}

	public Properties getGeneralProperties() {
		return generalProperties;
	}

	public StateRegistry getTableState() {
		return tableState;
	}

	/**
	 * The probe platform chosen for the project, or null when none was chosen.
	 */
	public String getProbeType() {
		return generalProperties.getProperty(PLATFORM_KEY);
	}

	public void setPlatform(String platform) {
		// Properties rejects a null value, so this method cannot clear the platform.
		generalProperties.setProperty(PLATFORM_KEY, platform);
	}

	private File getFile(String name) {
		// The path is resolved from project.getDirectory() on every call.
		return new File(project.getDirectory(), name);
	}
}
