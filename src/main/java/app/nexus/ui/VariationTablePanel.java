/*
 * Shows a compact table of variations, backed by columns looked up by name in a caller's table,
 * above a drill-down chart and a label giving the full span and the current view. The constructor
 * finds the smallest start and largest end across all source rows to form a shared bounded range,
 * then builds the UI. The chart's range listener copies each new view into that shared range, and
 * the custom renderer reads the range to place each variation's bar against the two shaded
 * regions. Clicks in the bar column zoom or pan the chart, which feeds back through the same
 * listener.
 */
package app.nexus.ui;

import nexus.data.BuildSource;
import app.nexus.ui.sampledrilldown.RangeChartPanel;
import app.nexus.ui.sampledrilldown.SampleDrilldownTrack;
import app.ui.NumberFormats;
import app.util.MouseUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXTable;

import app.framework.license.LicenseManager2;
import app.ui.util.DoubleClickAdapter;
import chart.ui.continuous.BoundedRange;
import genome.valregs.GenomicRange;
import genome.model.RegionCollection;
import genome.model.ChromosomeInfo;
import genome.model.SegmentStats;
import bd.nexus.ui.vis.VariantTrack;

public class VariationTablePanel extends JPanel {

	/**
	 * The last, unnamed entry is the bar column and must sit at index rangeColumn.
	 */
	private static String[] COLUMN_NAMES = {"VariationID", "Gain", "Loss", "TGLI", ""};

	private TableModel sourceModel;
	private VariationTableModel tableModel;
	
	/**
	 * Minimum and maximum hold the scanned full extent; value and upper hold the visible window
	 * that the chart listener updates.
	 */
	private final BoundedRange range;
	private final GenomicRange regionA;
	private final GenomicRange regionB;
	
	private RangeChartPanel drillDown;
	
	JXTable table;
	private JLabel rangeLabel;

	private double minValue, maxValue;
	
	private int variationIdColumn;
	private int startColumn;
	private int endColumn;

	private int gainColumn;
	private int lossColumn;
	private int totalColumn;
	private int cnvColumn;
	
	/**
	 * Model index of the bar column; columns 1 up to this one are the numeric count columns.
	 */
	private int rangeColumn = 4;
	
