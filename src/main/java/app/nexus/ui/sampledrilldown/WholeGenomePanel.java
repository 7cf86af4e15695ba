/*
 * Builds the whole-genome drill-down view from a sample's profile data: one plot for the primary
 * layer and, when the profile has a secondary layer at construction, a second plot beneath it.
 * buildLayout fills both plots from the profile and sets their visible range, and refresh rebuilds
 * them over the range the values plot currently shows. The toolbar gives each plot zoom, pan and a
 * shared mark tool. A double click maps the clicked genome position to a chromosome and hands the
 * current range, in that chromosome's coordinates, to the owning tabs.
 */
package app.nexus.ui.sampledrilldown;

import genome.valregs.GenomicRange;
import nexus.data.ProfileData;
import nexus.data.SampleData;
import bd.nexus.ui.options.DisplayOptions;
import app.nexus.ui.MarkSet;
import app.nexus.ui.MarkTool;
import app.ui.continuous.event.TransformedMouseAdapter;
import app.ui.continuous.event.TransformedMouseEvent;
import app.ui.continuous.tool.PanTool;
import app.ui.continuous.tool.Tool;
import app.ui.continuous.tool.ZoomTool;
import chart.ui.continuous.BoundsOnlyElement;
import chart.ui.continuous.ChartElement;
import chart.ui.continuous.CompositeChart;
import chart.ui.continuous.DiagramPanel;
import chart.ui.continuous.SegmentLayer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JToolBar;

/**
 * The whole-genome view of the sample drill-down: the probe values (with their moving average when
 * the display options keep it) and the SNP values of every chromosome side by side, as the
 * sample's profile data lays them out, with a line at each chromosome start. A double click opens
 * the clicked chromosome in the chromosome view.
 */
public class WholeGenomePanel extends LinkedPlotsPanel {
	private final SampleDrillDownTabs owner;
	private final SampleData data;
	private final DisplayOptions options;
	private final MarkTool markTool;
	private final DiagramPanel valuesPlot;
	private final DiagramPanel snpPlot;

	public WholeGenomePanel(Frame parentFrame, SampleDrillDownTabs owner, SampleData data,
			MarkSet marks, DisplayOptions options) {
		this.owner = owner;
		this.data = data;
		this.options = options;
		this.markTool = new MarkTool(marks);
		// Marks are kept in genome-wide coordinates, which this view uses as they are.
		markTool.setChromosome(null);

		valuesPlot = createPlot(options);
		// Whether the SNP plot exists is decided once here; later rebuilds fill it only when it is
		// present.
		snpPlot = data.getPanelState().getSecondaryLayer() != null ? createPlot(options) : null;

		setLayout(new BorderLayout());
		add(createToolBar(), BorderLayout.NORTH);
		JPanel content = new JPanel();
		content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
		content.setBackground(Color.WHITE);
		content.add(valuesPlot);
		if (snpPlot != null) {
			content.add(snpPlot);
		}
		add(content, BorderLayout.CENTER);

		// The view opens on the whole genome, from 0 to the genome length.
		buildLayout(0, data.buildSource.getGenomeLength());
	}

	/**
	 * Draws the sample's profile data and shows the genome from start to end.
	 */
	public void buildLayout(double start, double end) {
		ProfileData profile = data.getPanelState();
		valuesPlot.setContent(createLayerChart(profile, profile.getPrimaryLayer()));
		if (snpPlot != null) {
			snpPlot.setContent(createLayerChart(profile, profile.getSecondaryLayer()));
		}
		setVisibleRange(start, end);
	}

	/**
	 * Draws the profile data again, as the display options now give it, over the same range.
	 */
	public void refresh() {
		// The values plot's range drives the rebuild, so a view of 1e6 to 2e6 is still 1e6 to 2e6
		// after the options change.
		Rectangle2D bounds = valuesPlot.getRange().getModelBounds();
		buildLayout(bounds.getX(), bounds.getMaxX());
	}

	/**
	 * The layer's values, its moving average when it has one, and the chromosome starts; a sample
	 * without the layer gets the chromosome starts alone.
	 */
	private ChartElement createLayerChart(ProfileData profile, ProfileData.LayerData layer) {
		double[] positions = profile.getPositions();
		double minY = options.getScatterMinValue();
		double maxY = options.getScatterMaxValue();
		List<ChartElement> layers = new ArrayList<ChartElement>();
		// This element spans the whole genome and the scatter range, so the chart's extent stays
		// fixed whatever the data covers. With scatter limits of -2 and 2, it starts at y -2 and
		// is 4 high.
		layers.add(new BoundsOnlyElement(new Rectangle2D.Double(0, minY,
				data.buildSource.getGenomeLength(), maxY - minY)));
		// Every profile position gets a light gray line across the full scatter range.
		for (double position : positions) {
			layers.add(new SegmentLayer(position, minY, position, maxY, Color.LIGHT_GRAY, 1f));
		}
		if (layer != null) {
			ColoredCurve values = new ColoredCurve(positions, layer.getStarts(), layer.getScores(),
					layer.getColorGrid(), false, false, 1.0);
			values.setColors(layer.getRowColors());
			layers.add(values);
			if (layer.getWeights() != null) {
				layers.add(new SegmentPathLayer(positions, layer.getStarts(), layer.getWeights(),
						options.getDrillDownColor(DisplayOptions.segmentColorKey)));
			}
		}
		return new CompositeChart(layers);
	}

	/**
	 * Opens the chromosome view at the chromosome under a double click.
	 */
	private void showChromosomeAt(double genomePosition) {
		// Only the chromosome comes from the click. The range comes from the values plot's view,
		// shifted by the chromosome's cumulative offset and clamped to 0 and the chromosome size.
		// With an offset of 1000, a view of 900 to 1300 and a size of 2000, the chromosome view
		// opens at 0 to 300.
		int chromosome = data.buildSource.indexAt(genomePosition);
		double offset = data.buildSource.getCumulativeLength(chromosome);
		Rectangle2D bounds = valuesPlot.getRange().getModelBounds();
		owner.showPosition(new GenomicRange(chromosome,
				Math.max(0, bounds.getX() - offset),
				Math.min(data.buildSource.getChromosomes()[chromosome].size, bounds.getMaxX() - offset)));
	}

	private JToolBar createToolBar() {
		JToolBar toolBar = new JToolBar();
		toolBar.setFloatable(false);
		List<Tool[]> tools = new ArrayList<Tool[]>();
		// Each plot gets its own zoom and pan tools but shares one mark tool. The order in each
		// array must match names and icons below.
		for (DiagramPanel plot : plots) {
			tools.add(new Tool[] { new ZoomTool(plot, true, false),
					new PanTool(plot.getRange(), true, null, false, null), markTool });
			plot.addListener(new TransformedMouseAdapter() {
				@Override
				public void onClick(TransformedMouseEvent e) {
					// Only a double click acts here, and the transformed x is the genome position
					// under the mouse.
					if (e.getClickCount() == 2) {
						showChromosomeAt(e.getTransformedX());
					}
				}
			});
		}
		String[] names = { "Zoom", "Pan", MarkTool.toolName };
		Icon[] icons = { ZoomTool.horZoomIcon, PanTool.ICON, MarkTool.MARK_ICON };
		addToolButtons(toolBar, tools, names, icons);
		toolBar.addSeparator();
		toolBar.add(new JButton(new AbstractAction("Whole Genome") {
			@Override
			public void actionPerformed(ActionEvent e) {
				// This resets the visible range only; the plot content is not rebuilt.
				setVisibleRange(0, data.buildSource.getGenomeLength());
			}
		}));
		return toolBar;
	}
}
