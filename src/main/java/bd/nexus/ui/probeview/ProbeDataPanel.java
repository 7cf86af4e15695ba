/*
 * Builds a modal dialog that plots per-sample probe values over one genomic range. Each chart tab
 * has an axis and an overview track on top, then one scatter chart row per sample, and a table tab
 * lists every loaded probe. showProbeDialog builds a copy-number panel alone, or adds a zygosity
 * panel when any sample has indexed "snps" data. Each panel's constructor loads the values, adds
 * them as rows to its shared ProbeTableModel, and colors each probe by the segmentation segment
 * covering it through the subclass's colorFor. It then overlays the layer the subclass returns
 * from createRenderer. Progress is split across panels and samples with SubProgress, and a cancel
 * surfaces as UiException, which showProbeDialog turns into a null result.
 */
package bd.nexus.ui.probeview;

import genome.valregs.GenomicRange;
import genome.valregs.Region;
import genome.model.RegionList;
import app.io.DelimitedReader;
import app.bratetix.ui.SavePlotButton;
import nexus.data.Sample;
import nexus.data.BuildSource;
import app.nexus.ui.ColorScheme;
import app.nexus.ui.GenomeTrackPanel;
import app.nexus.ui.LookupRangePanel;
import bd.nexus.ui.dynamed.ProbeFactory;
import bd.nexus.ui.options.DisplayOptions;
import bd.nexus.ui.options.ResultsViewOptions;
import nexus.ui.options.SmoothingMode;
import nexus.ui.options.OptionsManager;
import app.nexus.ui.LabelConstants;
import bd.nexus.ui.vis.ColoredLayer;
import bd.nexus.ui.vis.ChromosomeRangeLayer;
import bd.nexus.ui.vis.Track;
import bd.nexus.ui.vis.EmptyLayer;
import bd.nexus.ui.vis.ThresholdLayer;
import app.ui.UiException;
import app.ui.ImagePrinter;
import app.ui.InputField;
import chart.ui.continuous.LineSegment;
import chart.ui.continuous.BoundsOnlyElement;
import chart.ui.continuous.DiagramPanel;
import chart.ui.continuous.RangeSeries;
import chart.ui.continuous.Layer;
import chart.ui.continuous.ScatterPlot;
import chart.ui.continuous.CompositeChart;
import app.ui.ButtonBar;
import app.ui.SubProgress;
import app.ui.table.TableExporter;
import app.ui.table.SortableTableModel;
import app.ui.FileDialogs;
import app.util.IntArrayList2;
import app.util.DoubleList;
import app.util.Pair;
import app.util.Triple;
import app.util.FloatList;
import app.util.PropertyStore;
import app.util.AppException;
import app.util.TextUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.geom.AffineTransform;
import java.io.File;
import java.io.IOException;
import app.nexus.ui.sampledrilldown.DrilldownDataLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.border.LineBorder;
import javax.swing.table.TableModel;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.HighlighterFactory;

/*
 * Panel and dialog for viewing CGH probe data sets.
 */
public abstract class ProbeDataPanel extends JPanel {

	/**
	 * Width of a label holding 15 "X" characters, computed once; it fixes the sample-name column
	 * and the overview track's label width so the two line up.
	 */
	private static final int labelWidth = new JLabel(TextUtil.repeat("X", 15)).getPreferredSize().width;

	//-------------------------------------------------------------------------
	// Public function

