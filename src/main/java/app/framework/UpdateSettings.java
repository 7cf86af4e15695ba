/*
 * Reads and writes user preferences, all kept as strings in the UI settings file through
 * PropertyStore: the update-check frequency, the last update time, the upgrade opt-out, the
 * startup annotation check and a recent-projects list. isUpdateDue combines the stored frequency
 * with the last update time. The recent-projects methods round-trip a '|'-joined list.
 */
package app.framework;

import app.nexus.ui.LabelConstants;
import app.util.PropertyStore;
import app.util.TextUtil;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class UpdateSettings {
	/**
	 * The UPDATE_* codes are stored as decimal text under UpdateType, and isUpdateDue compares
	 * against them.
	 */
	public static final int UPDATE_ALWAYS = 0;
	public static final int UPDATE_NEVER = 1;
	public static final int UPDATE_DAILY = 2;
	public static final int UPDATE_WEEKLY = 3;
	public static final int UPDATE_MONTHLY = 4;

	private static final String UPDATE_TYPE_KEY = "UpdateType";
	private static final String LAST_UPDATE_KEY = "LastUpdate";
	private static final String NOT_UPGRADE_KEY = "notUpgrade";
	private static final String CHECK_ANNOTATIONS_KEY = "CheckAnnotationsAtStartup";

	/**
	 * With no stored value, the current time is saved as the last update and now is returned.
	 * Unparseable text is printed, left in the store, and also yields now.
	 * DateFormat.getInstance() uses the default locale's short date-time form.
	 */
	public static GregorianCalendar getLastUpdate() {
		final String lu = PropertyStore.getProperty(LabelConstants.UI_SETTINGS_FILE, LAST_UPDATE_KEY);
		final GregorianCalendar res = new GregorianCalendar();
		if (lu == null || "".equals(lu.trim())) {
			setLastUpdate(new Date());
		} else {
			try {
				res.setTime(DateFormat.getInstance().parse(lu));
			} catch (final ParseException e) {
				e.printStackTrace();
			}
		}
		return res;
	}

	/**
	 * A missing or blank value means weekly, while non-numeric text makes parseInt throw
	 * NumberFormatException.
	 */
	public static int getUpdateType() {
		final String lu = PropertyStore.getProperty(LabelConstants.UI_SETTINGS_FILE, UPDATE_TYPE_KEY);
		int updateType = UPDATE_WEEKLY;
		if (!(lu == null || "".equals(lu.trim()))) {
			updateType = Integer.parseInt(lu);
		}
		return updateType;
	}

	public static void setLastUpdate(Date date) {
		PropertyStore.setProperty(LabelConstants.UI_SETTINGS_FILE, LAST_UPDATE_KEY, DateFormat.getInstance().format(date));
	}

	public static void setUpdateType(int type) {
		PropertyStore.setProperty(LabelConstants.UI_SETTINGS_FILE, UPDATE_TYPE_KEY, Integer.toString(type));
	}

	public static boolean isCheckAnnotationsAtStartup() {
		String isCheckAnnotationAtStartup = PropertyStore.getProperty(LabelConstants.UI_SETTINGS_FILE, CHECK_ANNOTATIONS_KEY);
		if (isCheckAnnotationAtStartup == null) {
			return false;
		} else
			return Boolean.parseBoolean(isCheckAnnotationAtStartup);
	}

	public static boolean isUpgradeEnabled() {
		return !PropertyStore.getBoolean(LabelConstants.UI_SETTINGS_FILE, NOT_UPGRADE_KEY);
	}

	public static void disableUpgrade() {
		PropertyStore.setProperty(LabelConstants.UI_SETTINGS_FILE, NOT_UPGRADE_KEY, Boolean.toString(true));
	}

	/**
	 * Adds one period to the last update and reports the update as due once that moment has
	 * passed. For example, with a weekly setting and a last update on the 1st at 10:00, it is due
	 * after the 8th at 10:00, since one WEEK_OF_MONTH adds seven days. An unrecognised code adds
	 * nothing and is due at once.
	 */
	public static boolean isUpdateDue() {
		final int ut = getUpdateType();
		final GregorianCalendar cur = getLastUpdate();

		if (ut == UPDATE_ALWAYS) {
			return true;
		} else if (ut == UPDATE_NEVER) {
			return false;
		} else {
			if (cur == null) {
				return true;
			} else {
				final GregorianCalendar test = (GregorianCalendar) cur.clone();
				if (ut == UPDATE_DAILY) {
					test.add(GregorianCalendar.DATE, 1);
				}
				if (ut == UPDATE_WEEKLY) {
					test.add(GregorianCalendar.WEEK_OF_MONTH, 1);
				}
				if (ut == UPDATE_MONTHLY) {
					test.add(GregorianCalendar.MONTH, 1);
				}
				return test.before(new GregorianCalendar());
			}
		}
	}

	public static void setRecentProjects(final List<String> list) {
		// Stores at most the first ten entries, so a list of 12 saves entries 0 to 9.
		PropertyStore.setProperty(LabelConstants.UI_SETTINGS_FILE, "recent.projects", TextUtil.joinObjects(list.subList(0, Math.min(list.size(), 10)), "|"));
	}

	public static List<String> getRecentProjects() {
		String join = PropertyStore.getProperty(LabelConstants.UI_SETTINGS_FILE, "recent.projects");
		if (join == null) {
			return new ArrayList<String>();
		} else {
			// Wrapping in ArrayList makes the result resizable, which addRecentProject and
			// removeRecentProject rely on.
			return new ArrayList<String>(Arrays.asList(TextUtil.split(join, '|')));
		}
	}

	/**
	 * Moves uri to the front, removing its first earlier occurrence. Saving through
	 * setRecentProjects drops whatever falls past the tenth place.
	 */
	public static void addRecentProject(final String uri) {
		List<String> names = getRecentProjects();
		int ix = names.indexOf(uri);
		if (ix != -1) {
			names.remove(ix);
		}

		names.add(0, uri);

		setRecentProjects(names);
	}

	/**
	 * Removes only the first match and rewrites the list without the ten-entry cap.
	 */
	public static void removeRecentProject(final String uri) {
		List<String> names = getRecentProjects();
		names.remove(uri);
		String joinStrings = TextUtil.joinStrings(names, "|");
		PropertyStore.setProperty(LabelConstants.UI_SETTINGS_FILE, "recent.projects", joinStrings);
	}
}
