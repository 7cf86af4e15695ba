/*
 * Overrides BaseCellRenderer's formatText to return the cell text as html with &, < and > escaped.
 * Replacing & first keeps the entities added for < and > from being escaped a second time.
 */
package app.ui.table;

/**
 * Shows the whole text of a cell, broken over as many lines as the column width needs; the lines
 * that fit the row height are seen.
 */
public class WrappingCellRenderer extends BaseCellRenderer {

	@Override
	protected String formatText(String s) {
		// A label wraps html text at its width; the text is escaped so it shows as written.
		return "<html>" + s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</html>";
	}
}
