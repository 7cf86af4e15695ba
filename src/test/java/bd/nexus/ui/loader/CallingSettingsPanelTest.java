/*
 * Checks that the calling settings panel of Load Data yields the same significance threshold for
 * every guided data type and for either sample choice, and that the value stored by the last
 * guided load wins. Each case builds a panel, sets its radio buttons and slider as a user would,
 * then reads the resulting settings back. The widgets are reached through a recursive search of
 * the panel's component tree, since the panels expose no accessors for them.
 */
package bd.nexus.ui.loader;

import static org.junit.Assert.assertEquals;

import app.nexus.ProjectFixture;
import app.nexus.ProviderRegistry;
import app.ui.NullTaskMonitor;
import bd.nexus.settings.DefaultSettingsRegistry;
import bratetix.settings.Setting;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JRadioButton;
import javax.swing.JSlider;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * The guide settings the working folder ships, read as Load Data reads them with the guide box
 * on, for each data type whose loader offers the guide.
 */
public class CallingSettingsPanelTest {

	/**
	 * A class rule builds the fixture once for both tests, so the second test sees whatever the
	 * first left in the shared settings registry.
	 */
	@ClassRule
	public static ProjectFixture fixture = new ProjectFixture();

	@Test
	public void eachGuidedTypeReadsBothGuideFilesOfItsPlatformAtTheChosenStringency() {
		// Every type here is expected to reach the same threshold, so one expected value serves
		// the whole loop.
		for (String type : new String[] { "Illumina", "Affymetrix CEL", "Affymetrix CNCHP Log Ratio",
				"Affymetrix MIP", "Affymetrix OncoScan CBZIP", "Agilent FE", "Agilent SNP FE",
				"Nimblegen Normalized", "Nimblegen SNP Normalized" }) {
			// These labels are matched as prefixes of the radio button texts, so extra wording
			// after them on the buttons does not matter.
			for (String samples : new String[] { "For non-mosaic samples", "For mosaic samples" }) {
				CallingSettingsPanel panel = new CallingSettingsPanel(null,
						DefaultSettingsRegistry.mapToFamily(type), type);
				// An empty array is passed so the panel is set up with no array types to choose
				// from.
				panel.setArrayTypes(new String[0]);
				// Every radio button whose text starts with the label is selected, so if several
				// match, the last one in tree order ends up selected.
				for (Component radio : find(panel, JRadioButton.class))
					if (((JRadioButton) radio).getText().startsWith(samples))
						((JRadioButton) radio).setSelected(true);
				((JSlider) find(panel, JSlider.class)[0]).setValue(10);

				Setting setting = panel.loadSettings();
				// The type is the assertion message, so a failure names the data type that read a
				// different value.
				assertEquals(type, 5e-8, (Double) setting.getOption("Analysis").getSettings()
						.getValue("Significance Threshold"), 1e-12);
			}
		}
	}

	@Test
	public void aLaterGuidedLoadStoresTheStringencyChosenForIt() {
		// Two loads run in turn, 0 and then 10; only the later one's value, 5e-8 as at 10 above,
		// may remain in the registry.
		for (int stringency : new int[] { 0, 10 }) {
			// The factory result is cast, so this fails with a ClassCastException if Illumina ever
			// gets another panel type.
			FileSelectionPanel panel = (FileSelectionPanel) LoaderPanelFactory.create(null, "Illumina", null);
			((JRadioButton) find(panel, JRadioButton.class)[1]).setSelected(true);
			((JSlider) find(panel, JSlider.class)[0]).setValue(stringency);
			// The load is simulated by storing the panel's settings; the null monitor discards
			// progress reports.
			panel.setSettings(new NullTaskMonitor());
		}
		assertEquals(5e-8, (Double) ProviderRegistry.getProvider().getSettingsRegistry().getOrNull("Illumina")
				.getOption("Analysis").getSettings().getValue("Significance Threshold"), 1e-12);
	}

	/**
	 * Depth-first search in component order. A matching component is collected and not descended
	 * into, and an empty array comes back when nothing matches, so callers indexing [0] then get
	 * an ArrayIndexOutOfBoundsException.
	 */
	private static Component[] find(Container container, Class<?> type) {
		List<Component> found = new ArrayList<Component>();
		for (Component component : container.getComponents())
			if (type.isInstance(component))
				found.add(component);
			else if (component instanceof Container)
				found.addAll(Arrays.asList(find((Container) component, type)));
		return found.toArray(new Component[0]);
	}
}
