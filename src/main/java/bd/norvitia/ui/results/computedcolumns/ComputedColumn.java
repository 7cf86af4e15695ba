/*
 * Keeps a list of sample names and a sequence number for a computed column, reads both from an XML
 * element and writes them back as a "computedcolumn" element. Subclasses supply the type string,
 * the base name and any extra attributes; writeXml calls getType and then writeDetails after the
 * sample children are added. The sequence number tells apart columns that share a base name.
 */
package bd.norvitia.ui.results.computedcolumns;

import app.ui.ApplicationUi;

import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public abstract class ComputedColumn implements ComputedColumnInfo {
	private List<String> samples;

	private static final String SAMPLE_TAG = "sample";
	private static final String NAME_ATTR = "name";
	private static final String SEQ_ATTR = "seq";
	private int seq;

	public ComputedColumn(List<String> samples) {
		this.samples = samples;
	}

	public ComputedColumn(Element e) {
		samples = new ArrayList<String>();
		// getElementsByTagName returns matching descendants at any depth in document order, so the
		// sample list keeps the order in which it was written.
		NodeList children = e.getElementsByTagName(SAMPLE_TAG);
		for (int i = 0; i < children.getLength(); i++) {
			Element child = (Element) children.item(i);
			samples.add(child.getAttribute(NAME_ATTR));
		}

		try {
			// A missing or non-numeric seq attribute leaves seq at 0, which gives a label with no
			// suffix.
			seq = Integer.parseInt(e.getAttribute(SEQ_ATTR));
		} catch (NumberFormatException ignored) {
		}
	}

	protected abstract String getType();

	protected abstract void writeDetails(Document d, Element e);

	@Override
	public void writeXml(Document d) {
		Element computedColumnElm = d.createElement("computedcolumn");
		computedColumnElm.setAttribute("type", getType());
		computedColumnElm.setAttribute(SEQ_ATTR, Integer.toString(getSeq()));
		for (String s : getSamples()) {
			Element sampleElm = d.createElement(SAMPLE_TAG);
			sampleElm.setAttribute(NAME_ATTR, s);
			computedColumnElm.appendChild(sampleElm);
		}
		writeDetails(d, computedColumnElm);
		// The document must already have a root element, and the new element goes after the root's
		// existing children.
		d.getDocumentElement().appendChild(computedColumnElm);
	}

	@Override
	public int getSeq() {
		return seq;
	}

	@Override
	public void setSeq(int seq) {
		this.seq = seq;
	}

	@Override
	public String getLabel() {
		// For example, base name "Dist to X" with seq 2 gives "Dist to X(2)", and with seq 0 gives
		// just "Dist to X".
		return seq == 0 ? getBaseName() : getBaseName() + "(" + seq + ")";
	}

	@Override
	public List<String> getSamples() {
		return samples;
	}

	@Override
	public void showSamples(Window parent, String name) {
		StringBuilder sb = new StringBuilder("<html>");
		sb.append("<strong>Samples:</strong>");
		for (String s : getSamples()) {
			sb.append("<br>").append(s);
		}
		sb.append("</html>");
		ApplicationUi.getInstance().showMessage(parent, sb.toString(), name, true);
	}
}
