package bd.nexus.ui.action;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import nexus.data.Project;
import nexus.data.TinyProject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class LoadFactorsActionTest {

	private TinyProject fixture;

	@Before
	public void setUp() throws Exception {
		fixture = new TinyProject("LoadFactorsOrganism");
	}

	@After
	public void tearDown() throws Exception {
		fixture.tearDown();
	}

	@Test
	public void factorsLoadOnlyIntoAnOpenProjectWithSamples() {
		LoadFactorsAction action = new LoadFactorsAction();
		assertFalse(action.isEnabled());
		fixture.addSample("s1", new String[0]);
		action.updateEnabled();
		assertTrue(action.isEnabled());

		// The actions are asked again once the project has closed.
		Project.setCurrent(null, null);
		action.updateEnabled();
		assertFalse(action.isEnabled());
	}
}
