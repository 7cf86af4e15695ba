/*
 * Hosts a diagram chart whose x window is driven by a bounded range model and kept in step with
 * other charts' ranges. The ruler tool edits the range. The range listener then moves the frame
 * border's highlighted section and pans every added series, while the series listener copies a
 * series' visible x bounds back into the range. The syncing flag is cleared while the panel pushes
 * its own range out, which stops these two listeners from bouncing updates between each other. The
 * ruler receives chart events only after attachRuler.
 */
package app.nexus.ui;

import chart.ui.continuous.BoundedRange;
import chart.ui.continuous.ChartElement;
import chart.ui.continuous.DiagramPanel;
import chart.ui.continuous.RangeSeries;
import app.ui.CombinedBorder;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.geom.Rectangle2D;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**************************************************************
 * Single bounded range display plot with interaction logic.
 **************************************************************
 */
public class RangePanel extends JPanel
{
	private static final Color BORDER_COLOR = Color.LIGHT_GRAY;
	private Set<RangeSeries> rangeSeries = new LinkedHashSet<RangeSeries>();

	private DiagramPanel chart;
	private BoundedRange range;
	private RangeTool ruler;

	private RegionBorder frameBorder;

	/**
	 * False only while the range listener is panning the series; series events fired during that
	 * time are ignored.
	 */
	private boolean syncing = true;

	private JPanel owner;

	// follows the visible area of a linked series, unless the change came from this panel
	private ChangeListener seriesListener = new ChangeListener()
	{
		@Override
		public void stateChanged(ChangeEvent e)
		{
			if (syncing)
			{
				Rectangle2D d = ((RangeSeries) e.getSource()).getModelBounds();

				// The series bounds are clipped to the range limits only for this comparison, so a
				// series showing beyond the limits does not trigger an update when the clipped
				// window already matches.
				double xMin = Math.max(d.getMinX(), range.getMinimum());
				double xMax = Math.min(d.getMaxX(), range.getMaximum());

				if (xMin != range.getValue() || xMax != range.getUpper())
					range.setValueRange(d.getMinX(), d.getMaxX());
			}
		}
	};

	public RangePanel(Insets size, JPanel owner)
	{
		// Starts from x=0, y=0.1, width 0.9 and height 1; subclasses replace these values through
		// setRange.
		this(0, .1, 0.9, 1, size, owner);
	}

	private RangePanel(double x, double y, double width, double height, Insets size, JPanel owner)
	{
		this.setMinimumSize(new Dimension(10, 75));
		this.setPreferredSize(new Dimension(10, 75));
		this.owner = owner;

		// layers
		frameBorder = new RegionBorder(size, BORDER_COLOR);
		range = new BoundedRange();
		chart = new DiagramPanel();
		ruler = new RangeTool(this, range, BORDER_COLOR);
		chart.setOverlay(ruler.getState());
		chart.setBackground(Color.WHITE);

		// frame border displays color regions
		chart.setBorder(frameBorder);

		// drawing & input space
		chart.getRange().panY(-1, 2);
		// Pads the view by a twentieth of the span on each side, e.g. x=0 and height=1 give -0.05
		// to 1.05; the setRange call at the end of the constructor then resets it with no padding.
		double buffer = (height - x) / 20;
		chart.getRange().panX(x - buffer, height + buffer);
		range.addListener(new ChangeListener()
		{
			@Override
			public void stateChanged(ChangeEvent e)
			{
				if (!syncing)
					return;

				try
				{
					// Cleared first so that each series' change event from panX is not written
					// back into the range; the finally block restores the flag even if a series
					// throws.
					syncing = false;
					frameBorder.setRange(range.getValue(), range.getUpper());

					for (Iterator it = rangeSeries.iterator(); it.hasNext();)
					{
						RangeSeries o = (RangeSeries) it.next();
						o.panX(range.getValue(), range.getUpper());
					}
				}
				finally
				{
					// Repaints the owner so the border and the linked charts redraw together.
					RangePanel.this.owner.repaint();
					syncing = true;
				}
			}
		});

		this.setLayout(new GridBagLayout());
		GridBagConstraints con = new GridBagConstraints();
		con.weightx = 1;
		con.weighty = 1;
		con.fill = GridBagConstraints.BOTH;

		this.setBackground(Color.WHITE);
		this.add(chart, con);
		setRange(x, y, width, height);
	}

	public void attachRuler()
	{
		chart.addListener(ruler);
	}

	public void setRange(double x, double y, double width, double height)
	{
		range.setRange(x, y, width, height);
		double buffer = 0;
		// The chart's visible x span runs from x to height, not to x+width; width and y reach only
		// the range model.
		chart.getRange().panX(x - buffer, height + buffer);
	}

	public void addLayer(ChartElement layer)
	{
		chart.setContent(layer);
	}

	public void setRulerLayer(ChartElement layer)
	{
		ruler.setState(layer);
	}

	public void setColorBands(double[] bounds, Color[] colors)
	{
		frameBorder.setSegments(bounds, colors);
	}

	public void addSeries(RangeSeries s)
	{
		rangeSeries.add(s);
		// The series is panned before the listener is attached, so this first pan is not read back
		// as a user change.
		s.panX(range.getValue(), range.getUpper());
		s.addListener(seriesListener);
	}

	public void setStyle(DiagramPanel p)
	{
		addSeries(p.getRange());
	}

	public BoundedRange getRangeModel()
	{
		return range;
	}

	void setChartBorder(Border b)
	{
		// Keeps the frame border's color bands and wraps the given border around them.
		chart.setBorder(new CombinedBorder(frameBorder, b));
	}

	public double getStart()
	{
		return range.getValue();
	}

	public double getEnd()
	{
		return range.getUpper();
	}
};
