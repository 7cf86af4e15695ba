/*
 * Builds a genome results view from a ResultsViewController. Aggregate plots for copy number,
 * allelic ratio, variant regions, whole-gene variants and expression sit in a switchable plot
 * area, and per-sample track lists sit below. initialize builds the plots first, then the track
 * panels, then the menus and toolbar, because building the menus selects a plot and uses the track
 * panels. The menus reuse button models stored on the controller and the selection tracker, so
 * rebuilt menus keep their selections. Any tracker change rebuilds the factor menu and recolors
 * the tracks. Subclasses supply the menu factories, the populate hooks and the filter toggle.
 */
package app.nexus.ui;

import genome.valregs.GenomicRange;
import genome.valregs.RegionMap;
import genome.model.RegionCollection;
import genome.model.RegionList;
import genome.model.RegionSet;
import genome.model.SegmentStats;
import app.framework.ProductInfo;
import app.framework.license.LicenseManager2;
import app.bratetix.ui.SaveMarksButton;
import app.bratetix.ui.ValueColorPanel;
import app.nexus.ProviderRegistry;
import nexus.data.CnvStates;
import nexus.data.Project;
import nexus.data.Sample;
import nexus.externaldata.ExternalDataSource;
import nexus.ui.db.RegionQuerySettingsDialog;
import nexus.ui.options.OptionsManager;
import app.nexus.ui.sampledrilldown.CallInfo;
import bd.nexus.ui.ProfileAggregate;
import bd.nexus.ui.vis.SegmentOverlayLayer;
import app.ui.BackgroundTask;
import app.ui.ImageResources;
import app.ui.PagedMenu;
import app.ui.ProgressHandler;
import chart.ui.continuous.ColorOutline;
import chart.ui.continuous.CompositeChart;
import chart.ui.continuous.DiagramPanel;
import chart.ui.continuous.LineSegment;
import chart.ui.continuous.ThresholdLine;
import app.ui.continuous.event.TransformedMouseEvent;
import app.util.AppException;
import app.util.TooltipProvider;
import app.util.Pair;
import app.util.ProcessingException;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSeparator;
import javax.swing.JToggleButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * This is the genome view with aggregate plots on top and per-sample tracks below. It builds the
 * view panels first and then the menus and toolbar, and keeps menu selections in step with the
 * shown plot.
 */
@SuppressWarnings("serial")
public abstract class ResultsGenomeViewPanel extends GenomeViewPanel implements SelectionListener {

	/**
	 * Extra toolbar buttons keyed by an integer code. setupContent reads only key 4, so buttons
	 * must be stored there before setupContent runs.
	 */
	protected HashMap<Integer, List<AbstractButton>> buttonsByCode = new HashMap<Integer, List<AbstractButton>>();
	protected ResultsViewController resultsController;
	private PagedMenu factorPanel;
	private JMenu sampleMenu;
	private JMenu aggregateMenu;
	/**
	 * Kept so that refreshViews can push new colors into this track and the probes track.
	 */
	private AlleleTrackPanel individualPanel;
	private ColorScaleTrack probesPanel;
	/**
	 * This is the row height in pixels shared by every track list.
	 */
	private static final int rowHeight = 30;

	private static final String INDIVIDUAL_LABEL = "Individual";
	private static final String PROBES_LABEL = "Probes";
	private static final String CALL_CLASSIFICATION_LABEL = "Call Classification";
	protected static final String FACTOR_AGGREGATES_LABEL = "Factor Aggregates";
	private static final String COMPACT_CN_VIEW_LABEL = "Compact CN Call View";
	private static final String COMPACT_ALLELIC_VIEW_LABEL = "Compact Allelic Event View";
	private static final Icon filterIcon = ImageResources.loadImageIcon("filter.png");
	private static final Icon filterOnIcon = ImageResources.loadImageIcon("filterOn.png");
	/**
	 * Percentages are shown with one or two decimals.
	 */
	private final DecimalFormat percentFormat = new DecimalFormat("##0.0#");
	/**
	 * Created in buildViewPanels. onMutationSelected and refreshViews dereference it, so neither
	 * may run before that.
	 */
	private GeneTrack factorAggregatePanel;
	/**
	 * Both variant tracks are created only when the controller has call mutation data, and stay
	 * null otherwise.
	 */
	private LayeredTrack variantRegionPanel;
	private LayeredTrack variantGenePanel;

