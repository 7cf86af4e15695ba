/*
 * Wraps a list model in a JList shown through a standalone JViewport, with a vertical scroll bar
 * kept apart from it and synchronised in both directions. Each viewport change recomputes the
 * bar's value, extent and maximum. Each bar move sets only the viewport's y position. The
 * adjusting flag stops the bar's own events, fired while updateScrollBar sets its values, from
 * feeding back into the viewport. Changing the cell height updates the list, the bar's step and
 * the bar's range together. getFullyVisibleRange trims rows that are only partly shown.
 */
package app.nexus.ui;

import chart.ui.continuous.RangeSeries;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

import javax.swing.JList;
import javax.swing.JScrollBar;
import javax.swing.JViewport;
import javax.swing.ListModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * One series of the genome view: the entries of a list model (samples, groups, ...) drawn one row
 * each by a ValueCellPanel. The viewport and its vertical scroll bar are separate components, so
 * the view can place them in different card panels under the same title; they stay in step.
 */
public class SeriesView {

	/** The series name, also the card key of its viewport and scroll bar. */
	public final String title;

	public final JList list;

	public final JViewport viewport;

	public final JScrollBar scrollBar;

	private final ValueCellPanel<?> renderer;

	/**
	 * True only while updateScrollBar is setting the bar's values; the adjustment listener then
	 * returns at once instead of moving the viewport back to a value the bar was just given.
	 */
	private boolean adjusting;

	public SeriesView(String title, ListModel model, int cellHeight, ValueCellPanel<?> renderer) {
		this.title = title;
		this.renderer = renderer;

		list = new JList(model);
		list.setCellRenderer(renderer);
		list.setFixedCellHeight(cellHeight);

		viewport = new JViewport();
		viewport.setView(list);

		scrollBar = new JScrollBar(JScrollBar.VERTICAL);
		scrollBar.setUnitIncrement(cellHeight);

		// The viewport's position and extent drive the scroll bar, and moving the bar scrolls the
		// viewport.
		viewport.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				// Any change to the viewport's position, extent or view size passes through here,
				// so the bar always follows the viewport.
				updateScrollBar();
			}
		});
		scrollBar.addAdjustmentListener(new AdjustmentListener() {
			@Override
			public void adjustmentValueChanged(AdjustmentEvent e) {
				if (adjusting)
					return;
				Point p = viewport.getViewPosition();
				// Only the vertical position is taken from the bar; x is kept as it was.
				viewport.setViewPosition(new Point(p.x, e.getValue()));
			}
		});
	}

	private void updateScrollBar() {
		adjusting = true;
		try {
			int extent = viewport.getExtentSize().height;
			int total = list.getPreferredSize().height;
			// The maximum is never below the extent, so a list shorter than the viewport still
			// gives a valid range: a list 300 high in a viewport 500 high gives maximum 500 and
			// extent 500, and the bar cannot move.
			scrollBar.setValues(viewport.getViewPosition().y, extent, 0, Math.max(total, extent));
			// One click in the track moves a full page; the floor of 1 keeps the step positive
			// before the viewport has a height.
			scrollBar.setBlockIncrement(Math.max(extent, 1));
		} finally {
			adjusting = false;
		}
	}

	/**
	 * The coordinates of the renderer's plot, which the overview follows.
	 */
	public RangeSeries getRenderModel() {
		return renderer.getChart();
	}

	public int getCellHeight() {
		return list.getFixedCellHeight();
	}

	public void setCellHeight(int cellHeight) {
		list.setFixedCellHeight(cellHeight);
		// One unit step of the bar moves exactly one row.
		scrollBar.setUnitIncrement(cellHeight);
		list.revalidate();
		// Called directly because the list's total height, and so the bar's maximum, depends on
		// the cell height just set.
		updateScrollBar();
	}

	/**
	 * Shows the given label (the selected name) in every row.
	 */
	public void setLabel(String label) {
		renderer.setLabel(label);
		repaintViewport();
	}

	public void repaintViewport() {
		list.repaint();
		viewport.repaint();
	}

	/**
	 * The first and last index of the rows shown whole in the viewport (x and y of the point), or
	 * -1 and -1 when no row is shown whole.
	 */
	public Point getFullyVisibleRange() {
		Rectangle visible = list.getVisibleRect();
		int first = list.getFirstVisibleIndex();
		int last = list.getLastVisibleIndex();
		// No index means the list is empty or nothing of it is visible.
		if (first < 0)
			return new Point(-1, -1);
		// A first row whose top lies above the visible top is cut off, so the next row is the
		// first shown whole; with rows 20 high and a visible band from 30 to 80, row 1 (20 to 40)
		// is skipped and row 2 becomes first.
		if (list.getCellBounds(first, first).y < visible.y)
			first++;
		Rectangle lastBounds = list.getCellBounds(last, last);
		// In the same band, row 3 ends at 80, which is not past the bottom at 80, so it stays last
		// and the result is 2 to 3.
		if (lastBounds.y + lastBounds.height > visible.y + visible.height)
			last--;
		// A single row cut at both the top and the bottom leaves first above last, which counts as
		// no whole row.
		if (first > last)
			return new Point(-1, -1);
		return new Point(first, last);
	}
}
