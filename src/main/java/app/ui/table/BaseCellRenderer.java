/*
 * A single opaque JLabel paints every cell: each call resets its colours, text and tooltip from
 * the value and returns itself. valueToString and formatText are the hooks subclasses override.
 * The tooltip always shows the unformatted string, wrapped by wrapHtml when it is long.
 */
package app.ui.table;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

public class BaseCellRenderer extends JLabel implements TableCellRenderer {
	private int maxWords;

	public BaseCellRenderer() {
		maxWords = 15;
		// A JLabel paints no background unless opaque, so without this the selection colours would
		// not show.
		setOpaque(true);
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {
		if (isSelected) {
			setBackground(table.getSelectionBackground());
			setForeground(table.getSelectionForeground());
		} else {
			setBackground(table.getBackground());
			setForeground(table.getForeground());
		}

		String s = valueToString(value);
		setText(formatText(s));
		// An empty string gets no tooltip.
		if (s.length() > 0) {
			setToolTipText(wrapHtml(s));
		} else {
			setToolTipText(null);
		}
		return this;
	}

	protected String formatText(String s) {
		return s;
	}

	protected String valueToString(Object value) {
		return value != null ? value.toString() : "";
	}

	protected String wrapHtml(String s) {
		StringBuffer b = new StringBuffer();
		b.append("<html>");
		String[] arr = s.split(" ");
		// Up to maxWords space-separated words come back unchanged, without HTML; an empty string
		// splits into one word and also comes back as is.
		if (arr.length <= maxWords)
			return s;
		int c = 0;
		b.append("<pre>");
		for (String word : arr) {
			b.append(" ").append(word);
			// c is tested before it is incremented, so with maxWords 15 a <br> follows the 15th,
			// 30th and so on word; every word is preceded by a space.
			if (c++ >= maxWords - 1) {
				b.append("<br>");
				c = 0;
			}
		}
		b.append("</pre>");
		b.append("</html>");
		return b.toString();
	}

	public void setMaxWords(int maxWords) {
		this.maxWords = maxWords;
	}
}
