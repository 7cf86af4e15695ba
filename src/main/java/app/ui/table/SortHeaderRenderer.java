package app.ui.table;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;

/**
 * Wraps the header's previous default renderer and adds an arrow icon showing the current sort
 * direction.
 */
public class SortHeaderRenderer implements TableCellRenderer, Sortable.SwapListener {

	private TableCellRenderer delegate;
	JTableHeader header;
	private Sortable sortable;

	// 0 means no sort icon, -1 descending
	private int sortOrder;

	// model index of the sorted column, -1 when none
	private int sortColumn = -1;

	public SortHeaderRenderer(JTableHeader header, Sortable sortable) {
		this.header = header;
		this.delegate = header.getDefaultRenderer();
		// The delegate is read before this replaces it, so header text keeps its original look.
		this.header.setDefaultRenderer(this);
		this.header.addMouseListener(new HeaderClickListener());
		this.sortable = sortable;
		this.sortable.addSwapListener(this);
		if (delegate instanceof JLabel)
			((JLabel) delegate).setVerticalAlignment(JLabel.CENTER);
	}

	public void onSwap(int column, int order) {
		// One order is kept for the whole header, together with the sorted column.
		this.sortColumn = column;
		this.sortOrder = order;
		header.repaint();
	}

	public Component getTableCellRendererComponent(JTable table,
			Object value,
			boolean isSelected,
			boolean hasFocus, int row, int column) {
		Component component = delegate.getTableCellRendererComponent(table,
				value, isSelected, hasFocus, row, column);
		if (component instanceof JLabel) {
			JLabel label = (JLabel) component;
			label.setHorizontalTextPosition(JLabel.LEFT);
			// Icon size follows the header font size.
			label.setIcon(createIcon(table.convertColumnIndexToModel(column),
					label.getFont().getSize()));
		}
		return component;
	}

	private Icon createIcon(int column, int size) {
		if (sortOrder == Sortable.NONE || column != sortColumn)
			return null;
		return new ArrowIcon(sortOrder == Sortable.DESCENDING, size, 1);
	}

	private static class ArrowIcon implements Icon {

		private boolean descending;
		private int size;
		private int level;

		public ArrowIcon(boolean descending, int size, int level) {
			this.descending = descending;
			this.size = size;
			this.level = level;
		}

		public void paintIcon(Component component, Graphics g, int x, int y) {
			Color color = component == null ? Color.GRAY : component.getBackground();
			// each successive level makes the triangle 20%
			// smaller than the previous one.
			int dx = (int) (size / 2 * Math.pow(0.8, level));
			// A negative dy draws the apex above the base, so ascending points up.
			int dy = descending ? dx : -dx;
			// Align icon (roughly) with font baseline.
			y = y + 5 * size / 6 + (descending ? -dy : 0);
			// Each diagonal is drawn twice, one pixel apart, to thicken it.
			int shift = descending ? 1 : -1;
			g.translate(x, y);
			// Left diagonal.
			g.setColor(color.darker());
			g.drawLine(dx / 2, dy, 0, 0);
			g.drawLine(dx / 2, dy + shift, 0, shift);
			// Right diagonal.
			g.setColor(color.brighter());
			g.drawLine(dx / 2, dy, dx, 0);
			g.drawLine(dx / 2, dy + shift, dx, shift);
			// Horizontal line.
			if (descending) {
				g.setColor(color.darker().darker());
			} else {
				g.setColor(color.brighter().brighter());
			}
			g.drawLine(dx, 0, 0, 0);
			g.setColor(color);
			// Undoes the translation so later painting with g is not offset.
			g.translate(-x, -y);
		}

		public int getIconWidth() {
			return size;
		}

		public int getIconHeight() {
			return size;
		}
	}

	private class HeaderClickListener extends MouseAdapter {

		public void mouseClicked(MouseEvent e) {
			TableColumnModel columns = ((JTableHeader) e.getSource()).getColumnModel();
			// view position
			int columnAtPosition = columns.getColumnIndexAtX(e.getX());
			// model position
			int columnIndex = -1;
			if (columnAtPosition != -1) {
				columnIndex = columns.getColumn(columnAtPosition).getModelIndex();
			}
			if (columnIndex != -1) {
				// toggles the sort direction
				if (sortOrder == Sortable.ASCENDING) {
					// The new order is whatever sortByColumn returns, so the sortable can refuse or
					// change it; from any order but 1, a click asks for ascending.
					sortOrder = sortable.sortByColumn(columnIndex, Sortable.DESCENDING);
				} else {
					sortOrder = sortable.sortByColumn(columnIndex, Sortable.ASCENDING);
				}
				sortColumn = columnIndex;
				header.repaint();
			}
		}
	}
}
