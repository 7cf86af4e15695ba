/*
 * Shows one chromosome of a sample, the one the shared selection model names: an overview strip of
 * calls, a copy-number plot, an allelic plot when the sample has reference values, and annotation
 * tracks. A new selection, made through the combo box or elsewhere, updates the combo and rebuilds
 * everything over the whole chromosome. Dragging in the overview sets the visible range of the
 * plots. The copy-number, allelic and variant call maps are kept in fields; setRegions replaces
 * them and showCalls draws them into the call track that rebuild creates, so rebuild must run
 * first. Each plot gets its own locate, select, zoom, pan and mark tools.
 */
package app.nexus.ui.sampledrilldown;

import genome.model.ChromosomeInfo;
import genome.model.RegionList;
import genome.model.SegmentStats;
import genome.valregs.ArrayValue;
import genome.valregs.GenomicRange;
import genome.valregs.Region;
import genome.valregs.RegionMap;
import nexus.data.BuildSource;
import nexus.data.ProfileData;
import nexus.data.SampleData;
import bd.nexus.ui.options.DisplayOptions;
import bd.nexus.ui.options.ResultsViewOptions;
import app.client.LoginManager;
import app.nexus.ui.ChromosomeTrack;
import app.nexus.ui.CnvQueryView;
import app.nexus.ui.GenomeTrackPanel;
import app.nexus.ui.MarkTool;
import app.ui.ImageResources;
import app.ui.continuous.event.TransformedMouseEvent;
import app.ui.continuous.tool.NullTool;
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
import java.awt.event.ActionListener;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.SingleSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The chromosome view of the sample drill-down. It shows the chromosome the selection model
 * names: an overview strip with the call regions (dragging in it picks the visible range), the
 * probe values with their segments, the SNP values with their segments when the sample has them,
 * and the annotation tracks. The locate tool shows the call under the pointer in the call list; the
 * select tool hands the call region under the pointer to onSelectionChanged.
 */
public class GenomeViewPanel extends LinkedPlotsPanel {
	private static final String COPY_NUMBER_TRACK = "Copy Number";
	private static final String ALLELIC_TRACK = "Allelic Ratio";
	private static final String MUTATION_TRACK = "Mutation";

	private final Frame parentFrame;
	private final JSplitPane splitPane;
	private final SampleDrillDownTabs owner;
	private final SampleData data;
	private final BuildSource buildSource;
	private final SingleSelectionModel selectionModel;
	private final SampleEventTablesPanel callList;
	private final MarkTool markTool;
	private final DisplayOptions displayOptions;

	private final JComboBox chromosomeChoice;
	private final RangeChartPanel overview;
	private final DiagramPanel copyNumberPlot;
	private final DiagramPanel allelicPlot;
	private final GenomeTrackPanel annotations;
	/**
	 * Created by rebuild, which the constructor runs, and replaced on every rebuild; showCalls
	 * reads it.
	 */
	private SampleDrilldownTrack callTrack;

	/**
	 * Start as the sample's own maps and are replaced by setRegions; a null map is drawn as no
	 * calls.
	 */
	private RegionMap<Integer> copyNumberRegions;
	private RegionMap<Integer> allelicRegions;
	private RegionMap<Integer> variantRegions;
	/**
	 * Read by trackOf when a tool asks which calls a plot stands for.
	 */
	private boolean copyNumberMode = true;