	/**
	 * regionAB must hold at least two ranges: index 0 is drawn darker on top of index 1, and index
	 * 0's chromosome picks the chart track.
	 */
	public VariationTablePanel(JXTable table, GenomicRange[] regionAB) {

		this.sourceModel = table.getModel();
		this.regionA = regionAB[0];
		this.regionB = regionAB[1];

		// Source model indices are resolved by column name, so the caller's table must contain all
		// seven named columns.
		this.variationIdColumn = table.getColumnExt("VariationID").getModelIndex();

		this.startColumn = table.getColumnExt("Start").getModelIndex();
		this.endColumn = table.getColumnExt("End").getModelIndex();

		this.gainColumn = table.getColumnExt("Gain").getModelIndex();
		this.lossColumn = table.getColumnExt("Loss").getModelIndex();
		this.totalColumn = table.getColumnExt("TotalGainLossInv").getModelIndex();
		this.cnvColumn = table.getColumnExt("CNV").getModelIndex();
		
		minValue = Double.POSITIVE_INFINITY;
		maxValue = 0;
		// The (long) casts need Long values in the Start and End columns. With no rows, minValue
		// stays positive infinity and maxValue stays 0.
		for (int i = 0; i < sourceModel.getRowCount(); ++i) {
			double v = (long) sourceModel.getValueAt(i, startColumn);
			if (v < minValue) {
				minValue = v;
			}
			v = (long) sourceModel.getValueAt(i, endColumn);
			if (v > maxValue) {
				maxValue = v;
			}
		}
		range = new BoundedRange(minValue, minValue, maxValue, maxValue);

		// Any change in the source is forwarded as a full refresh, because every row here is a
		// direct view of a source row.
		this.sourceModel.addTableModelListener(new TableModelListener() {
			@Override
			public void tableChanged(TableModelEvent e) {
				tableModel.fireTableDataChanged();
			}
		});
		
		buildUi();
	}

	
	private void buildUi() {
		
		this.setLayout(new MigLayout());
		
		this.table = new JXTable(this.tableModel = new VariationTableModel()) {
			public String getToolTipText(MouseEvent e) {
				// In demo mode every cell shows the same tooltip instead of the range text.
				if (LicenseManager2.isDemo()) { return "DEMO"; }
				
				java.awt.Point p = e.getPoint();
				int column = getColumnModel().getColumnIndexAtX(e.getX());
				int row = rowAtPoint(p);
				String value = null;
				
				// Only the bar column gets a tooltip, which is the RangeCell text such as a type
				// followed by start-end.
				if (row >= 0 && table.getColumnExt(column).getModelIndex() == rangeColumn) {
					value = table.getValueAt(row, column).toString();
				}
				return value;
			}
		};
		
		
		this.table.setSortable(false);
		GainLossRenderer renderer = new GainLossRenderer();
		this.table.getColumn(rangeColumn).setCellRenderer(renderer);
		this.table.getColumnExt(0).setMaxWidth(128);
		this.table.getColumnExt(0).setMinWidth(100);
		// Count columns 1 to 3 are capped at 40 pixels so most width goes to the bar column.
		for (int i = 1; i < rangeColumn; ++i) {
			this.table.getColumnExt(i).setMaxWidth(40);
		}
		
		this.table.setAutoResizeMode(JTable.AUTO_RESIZE_NEXT_COLUMN);
		this.table.setFillsViewportHeight(true);
		this.table.setPreferredScrollableViewportSize(new Dimension(10000, 10000));
		
		this.table.addMouseListener(new DoubleClickAdapter() {
			
			@Override
			public void onSingleClick(MouseEvent e) {
				handleMouseClick(e, false);
			}
			
			@Override
			public void onDoubleClick(MouseEvent e) {
				handleMouseClick(e, true);
			}
			
		});

		this.add(new JScrollPane(this.table, 
				JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
				JScrollPane.HORIZONTAL_SCROLLBAR_NEVER), "growx,wrap");


		this.drillDown = new RangeChartPanel(32);

		final RegionCollection rc = SegmentStats.newListWithCapacity(0);
		final ChromosomeInfo chr = BuildSource.getCurrentInstance().getChromosome(regionA.getChromosome());
		// The track's horizontal bounds are widened to run from 0 to the chromosome size, while
		// its vertical extent is kept.
		SampleDrilldownTrack track = new SampleDrilldownTrack(chr, rc.build(), true, true) {
			public Rectangle2D getBounds() {
				Rectangle2D bounds = super.getBounds();
				double y = bounds.getMinY();
				double h = bounds.getMaxY();
				bounds.setFrameFromDiagonal(0, y, chr.size, h);
				return bounds;
			}
		};

		this.drillDown.setData(track);

		// The chart opens showing the full scanned extent.
		this.drillDown.getRange().panX(minValue, maxValue);
		this.drillDown.refreshPlot();
		this.drillDown.getRange().addListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				// The chart's model bounds become the shared view; firing a data change repaints
				// every bar against the new window.
				Rectangle2D vp = VariationTablePanel.this.drillDown.getRange().getModelBounds();
				VariationTablePanel.this.range.setValueRange(vp.getX(), vp.getX() + vp.getWidth());
				VariationTablePanel.this.updateRangeLabel();
				((AbstractTableModel) VariationTablePanel.this.table.getModel()).fireTableDataChanged();
			}
		});

		this.add(this.drillDown, "growx,wrap");
		
		this.rangeLabel = new JLabel();
		this.add(this.rangeLabel, "growx,wrap");
		
		this.updateRangeLabel();
	}
	
	public JXTable getTable() {
		return table;
	}

	private void handleMouseClick(MouseEvent e, boolean doubleClick) {
		int column = table.columnAtPoint(e.getPoint());
		int row = table.rowAtPoint(e.getPoint());
		
		if (row < 0 || column < 0 || table.getColumn(column).getModelIndex() != rangeColumn) {
			return;
		}

		// Subtracting the widths of the columns to the left leaves the click's x offset inside the
		// bar cell.
		int xx = e.getX();
		for (int i = 0; i < column; ++i) {
			xx -= table.getColumn(i).getWidth();
		}
		System.err.println(xx);
		
		if (xx > 0) {
			int colw = table.getColumn(column).getWidth();
			// Maps the offset to a position: for a view of 1000 to 1999 (width 1000), a 200-pixel
			// column and an offset of 50, the centre is 1000 + 1000/200*50 = 1250.
			double mouseCenter = range.getValue() + (range.getUpper() - range.getValue() + 1) / colw * xx;
			double span = 0;
			
			// Popup trigger zooms out (double click shows the full range), a plain click zooms in
			if (MouseUtil.isPopupTrigger(e)) {
				if (doubleClick) {
					drillDown.getRange().panX(range.getMinimum(), range.getMaximum());
					return;
				} else if ((range.getUpper() - range.getValue() + 1) < (range.getMaximum() - range.getMinimum())) {
					span = range.getUpper() - range.getValue() + 1;
				}
			} else {
				// A plain click zooms in to a window half as wide as the current one, around the
				// centre (1000 / 4 = 250 on each side of 1250 gives 1000 to 1500), and stops once
				// the width is 40 or less.
				if ((range.getUpper() - range.getValue() + 1) > 40d) {
					span = (range.getUpper() - range.getValue() + 1) / 4;
				}
			}
			// A span of 0 means no zoom applies; the window is clamped to the full extent on both
			// sides.
			if (span != 0) {
				drillDown.getRange().panX(
					Math.max(mouseCenter - span, range.getMinimum()),
					Math.min(range.getMaximum(), mouseCenter + span));
			}
		}
	}
	
	
	private void updateRangeLabel() {
		// The same spacer is appended twice to separate the full extent from the current view.
		final String dash = "        ";
		StringBuilder b = new StringBuilder();
		b.append("Range: ").append(NumberFormats.INTEGER.format(Math.round(range.getMinimum())))
			.append(" - ").append(NumberFormats.INTEGER.format(Math.round(range.getMaximum())))
			.append(dash).append(dash)
			.append("View: ").append(NumberFormats.INTEGER.format(Math.round(range.getValue())))
			.append(" - ").append(NumberFormats.INTEGER.format(Math.round(range.getUpper())));
		rangeLabel.setText(b.toString());

	}
	
	private class VariationTableModel extends AbstractTableModel {

		public int getRowCount() {
			return sourceModel.getRowCount();
		}

		public int getColumnCount() {
			return COLUMN_NAMES.length;
		}
		
		public String getColumnName(int column) {
			return COLUMN_NAMES[column];
		}

		public Class getColumnClass(int column) {
			switch (column) {
			case 0:
				return String.class;
			case 1:
			case 2:
			case 3:
				return Integer.class;
			default:
				return String.class;
			}
		}

		public Object getValueAt(int row, int column) {
			
			switch (column) {
			case 0:
				return sourceModel.getValueAt(row, variationIdColumn);
			case 1:
				return sourceModel.getValueAt(row, gainColumn);
			case 2:
				return sourceModel.getValueAt(row, lossColumn);
			case 3:
				return sourceModel.getValueAt(row, totalColumn);
			default:
				// The bar column bundles the CNV type with Long start and end values into a cell
				// the renderer can draw.
				String type = (String) sourceModel.getValueAt(row, cnvColumn);
				long start = (long) sourceModel.getValueAt(row, startColumn);
				long end = (long) sourceModel.getValueAt(row, endColumn);
				return new RangeCell(type, start, end);
			}
		}
	
	};

	
	private class RangeCell {
		private final String label;
		private final long startValue, endValue;
		
		private RangeCell(String label, long startValue, long endValue) {
			this.label = label;
			this.startValue = startValue;
			this.endValue = endValue;
		}
		
		public String toString() {
			StringBuilder b = new StringBuilder(label);
			b.append(":");
			b.append(NumberFormats.INTEGER.format(startValue));
			b.append("-");
			b.append(NumberFormats.INTEGER.format(endValue));
			return b.toString();
		}
	}
	
	
	private class GainLossRenderer extends JPanel implements TableCellRenderer {
		
		private RangeCell cell;
		/**
		 * Counts come from view columns 1 and 2; values that are null or not Integer count as 0.
		 */
		Integer gainCount, lossCount;
		
		private GainLossRenderer() {
			this.setBackground(Color.WHITE);
		}

		@Override
		public Component getTableCellRendererComponent(
			JTable table, Object value, boolean isSelected, boolean hasFocus, int row,
			int column)
		{
			this.cell = (RangeCell) value;
			Object gain = table.getValueAt(row, 1);
			Object loss = table.getValueAt(row, 2);
			this.gainCount = (gain == null)? 0 : ((gain instanceof Integer)? (Integer) gain : 0);
			this.lossCount = (loss == null)? 0 : ((loss instanceof Integer)? (Integer) loss : 0);
			
			return this;
		}
		
		@Override
		public void paintComponent(Graphics g) {
			super.paintComponent(g);
			Dimension size = this.getSize();
			
			double from = range.getValue(), to = range.getUpper();
			// Pixels per unit of position: a 400-pixel cell over a view of 1000 to 2000 gives 0.4,
			// so position 1500 lands at x = 200.
			double pix = size.width / (to - from);

			Color restoreColor = g.getColor();
			
			g.setColor(new Color(230, 230, 230));
			// Region B is filled first in a lighter grey, so region A overlaps it where they meet.
			int xx0 = (int)((regionB.getStart() - from) * pix);
			int xx1 = (int)((regionB.getEnd() - from) * pix);
			g.fillRect(xx0, 0, xx1 - xx0 + 1, size.height);
			
			g.setColor(new Color(200, 200, 200));
			xx0 = (int)((regionA.getStart() - from) * pix);
			xx1 = (int)((regionA.getEnd() - from) * pix);
			g.fillRect(xx0, 0, xx1 - xx0 + 1, size.height);
			
			// Blue marks rows with gains only, red marks losses only, and anything else takes the
			// colour for the CNV type.
			g.setColor((gainCount > 0 && lossCount == 0)? Color.BLUE :
								 (gainCount == 0 && lossCount > 0)? Color.RED :
								 VariantTrack.colorForType(cell.label));
			xx0 = (int)((cell.startValue - from) * pix);
			xx1 = (int)((cell.endValue - from) * pix);
			// The bar is inset by a quarter of the height at top and bottom, so the shaded regions
			// stay visible above and below it.
			int inset = size.height / 4;
			g.fillRect(xx0, inset, xx1 - xx0 + 1, size.height - 2 * inset);

			g.setColor(restoreColor);
		}
	}

}
