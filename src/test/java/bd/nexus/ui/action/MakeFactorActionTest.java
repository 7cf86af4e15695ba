/*
 * Checks that the Factors popup button on a SampleTablePanel offers a MakeFactorAction bound to
 * that panel's own table model. The test checks out a writer licence and creates a project through
 * ProjectManager before building the panel. It finds the button by a depth-first search of the
 * component tree. It then takes the action from whichever popup menu item carries one.
 */
package bd.nexus.ui.action;

import static org.junit.Assert.assertSame;

import app.framework.license.LicenseManager2;
import app.nexus.ProjectFixture;
import app.nexus.ProjectManager;
import app.ui.PopupButton;
import bd.nexus.ui.loader.SampleTablePanel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.File;
import java.util.ArrayList;

import javax.swing.JMenuItem;

import org.junit.Rule;
import org.junit.Test;

public class MakeFactorActionTest {

	@Rule
	public ProjectFixture fixture = new ProjectFixture();

	/**
	 * Depth-first search for the first PopupButton whose text equals text exactly; returns null
	 * when the tree holds none.
	 */
	private static PopupButton button(Container root, String text) {
		for (Component c : root.getComponents()) {
			if (c instanceof PopupButton && text.equals(((PopupButton) c).getText()))
				return (PopupButton) c;
			// A container holding a match is searched twice, once to test and once to return; a
			// container without one costs a single search.
			if (c instanceof Container && button((Container) c, text) != null)
				return button((Container) c, text);
		}
		return null;
	}

	@Test
	public void theDataSetFactorsMenuOffersMakeFactorOnTheTableItShows() throws Exception {
		ProjectFixture.checkOut(LicenseManager2.WRITER, LicenseManager2.NON_DEMO);
		ProjectManager.getInstance().createProject(new File(fixture.folder, "study"), ProjectFixture.ORGANISM,
				ProjectFixture.ASSEMBLY);
		SampleTablePanel panel = new SampleTablePanel(new ArrayList<Frame>());
		// Stays null if no menu item carries a MakeFactorAction, in which case the assertion below
		// fails with a NullPointerException.
		MakeFactorAction make = null;
		for (Component item : button(panel, "Factors").getPopupMenu().getComponents())
			if (item instanceof JMenuItem && ((JMenuItem) item).getAction() instanceof MakeFactorAction)
				make = (MakeFactorAction) ((JMenuItem) item).getAction();
		// assertSame compares identity, so the action's loader must be the very model the panel
		// shows, not an equal copy.
		assertSame(panel.getModel(), make.loader);
	}
}