	public GenomeViewPanel(Frame parentFrame, JSplitPane splitPane, SampleDrillDownTabs owner,
			SampleData data, SingleSelectionModel selectionModel, boolean dbEnabled,
			SampleEventTablesPanel callList, Action deleteLocusAction, MarkTool markTool,
			DisplayOptions displayOptions) {
		this.parentFrame = parentFrame;
		this.splitPane = splitPane;
		this.owner = owner;
		this.data = data;
		this.buildSource = data.buildSource;
		this.selectionModel = selectionModel;
		this.callList = callList;
		this.markTool = markTool;
		this.displayOptions = displayOptions;
		copyNumberRegions = data.forIndices;
		allelicRegions = data.filteredPositions;
		variantRegions = data.depthValues;

		overview = new RangeChartPanel(40);
		copyNumberPlot = createPlot(displayOptions);
		// The allelic plot exists only for samples with reference values; every later use checks
		// it for null.
		allelicPlot = data.hasRefValues() ? createPlot(displayOptions) : null;
		annotations = new GenomeTrackPanel(buildSource, LABEL_WIDTH, 0,
				new ChromosomeTrack(buildSource, markTool.getRuler(), false));
		annotations.applyOptions((ResultsViewOptions) null);

		chromosomeChoice = new JComboBox(buildSource.getNames());
		// The combo index is used as the selection index, so the names must be in the same order
		// as the chromosome array getChromosome indexes.
		chromosomeChoice.setSelectedIndex(selectionModel.getSelectedIndex());
		chromosomeChoice.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The combo only writes to the model; the model's listener does the rebuild.
				GenomeViewPanel.this.selectionModel.setSelectedIndex(chromosomeChoice.getSelectedIndex());
			}
		});
		selectionModel.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				int index = GenomeViewPanel.this.selectionModel.getSelectedIndex();
				// The combo is set only when it differs, which ends the loop from combo to model
				// and back.
				if (chromosomeChoice.getSelectedIndex() != index) {
					chromosomeChoice.setSelectedIndex(index);
				}
				// A new chromosome is always shown whole.
				rebuild(true);
			}
		});
		overview.getRange().addListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				Rectangle2D r = overview.getRange().getModelBounds();
				// The overview's x extent becomes the visible range of the plots.
				setVisibleRange(r.getX(), r.getMaxX());
			}
		});

		setLayout(new BorderLayout());
		// Built after the plots are created, since createToolBar makes one tool set per entry of
		// plots.
		add(createToolBar(deleteLocusAction, dbEnabled), BorderLayout.NORTH);
		JPanel content = new JPanel();
		content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
		content.setBackground(Color.WHITE);
		content.add(overview);
		content.add(copyNumberPlot);
		if (allelicPlot != null) {
			content.add(allelicPlot);
		}
		content.add(annotations);
		add(content, BorderLayout.CENTER);

		// The first rebuild creates the call track and fills every plot.
		rebuild(true);
	}

	/**
	 * Called with the call region picked by the select tool; append is set when shift was held.
	 */
	public void onSelectionChanged(Region<Integer> selection, boolean append) {
		// Do nothing to allow overriding
	}

	/**
	 * Gives the view its preferred share of the split pane.
	 */
	public void adjustDivider() {
		splitPane.resetToPreferredSizes();
	}

	/**
	 * Redraws the sample's values and calls for the selected chromosome; with resetRange the whole
	 * chromosome is shown, otherwise the visible range is kept.
	 */
	public void rebuild(boolean resetRange) {
		// The visible range is read before the content is replaced, from the copy-number plot.
		GenomicRange visible = resetRange ? null : getVisibleRegion();
		ChromosomeInfo chr = getChromosome();
		// The copy-number plot draws the results at the primary layer's levels with the scores as
		// segments; the allelic plot draws the reference values without a layer, with the double
		// values as segments.
		copyNumberPlot.setContent(createValuesChart(data.getResults(), data.getPanelState().getPrimaryLayer(), data.getScores(), chr));
		if (allelicPlot != null) {
			allelicPlot.setContent(createValuesChart(data.getRefValues(), null, data.doubleValues, chr));
		}
		// The new track starts with the copy-number calls; showCalls then sets all three kinds.
		callTrack = new SampleDrilldownTrack(chr, regionsOf(copyNumberRegions, chr), true, true);
		overview.setData(callTrack);
		showCalls();
		annotations.setLabel(chr.name);
		markTool.setChromosome(chr.name);
		// A range kept from another chromosome is applied as it is.
		if (visible == null) {
			setVisibleRange(0, chr.size);
		} else {
			setVisibleRange(visible.getStart(), visible.getEnd());
		}
	}

	/**
	 * Shows the given copy-number, allelic and variant call regions.
	 */
	public void refreshSeries(RegionMap<Integer> copyNumber, RegionMap<Integer> allelic,
			RegionMap<Integer> variants) {
		setRegions(copyNumber, allelic, variants);
	}

	public void setRegions(RegionMap<Integer> copyNumber, RegionMap<Integer> allelic,
			RegionMap<Integer> variants) {
		// Null is allowed for any of the three and draws no calls of that kind.
		copyNumberRegions = copyNumber;
		allelicRegions = allelic;
		variantRegions = variants;
		showCalls();
	}

	/**
	 * Outside copy-number mode the locate and select tools work on the variant calls.
	 */
	public void setCopyNumberMode(boolean copyNumberMode) {
		// Only stored; it takes effect at the next locate or select.
		this.copyNumberMode = copyNumberMode;
	}

	@Override
	void panOthers(double start, double end) {
		// Keeps the annotations and the overview at the same x range as a panned plot.
		annotations.getView().panX(start, end);
		overview.getRange().panX(start, end);
	}

	/**
	 * Selects the region's chromosome and shows the region.
	 */
	public void zoomToRegion(GenomicRange region) {
		// Selecting another chromosome triggers a rebuild that shows it whole, so the region's
		// range is set afterwards; for the chromosome already shown, only the range changes.
		if (selectionModel.getSelectedIndex() != region.getChromosome()) {
			selectionModel.setSelectedIndex(region.getChromosome());
		}
		setVisibleRange(region.getStart(), region.getEnd());
	}

	public void showRegion(GenomicRange region) {
		zoomToRegion(region);
	}

	public GenomicRange getVisibleRegion() {
		Rectangle2D bounds = copyNumberPlot.getRange().getModelBounds();
		// The range reflects only the copy-number plot's x extent.
		return new GenomicRange(selectionModel.getSelectedIndex(), bounds.getX(), bounds.getMaxX());
	}

	public GenomeTrackPanel getView() {
		return annotations;
	}

	public ResultsViewOptions getTrackOptions() {
		return annotations.getOptions();
	}

	public void setTrackOptions(ResultsViewOptions options) {
		annotations.refresh(options);
	}

	private ChromosomeInfo getChromosome() {
		// The selected index must be a valid index into the chromosome array.
		return buildSource.getChromosomes()[selectionModel.getSelectedIndex()];
	}

	private static RegionList<Integer> regionsOf(RegionMap<Integer> regions, ChromosomeInfo chr) {
		return regions != null ? regions.regionsOf(chr.name) : SegmentStats.<Integer>newEmpty();
	}

	private void showCalls() {
		ChromosomeInfo chr = getChromosome();
		// Copy-number and variant calls go to the track, allelic calls to its renderer, and then
		// the overview is redrawn once.
		callTrack.setRegions(regionsOf(copyNumberRegions, chr), regionsOf(variantRegions, chr));
		callTrack.renderer.setRegions(regionsOf(allelicRegions, chr));
		overview.refreshPlot();
	}

	/**
	 * The values as points, at the levels of the layer when there is one, and the segments as lines
	 * over them; a sample without values of the kind gets an empty chart spanning the chromosome.
	 */
	private ChartElement createValuesChart(RegionMap<ArrayValue> values, ProfileData.LayerData layer,
			RegionMap<Double> segments, ChromosomeInfo chr) {
		List<ChartElement> layers = new ArrayList<ChartElement>();
		// This element fixes the chart's extent to the whole chromosome and the scatter value
		// range even when there is no data; with minimum -2 and maximum 2 it spans from -2 with
		// height 4.
		layers.add(new BoundsOnlyElement(new Rectangle2D.Double(0, displayOptions.getScatterMinValue(),
				chr.size, displayOptions.getScatterMaxValue() - displayOptions.getScatterMinValue())));
		// With a layer the probes are drawn at its levels, otherwise the value regions themselves
		// are drawn.
		if (values != null && !values.regionsOf(chr.name).isEmpty()) {
			layers.add(layer != null ? createPoints(layer) : new ValuesRenderer(values.regionsOf(chr.name), displayOptions));
		}
		if (segments != null) {
			Color color = displayOptions.getDrillDownColor("Segment_color");
			// Each segment becomes a line at its value from its start to its end, width 2.
			for (Region<Double> segment : segments.regionsOf(chr.name)) {
				layers.add(new SegmentLayer(segment.getStart(), segment.getValue(), segment.getEnd(),
						segment.getValue(), color, 2f));
			}
		}
		return new CompositeChart(layers);
	}

	/**
	 * The selected chromosome's probes of the layer at the levels the Whole Genome tab draws, such
	 * as copy numbers in copy-number display.
	 */
	private ValuesRenderer createPoints(ProfileData.LayerData layer) {
		// Rows are looked up by the selected index, the same index used for the chromosome array.
		int chromosome = selectionModel.getSelectedIndex();
		int[] starts = layer.getStartsRow(chromosome);
		int[] ends = layer.getLengthsRow(chromosome);
		int[] midpoints = new int[starts.length];
		for (int i = 0; i < starts.length; i++) {
			// Each point's x is half the sum of its starts entry and its lengths-row entry, with
			// integer division: 1000 and 1201 give 1100.
			midpoints[i] = (starts[i] + ends[i]) / 2;
		}
		return new ValuesRenderer(midpoints, layer.getScoresRow(chromosome), null, starts, ends, false, true, 2,
				displayOptions);
	}

	private String trackOf(int plotIndex) {
		// Outside copy-number mode every plot stands for the mutation track.
		if (!copyNumberMode) {
			return MUTATION_TRACK;
		}
		// Plot 0 is copy number; any other index is allelic.
		return plotIndex == 0 ? COPY_NUMBER_TRACK : ALLELIC_TRACK;
	}

	private JToolBar createToolBar(Action deleteLocusAction, boolean dbEnabled) {
		JToolBar toolBar = new JToolBar();
		toolBar.setFloatable(false);
		toolBar.add(chromosomeChoice);
		toolBar.add(new JButton(deleteLocusAction));
		toolBar.addSeparator();

		List<Tool[]> tools = new ArrayList<Tool[]>();
		for (int i = 0; i < plots.size(); i++) {
			// A final copy of the index for the tools below to capture.
			final int plotIndex = i;
			final DiagramPanel plot = plots.get(i);
			Tool locate = new LocateRegionTool(buildSource) {
				@Override
				protected void applyRegion(GenomicRange region, String dataType, TransformedMouseEvent e) {
					// The count found for the region is passed on as the row to show.
					callList.showRegionRow(callList.countRegionsFor(region, dataType), dataType, e);
				}

				@Override
				protected boolean checkRegion(GenomicRange region, String dataType, TransformedMouseEvent e) {
					// A negative count means the call list has no row for the region, so the tool
					// ignores it.
					return callList.countRegionsFor(region, dataType) >= 0;
				}

				@Override
				protected String getDatasetKey() {
					// The chromosome is looked up at the time of the event, so the key follows
					// later selections.
					return getChromosome().name;
				}

				@Override
				protected String getTrackName() {
					return trackOf(plotIndex);
				}
			};
			Tool select = new NullTool() {
				@Override
				public void onDelegatePress(TransformedMouseEvent e) {
					// The pointer's transformed x is the position tested against the call bounds.
					Region<Integer> call = findCall(trackOf(plotIndex), e.getTransformedX());
					if (call != null) {
						onSelectionChanged(call, e.isShiftDown());
					}
				}
			};
			// Each tool set must keep the order of the names and icons below; select has a null
			// icon.
			tools.add(new Tool[] { locate, select, new ZoomTool(plot, true, false),
					new PanTool(plot.getRange(), true, null, false, null), markTool });
		}
		String[] names = { "Locate Region", "Select Region", "Zoom", "Pan", MarkTool.toolName };
		Icon[] icons = { ImageResources.loadImageIcon("selectPointsOnPlots.gif"), null,
				ZoomTool.horZoomIcon, PanTool.ICON, MarkTool.MARK_ICON };
		addToolButtons(toolBar, tools, names, icons);
		toolBar.addSeparator();

		toolBar.add(new JButton(new AbstractAction("Whole Chromosome") {
			@Override
			public void actionPerformed(ActionEvent e) {
				setVisibleRange(0, getChromosome().size);
			}
		}));
		toolBar.add(new JButton(new AbstractAction("Display Options") {
			@Override
			public void actionPerformed(ActionEvent e) {
				new DisplayOptionsDialog(parentFrame, displayOptions, 0, LoginManager.isLoggedIn()) {
					@Override
					public void onApply() {
						// Applying the dialog refreshes the owner tabs.
						owner.refresh();
					}
				}.setVisible(true);
			}
		}));
		if (dbEnabled) {
			toolBar.add(new JButton(new AbstractAction("Query Database") {
				@Override
				public void actionPerformed(ActionEvent e) {
					// The window above this panel must be a JFrame for the cast to work; the query
					// covers only the visible range.
					CnvQueryView.show((JFrame) getTopLevelAncestor(),
							new GenomicRange[] { getVisibleRegion() }, getTrackOptions());
				}
			}));
		}
		// The glue takes up the spare width, so the buttons stay packed at the left.
		toolBar.add(Box.createHorizontalGlue());
		return toolBar;
	}

	/**
	 * The call of the given track that holds the position, or null when none does.
	 */
	private Region<Integer> findCall(String track, double position) {
		// Any track name other than the mutation or allelic one selects the copy-number calls.
		RegionMap<Integer> calls = MUTATION_TRACK.equals(track) ? variantRegions
				: ALLELIC_TRACK.equals(track) ? allelicRegions : copyNumberRegions;
		for (Region<Integer> call : regionsOf(calls, getChromosome())) {
			// Both ends count as inside, and when calls overlap the first one in list order is
			// returned.
			if (call.getStart() <= position && position <= call.getEnd()) {
				return call;
			}
		}
		return null;
	}
}