	/*
	 * Creates a dialog for viewing CGH probe data sets.
	 * Returns null if the user cancels.
	 */
	public static JDialog showProbeDialog(final JComponent parent, final GenomicRange range, final List<Sample> samples, final InputField progress) {
		try {
			final JTabbedPane tabs = new JTabbedPane();
			// Sample copy number and zygosity, if supported
			final JComponent comp;
			// With SNP data the shared progress is split in two halves: copy number reports into
			// the first and zygosity into the second, following the offset/span pattern the
			// constructor also uses.
			if (containsSnps(samples)) {
				final ProbeDataPanel copyNumberData = new CopyNumberPanel(range, samples, new SubProgress(progress, 0.0, 0.5));
				final ProbeDataPanel zygosityData = new ZygosityPanel(range, samples, new SubProgress(progress, 0.5, 0.5));
				tabs.addTab("Copy number", createChartPanel(copyNumberData));
				// The table tab reads the panel's protected table model directly; the constructor
				// has filled it by this point.
				tabs.addTab("CN table", createTablePanel(copyNumberData.samples));
				tabs.addTab("Zygosity", createChartPanel(zygosityData));
				tabs.addTab("Zygosity table", createTablePanel(zygosityData.samples));
				comp = tabs;
			} else {
				final ProbeDataPanel copyNumberData = new CopyNumberPanel(range, samples, progress);
				tabs.addTab("Copy number", createChartPanel(copyNumberData));
				tabs.addTab("CN table", createTablePanel(copyNumberData.samples));
				comp = tabs;
			}
			comp.setBackground(Color.WHITE);
			// Create the dialog and return it
			final GenomicRange newRange = (range.getStart() < 0.5)? new GenomicRange(range.getChromosome(), 1, Math.max(1, range.getEnd())): range;
			// The parent must sit inside a Window, since the cast and the size lookups need its
			// top-level ancestor; the dialog takes that window's size, offset by 10 pixels.
			final Window pFrame = (Window) parent.getTopLevelAncestor();
			final JDialog dialog = new JDialog((Window) parent.getTopLevelAncestor(), newRange.toString(), Dialog.ModalityType.APPLICATION_MODAL);
			dialog.setSize(pFrame.getWidth(), pFrame.getHeight());
			dialog.setLocation(pFrame.getX()+10, pFrame.getY()+10);
			dialog.setContentPane(comp);
			return dialog;
		} catch (UiException e) {
			// Panel constructors throw UiException as soon as the progress field reports a cancel.
			return null;	// User pressed cancel
		} catch (IOException e) {
			// I/O failures are rethrown unchecked as AppException rather than treated as a cancel.
			throw new AppException(e);
		}
	}

	private static boolean containsSnps(List<Sample> samples) throws IOException {
		for (final Sample sample : samples) {
			// A sample counts only if it has both plain and indexed "snps" data, and one such
			// sample is enough to add the zygosity tabs for all samples.
			if (sample.hasData("snps") && sample.hasIndexedData("snps")) {
				return true;
			}
		}
		return false;
	}

