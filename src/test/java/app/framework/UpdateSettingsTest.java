/*
 * Exercises the recent-projects list and the update schedule that UpdateSettings keeps in the
 * settings store. Before each test, the store is opened and the recent list is emptied, so what
 * one test adds cannot leak into the next.
 */
package app.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.nexus.ui.LabelConstants;
import app.util.PropertyStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class UpdateSettingsTest {

	@Before
	public void openSettings() {
		// The store is opened first, so the reset below and every later call in the test go
		// through it.
		PropertyStore.open(LabelConstants.UI_SETTINGS_FILE);
		UpdateSettings.setRecentProjects(new ArrayList<String>());
	}

	@Test
	public void aReopenedProjectMovesToTheFrontAndTheListKeepsTen() {
		// Twelve adds overflow the ten-entry list, so p0 and p1 drop off. Re-adding p5 moves it to
		// the front without a second copy, giving p5, p11, p10 and so on.
		for (int i = 0; i < 12; i++) {
			UpdateSettings.addRecentProject("/projects/p" + i);
		}
		UpdateSettings.addRecentProject("/projects/p5");
		List<String> recent = UpdateSettings.getRecentProjects();
		assertEquals(10, recent.size());
		assertEquals(Arrays.asList("/projects/p5", "/projects/p11", "/projects/p10"), recent.subList(0, 3));
		assertEquals(1, recent.stream().filter("/projects/p5"::equals).count());

		// Removing p11 closes its gap, so p10 moves up from index 2 to index 1.
		UpdateSettings.removeRecentProject("/projects/p11");
		assertEquals("/projects/p10", UpdateSettings.getRecentProjects().get(1));
	}

	@Test
	public void anUpdateIsDueAfterItsPeriod() {
		UpdateSettings.setUpdateType(UpdateSettings.UPDATE_NEVER);
		assertFalse(UpdateSettings.isUpdateDue());
		UpdateSettings.setUpdateType(UpdateSettings.UPDATE_ALWAYS);
		assertTrue(UpdateSettings.isUpdateDue());

		UpdateSettings.setUpdateType(UpdateSettings.UPDATE_DAILY);
		UpdateSettings.setLastUpdate(new Date());
		assertFalse(UpdateSettings.isUpdateDue());
		// Two days ago is past a daily period, so the update is due; the current time set just
		// above is within the period.
		UpdateSettings.setLastUpdate(new Date(System.currentTimeMillis() - 2 * 24 * 3600 * 1000L));
		assertTrue(UpdateSettings.isUpdateDue());
	}
}
