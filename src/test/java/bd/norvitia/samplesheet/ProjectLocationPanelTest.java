/*
 * Checks which array types the New Project location panel offers for the current working folder.
 * Every radio button nested anywhere in the panel is clicked in turn, and the array type the panel
 * reports after each click is recorded. The expected result is mRNA then miRNA, in the order the
 * buttons appear in the component tree.
 */
package bd.norvitia.samplesheet;

import static org.junit.Assert.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JRadioButton;

import org.junit.Test;

/**
 * The project types New Project offers from the array types of the working folder.
 */
public class ProjectLocationPanelTest {

	@Test
	public void theWorkingFolderOffersMrnaAndMirnaProjects() {
		ProjectLocationPanel panel = new ProjectLocationPanel(null, new File("."));
		List<String> chosen = new ArrayList<String>();
		for (JRadioButton type : radios(panel)) {
			type.doClick();
			chosen.add(panel.getArrayType());
		}
		assertEquals("[mRNA, miRNA]", chosen.toString());
	}

	/**
	 * Searches the component tree depth first, so buttons come back in layout order. A radio
	 * button is not searched further, even though JRadioButton is itself a Container.
	 */
	private static List<JRadioButton> radios(Container container) {
		List<JRadioButton> found = new ArrayList<JRadioButton>();
		for (Component component : container.getComponents()) {
			if (component instanceof JRadioButton)
				found.add((JRadioButton) component);
			else if (component instanceof Container)
				found.addAll(radios((Container) component));
		}
		return found;
	}
}