	public ResultsGenomeViewPanel(ResultsViewController resultsController) {
		// The superclass gets the source and state holder straight from the controller, because
		// the controller field is assigned only after super returns.
		super(resultsController.getSource(), resultsController.getStateHolder());
		// Every change in the selection tracker rebuilds the factor menu and recolors the panels.
		resultsController.getSelectionTracker().addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				refreshViews();
			}
		});
		this.resultsController = resultsController;
	}

	@Override
	protected void initialize() {
		super.initialize();
		// When aggregates are disabled, no plots are built and the plot area is hidden.
		if (isAggregateEnabled()) {
			buildCopyNumberView();
			// The allelic plot needs zygosity data, the two variant plots need call mutation data,
			// and the expression plot needs sequence variant data.
			if (resultsController.isZygosityAvailable()) {
				buildAllelicRatioView();
			}
			if (resultsController.hasCallsMutationData()) {
				buildVariantRegionView();
				buildVariantGeneView();
			}
			if (resultsController.hasSeqVariantData()) {
				buildExpressionChart();
			}
		} else {
			plot.setVisible(false);
		}
		// The view panels must exist before the menus are built. buildMenus ends by calling
		// onMutationSelected, which uses factorAggregatePanel and, for variant labels, the variant
		// track panels created above.
		buildViewPanels();
		buildComponents();
		positionHandler.onReset();
		
		// The "Individual" track is shown first.
		setSelectedKey(INDIVIDUAL_LABEL);
	}

	private void buildComponents() {
		// Components go into the menu bar in this order, so the View and Factors menus come before
		// the toolbar and the range panel.
		buildMenus();
		setupContent();
		menuBar.add(toolBar);
		menuBar.add(createRangePanel());
	}

	/**
	 * Returning false leaves out the mark tool and the ruler save button.
	 */
	protected boolean isOptionEnabled() {
		return true;
	}

	@Override
	protected void setupContent() {
		addToolBarToMenu();
		// All the tool buttons are created even when some are not shown. Only the ones added to
		// buildList are grouped, and only the ones passed to addToolButtons appear.
		JToggleButton sortButton = createSortButton();
		JToggleButton hZTool = createHorizontalZoomButton();
		JToggleButton pTool = createPanButton();
		JToggleButton vZTool = createVerticalZoomButton();
		JToggleButton mTool = createMarkButton();
		JToggleButton toolQry = null;
		ArrayList<JToggleButton> buildList = new ArrayList<JToggleButton>(12);

		if (isAggregateEnabled()) {
			buildList.add(hZTool);
			buildList.add(vZTool);
			buildList.add(pTool);
		}
		if (isOptionEnabled()) {
			buildList.add(mTool);
		}
		if (LicenseManager2.isDbEnabled()) {
			toolQry = createQueryButton();
			buildList.add(toolQry);
		}

		// Grouping makes these tools mutually exclusive, so only one can be active at a time.
		groupButtons(buildList.toArray(new JToggleButton[buildList.size()]));

		if (isAggregateEnabled()) {
			// Zoom and pan appear only when aggregates are enabled, as one toolbar group.
			addToolButtons(new AbstractButton[] { hZTool, vZTool, pTool });
		}

		List<AbstractButton> buttonList = new ArrayList<AbstractButton>(4);
		if (isAggregateEnabled()) {
			buttonList.add(sortButton);
		}
		if (isOptionEnabled()) {
			buttonList.add(mTool);
			buttonList.add(createToolbarButton(toolActions.getRuler()));
		}
		JButton helpButton = createToolbarButton(toolActions.getRuler());
		if (sortButton != null || mTool != null || helpButton != null) {
			addToolButtons(buttonList.toArray(new AbstractButton[0]));
		}

		if (LicenseManager2.isDbEnabled()) {
			// The query settings button is placed before the query tool, and both require a
			// database license.
			addToolButtons(new AbstractButton[] { createRegionQueryButton(), toolQry });
		}
		// The NX and NA products get the filter button first, followed by any buttons registered
		// under key 4.
		if ("NX".equals(ProductInfo.getProductCodeStatic()) || "NA".equals(ProductInfo.getProductCodeStatic())) {
			List<AbstractButton> btlist = new ArrayList<>();
			JButton filterButton = createFilterButton();
			btlist.add(filterButton);
			if (buttonsByCode.get(4) != null)
				btlist.addAll(buttonsByCode.get(4));
			addToolButtons(btlist.toArray(new AbstractButton[0]));
		} else if (buttonsByCode.get(4) != null)
			addToolButtons(buttonsByCode.get(4).toArray(new AbstractButton[0]));
		// The helper and menu-toggle buttons always come last in the toolbar.
		addToolButtons(new AbstractButton[] { createHelperButton(), createToggleMenuButton() });

	}

	/**
	 * Wraps the given marks in a button that saves them. A subclass can override this to supply a
	 * different button for the ruler.
	 */
	protected JButton createToolbarButton(MarkSet marks) {
		return new SaveMarksButton(marks);
	}
	
	/**
	 * Builds the Allelic Ratio card. A composite holds the shared event source, an axis track, the
	 * segment overlay and the tool state, with reference lines at ±0.5 and threshold lines at
	 * ±0.01 tied to the primary view. The overlay and the axis are also registered in plots. The y
	 * range starts at the provider's default range.
	 */
	private void buildAllelicRatioView() {
		LineSegment topLine = new LineSegment(0, 0.5, 1, 0.5, Color.BLACK);
		LineSegment bottomLine = new LineSegment(0, -0.5, 1, -0.5, Color.BLACK);
		ThresholdLine topThresh = new ThresholdLine(resultsController.getPrimaryView(), Color.BLACK, true, 0.01);
		ThresholdLine bottomThresh = new ThresholdLine(resultsController.getPrimaryView(), Color.BLACK, true, -0.01);
		ColorOutline outline = new ColorOutline(Color.LIGHT_GRAY);
		SegmentOverlayLayer layer = new SegmentOverlayLayer(resultsController);
		plots.add(layer);
		AxisTrack axis = new AxisTrack(resultsController.getRenderSettings());
		plots.add(axis);
		CompositeChart comp = new CompositeChart(eventSource, axis, layer, toolActions.getState(),
				topLine, bottomLine, topThresh, bottomThresh, outline);
		DiagramPanel diagramPanel = new DiagramPanel(comp, false, true);
		setPlotBorder(diagramPanel);
		plot.addPanel("Allelic Ratio", diagramPanel);
		Pair<Double, Double> r = ProviderRegistry.getProvider().getDefaultRange();
		diagramPanel.getRange().panY(r.first, r.second);
		diagramPanel.setTooltipProvider(new TooltipProvider<TransformedMouseEvent, String>() {
			@Override
			public String apply(TransformedMouseEvent input) {
				// Only the allelic flag is set. The tooltip therefore sums the allelic maps and,
				// below the axis, also the total-loss regions.
				return getCellLabel(input, true, false, false, false);
			}
		});
	}
	
	/**
	 * Same layout as the allelic card, but the data layer is the group's gain and loss frequency
	 * bars, built from the controller's render-settings aggregate.
	 */
	private void buildCopyNumberView() {
		LineSegment topLine = new LineSegment(0, 0.5, 1, 0.5, Color.BLACK);
		LineSegment bottomLine = new LineSegment(0, -0.5, 1, -0.5, Color.BLACK);
		ThresholdLine topThresh = new ThresholdLine(resultsController.getPrimaryView(), Color.BLACK, true, 0.01);
		ThresholdLine bottomThresh = new ThresholdLine(resultsController.getPrimaryView(), Color.BLACK, true, -0.01);
		ColorOutline outline = new ColorOutline(Color.LIGHT_GRAY);
		SegmentOverlayLayer layer = new SegmentOverlayLayer(resultsController);
		plots.add(layer);
		// A null label is passed on to both bar tracks.
		GroupFrequencyRenderer axis = new GroupFrequencyRenderer(resultsController.getRenderSettings(), null);
		plots.add(axis);
		CompositeChart comp = new CompositeChart(eventSource, axis, layer,
				toolActions.getState(), topLine, bottomLine, topThresh, bottomThresh, outline);
		DiagramPanel diagramPanel = new DiagramPanel(comp, false, true);
		setPlotBorder(diagramPanel);
		plot.addPanel("Copy Number", diagramPanel);
		Pair<Double, Double> r = ProviderRegistry.getProvider().getDefaultRange();
		diagramPanel.getRange().panY(r.first, r.second);
		diagramPanel.setTooltipProvider(new TooltipProvider<TransformedMouseEvent, String>() {
			@Override
			public String apply(TransformedMouseEvent input) {
				return getCellLabel(input, false, false, false, false);
			}
		});
	}
	
	/**
	 * The expression card has no threshold lines. ChartData gets the source, the sample count, the
	 * positive and negative fold changes, and RegionMap.EMPTY in its other two slots.
	 */
	private void buildExpressionChart() {
		LineSegment topLine = new LineSegment(0, 0.5, 1, 0.5, Color.BLACK);
		LineSegment bottomLine = new LineSegment(0, -0.5, 1, -0.5, Color.BLACK);
		ColorOutline outline = new ColorOutline(Color.LIGHT_GRAY);
		SegmentOverlayLayer layer = new SegmentOverlayLayer(resultsController);
		plots.add(layer);
		ProfileAggregate aggregate = resultsController.getRenderSettings();
		PlotView plotView = new PlotView(new ChartData(aggregate.source, aggregate.sampleCount, aggregate.positiveFoldChanges,
				RegionMap.EMPTY, aggregate.negativeFoldChanges, RegionMap.EMPTY));
		plots.add(plotView);
		CompositeChart comp = new CompositeChart(eventSource, plotView, layer,
				toolActions.getState(), topLine, bottomLine, outline);
		DiagramPanel diagramPanel = new DiagramPanel(comp, false, true);
		setPlotBorder(diagramPanel);
		plot.addPanel("Expression Results", diagramPanel);
		Pair<Double, Double> r = ProviderRegistry.getProvider().getDefaultRange();
		diagramPanel.getRange().panY(r.first, r.second);
		diagramPanel.setTooltipProvider(new TooltipProvider<TransformedMouseEvent, String>() {
			@Override
			public String apply(TransformedMouseEvent input) {
				// Only the expression flag is set, so the tooltip takes the range-label branch.
				return getCellLabel(input, false, false, false, true);
			}
		});
	}

	private void buildVariantRegionView() {
		LineSegment topLine = new LineSegment(0, 0.5, 1, 0.5, Color.BLACK);
		LineSegment bottomLine = new LineSegment(0, -0.5, 1, -0.5, Color.BLACK);
		ThresholdLine topThresh = new ThresholdLine(resultsController.getPrimaryView(), Color.BLACK, true, 0.01);
		ThresholdLine bottomThresh = new ThresholdLine(resultsController.getPrimaryView(), Color.BLACK, true, -0.01);
		ColorOutline outline = new ColorOutline(Color.LIGHT_GRAY);
		SegmentOverlayLayer layer = new SegmentOverlayLayer(resultsController);
		plots.add(layer);
		// The layer list starts empty, and onMutationSelected fills it through buildLayers from
		// the current menu labels. The last argument is false here and true for the entire-gene
		// track.
		variantRegionPanel = new LayeredTrack(resultsController.getRenderSettings(),
				new ArrayList<>(), false);
		LayeredTrack variantPanel = variantRegionPanel;
		plots.add(variantPanel);
		CompositeChart comp = new CompositeChart(eventSource, variantPanel, layer,
				toolActions.getState(), topLine, bottomLine, topThresh, bottomThresh, outline);
		DiagramPanel diagramPanel = new DiagramPanel(comp, false, true);
		setPlotBorder(diagramPanel);
		plot.addPanel("Seq. Variant Regions", diagramPanel);
		// The variant tracks use a fixed axis with a 0.08 margin on each side of the 0..1 range,
		// not the provider's default range.
		Pair<Double, Double> r = Pair.of(-0.08, 1.08);
		diagramPanel.getRange().panY(r.first, r.second);
		diagramPanel.setTooltipProvider(new TooltipProvider<TransformedMouseEvent, String>() {
			@Override
			public String apply(TransformedMouseEvent input) {
				// seqVariant is on and entireGene is off, so the hover spans four pixels and
				// buildLabel is asked for a region label.
				return getCellLabel(input, false, true, false, false);
			}
		});
	}

	private void buildVariantGeneView() {
		LineSegment topLine = new LineSegment(0, 0.5, 1, 0.5, Color.BLACK);
		LineSegment bottomLine = new LineSegment(0, -0.5, 1, -0.5, Color.BLACK);
		ThresholdLine topThresh = new ThresholdLine(resultsController.getPrimaryView(), Color.BLACK, true, 0.01);
		ThresholdLine bottomThresh = new ThresholdLine(resultsController.getPrimaryView(), Color.BLACK, true, -0.01);
		ColorOutline outline = new ColorOutline(Color.LIGHT_GRAY);
		SegmentOverlayLayer layer = new SegmentOverlayLayer(resultsController);
		plots.add(layer);
		// Same as the region track except for the true flag, which marks it as the entire-gene
		// variant.
		variantGenePanel = new LayeredTrack(resultsController.getRenderSettings(),
				new ArrayList<>(), true);
		LayeredTrack variantPanel = variantGenePanel;
		plots.add(variantPanel);
		CompositeChart comp = new CompositeChart(eventSource, variantPanel, layer,
				toolActions.getState(), topLine, bottomLine, topThresh, bottomThresh, outline);
		DiagramPanel diagramPanel = new DiagramPanel(comp, false, true);
		setPlotBorder(diagramPanel);
		plot.addPanel("Seq. Variant Entire Gene", diagramPanel);
		Pair<Double, Double> r = Pair.of(-0.08, 1.08);
		diagramPanel.getRange().panY(r.first, r.second);
		diagramPanel.setTooltipProvider(new TooltipProvider<TransformedMouseEvent, String>() {
			@Override
			public String apply(TransformedMouseEvent input) {
				// Both the seqVariant and entireGene flags are set, so buildLabel gets entireGene
				// true.
				return getCellLabel(input, false, true, true, false);
			}
		});
	}

	/**
	 * Builds the hover text for an aggregate plot. The variant tracks return buildLabel's text and
	 * the expression track returns buildRangeLabel's text. All other plots sum the selected region
	 * map over the hovered range and show that sum as a percentage of all entries.
	 */
	protected String getCellLabel(TransformedMouseEvent cellMouseEvent, boolean allelicRatio, boolean seqVariant,
			boolean entireGene, boolean expression) {
		// Points less than 100 screen pixels from the left edge get the fixed label "Aggregate"
		// instead of a value.
		if (cellMouseEvent.getScreenPoint().getX() < LABEL_WIDTH)
			return "Aggregate";

		// A mark under the cursor takes priority over the computed value, but only if the mark has
		// an annotation.
		MarkTool marker = (MarkTool) toolRegistry.getTool("Mark");
		// The mark tool may be missing from the registry, in which case no mark is looked up.
		if (marker != null) {
			int markIndex = marker.findMarkIndex(cellMouseEvent);
			if (markIndex >= 0) {
				String label = marker.getRuler().getAnnotations().get(markIndex);
				if (label != null) {
					return label;
				}
			}
		}

		// This is the genomic width covered by the hover. Variant tracks cover four screen pixels
		// and other tracks cover one. For example, scaleX 0.5 gives 2 units, or 8 for a variant
		// track.
		double scale = (seqVariant ? 4 : 1) / cellMouseEvent.getTransform().getScaleX();
		// The range is taken at the hovered x position, with the width above, on the chromosome
		// label currently selected.
		GenomicRange range = dataSource.rangeAround(positionHandler.getSelectedLabel(), cellMouseEvent.getTransformedX(), scale);

		if (seqVariant) {
			return resultsController.getRenderSettings().buildLabel(resultsController.getMenuLabels(),
					range, entireGene);
		}

		if (expression) {
			// A hover exactly on the axis counts as below here, because this test is > 0 while the
			// summing branch below uses >= 0.
			return resultsController.getRenderSettings().buildRangeLabel(range, cellMouseEvent.getTransformedY() > 0);
		}

		// The half of the plot above or below the axis picks which region map is summed over the
		// hovered range.
		double amplitude = SegmentStats.overlapSum(resultsController.getRenderSettings().select(
				cellMouseEvent.getTransformedY() >= 0, allelicRatio).regionsOf(range.getChromosome()), range);
		// On the allelic plot, hovers below the axis also add the total allelic loss regions in
		// the same range.
		if (allelicRatio && cellMouseEvent.getTransformedY() < 0) {
			amplitude += SegmentStats.overlapSum(resultsController.getRenderSettings().totalLoss.regionsOf(
					range.getChromosome()), range);
		}

		// The summed amplitude is shown as a share of all entries. For example, 3 of 12 entries
		// gives 100 * 3 / 12 = 25, shown as "25.0%". A value of 100/3 is shown as "33.33%".
		return percentFormat.format(100 * amplitude / resultsController.getEntries().size()) + '%';
	}

	/**
	 * The index comes from the controller, and the item returned is whatever sits at that index in
	 * aggregateMenu. The controller's indices therefore have to match the menu it built.
	 */
	protected JMenuItem findMenuItem(int code) {
		int index = resultsController.getMenuIndex(code);
		// A menu index of -1 means the code has no item in the aggregate menu.
		if (index != -1)
			return aggregateMenu.getItem(index);
		return null;
	}

	/**
	 * The return value tells whether an item exists for the code, which lets callers try codes in
	 * turn, as buildMenus does.
	 */
	protected boolean setMenuItemSelected(int code, boolean selected) {
		JMenuItem item = findMenuItem(code);
		if (item != null) {
			item.setSelected(selected);
			return true;
		}
		return false;
	}

	/**
	 * Returns the first selected item. JMenu.getItem returns null for separators and other
	 * non-item components, so those are skipped.
	 */
	private static JMenuItem findSelectedMenuItem(JMenu menu) {
		for (int ct = menu.getItemCount(), i = 0; i < ct; i++) {
			JMenuItem item = menu.getItem(i);
			if (item != null && item.isSelected()) {
				return item;
			}
		}
		return null;
	}

	private static JMenuItem findMenuItemByText(JMenu menu, String string) {
		for (int ct = menu.getItemCount(), i = 0; i < ct; i++) {
			JMenuItem item = menu.getItem(i);
			if (item != null && item.getText().equals(string)) {
				return item;
			}
		}
		return null;
	}

	/**
	 * Subclass hooks. The create methods return menus from an earlier build, or null when there
	 * are none, and buildMenus only reads their selections. The populate methods fill the menus
	 * built here.
	 */
	protected abstract JMenu createFactorMenu();
	protected abstract JMenu createAggregateMenu();
	protected abstract PagedMenu createFactorPanel();
	protected abstract void populateSampleMenu(JMenu menu);
	protected abstract void populateAggregateMenu(JMenu menu);
	protected abstract void populateFactorPanel(PagedMenu menu);

	/**
	 * Returning false hides the plot area, leaves the aggregate menu out of View, and drops the
	 * zoom, pan and sort buttons.
	 */
	protected boolean isAggregateEnabled() {
		return true;
	}

	/**
	 * Builds the View and Factors menus, carries over the selections of earlier menus, lets the
	 * subclass fill the new ones, and finally selects a plot.
	 */
	private void buildMenus() {
		Pair.SamePair<JMenu> sampleMenuPair = buildSampleMenu();
		sampleMenu = sampleMenuPair.first;
		// The factor checkboxes live in a paged menu with items 20 pixels high.
		factorPanel = new PagedMenu("Factors");
		factorPanel.setItemHeight(20);
		buildFactorMenu();
		JMenu viewMenu = new JMenu("View");
		// The aggregate menu is built even when it is not shown, because findMenuItem reads it in
		// every case.
		aggregateMenu = resultsController.buildMenu("Aggregate", this);
		if (isAggregateEnabled()) {
			viewMenu.add(aggregateMenu);
		}
		viewMenu.add(sampleMenu);
		// The External Data submenu exists only when some track title is an external data type.
		if (sampleMenuPair.second != null) {
			viewMenu.add(sampleMenuPair.second);
		}
		menuBar.add(viewMenu);
		menuBar.add(factorPanel);
		// These abstract factories are read only for the selections they already hold. That state
		// is copied into the new menus below, before the populate calls run.
		JMenu openedSampleMenu = createAggregateMenu();
		JMenu openedAggCatMenu = createFactorMenu();
		PagedMenu pagedFactorMenu = createFactorPanel();
		int itemCount;
		JMenuItem selectedMenuItem;
		Component[] schMenus = null;
		String selectedType = null;

		// carry over the selections of previously opened menus
		itemCount = 0;
		// A selected entry in the factor menu is matched by exact text against the new sample
		// menu. Only an entry that still exists is reselected.
		if (openedAggCatMenu != null && null != (selectedMenuItem = findSelectedMenuItem(openedAggCatMenu))) {
			JMenuItem menuItem = findMenuItemByText(sampleMenu, selectedMenuItem.getText());
			if (menuItem != null) {
				menuItem.setSelected(true);
				// selectSampleMenuItem clicks the matching radio item, so besides being marked,
				// the matching track is shown.
				selectSampleMenuItem(menuItem.getText());
			}
		}

		if (openedSampleMenu != null && null != (selectedMenuItem = findSelectedMenuItem(openedSampleMenu))) {
			// Only the text of the old aggregate selection is kept, and it is matched against the
			// new aggregate menu below.
			selectedType = selectedMenuItem.getText();
		}

		// itemCount works as a flag. It is 1 only when the earlier aggregate type was found again
		// in the new aggregate menu.
		if (selectedType != null && null != (selectedMenuItem = findMenuItemByText(aggregateMenu, selectedType))) {
			selectedMenuItem.setSelected(true);
			itemCount = 1;
		}

		if (pagedFactorMenu != null) {
			// The popup's components also include the separator and the Edit Colors item, and only
			// checkboxes are carried over.
			schMenus = pagedFactorMenu.getPopupMenu().getComponents();
			for (Component comp : schMenus) {
				if (comp instanceof JCheckBoxMenuItem) {
					JCheckBoxMenuItem jcb = (JCheckBoxMenuItem) comp;
					// Each old checkbox state is copied by exact text onto the item of the same
					// name, and unmatched ones are dropped. The new items share button models with
					// the selection tracker, so this changes the tracker's selection.
					JMenuItem menuItem = findMenuItemByText(factorPanel, jcb.getText());
					if (menuItem != null) {
						menuItem.setSelected(jcb.isSelected());
					}
				}
			}
			// The tracker is refreshed once, after all checkbox states have been copied, so it
			// sees the final selection.
			resultsController.getSelectionTracker().refresh();
		}
		// The populate hooks run after the carry-over, so they see the restored selections.
		populateSampleMenu(sampleMenu);
		populateAggregateMenu(aggregateMenu);
		populateFactorPanel(factorPanel);

		// With no carried-over type, the first menu code that has an item is selected, tried in
		// the order 0, 1, 2. If none exists, nothing is selected.
		if (itemCount != 0) {
			// selectedType is text that was found again in the new aggregate menu, and it is used
			// as the plot label.
			onMutationSelected(selectedType);
		} else {
			if (setMenuItemSelected(0, true)) {
				onMutationSelected("Copy Number");
			} else if (setMenuItemSelected(1, true)) {
				onMutationSelected("Allelic Ratio");
			} else if (setMenuItemSelected(2, true)) {
				onMutationSelected("Seq. Variant Regions");
			}
		}

	}

	/**
	 * Shows the plot named by label and switches the factor aggregates track to match. For the two
	 * variant plots, it first rebuilds that plot's layers from the current menu labels and syncs
	 * the display model's entire-gene flag.
	 */
	@Override
	public void onMutationSelected(String label) {
		// "Mutation" is resolved to the plot that is currently selected.
		if (label.equals("Mutation")) {
			label = plot.getCurrentName();
		}
		boolean entireGene = label.equals("Seq. Variant Entire Gene");
		if (label.equals("Seq. Variant Regions") || label.equals("Seq. Variant Entire Gene")) {
			((entireGene ? variantGenePanel : variantRegionPanel)).buildLayers(resultsController.getMenuLabels());
			// For variant labels the aggregate panel is updated before the refresh, and then again
			// below.
			factorAggregatePanel.setMode(label, resultsController.getMenuLabels());
			plot.revalidateCurrent();
			// The display model changes, and its listeners are notified, only when the entire-gene
			// mode actually flips.
			if (resultsController.getDisplayModel().isEntireGene() != entireGene) {
				resultsController.getDisplayModel().setEntireGene(entireGene);
				resultsController.getDisplayModel().stateChanged(null);
			}
		}
		// With aggregates disabled, no plot panel is switched, but the factor aggregates track
		// still changes mode.
		if (isAggregateEnabled())
			plot.showPanel(label);
		factorAggregatePanel.setMode(label, resultsController.getMenuLabels());
		// Only the track titled Factor Aggregates is repainted.
		for (SeriesView panel : seriesViews) {
			if (FACTOR_AGGREGATES_LABEL.equals(panel.title)) {
				panel.repaintViewport();
			}
		}

	}

	/**
	 * Maps a sample event type to the aggregate menu item and plot that show it. The menu codes
	 * used are 0 for Copy Number, 1 for Allelic Ratio, 2 for Seq. Variant Regions and 3 for Seq.
	 * Variant Entire Gene.
	 */
	public void onSampleTypeChanged(String sampleType) {
		// Nothing happens when the plot already shows this sample type. Types not listed here are
		// also ignored.
		if (!plot.getCurrentName().equals(sampleType)) {
			if ("Seq. Variant".equals(sampleType)) {
				if (!resultsController.getDisplayModel().isEntireGene()) {
					setMenuItemSelected(2, true);
					onMutationSelected("Seq. Variant Regions");
				} else {
					setMenuItemSelected(3, true);
					onMutationSelected("Seq. Variant Entire Gene");
				}
			} else if (CnvStates.getLabel(1).equals(sampleType) || CnvStates.getLabel(-1).equals(sampleType)) {
				setMenuItemSelected(0, true);
				onMutationSelected("Copy Number");
			} else if ("Allelic Loss".equals(sampleType)
					|| "Allelic Imbalance".equals(sampleType) || "LOH".equals(sampleType)) {
				setMenuItemSelected(1, true);
				onMutationSelected("Allelic Ratio");
			}
		}
	}

	@Override
	public JComponent asComponent() {
		return this;
	}
	
	/**
	 * The comparison is exact and case-sensitive against three type names.
	 */
	private boolean isExternalDataType(String sampleType) {
		return sampleType.equals("Expression") || sampleType.equals("miRNA")
				|| sampleType.equals("Methylation");
	}
	
	/**
	 * Returns the Sample menu first and the External Data submenu second; the second is null when
	 * there are no external tracks.
	 */
	private Pair.SamePair<JMenu> buildSampleMenu() {
		JMenu jMenu = new JMenu("Sample");
		JMenu externalData = null;
		List<ButtonModel> models = resultsController.getButtonModels();
		// The button models are created once and stored on the controller. Menus rebuilt later
		// reuse them and keep the radio group and the current selection. On first creation the
		// first panel starts selected.
		if (models == null) {
			ButtonGroup group = new ButtonGroup();
			models = new ArrayList<ButtonModel>();
	
			boolean first = true;
	
			for (SeriesView panel : seriesViews) {
				JMenuItem item = new JRadioButtonMenuItem(panel.title);
				// The action command holds the track title. Rebuilt menus read it back to label
				// their items, and the listener below passes it to setSelectedKey.
				item.getModel().setActionCommand(panel.title);
				item.setSelected(first);
				first = false;
	
				models.add(item.getModel());
				group.add(item);
				// External data types go into a separate submenu, created only when needed. That
				// submenu stays null if there are none, and the caller checks for that.
				if (isExternalDataType(panel.title)) {
					if (externalData == null) {
						externalData = new JMenu("External Data");
					}
					externalData.add(item);
				} else {
					jMenu.add(item);
				}
			}
			
			resultsController.setButtonModels(models);
		} else {
			for (ButtonModel model : models) {
				JMenuItem item = new JRadioButtonMenuItem(model.getActionCommand());
				item.setModel(model);
				if (isExternalDataType(model.getActionCommand())) {
					if (externalData == null) {
						externalData = new JMenu("External Data");
					}
					externalData.add(item);
				} else {
					jMenu.add(item);
				}
			}
		}
	
		// Choosing any sample entry shows the track with that title.
		for (final ButtonModel model : models) {
			model.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					setSelectedKey(model.getActionCommand());
				}
			});
		}
	
		// The options entry is offered only with call mutation data and never in the NA product.
		if (resultsController.hasCallsMutationData() && !ProductInfo.isProductCode("NA")) {
			jMenu.add(new JSeparator());
			jMenu.add(new JMenuItem(new AbstractAction("Seq.Var. Options") {
				@Override
				public void actionPerformed(ActionEvent event) {
					SeqVarSetupDialog dialog = new SeqVarSetupDialog();
					dialog.setVisible(true);
					// When the dialog is not confirmed, both variant tracks are rebuilt from the
					// current menu labels.
					if (!dialog.isConfirmed()) {
						resetVariantSelection();
						repaint();
					}
				}
			}));
		}
	
		return Pair.SamePair.ofSame(jMenu, externalData);
	}

	/**
	 * This only runs when the variant track panels exist, which depends on the same data check
	 * used in initialize.
	 */
	private void resetVariantSelection() {
		if (resultsController.hasCallsMutationData()) {
			variantRegionPanel.buildLayers(resultsController.getMenuLabels());
			variantGenePanel.buildLayers(resultsController.getMenuLabels());
			plot.revalidateCurrent();
		}
	}

	/**
	 * Rebuilds the factor checkboxes from the selection tracker's button models, sorted by name,
	 * and follows them with a separator and an Edit Colors item. It runs from buildMenus and again
	 * from refreshViews on every tracker change.
	 */
	private void buildFactorMenu() {
		factorPanel.clearItems();
		resultsController.getSelectionTracker().getButtons();
		// The case-insensitive TreeMap sorts the factors alphabetically. Commands that differ only
		// in case collapse into one entry, and the last model wins.
		TreeMap<String, ButtonModel> buttonMap = new TreeMap<String, ButtonModel>(String.CASE_INSENSITIVE_ORDER);
		for (ButtonModel model : resultsController.getSelectionTracker().buttons) {
			buttonMap.put(model.getActionCommand(), model);
		}
		for (ButtonModel model : buttonMap.values()) {
			JMenuItem item = new JCheckBoxMenuItem(model.getActionCommand());
			// The item shares the tracker's model, so ticking it changes the tracker's selection
			// directly.
			item.setModel(model);
			factorPanel.addItem(item);
		}
		// These removals let repeated rebuilds end with exactly one separator and one "Edit
		// Colors" item.
		for (Component c : factorPanel.getMenuComponents()) {
			if (c instanceof JPopupMenu.Separator) {
				factorPanel.remove(c);
			} else if (c instanceof JMenuItem && "Edit Colors".equals(((JMenuItem) c).getText())) {
				factorPanel.remove(c);
			}
		}
		factorPanel.addSeparator();
		factorPanel.add(new JMenuItem(new AbstractAction("Edit Colors") {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The dialog is placed relative to cardPanel and works on the tracker's color map.
				ValueColorPanel.showDialog(resultsController.getSelectionTracker().getColorMap(), cardPanel);
			}
		}));
	}
	
	private JButton createRegionQueryButton() {
		JButton dbButton = new JButton(new AbstractAction("Region Query Settings",
				ImageResources.loadImageIcon("region_query_settings.png")) {
			@Override
			public void actionPerformed(ActionEvent e) {
				RegionQuerySettingsDialog dlg = new RegionQuerySettingsDialog((JFrame) getTopLevelAncestor(), false);
				dlg.setVisible(true);
			}
		});
		// The button is icon-only, and the tooltip keeps its name.
		dbButton.setText(null);
		dbButton.setToolTipText("Region Query Settings");
		return dbButton;
	}
	
	protected abstract void onFilterToggled();

	private JButton createFilterButton() {
		// The starting icon shows whether any mutation filter is set at the moment the button is
		// created.
		JButton filterButton = new JButton(new AbstractAction(null, OptionsManager.getInstance().getMutationOptions().hasAnyFilter() ? filterOnIcon
				: filterIcon) {

			@Override
			public void actionPerformed(ActionEvent e) {
				onFilterToggled();
				// After toggling, the icon is updated from the stored option so it shows the new
				// filter state.
				this.putValue(AbstractAction.SMALL_ICON,
						OptionsManager.getInstance().getMutationOptions().hasAnyFilter() ? filterOnIcon : filterIcon);
			}
		});
		filterButton.setToolTipText("Filter");
		return filterButton;
	}

	/**
	 * The compact allelic track, like the allelic plot, needs zygosity data, and the expression
	 * track needs sequence variant data.
	 */
	private void buildViewPanels() {
		buildIndividualPanel();
		buildCompactView(false);
		if (resultsController.isZygosityAvailable()) {
			buildCompactView(true);
		}
		buildProbesPanel();
		buildFactorAggregatePanel();
		buildExternalDataPanels();
		buildCallClassificationPanel();
		if (resultsController.hasSeqVariantData()) {
			buildExpressionPanel();
		}
	}

	private void buildFactorAggregatePanel() {
		SampleGroupModel model = resultsController.getSelectionTracker();
		factorAggregatePanel = new GeneTrack(resultsController, model, LABEL_WIDTH, eventSource);
		// Rows come from the tracker's own list model, not from the controller's sample list model
		// that the other tracks use.
		addSeries(new SeriesView(FACTOR_AGGREGATES_LABEL, model.listModel, rowHeight, factorAggregatePanel));
	}
	
	/**
	 * Turns a click on an aggregate plot into a range and a group, then sorts by them. selectGenes
	 * uses the track label and the controller's menu labels to find the groups at the clicked
	 * range.
	 */
	protected void showSelectionPopup(String selectedTrackLabel, final double midPoint,
			final double positionValue, final GenomicRange positionKey, int x, int y) {
		Set<String> groups = resultsController.getRenderSettings().selectGenes(selectedTrackLabel,	resultsController.getMenuLabels(), positionKey);
		final GenomicRange actualKey;
		// An entire-gene click is resolved to the single region found in the range. Zero or
		// several matches do nothing.
		if (selectedTrackLabel.equals("Seq. Variant Entire Gene")) {
			int chromosome = positionKey.getChromosome();
			RegionList<Integer> selection = resultsController.getRenderSettings().geneVariants.
					regionsOf(chromosome).inRange(positionKey.getStart(), positionKey.getEnd());
			if (selection.size() != 1) {
				return;
			}
			// The clicked range is replaced by the full range of the one gene region found, so the
			// sort covers the whole gene.
			actualKey = selection.get(0).getRange();
		} else {
			actualKey = positionKey;
		}
		// One group sorts immediately and several groups ask the user through a popup. An empty
		// set does nothing.
		if (groups.size() == 1) {
			runSortTask(midPoint, positionValue, actualKey, groups.iterator().next());
		} else if (groups.size() > 1) {
			JPopupMenu selectMenu = new JPopupMenu();
			for (String type : groups) {
				selectMenu.add(new AbstractAction(type) {
					@Override
					public void actionPerformed(ActionEvent e) {
						// The chosen group is read back from the text of the clicked menu item.
						runSortTask(midPoint, positionValue, actualKey, ((JMenuItem) e.getSource()).getText());
					}
				});
			}
			// The popup opens at the click point, relative to the plot.
			selectMenu.show(plot, x, y);
		}
	}
	
	/**
	 * Computes the sort off the event thread. addEntry gets the current plot name, the selected
	 * chromosome label, the click position and whether the click was above the axis, and returns a
	 * Runnable. A ProcessingException is rethrown wrapped in an AppException.
	 */
	protected void runSortTask(final double midPoint, final double positionValue,
			final GenomicRange positionKey, final String selectedCategory) {
		new BackgroundTask<Runnable, Object>(false) {
			@Override
			protected Runnable doWork(ProgressHandler handler) {
				handler.setMessage("Sorting...");
				try {
					return resultsController.addEntry(plot.getCurrentName(), positionHandler.getSelectedLabel(),
							midPoint, positionValue > 0, positionKey, selectedCategory);
				} catch (ProcessingException e) {
					throw new AppException(e);
				}
			}
			@Override
			protected void onFinished(boolean canceled) {
				// The Runnable returned by addEntry runs here, once the background work has
				// finished.
				getResult().run();
			}
		}.execute(false);
	}
	
	/**
	 * Returns the samples whose rows are fully visible in the Individual track, as a subList view
	 * of the controller's entry list.
	 */
	protected List<Sample> getIndividualSamples() {
		for (SeriesView listPanel : seriesViews) {
			if (INDIVIDUAL_LABEL.equals(listPanel.title)) {
				// The point holds the first and last fully visible row indices, both inclusive.
				// For example, x=3 and y=7 returns the 5 samples at indices 3..7.
				Point p = listPanel.getFullyVisibleRange();
				return resultsController.getEntries().subList(p.x, p.y + 1);
			}
		}
		// Reaching here means no "Individual" track was added.
		throw new IllegalStateException();
	}

	private void buildProbesPanel() {
		SampleGroupModel groupModel = resultsController.getSelectionTracker();
		// The track gets the tracker's buttons and color map, and refreshViews later replaces the
		// color map through setColors.
		probesPanel = new ColorScaleTrack(resultsController.getSource(), LABEL_WIDTH, eventSource, groupModel.getButtons(),
				groupModel.getColorMap(), resultsController.getResultsByType());
		SeriesView trackPanel = new SeriesView(PROBES_LABEL, resultsController.getListModel(), rowHeight, probesPanel);
		addSeries(trackPanel);
		// Row clicks go to a RegionClickHandler, as on every per-sample track except factor
		// aggregates and external data.
		trackPanel.list.addMouseListener(new RegionClickHandler(this, trackPanel, resultsController,
				positionHandler, trackPanel.getRenderModel(), dataSource));
		addRepaintListener(trackPanel, groupModel);
	}
	
	private void buildIndividualPanel() {
		SampleGroupModel groupModel = resultsController.getSelectionTracker();
		individualPanel = new AlleleTrackPanel(resultsController.getSource(), resultsController.getSampleDetails(), LABEL_WIDTH, eventSource,
				groupModel.getButtons(), groupModel.getColorMap(), resultsController.isZygosityAvailable());
		SeriesView trackPanel = new SeriesView(INDIVIDUAL_LABEL, resultsController.getListModel(), rowHeight,
				individualPanel);
		addSeries(trackPanel);
		trackPanel.list.addMouseListener(new RegionClickHandler(this, trackPanel, resultsController,
				positionHandler, trackPanel.getRenderModel(), dataSource));
		addRepaintListener(trackPanel, groupModel);
	}
	
	/**
	 * Any change to the group list model repaints this track's list.
	 */
	private void addRepaintListener(final SeriesView trackPanel, SampleGroupModel groupModel) {
		ListDataListener repaintListener = new ListDataListener() {
			
			@Override
			public void intervalAdded(ListDataEvent e) {
				trackPanel.list.repaint();
			}
			
			@Override
			public void intervalRemoved(ListDataEvent e) {
				trackPanel.list.repaint();
			}
			
			@Override
			public void contentsChanged(ListDataEvent e) {
				trackPanel.list.repaint();
			}
		};
		groupModel.listModel.addListDataListener(repaintListener);
	}

	private void buildExternalDataPanels() {
		for (ExternalDataSource data : Project.getCurrent().getExternalSources()) {
			// Sources with no rows get no track.
			if (data.createTableModel().getRowCount() > 0) {
				RatioCellPanel panel = new RatioCellPanel(dataSource, data, LABEL_WIDTH, eventSource);
				addSeries(new SeriesView(data.getTabTitle(), data.getListModel(), rowHeight, panel));
			}
		}
	}
	
	private void buildCallClassificationPanel() {
		List<Sample> samples = resultsController.getEntries();
		RegionCollection<CallInfo> callNotes;
		RegionCollection<CallInfo> zygosityNotes;
		Map<Sample, RegionMap<CallInfo>> callsBySample = new HashMap<Sample, RegionMap<CallInfo>>();
		Map<Sample, RegionMap<CallInfo>> zygositiesBySample = new HashMap<Sample, RegionMap<CallInfo>>();
		for (Sample sample : samples) {
			// A fresh collection for each sample keeps one sample's notes out of another's map.
			callNotes = SegmentStats.newList();
			zygosityNotes = SegmentStats.newList();
			// Every sample gets a call map. Only samples with a zygosity notes file get a zygosity
			// map, so lookups in that map can miss.
			callNotes.addAll(sample.loadRecords("call notes", CallInfo.callInfoCodec));
			if (sample.getTxtFile("zygosity notes").exists()) {
				zygosityNotes.addAll(sample.loadRecords("zygosity notes", CallInfo.callInfoCodec));
				zygositiesBySample.put(sample, new RegionMap<CallInfo>(zygosityNotes.build()));
			}
			callsBySample.put(sample, new RegionMap<CallInfo>(callNotes.build()));
		}
		SampleGroupModel groupModel = resultsController.getSelectionTracker();
		SampleCallTrack classificationPanel = new SampleCallTrack(resultsController.getSource(), LABEL_WIDTH, eventSource,
				groupModel.getButtons(), groupModel.getColorMap(), callsBySample, zygositiesBySample);
		SeriesView trackPanel = new SeriesView(CALL_CLASSIFICATION_LABEL, resultsController.getListModel(),
				rowHeight, classificationPanel);
		addSeries(trackPanel);
		trackPanel.list.addMouseListener(new RegionClickHandler(this, trackPanel, resultsController,
				positionHandler, trackPanel.getRenderModel(), dataSource));
		addRepaintListener(trackPanel, groupModel); 
	}
	
	public void selectSampleMenuItem(String name) {
		// Only direct radio items of the Sample menu are searched, so tracks inside the External
		// Data submenu cannot be picked by name here.
		for (int i = 0; i < sampleMenu.getMenuComponentCount(); ++i) {
			if (sampleMenu.getMenuComponent(i) instanceof JRadioButtonMenuItem) {
				JRadioButtonMenuItem item = (JRadioButtonMenuItem) sampleMenu.getMenuComponent(i);
				// Only the first case-insensitive match is clicked. Its action listener switches
				// the shown track.
				if (item.getText().equalsIgnoreCase(name)) {
					item.doClick();
					return;
				}
			}
		}
	}
	
	public void selectFactorMenuItem(String name) {
		JMenuItem item = null;
		// Every factor checkbox is cleared first. The last case-insensitive match is then clicked,
		// which toggles it on and fires its listeners.
		for (int i = 0; i < factorPanel.getPagedItemCount(); ++i) {
			JMenuItem cItem = factorPanel.getPagedItem(i);
			if (cItem instanceof JCheckBoxMenuItem) {
				cItem.setSelected(false);
				if (cItem.getText().equalsIgnoreCase(name)) {
					item = cItem;
				}
			}
		}
		if (item != null) {
			// The cleared item is toggled on, so exactly that factor ends up selected. With no
			// match, every factor stays cleared.
			item.doClick();
		}
	}

	protected void applyDisplayMode(String category) {
		resultsController.getSelectionTracker().addCategory(category);
	}
	
	/**
	 * Rebuilds the factor checkboxes and pushes the tracker's current color map into the three
	 * tracks kept in fields. The compact, call classification and expression tracks are not
	 * recolored here. The tracker's change listener calls this, so those fields must already be
	 * set.
	 */
	public void refreshViews() {
		buildFactorMenu();
		factorAggregatePanel.setColors(resultsController.getSelectionTracker().getColorMap());
		individualPanel.setColors(resultsController.getSelectionTracker().getColorMap());
		probesPanel.setColors(resultsController.getSelectionTracker().getColorMap());
	}

	/**
	 * Builds both compact tracks. The flag picks the allelic or copy-number title and is passed on
	 * to GenotypeTrack.
	 */
	private void buildCompactView(boolean isAllelicView) {
		SampleGroupModel groupModel = resultsController.getSelectionTracker();
		GenotypeTrack compactPanel = new GenotypeTrack(resultsController.getSource(),
				resultsController.getSampleDetails(), LABEL_WIDTH, eventSource, groupModel.getButtons(), groupModel.getColorMap(), isAllelicView);
		SeriesView trackPanel = new SeriesView(isAllelicView ? COMPACT_ALLELIC_VIEW_LABEL : COMPACT_CN_VIEW_LABEL,
				resultsController.getListModel(), rowHeight, compactPanel);
		addSeries(trackPanel);
		trackPanel.list.addMouseListener(new RegionClickHandler(this, trackPanel, resultsController,
				positionHandler, trackPanel.getRenderModel(), dataSource));
		addRepaintListener(trackPanel, groupModel);
	}
	
	private void buildExpressionPanel() {
		SampleGroupModel groupModel = resultsController.getSelectionTracker();
		LogRatioTrack expressionPanel = new LogRatioTrack(resultsController.getSource(),
				resultsController.getSampleDetails(), LABEL_WIDTH, eventSource, groupModel.buttons);
		SeriesView trackPanel = new SeriesView("Expression Results", resultsController.getListModel(), rowHeight, expressionPanel);
		addSeries(trackPanel);
		trackPanel.list.addMouseListener(new RegionClickHandler(this, trackPanel, resultsController,
				positionHandler, trackPanel.getRenderModel(), dataSource));
		addRepaintListener(trackPanel, groupModel);
	}
	

}
