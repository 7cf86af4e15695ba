/*
 * Shortens the label text to at most maxLength characters ending in "...", while the base class
 * still puts the full text in the tooltip.
 */
package app.ui.table;

public class TruncatedCellRenderer extends BaseCellRenderer {
	private int maxLength;

	public TruncatedCellRenderer(int maxLength) {
		this.maxLength = maxLength;
	}

	@Override
	protected String formatText(String s) {
		if (s.length() <= maxLength)
			return s;
		// Example: maxLength 10 and a 12-character string give its first 7 characters plus "...",
		// 10 in all.
		return s.substring(0, maxLength - 3) + "...";
	}
}
