/*
 * Pairs a JList of fixed-height cells with a separate vertical scrollbar, both tied to a JViewport
 * that shows the list. syncScrollBar copies the viewport's state into the bar's model, and
 * scrollViewportToBar moves the viewport to the bar's value. Model changes, viewport changes and
 * scrollbar moves each route through one or both of these, and updateViews runs them in that
 * order. Tooltips come from loading the hovered element into the cell renderer and mapping the
 * mouse into its chart's units.
 */
package app.nexus.ui;

import chart.ui.continuous.ChartView;
import chart.ui.continuous.RangeSeries;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseEvent;
import java.util.HashSet;
import java.util.Set;

import javax.swing.BoundedRangeModel;
import javax.swing.JList;
import javax.swing.JScrollBar;
import javax.swing.JViewport;
import javax.swing.ListModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * Combines a list and scrollbar. The scrollbar and the list are kept in sync via the viewport of the list.
 */
public class ScrollableList {

	public final String title;
	public final JViewport viewport = new JViewport();
	public final JList list;
	public final JScrollBar scrollBar = new JScrollBar(JScrollBar.VERTICAL);
	public final ValueCellPanel cellRenderer;
	private String label;
	
	public Point getVisibleIndexRange() {
		Rectangle visibleViewport = viewport.getViewRect();

		// determine index visible at the  top and  bottom of the viewport
		int startIndex = list.locationToIndex(visibleViewport.getLocation());
		// The bottom probe uses the last pixel row inside the view, so a cell that starts exactly
		// at the view's bottom edge is not counted. On an empty list locationToIndex gives -1 for
		// both ends.
		int endIndex = list.locationToIndex(new Point(visibleViewport.x, visibleViewport.y + visibleViewport.height - 1));

		return new Point(startIndex, endIndex);
	}

	/**
	 * A cell counts as shown when at least half its height lies inside the view.
	 */
	public Point getFullyVisibleRange() {
		Point range = getVisibleIndexRange();
		int s = range.x;
		int e = range.y;

		// This also covers the -1,-1 range of an empty list.
		if (s == e) {
			return new Point(s, s); // only  one is visible
		}

		Rectangle visibleViewport = viewport.getViewRect();
		int height = list.getFixedCellHeight();

		// check first cell
		int topVisibleCount = (list.indexToLocation(s).y + height) - visibleViewport.y;
		boolean completelyVisibleAtTop = 2 * topVisibleCount >= height;

		// check last cell
		int bottomY = list.indexToLocation(e).y;
		int bottomVisibleCount = (visibleViewport.y + visibleViewport.height) - bottomY;
		boolean completelyVisibleAtBottom = 2 * bottomVisibleCount >= height;

		// Two cells, neither half shown, would otherwise give start = e and end = s. Instead the
		// cell with more visible pixels wins, and a tie keeps both.
		if (s + 1 == e && !completelyVisibleAtTop && !completelyVisibleAtBottom) {
			if (topVisibleCount > bottomVisibleCount) {
				return new Point(s, s);
			} else if (bottomVisibleCount > topVisibleCount) {
				return new Point(e, e);
			} else {
				return new Point(s, e);
			}
		}

		// Cells under half shown are dropped from each end.
		int start = completelyVisibleAtTop ? s : s + 1;
		int end = completelyVisibleAtBottom ? e : e - 1;
		return new Point(start, end);
	}

