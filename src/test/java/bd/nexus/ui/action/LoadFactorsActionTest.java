/*
 * Checks that LoadFactorsAction is enabled only while a current project holds at least one sample:
 * off for the fixture's empty project, on once a sample is added, and off again after
 * Project.setCurrent(null, null).
 */
package bd.nexus.ui.action;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.nexus.ProjectFixture;
import nexus.data.Project;

import org.junit.Rule;
import org.junit.Test;

public class LoadFactorsActionTest {

	@Rule
	public ProjectFixture fixture = new ProjectFixture().withProject();

	@Test
	public void factorsLoadOnlyIntoAnOpenProjectWithSamples() {
		LoadFactorsAction action = new LoadFactorsAction();
		assertFalse(action.isEnabled());
		fixture.addSample("s1", new String[0]);
		// updateEnabled is called after each change to the project before isEnabled is read.
		action.updateEnabled();
		assertTrue(action.isEnabled());

		// The actions are asked again once the project has closed.
		Project.setCurrent(null, null);
		action.updateEnabled();
		assertFalse(action.isEnabled());
	}
}
