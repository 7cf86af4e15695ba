package app.nexus.ui;

import genome.valregs.GenomicRange;
import nexus.data.BuildSource;
import app.ui.TextBorder;
import chart.ui.continuous.BoundsOnlyElement;
import chart.ui.continuous.ChartElement;
import chart.ui.continuous.CompositeChart;
import chart.ui.continuous.DiagramPanel;
import chart.ui.continuous.RangeSeries;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

/**
 * Base class for panels that render a data value for a sample or segment in a list. All these
 * panels are list cell renderers.
 */
public abstract class ValueCellPanel<T> extends JPanel implements ListCellRenderer {
	/**
	 * Shared by all instances. The pattern gives one or two decimals, e.g. 3.14159 shows as "3.14"
	 * and 2 as "2.0".
	 */
	protected static DecimalFormat decimalFormat = new DecimalFormat("##0.0#");

	protected BuildSource dataSource;

	protected int threshold;

	protected String label;

	protected T value;

	protected DiagramPanel chart;

	private TextBorder border;

	private ChartElement style;

	private NumberFormat valueFormat = NumberFormat.getInstance();

	public ValueCellPanel(BuildSource dataSource, int threshold, ChartElement style,
			boolean underlined) {
		this.dataSource = dataSource;
		this.style = style;
		this.threshold = threshold;

		chart = new DiagramPanel(new BoundsOnlyElement(), false, true);
		setLayout(new BorderLayout());

		setBackground(Color.WHITE);
		chart.setBackground(Color.WHITE);
		border = new TextBorder("", threshold);
		border.setUnderlined(underlined);
		chart.setBorder(border);

		add(chart, BorderLayout.CENTER);
	}

	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * Create a {@link ChartElement} for the data to render, based on a data from a single
	 * segment or sample comparison.
	 */
	protected abstract ChartElement createStyle(T value);

	/**
	 * Return a label for a comparison, used to display within the data panel.
	 */
	protected abstract String getLabel(T value);

	/**
	 * The shared style always comes first in the composite, then the element built for this value.
	 * The border text and chart content are replaced on every call.
	 */
	public void setValue(T value) {
		this.value = value;
		List<ChartElement> elements = new ArrayList<ChartElement>();
		elements.add(style);
		elements.add(createStyle(value));
		border.setText(getLabel(value));
		chart.setContent(new CompositeChart(elements));
	}

	protected void onListChanged(JList list) {
		
	}

	/**
	 * Implementation of the renderer interface for this panel.
	 */
	@Override
	public Component getListCellRendererComponent(JList list, Object value, int index,
			boolean isSelected, boolean cellHasFocus) {
		// The same panel instance is returned for every cell, so its state is always that of the
		// last value rendered. The list must hold only T values.
		setValue((T) value);
		return this;
	}

	/**
	 * Return the range of the diagram panel that is used to display the data.
	 */
	public RangeSeries getChart() {
		return chart.getRange();
	}

	/**
	 * Return a tooltip to show information at a position in the diagram. Subclasses must implement
	 * this method.
	 */
	public abstract String getTooltip(int index, double pos, double value);

	/**
	 * Format a position for this data panel as a string for display.
	 */
	protected String formatValue(double pos) {
		// The label is the key passed to pointRange, so setLabel must be called before formatting. The
		// start is rounded and clamped to at least 1, e.g. 0.4 shows as 1 and 12345.6 as "12,346"
		// in a locale with comma grouping.
		GenomicRange range = dataSource.pointRange(label, pos);
		return range.getChromosomeName() + ":"
				+ valueFormat.format(Math.max(1, (int) Math.round(range.getStart())));
	}
}
