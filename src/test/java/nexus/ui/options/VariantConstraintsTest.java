package nexus.ui.options;

import static org.junit.Assert.assertArrayEquals;

import app.util.XmlUtils;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class VariantConstraintsTest {

	@Test
	public void constraintsSurviveTheFilterFile() {
		VariantConstraints constraints = new VariantConstraints();
		constraints.setTypeConstraints(new String[] { "Insertion", "Deletion" });
		constraints.setGeneConstraints(new String[] { "TP53" });
		Document doc = XmlUtils.createDocument2("filters");
		Element e = constraints.toXml(doc);

		VariantConstraints read = new VariantConstraints();
		read.setEffectConstraints(new String[] { "Missense" });
		read.readXml(e);
		assertArrayEquals(new String[] { "Insertion", "Deletion" }, read.getTypeConstraints());
		assertArrayEquals(new String[0], read.getEffectConstraints());
		assertArrayEquals(new String[] { "TP53" }, read.getGeneConstraints());
	}

	@Test
	public void aCloneIsIndependent() {
		VariantConstraints constraints = new VariantConstraints();
		constraints.setTypeConstraints(new String[] { "Insertion" });
		VariantConstraints copy = constraints.clone();
		constraints.getTypeConstraints()[0] = "Deletion";
		assertArrayEquals(new String[] { "Insertion" }, copy.getTypeConstraints());
	}
}
