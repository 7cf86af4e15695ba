package bd.nexus.ui.loader;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import app.nexus.ProjectFixture;

import java.awt.Component;

import javax.swing.JComboBox;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * The file step of Load Data, as the loader's dialog builds it for a data type.
 */
public class FileSelectionPanelTest {

	@ClassRule
	public static ProjectFixture fixture = new ProjectFixture().withProject();

	@Test
	public void genePixOffersTheProbeTypeItsLoaderNeeds() {
		LoaderStepPanel panel = LoaderPanelFactory.create(null, "GenePix", fixture.project);
		JComboBox probeTypes = null;
		for (Component component : panel.getComponents())
			if (component instanceof JComboBox)
				probeTypes = (JComboBox) component;
		// offered with no probe type chosen until the user picks one
		assertNotNull(probeTypes);
		assertNull(probeTypes.getSelectedItem());
	}
}
