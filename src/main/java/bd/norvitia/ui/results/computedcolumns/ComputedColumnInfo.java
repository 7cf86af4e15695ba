/*
 * Defines what callers need in order to list, compare, show and save a computed column. The
 * column's label comes from a base name plus a sequence number, and isSameAs lets a caller detect
 * duplicates before adding a column. Each column writes its own XML element into a shared
 * document.
 */
package bd.norvitia.ui.results.computedcolumns;

import java.awt.Window;
import java.util.List;

import org.w3c.dom.Document;

/**
 * A computed probe column as the results tables and the column store see it: a base name made
 * unique by a sequence number, the samples it was computed from, and its XML form.
 */
public interface ComputedColumnInfo {

	/**
	 * The name shared by columns computed the same way, without the sequence number.
	 */
	String getBaseName();

	/**
	 * The shown name: the base name, followed by the sequence number when it is not 0.
	 */
	String getLabel();

	/**
	 * The number that tells apart columns sharing a base name. getLabel leaves it out when it is
	 * 0.
	 */
	int getSeq();

	void setSeq(int seq);

	List<String> getSamples();

	/**
	 * Whether the other column holds the same result, so that adding it again adds nothing.
	 */
	boolean isSameAs(ComputedColumnInfo other);

	/**
	 * Implementations may choose their own title in place of name.
	 */
	void showSamples(Window parent, String name);

	/**
	 * Appends this column's element to the document's root element.
	 */
	void writeXml(Document d);
}
