/*
 * Writes factor defaults to an XML node and reads them into a fresh settings object. It checks
 * that a repeated factor keeps its first value, that an empty value survives, and that reading
 * replaces earlier factors.
 */
package nexus.ui.options;

import static org.junit.Assert.assertEquals;

import app.util.XmlUtils;

import org.junit.Test;
import org.w3c.dom.Node;

public class FactorListSettingsTest {

	@Test
	public void defaultFactorsSurviveTheOptionsFile() {
		FactorListSettings settings = new FactorListSettings();
		settings.addFactor("Gender", "Female");
		settings.addFactor("Gender", "Male");
		settings.addFactor("Tissue", "");
		Node node = settings.toXml(XmlUtils.createDocument("NexusOptions"));

		FactorListSettings read = new FactorListSettings();
		// This factor, set before reading, must be gone afterwards, so readXml replaces rather
		// than merges.
		read.addFactor("Old", "x");
		read.readXml(node);
		assertEquals(2, read.getFactors().size());
		assertEquals("Female", read.asMap().get("Gender"));
		assertEquals("", read.asMap().get("Tissue"));
		assertEquals(null, read.asMap().get("Old"));
	}
}