	public ScrollableList(String title, ListModel model, int height, ValueCellPanel cellRenderer) {
		this.title = title;
		this.cellRenderer = cellRenderer;

		// create list and override the tooltip method
		list = new JList() {

			@Override
			public String getToolTipText(MouseEvent  e) {
				// determine list index under mouse
				int index = locationToIndex(e.getPoint());
				// -1 means no cell is under the mouse, for example on an empty list.
				if (index == -1) {
					return null;
				}

				// determine coordinates of index within list
				Point p = indexToLocation(index);

				// map the mouse position to chart units
				ChartView chart = cellRenderer.getChart();
				int x = e.getX();
				// relY is the mouse offset inside the hovered cell, since the renderer's chart
				// spans a single cell.
				int relY = e.getY() - p.y;
				double chartX = chart.toUnitX(x);
				double chartY = chart.toUnitY(relY);

				// The renderer is shared by all cells and holds one value, so it is loaded with
				// the hovered element before it is asked for a tooltip.
				cellRenderer.setValue(getModel().getElementAt(index));

				String s  = cellRenderer.getTooltip(x, chartX, chartY);
	
				return s;
			}
			
		};

		list.setModel(model);
		list.setFixedCellHeight(height);

		// Any model change can alter the list's height, so both the bar and the viewport are
		// refreshed.
		ListDataListener dataListener = new ListDataListener() {
			@Override
			public void contentsChanged(ListDataEvent e) {
				updateViews();
			}

			@Override
			public void intervalAdded(ListDataEvent e) {
				updateViews();
			}

			@Override
			public void intervalRemoved(ListDataEvent e) {
				updateViews();
			}
		};

		// The listener goes on the model installed above; a model set later through list.setModel
		// is not listened to.
		list.getModel().addListDataListener(dataListener);

		list.setCellRenderer(cellRenderer);

		viewport.setView(list);

		viewport.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				int cellWidth = list.getFixedCellWidth();
				int viewWidth = viewport.getWidth();
				// The check avoids calling the setter, which lays the list out again, when the
				// width is already right.
				if (viewWidth != cellWidth) {
					list.setFixedCellWidth(viewWidth);
				}
				syncScrollBar();
			}
		});

		scrollBar.addAdjustmentListener(new AdjustmentListener() {
			@Override
			public void adjustmentValueChanged(AdjustmentEvent e) {
				// Moving the viewport fires the viewport listener, which calls syncScrollBar; the
				// guard there sees matching values, so the round trip stops.
				scrollViewportToBar();
			}
		});
	}

	public void updateViews() {
		syncScrollBar();
		scrollViewportToBar();
	}

	
	public void repaintViewport() {
		viewport.repaint();
	}
	
	private void syncScrollBar() {
		// Example: 50 cells of 20 pixels give docSize 1000, and with a 300-pixel view the bar's
		// value can run from 0 to 700.
		int docSize = list.getPreferredSize().height;
		int viewSize = viewport.getHeight();
		int barPos = viewport.getViewPosition().y;

		BoundedRangeModel model = scrollBar.getModel();

		// The guard skips setRangeProperties, and the change events it would fire, when nothing
		// differs.
		if (model.getMaximum() != docSize || model.getExtent() != viewSize || model.getValue() != barPos) {
			model.setRangeProperties(barPos, viewSize, 0, docSize, false);
		}
	}

	private void scrollViewportToBar() {
		int doc = scrollBar.getValue();
		// x is always 0, so there is no horizontal scrolling.
		viewport.setViewPosition(new Point(0, doc));
	}

	public RangeSeries getRenderModel() {
		return cellRenderer.getChart();
	}

	public void setLabel(String label) {
		this.label  = label;
		cellRenderer.setLabel(label);
		updateViews();
	}
	
	/**
	 * Unlike setLabel, this does not call updateViews itself.
	 */
	public void setCellHeight(int height) {
		list.setFixedCellHeight(height);
	}
	
	public int getCellHeight() {
		return list.getFixedCellHeight();
	}
	
	/**
	 * Republishes the source model's data events with itself as the event source, while reading
	 * size and elements straight from the source. It keeps its own listener set.
	 */
	private static class ForwardingListModel implements ListModel {

		ListModel source;
		/**
		 * Because this is a HashSet, a listener added twice is notified once, and notification
		 * order is unspecified.
		 */
		Set <ListDataListener> listeners = new HashSet <ListDataListener>();

		ListDataListener sourceListener = new ListDataListener() {

			@Override
			public void contentsChanged(ListDataEvent e) {
				fireContentsChanged(copyEvent(e));
			}

			@Override
			public void intervalAdded(ListDataEvent e) {
				fireIntervalAdded(copyEvent(e));
			}

			@Override
			public void intervalRemoved(ListDataEvent e) {
				fireIntervalRemoved(copyEvent(e));
			}
			
		};
		
		public ForwardingListModel(ListModel source) {
			this.source = source;
			source.addListDataListener(sourceListener);
		}

		private void fireContentsChanged(ListDataEvent e)  {
			for (ListDataListener l: listeners)  {
				l.contentsChanged(e);
			}
		}
		
		private void fireIntervalAdded(ListDataEvent e)  {
			for (ListDataListener l: listeners)  {
				l.intervalAdded(e);
			}
		}
		private void fireIntervalRemoved(ListDataEvent e)  {
			for (ListDataListener l: listeners)  {
				l.intervalRemoved(e);
			}
		}
	
		private ListDataEvent copyEvent(ListDataEvent e) {
			// Only the event source changes; the type and both indexes are copied.
			return new ListDataEvent(this,e.getType(), e.getIndex0(), e.getIndex1());
		}
		
		@Override
		public int getSize() {
			return source.getSize();
		}

		@Override
		public Object getElementAt(int index) {
			return source.getElementAt(index);
		}

		@Override
		public void addListDataListener(ListDataListener  l) {
			listeners.add(l);
		}

		@Override
		public void removeListDataListener(ListDataListener l) {
			listeners.remove(l);
		}
	
		void fireAllContentsChanged() {
			// Nothing is fired for an empty source.
			if (source.getSize() > 0) {
				fireContentsChanged(new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, 0, source.getSize()));
			}
		}
	}
}
