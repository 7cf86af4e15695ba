/*
 * Renders an Object[] cell as a comma-separated list on the one reused label. The label is cut
 * short with ",..." once the element index passes maxItems, while the tooltip carries the full
 * list. This class replaces the base rendering method entirely, so formatText is not applied;
 * elementToString is the per-element hook.
 */
package app.ui.table;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;

public class ArrayCellRenderer extends BaseCellRenderer {
	private int maxItems;
	protected boolean rightAligned = false;

	public ArrayCellRenderer(int maxItems) {
		this.maxItems = maxItems;
	}

	@Override
	protected String valueToString(Object value) {
		// Joins the elements with ", " using each element's own toString rather than
		// elementToString.
		Object[] array = (Object[]) value;
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < array.length; i++) {
			if (i > 0)
				b.append(", ");
			b.append(array[i].toString());
		}
		return b.toString();
	}

	/**
	 * Formats each element of both the label and the tooltip text; subclasses override it.
	 */
	protected String elementToString(Object obj) {
		return obj.toString();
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
		JLabel l = this;
		// Alignment is only ever set to RIGHT here; a false flag leaves the label's current
		// alignment.
		if (rightAligned) {
			l.setHorizontalAlignment(JLabel.RIGHT);
		}

		if (value != null) {
			Object[] array = (Object[]) value;
			String overflowReference = null;
			StringBuffer b = new StringBuffer();
			for (int i = 0; i < array.length; i++) {
				if (i > 0)
					b.append(", ");
				b.append(elementToString(array[i]));
				// Example: maxItems 2 and elements a to e: the prefix is fixed at i = 3, so the
				// label reads "a, b, c, d,..." while the loop still builds the whole string for
				// the tooltip.
				if (i > this.maxItems && overflowReference == null) {
					overflowReference = b.toString() + ",...";
				}
			}
			String text = overflowReference != null ? overflowReference : b.toString();
			l.setText(text);
			l.setToolTipText(wrapHtml(b.toString()));
		} else {
			// Null clears both text and tooltip, since the same label instance paints every cell.
			l.setText("");
			l.setToolTipText(null);
		}
		return this;
	}
}
