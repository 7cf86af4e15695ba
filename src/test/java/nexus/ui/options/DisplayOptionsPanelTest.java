/*
 * Drives the Display Options tab through its check boxes, found by their labels, and checks the
 * shared settings once isActive commits them. The tests share the global ColorScheme defaults and
 * the OptionsManager data options. Colours are therefore reset after each test, and the
 * ProjectFixture rule sets up the project around the panel.
 */
package nexus.ui.options;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import app.nexus.ProjectFixture;
import app.nexus.ui.ColorPalette;
import app.nexus.ui.ColorScheme;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;

import javax.swing.JCheckBox;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;

public class DisplayOptionsPanelTest {

	@Rule
	public ProjectFixture fixture = new ProjectFixture();

	@After
	public void restoreColours() {
		// The swap test changes the shared default scheme, and without this reset later tests
		// would see gain and loss colours swapped.
		ColorPalette.reset();
	}

	/**
	 * Searches nested containers depth first for the first check box whose text matches exactly.
	 * It returns null when none does, so a renamed label shows up as a NullPointerException at the
	 * call site.
	 */
	private static JCheckBox box(Container parent, String text) {
		for (Component c : parent.getComponents()) {
			if (c instanceof JCheckBox && text.equals(((JCheckBox) c).getText()))
				return (JCheckBox) c;
			JCheckBox found = c instanceof Container ? box((Container) c, text) : null;
			if (found != null)
				return found;
		}
		return null;
	}

	@Test
	public void swappedCopyNumberColoursShowOnceApplied() {
		// Both colours are read before the panel exists, so the assertions compare against the
		// unswapped originals.
		Color gain = ColorScheme.defaults().gainColor, loss = ColorScheme.defaults().lossColor;
		// the Display Options tab as the Options dialog builds it
		DisplayOptionsPanel panel = new DisplayOptionsPanel(OptionsManager.getInstance().getDataOptions(), 1, true);
		box(panel, "Swap Copy Number Colors").setSelected(true);
		panel.isActive();
		assertEquals(loss, ColorScheme.defaults().gainColor);
		assertEquals(gain, ColorScheme.defaults().lossColor);
	}

	@Test
	public void rainbowLeftOffStaysOffWhenAnotherOptionChanges() {
		DisplayOptionsPanel panel = new DisplayOptionsPanel(OptionsManager.getInstance().getDataOptions(), 1, true);
		box(panel, "Genome Probes Rainbow").setSelected(false);
		JCheckBox shade = box(panel, "Shade call regions in chromosome drill down");
		// Toggling an unrelated box gives the commit a change to write, and the rainbow flag must
		// still come out false from its unchecked box.
		shade.setSelected(!shade.isSelected());
		panel.isActive();
		assertFalse(OptionsManager.getInstance().getDataOptions().isRainbowColors());
	}
}