	private static JPanel createChartPanel(final ProbeDataPanel chartCell) {
		final JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout(0, 0));
		// Toolbar with print and save buttons at the top
		final JToolBar toolBar = new JToolBar();
		toolBar.setFloatable(false);
		toolBar.add(ImagePrinter.createPrintButton(chartCell));
		toolBar.addSeparator();
		toolBar.add(new SavePlotButton(chartCell, OptionsManager.getInstance().getLayoutOptions(), OptionsManager.getInstance()));
		panel.add(toolBar, BorderLayout.NORTH);
		// The chart itself in the center
		panel.add(chartCell, BorderLayout.CENTER);
		panel.setBackground(Color.WHITE);
		return panel;
	}

	private static JPanel createTablePanel(final TableModel model) {
		final JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		// Button for saving the table
		@SuppressWarnings("serial")
		final Action[] actions = {
				new AbstractAction("Export TXT") { public void actionPerformed(final ActionEvent e) {
					// The save dialog opens in the directory stored under "export.dir"; a null
					// file means the user cancelled, and nothing is written.
					final File file = FileDialogs.chooseSaveFile(panel.getTopLevelAncestor(), PropertyStore.getProperty(LabelConstants.UI_SETTINGS_FILE, "export.dir"), ".txt", FileDialogs.txtFilter);
					if (file != null) try {
						new TableExporter().exportModel(file, model);
						// The directory is stored only after a successful export, so the next
						// export starts there.
						PropertyStore.setProperty(LabelConstants.UI_SETTINGS_FILE, "export.dir", file.getParent());
					} catch (final IOException e2) {
						throw new AppException(e2);
					}
				}},
		};
		panel.add(ButtonBar.build(actions, false, 5));
		// Table
		final JXTable table = new JXTable(new SortableTableModel(model));
		table.addHighlighter(HighlighterFactory.createSimpleStriping(HighlighterFactory.QUICKSILVER));
		table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		// JXTable's own sorting is turned off; the model is wrapped in SortableTableModel instead.
		table.setSortable(false);
		((SortableTableModel) table.getModel()).notifySaved(table.getTableHeader());
		panel.add(new JScrollPane(table));
		// Number of rows
		panel.add(Box.createVerticalStrut(5));
		final Box box = Box.createHorizontalBox();
		// The count is taken once, when the panel is built.
		box.add(new JLabel("Row count: " + table.getRowCount()));
		box.add(Box.createHorizontalGlue());
		panel.add(box);
		return panel;
	}

	//-------------------------------------------------------------------------
	// Private classes

	private static class ChartConfig {
		/**
		 * Lower and upper y bounds of every sample chart.
		 */
		private double scaleMin;
		private double scaleMax;
		/**
		 * Data key whose indexed values are plotted.
		 */
		private String probeKey;
		/**
		 * Alternative key used instead of probeKey when SNP probe display is chosen; null disables
		 * it.
		 */
		private String peakKey;
		/**
		 * Id of the segmentation text file that supplies the per-segment values passed to
		 * colorFor.
		 */
		private String resultKey;

		private ChartConfig(final double scaleMnn, final double scaleMax, final String probeKey, final String peakKey, final String resultKey) {
			this.scaleMin = scaleMnn;
			this.scaleMax = scaleMax;
			this.probeKey = probeKey;
			this.peakKey = peakKey;
			this.resultKey = resultKey;
		}
	}

	private static class CopyNumberPanel extends ProbeDataPanel {
		CopyNumberPanel(final GenomicRange range, final List<Sample> samples, final InputField progress) throws UiException, IOException {
			// Copy number uses the scatter bounds from the data options, the "probes" values, no
			// peak key, and "calls" segments.
			super(new ChartConfig(OptionsManager.getInstance().getDataOptions().getScatterMinValue(), OptionsManager.getInstance().getDataOptions().getScatterMaxValue(), "probes", null, "calls"), range, samples, progress);
		}
		@Override
		protected Track createRenderer(final Sample sample) {
			final List ranges = DrilldownDataLoader.readRows(sample, "callthresholds");
			return ChromosomeRangeLayer.create(BuildSource.getCurrentInstance(), ranges, false);
		}
		@Override
		protected Color colorFor(final int value) {
			final ColorScheme colors = ColorScheme.defaults();
			// Values outside -2, -1, 1 and 2, such as 0, return null, so computeColors falls back
			// to the normal probe color.
			switch (value) {
			case -2: return colors.bigLossColor;
			case -1: return colors.lossColor;
			case 1: return colors.gainColor;
			case 2: return colors.highGainColor;
			default: return null; // Have background color
			}
		}
	}

	private static class ZygosityPanel extends ProbeDataPanel {
		ZygosityPanel(final GenomicRange range, final List<Sample> samples, final InputField progress) throws UiException, IOException {
			// Zygosity values are plotted on a fixed 0..1 scale from "snps", or from the allele
			// peaks, with "zygosity" segments.
			super(new ChartConfig(0.0, 1.0, "snps", "snps_allele_peaks", "zygosity"), range, samples, progress);
		}
		@Override
		protected Track createRenderer(final Sample sample) {
			final Map intervals = sample.loadMap("zygositythresholds");
			// When no threshold map loads, an EmptyLayer is returned so the composite chart still
			// gets a third layer.
			return (intervals != null)? new ThresholdLayer(BuildSource.getCurrentInstance(), intervals): new EmptyLayer();
		}
		@Override
		protected Color colorFor(final int value) {
			final ColorScheme colors = ColorScheme.defaults();
			switch (value) {
			// Only 0, 1 and 3 get a color; 2 and any other value return null and take the normal
			// color.
			case 0: return colors.homozygousColor;
			case 1: return colors.lohColor;
			case 3: return colors.imbalanceColor;
			default: return null; // Have background color
			}
		}
	}

	//-------------------------------------------------------------------------
	// Private methods

	/*
	 * Creates a new dialog panel for viewing probe data sets for one or more samples.
	 * Throws an exception and does not return if the user presses the cancel button.
	 */
	private ProbeDataPanel(final ChartConfig config, final GenomicRange range, final List<Sample> samples, final InputField progress) throws UiException, IOException {
		this.config = config;
		this.setBackground(Color.WHITE);
		// Builds the MigLayout row spec: one fixed preferred-height row with no gap after it, then
		// one growing row per sample. For example, 3 samples give
		// "[pref!]0[grow,fill][grow,fill][grow,fill]".
		final StringBuffer rowSpec = new StringBuffer();
		rowSpec.append("[pref!]0");
		for (int i = 0; i < samples.size(); i++) rowSpec.append("[grow,fill]");
		this.setLayout(new MigLayout("fill", "[pref!][grow,fill]", rowSpec.toString()));
		// User axis on top starting with an empty label
		add(new JLabel(""));
		add(createAxis(range), "wrap");
		add(createOverviewTrack(range), "span 2, wrap");
		// Each sample gets an equal share of the progress. With 4 samples, scale is 0.25 and the
		// sample at index 2 reports into 0.5..0.75.
		final double scale = 1.0 / samples.size();
		int rowIndex = 0;
		// A fresh table model that loadValues fills with one row per probe for every sample, in
		// sample order.
		this.samples = new ProbeTableModel();
		for (final Sample sample : samples) {
			// Cancellation is checked before each sample, and again inside the loaders.
			if (progress.isCancelled()) throw new UiException();
			final JLabel label = new JLabel(sample.getDisplayName());
			// Labels keep a fixed width but may stretch from 5 to 500 pixels in height with their
			// row; the full label is shown as a tooltip.
			label.setPreferredSize(new Dimension(labelWidth, 12));
			label.setMaximumSize(new Dimension(labelWidth, 500));
			label.setMinimumSize(new Dimension(labelWidth, 5));
			label.setToolTipText(sample.getLabel());
			add(label);
			// The last sample omits "wrap" so no empty row follows it.
			final String wrapOrEmpty = (rowIndex + 1 < samples.size())? "wrap": "";
			add(createSampleChart(sample, range, this.samples, new SubProgress(progress, rowIndex * scale, scale)), wrapOrEmpty);
			rowIndex += 1;
		}
	}

	/*
	 * Creates the data panel range axis.
	 */
	private LookupRangePanel createAxis(final GenomicRange range) {
		final LookupRangePanel axisPanel = new LookupRangePanel(BuildSource.getCurrentInstance(), new Insets(0, 0, 20, 0), this);
		axisPanel.setLabel(range.getChromosomeName());
		axisPanel.setRange(range.getStart(), range.getStart(), range.getEnd(), range.getEnd());
		axisPanel.attachRuler();
		return axisPanel;
	}

	/*
	 * Creates the genome overview track.
	 */
	private GenomeTrackPanel createOverviewTrack(final GenomicRange range) {
		// The overview track uses the same label width as the sample names, so its plot area
		// starts where the sample charts do.
		final GenomeTrackPanel result = new GenomeTrackPanel(BuildSource.getCurrentInstance(), labelWidth, 0, new ColoredLayer(Color.white));
		result.setBackground(Color.white);
		result.setLabel(range.getChromosomeName());
		result.applyOptions((ResultsViewOptions) null);
		final RangeSeries diagram = result.getView();
		// The overview shows exactly the requested x range on a 0..1 y scale.
		diagram.panX(range.getStart(), range.getEnd());
		diagram.panY(0.0, 1.0);
		result.setPreferredSize(new Dimension(3000, 50));
		return result;
	}

	/*
	 * Creates a scatter diagram and draws probe values for one sample.
	 * Throws an exception and does not return if the user presses the cancel button.
	 */
	private DiagramPanel createSampleChart(final Sample sample, final GenomicRange range, final ProbeTableModel samples, final InputField progress) throws UiException, IOException {
		final DisplayOptions dataOptions = OptionsManager.getInstance().getDataOptions();
		String key = config.probeKey;
		// The peak key replaces the probe key only when the config defines one, the options select
		// SNP probe display, and the sample's "snps_allele_peaks" file exists; copy number never
		// switches because its peak key is null.
		if (config.peakKey != null && dataOptions.isSnpProbesDisplayType() && sample.getIvgFile("snps_allele_peaks").exists()) {
			key = config.peakKey;
		}
		// Besides returning positions and values, this call appends this sample's rows to the
		// shared table model.
		final Pair<DoubleList, FloatList> probes = loadValues(sample, key, range, samples, progress);
		// Create diagram panel
		final DiagramPanel diagramPanel = new DiagramPanel(new BoundsOnlyElement(), false, true);
		diagramPanel.setBackground(Color.WHITE);
		diagramPanel.getRange().panX(range.getStart(), range.getEnd());
		diagramPanel.getRange().panY(config.scaleMin, config.scaleMax);
		// Color probes with gene abnormality status
		final DoubleList probePos   = probes.first;
		final FloatList  probeValue = probes.second;
		// Progress jumps to fixed milestones, 0.9 before coloring, 0.98 before building layers and
		// 1.0 at the end, inside this sample's slice.
		progress.setValue(0.9);
		final List<Color> probeColor = computeColors(sample, probePos, range, progress);
		// Create value series transformer and reference line layer
		progress.setValue(0.98);
		final Layer layer;
		// Dynamic median display hands the lists to ProbeFactory; any other mode copies the floats
		// into a double array for a plain ScatterPlot.
		if (dataOptions.getProbeVisualization() == SmoothingMode.DYNAMIC_MEDIAN) {
			layer = ProbeFactory.fromLists(probePos, probeValue, probeColor);
		} else {
			final double[] ys = new double[probeValue.size()];
			for (int i = 0; i < ys.length; i++) {
				ys[i] = probeValue.getFloat(i);
			}
			layer = new ScatterPlot(probePos.copyData(), ys, probeColor.toArray(new Color[0]), false, true, 0);
		}
		final LineSegment lineLayer = new LineSegment(0, 0, 1, 0, Color.BLACK, 0);
		// Also add the range layer
		final Track rangeLayer = createRenderer(sample);
		rangeLayer.setLabel(range.getChromosomeName());
		// Add the combined layers
		diagramPanel.setContent(new CompositeChart(layer, lineLayer, rangeLayer));
		diagramPanel.setPreferredSize(new Dimension(600, 100));
		diagramPanel.setBorder(new LineBorder(Color.BLACK));
		progress.setValue(1.0);
		return diagramPanel;
	}

	/*
	 * Computes drill down colors.
	 * Throws an exception and does not return if the user presses the cancel button.
	 */
	private List<Color> computeColors(final Sample sample, final DoubleList probePos, final GenomicRange range, final InputField progress) throws UiException {
		// Read segmentation data for the specified range
		final Triple<DoubleList, DoubleList, IntArrayList2> segments = loadSegments(sample, config.resultKey, range, progress);
		final DoubleList resultStarts  = segments.first;
		final DoubleList resultEnds    = segments.second;
		final IntArrayList2 resultValues = segments.third;
		final List<Color> computedColors = new ArrayList<Color>(probePos.size());
		// Segments are walked once, in step with the probes, and the index only moves forward, so
		// colors are correct only when probe positions ascend and segments are sorted and do not
		// overlap.
		int segmentIndex = 0;
		// Probes outside every segment, or whose segment value colorFor maps to null, get this
		// configured "Probe_color".
		final Color normalColor = OptionsManager.getInstance().getDataOptions().getDrillDownColor("Probe_color");
		for (int i = 0; i < probePos.size(); i++) {
			final double pos = probePos.get(i);
			// Skips segments that end at or before the probe, because segment ends are exclusive.
			// With segments [100,200) value 1 and [300,400) value -1: a probe at 150 gets
			// colorFor(1); one at 250 stops at the second segment but lies before its start and
			// gets the normal color; one at 400 passes both and also gets the normal color.
			while (segmentIndex < resultStarts.size() && resultEnds.get(segmentIndex) <= pos) {
				segmentIndex += 1;
			}
			Color color = null;
			if (segmentIndex < resultStarts.size() && resultStarts.get(segmentIndex) <= pos && pos < resultEnds.get(segmentIndex)) {
				final int tableValue = resultValues.get(segmentIndex);
				color = colorFor(tableValue);
			}
			if (color == null) color = normalColor;
			computedColors.add(color);
		}
		return computedColors;
	}

	/**
	 * Returns the drill down color value for the specified value.
	 * Returns null if the normal (non-segmented) color should be used.
	 */
	protected abstract Color colorFor(int value);

	/**
	 * Creates the range layer drawn over the probes of the specified sample.
	 */
	protected abstract Track createRenderer(Sample sample);

	/**
	 * Load CGH segmentation results as a function of the chromosome and position.
	 * The elements in the triple are start positions, end positions and result values.
	 * Throws an exception and does not return if the user presses the cancel button.
	 */
	private static Triple<DoubleList, DoubleList, IntArrayList2> loadSegments(final Sample sample, final String segmentationId, final GenomicRange range, final InputField progress) throws UiException {
		final DoubleList segmentBegins = new DoubleList();
		final DoubleList segmentEnds   = new DoubleList();
		final IntArrayList2  segmentValues = new IntArrayList2();
		final File txtFile = sample.getTxtFile(segmentationId);
		// A missing segmentation file yields three empty lists, so every probe takes the normal
		// color.
		if (txtFile.exists()) {
			final DelimitedReader reader = new DelimitedReader(txtFile, false);
			// The first line is the header.
			reader.seekHeader(null);
			// Hard-coded assumption that the file contains the columns Chromosome, Start, End and Value
			reader.setColumns(new String[] {"Chromosome", "Start", "End", "Value"});
			final int          chromosome = range.getChromosome();
			final double startPos   = range.getStart();
			final double endPos     = range.getEnd();
			for (final String[] row : reader) {
				if (progress.isCancelled()) throw new UiException();
				// Chromosome names are converted to an index and compared with the range's
				// chromosome; rows on other chromosomes are skipped.
				if (GenomicRange.indexOfChromosome(row[0]) == chromosome) try {
					final double start = Double.parseDouble(row[1]);
					final double end = Double.parseDouble(row[2]);
					// Keeps any segment that overlaps the range, bounds included. With range
					// 1000..2000, a segment 500..1000 is kept and 2001..3000 is not.
					if (startPos <= end && start <= endPos) {
						final int value = Integer.parseInt(row[3]);
						segmentBegins.appendValue(start);
						segmentEnds.appendValue(end);
						segmentValues.append(value);
					}
				} catch (final NumberFormatException ignore) {
					// Ignore silently
				}
			}
		}
		// Trim storage and return the results
		segmentBegins.trimToSize();
		segmentEnds.trimToSize();
		segmentValues.trimToSize();
		return Triple.of(segmentBegins, segmentEnds, segmentValues);
	}

	private static Pair<DoubleList, FloatList> loadValues(final Sample sample, final String id, final GenomicRange range, final ProbeTableModel samples, final InputField progress) throws UiException, IOException {
		// Reads the values for the range first; cancellation is checked only after this read
		// completes.
		final RegionList<Double> regions = sample.readIndexedDoubleValues(id, range);
		if (progress.isCancelled()) throw new UiException();
		final DoubleList probePos  = new DoubleList(regions.size());
		final FloatList probeValue = new FloatList(regions.size());
		for (final Region<Double> region : regions) {
			// Table rows keep the region's start and end, while the plotted x is the midpoint; the
			// value is narrowed to float in both.
			samples.addRow(sample.getDisplayName(), region.getChromosome(), region.getStart(), region.getEnd(), (float) region.getValue().doubleValue());
			// The x position is the probe's midpoint, not the region start.
			probePos.appendValue(region.getMidpoint());
			probeValue.append((float) region.getValue().doubleValue());
		}
		return Pair.of(probePos, probeValue);
	}

	//-------------------------------------------------------------------------
	// Private instance attributes

	private ChartConfig config;
	/**
	 * Probe rows for all samples of this panel, filled during construction and shown in the table
	 * tab.
	 */
	protected ProbeTableModel samples;
}
