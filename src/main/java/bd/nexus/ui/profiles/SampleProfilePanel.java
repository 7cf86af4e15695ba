/*
 * Shows copy-number significance as aggregate plots above per-sample rows in a genome view. The
 * constructor stores the scorer and results and builds the factor model. It then calls
 * buildEntries, which initializes the base view and adds one shared region overlay. Next it adds
 * two switchable aggregate panels: a G-score plot and a log q-value plot. After those come the
 * sample, factor-aggregate and external-source rows, then the menus and the toolbar. Sample row
 * order lives in SampleListModel's index array, which computeScores replaces from a background
 * task.
 */
package bd.nexus.ui.profiles;

import genome.valregs.GenomicRange;
import app.framework.license.LicenseManager2;
import app.bratetix.ui.ValueColorPanel;
import nexus.data.Project;
import nexus.data.Sample;
import nexus.data.BuildSource;
import nexus.data.SampleResults;
import nexus.externaldata.ExternalDataSource;
import bd.nexus.significance.GisticScorer;
import bd.nexus.significance.SampleProfile;
import bd.nexus.significance.StepFunction;
import app.nexus.ui.ColorScheme;
import app.nexus.ui.GeneTrack;
import app.nexus.ui.SeriesView;
import app.nexus.ui.RegionSource;
import app.nexus.ui.GenomeViewPanel;
import app.nexus.ui.RatioCellPanel;
import app.nexus.ui.ScalingWrapper;
import app.nexus.ui.SampleGroupModel;
import app.nexus.ui.sampledrilldown.SampleDrillDownTabs;
import bd.nexus.ui.vis.CompositeLayer;
import app.ui.BackgroundTask;
import app.ui.PagedMenu;
import chart.ui.continuous.BoundedRange;
import chart.ui.continuous.ColorOutline;
import chart.ui.continuous.DiagramPanel;
import chart.ui.continuous.LineSegment;
import chart.ui.continuous.CompositeChart;
import chart.ui.continuous.VerticalTickBorder;
import app.ui.continuous.event.TransformedMouseEvent;
import app.ui.BoundedDoubleModel;
import app.ui.ProgressHandler;
import app.util.SortUtil;
import app.util.Numbers;
import app.util.AppException;
import app.util.HtmlUtil;
import app.util.Mapper;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.AbstractListModel;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JToggleButton;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

public abstract class SampleProfilePanel
        extends GenomeViewPanel {
    /**
     * Row height passed to every SeriesView this panel creates.
     */
    private static final int rowHeight = 30;
    /**
     * Serves both as the title of the per-sample row and as the key selected at startup, so the
     * two stay in step.
     */
    private static final String INDIVIDUAL_LABEL = "Individual";
    private static final String factorAggregatesLabel = "Factor Aggregates";

    private PagedMenu factorsMenu;
    protected SampleResults results;
    GisticScorer significanceResult;
    SampleListModel sampleModel;
    protected SampleGroupModel factorModel;

    /**
     * Filled by buildSampleMenu with one radio model per row, in row order.
     */
    protected List<ButtonModel> sampleButtonModels;

    private GeneTrack aggregateModel;

    public SampleProfilePanel(GisticScorer data, SampleResults results,
                              BoundedDoubleModel yRatioMin, BoundedDoubleModel yRatioMax,
                              Set<String> selectedFactors) {
        super(BuildSource.getCurrentInstance());
        this.significanceResult = data;
        this.results = results;

        // The factor model is built here, before buildEntries, because the row renderers and the
        // Factors menu read its buttons, color map and list model.
        factorModel = new SampleGroupModel(dataSource, results.sampleDetails);
        factorModel.setSelection(selectedFactors);

        buildEntries(yRatioMin, yRatioMax);
        // The position reset runs only after every panel and row exists.
        positionHandler.onReset();
    }

    @Override
    protected BoundedRange createZoomBounds() {
        return null;
    }

    /**
     * The query button exists only when the database license check passes; both checks must agree,
     * because queryButton is null otherwise.
     */
    @Override
    protected void setupContent() {
        addToolBarToMenu();

        JToggleButton sortButton = createSortButton();
        JToggleButton horizontalZoomButton = createHorizontalZoomButton();
        JToggleButton verticalZoomButton = createVerticalZoomButton();
        JToggleButton panButton = createPanButton();
        JToggleButton queryButton = null;
        if (LicenseManager2.isDbEnabled()) {
            queryButton = createQueryButton();
            groupButtons(new JToggleButton[]{
                    sortButton,
                    horizontalZoomButton,
                    verticalZoomButton,
                    panButton,
                    queryButton,
            });
        } else {
            groupButtons(new JToggleButton[]{
                    sortButton,
                    horizontalZoomButton,
                    verticalZoomButton,
                    panButton
            });
        }
        // Buttons are added in the order of these calls: zoom and pan first, then sort, query,
        // drill-down, helper and menu toggle.
        addToolButtons(new AbstractButton[]{
                horizontalZoomButton, verticalZoomButton, panButton
        });
        addToolButtons(new AbstractButton[]{
                sortButton,
        });
        if (LicenseManager2.isDbEnabled()) {
            addToolButtons(new AbstractButton[]{
                    queryButton,
            });
        }
        addToolButtons(new AbstractButton[]{
                createDrillDownButton(results)
        });
        addToolButtons(new AbstractButton[]{
                createHelperButton(),
                createToggleMenuButton(),
        });
    }

    /**
     * Builds the G-score panel: amplification above zero and deletion below, scaled by
     * 1/sampleCount. With 50 samples and a peak amplification G-score of 10, scaleAmp is 0.02 × 10
     * = 0.2, and the bounds reach 0.206.
     */
    private DiagramPanel buildCopyNumberChart(BoundedDoubleModel yRatioMin, BoundedDoubleModel yRatioMax, RegionOverlay regionOverlay) {
        ColorOutline colorOutline = new ColorOutline(Color.LIGHT_GRAY);

        final double baseAlpha = 1.0 / significanceResult.samples.size();
        final double scaleAmp = baseAlpha * significanceResult.amplifications.profile.maxValue();
        final double scaleDel = -baseAlpha * significanceResult.deletions.profile.maxValue();
        ColorScheme colors = ColorScheme.defaults();
        // The override reserves 3% headroom above the scaled amplification peak, so the tallest
        // bar does not touch the frame.
        SignificanceStyle ampStyle = new SignificanceStyle(significanceResult.amplifications.profile, colors.gainColor, baseAlpha) {
            @Override
            public Rectangle2D getBounds() {
                return new Rectangle2D.Double(0, 0, 1, scaleAmp * 1.03);
            }
        };
        // scaleDel is negative, so this box starts at 1.03 × scaleDel and has the positive height
        // −1.03 × scaleDel, ending at zero.
        final SignificanceStyle delStyle = new SignificanceStyle(significanceResult.deletions.profile, colors.lossColor, -baseAlpha) {
            @Override
            public Rectangle2D getBounds() {
                return new Rectangle2D.Double(0, scaleDel * 1.03, 1, -scaleDel * 1.03);
            }
        };
        // combine the amplification and deletion layers
        CompositeLayer aggPlot = new CompositeLayer(ampStyle, delStyle);
        // The same composite layer also goes to the overview strip, so it draws the same
        // aggregate.
        overview.addLayer(aggPlot);

        // The layers draw in this order: aggregate bars, the region overlay, a black baseline at y
        // = 0, and a light gray outline.
        CompositeChart heatmapEntry = new CompositeChart(eventSource,
                aggPlot, regionOverlay,
                new LineSegment(0, 0, 1, 0, Color.BLACK), colorOutline);

        DiagramPanel plotPanel = new DiagramPanel(heatmapEntry, false, true);

        setPlotBorder(plotPanel, false);

        // The ±1e-3 floor keeps the vertical range from collapsing to zero height when either
        // profile's maximum is zero.
        plotPanel.getRange().panY(
                Math.min(-1e-3, scaleDel * 1.03),
                Math.max(1e-3, scaleAmp * 1.03));

        plotPanel.setTooltipProvider(new Mapper<TransformedMouseEvent, String>() {
            @Override
            public String apply(TransformedMouseEvent tme) {
                return describeAt(tme, false);
            }
        });

        return plotPanel;
    }

    /**
     * Turns a q-value into −log10(q), bounded to [0, 330]. For example, q = 0.01 gives 2 and q = 1
     * gives 0. q = 0 gives +Infinity, which the bound turns into 330.
     */
    private static double toLogScale(double x) {
        return Numbers.clamp(0.0, -Math.log10(x), 330.0);
    }

    /**
     * Builds the log q-value panel. Amplification bars grow upward and deletion bars are built
     * with a negative scale, with q-values mapped through toLogScale per segment.
     */
    private DiagramPanel buildCopyNumberSeries(RegionOverlay regionOverlay) {
        ColorOutline colorOutline = new ColorOutline(Color.LIGHT_GRAY);

        final double scale = 1.0;
        ColorScheme colors = ColorScheme.defaults();
        AggregateSeries ampPlot = new AggregateSeries(
                significanceResult.amplifications, colors.gainColor, scale, true);
        AggregateSeries delPlot = new AggregateSeries(
                significanceResult.deletions, colors.lossColor, -scale, false);
        CompositeLayer aggPlot = new CompositeLayer(ampPlot, delPlot);
        overview.addLayer(aggPlot);

        CompositeChart heatmapEntry = new CompositeChart(eventSource,
                aggPlot, regionOverlay,
                new LineSegment(0, 0, 1, 0, Color.BLACK), colorOutline);

        DiagramPanel plotPanel = new DiagramPanel(heatmapEntry, false, true);

        // regenerates y axis of border.
        setupAxisBorder(plotPanel, false);

        plotPanel.setTooltipProvider(new Mapper<TransformedMouseEvent, String>() {
            @Override
            public String apply(TransformedMouseEvent tme) {
                return describeAt(tme, false);
            }
        });
        return plotPanel;
    }

    /**
     * The plot's range is registered with the overview before the axis is attached. The left inset
     * of 100 matches the 100-pixel label column used by describeAt and the row mouse handlers.
     */
    private void setupAxisBorder(DiagramPanel plotPanel, boolean useDisplayLabel) {
        overview.addSeries(plot.getRange());

        // axis values are -log10 q-values; labels show the q-value itself
        final VerticalTickBorder axisBorder = new VerticalTickBorder(plotPanel.getRange(),
                new Insets(0, 100, 0, 0), 25.0, false, useDisplayLabel) {
            @Override
            protected String tickLabel(double value) {
                // Math.abs lets deletion ticks below zero show a q-value too. A tick at −3 gives
                // 10^−3, printed as "1.0e-03".
                return String.format("%.1e", Math.pow(10.0, -Math.abs(value)));
            }
        };
        axisBorder.setDrawFrame(false);
        plotPanel.setBorder(axisBorder);
    }

    private void buildEntries(BoundedDoubleModel yRatioMin, BoundedDoubleModel yRatioMax) {
        // Runs before anything touches the inherited overview, plot and menu bar.
        super.initialize();

        // One overlay instance is shared by the overview and both aggregate panels.
        RegionOverlay regionOverlay = new RegionOverlay(BuildSource.getCurrentInstance(), significanceResult, yRatioMin, yRatioMax);
        overview.addLayer(regionOverlay);

        // The plot series must be added before addMenus runs, because buildAggregateMenu builds
        // its radio items from plot.getNames().
        plot.addPanel("Copy Number",
                buildCopyNumberChart(yRatioMin, yRatioMax, regionOverlay)
        );
        plot.addPanel("Q-Bounds",
                buildCopyNumberSeries(regionOverlay)
        );

        // The model must exist before addEntries, because addIndividualEntry hands it to the
        // sample row.
        this.sampleModel = new SampleListModel();
        addEntries();
        addMenus();
        // Selection happens after the menus exist, so the Sample menu and the visible row start
        // out on the per-sample row.
        setSelectedKey(INDIVIDUAL_LABEL);
        menuBar.add(createRangePanel());
    }

    /**
     * Builds the tooltip for the aggregate plots. Points left of x = 100 are in the label column.
     * Otherwise the range is one screen pixel wide in genome units: at 0.001 pixels per base,
     * extent is 1/0.001 = 1000 bases. The method returns a G-score and q-value only when one step
     * interval covers that whole pixel. It returns null, so no tooltip, when the pixel straddles a
     * breakpoint or the chromosome has no segment.
     */
    protected String describeAt(TransformedMouseEvent e, boolean selected) {
        if(e.getScreenPoint().getX() < 100.0) {
            return "Aggregate";
        }

        double extent = 1.0 / e.getTransform().getScaleX();
        GenomicRange range = positionAt(e.getTransformedX());
        range = new GenomicRange(range.getChromosome(), range.getStart(), range.getStart() + extent);

        StepFunction func;
        GisticScorer.QValueMap qValueMap;

        // y = 0 counts as the amplification side.
        boolean isAmp = e.getTransformedY() >= 0.0;
        if(isAmp) {
            func = significanceResult.amplifications.profile.getSegment(range.getChromosome());
            qValueMap = significanceResult.amplifications.qValues;
        } else {
            func = significanceResult.deletions.profile.getSegment(range.getChromosome());
            qValueMap = significanceResult.deletions.qValues;
        }
        if(func != null) {
            for(int i=0;i < func.getCount();i++) {
                int start = func.getBreakpoint(i);
                int end = func.getNextBreakpoint(i);
                // The end check is strict, so an interval ending exactly at the pixel's end does
                // not match.
                if(start <= range.getStart() && end > range.getEnd()) {
                    // This is the interval.
                    double score = func.getValue(i);
                    String msg = "G-Score: " + String.format("%.3f", score) + "<br>" +
                            "Q-Value: " + String.format("%.3e", qValueMap.qValueAt(score));
                    return HtmlUtil.wrapHtml(msg);
                }
            }
        }
        return null;
    }

    /**
     * Menus come first, then the toolbar, so View and Factors appear ahead of the tool buttons.
     */
    private void addMenus() {
        addFactorsMenu();

        setupContent();
    }

    /**
     * buildSampleMenu reads seriesViews, so addEntries must have run before this. The Factors menu
     * is filled from the factor model's button models.
     */
    private void addFactorsMenu() {
        factorsMenu = new PagedMenu("Factors");
        factorsMenu.setItemWidth(20);
        addFactorEntries();

        JMenu viewMenu = new JMenu("View");
        viewMenu.add(buildAggregateMenu());
        viewMenu.add(buildSampleMenu());

        menuBar.add(viewMenu);
        menuBar.add(factorsMenu);
    }

    /**
     * Rows are added in this order, which is also the order of the Sample menu; its first item is
     * the per-sample row.
     */
    private void addEntries() {
        addIndividualEntry();
        addAggregateEntry();
        addSampleEntries();

    }

    /**
     * Each cell draws one sample's profile, looked up by Sample in the significance map. Factor
     * buttons and colors are passed in, and the first 100 pixels are the label column.
     */
    private void addIndividualEntry() {
        ScoreProfileView cellRenderer = new ScoreProfileView(buildSignificanceMap(), 100,
                eventSource, factorModel.getButtons(), factorModel.getColorMap());
        SeriesView cellPanel = new SeriesView(INDIVIDUAL_LABEL, sampleModel,
                rowHeight, cellRenderer);
        addSeries(cellPanel);
        attachListeners(cellPanel);

        // Repaint the cells when the factor selection changes.
        bindRepaintOnChange(cellPanel, factorModel);
    }
    /**
     * JList.locationToIndex returns the nearest row, or −1 only when the list is empty. A click
     * below the last row therefore still maps to the last sample. Only the 100-pixel label column
     * shows the hand cursor or opens the drill-down.
     */
    private void attachListeners(final SeriesView cellPanel) {
        cellPanel.list.addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseMoved(MouseEvent e) {
                int index = cellPanel.list.locationToIndex(e.getPoint());
                if(index >= 0 && e.getX() < 100) {
                    cellPanel.list.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                } else {
                    cellPanel.list.setCursor(Cursor.getDefaultCursor());
                }
            }
        });
        cellPanel.list.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                int index = cellPanel.list.locationToIndex(e.getPoint());
                if(index >= 0) {
                    Sample sample = (Sample)sampleModel.getElementAt(index);
                    if(e.getX() < 100) {
                        try {
                            // The drill-down gets a new Sample built from the clicked sample's
                            // descriptor directory, info and reference. An IOException here is
                            // rethrown unchecked as AppException.
                            SampleDrillDownTabs.show((Window)getTopLevelAncestor(), dataSource,
                                    new Sample(sample.getDescriptorFile().getParentFile(),
                                            sample.buildSampleInfo(), sample.getReference()));
                        } catch (IOException e1) {
                            throw new AppException(e1);
                        }
                    }
                }
            }

            @Override
            public void mouseExited(MouseEvent e) {
                cellPanel.list.setCursor(Cursor.getDefaultCursor());
            }
        });
    }

    /**
     * This row's list is the factor model's list model, so it has one row per factor entry. Its
     * contents follow factor selection changes.
     */
    private void addAggregateEntry() {
        aggregateModel = new GeneTrack(dataSource, factorModel,
                100, eventSource, false, false);

        addSeries(new SeriesView(factorAggregatesLabel, factorModel.listModel, rowHeight,
                aggregateModel));

    }

    /**
     * Sources whose list model is empty are skipped. Each remaining source gets its own row titled
     * with its tab title.
     */
    private void addSampleEntries() {
        for(ExternalDataSource source : Project.getCurrent().getExternalSources()) {
            if(source.getListModel().getSize() <= 0) continue;

            RatioCellPanel cellPanel = new RatioCellPanel(dataSource,
                    source, 100, eventSource);
            addSeries(new SeriesView(source.getTabTitle(),
                    source.getListModel(), rowHeight, cellPanel));
        }
    }

    /**
     * All three list events repaint the whole list; the event's interval is not used.
     */
    private void bindRepaintOnChange(final SeriesView cellPanel,
                                     SampleGroupModel source) {
        ListDataListener l = new ListDataListener() {
            @Override
            public void intervalAdded(ListDataEvent e) {
                cellPanel.list.repaint();
            }

            @Override
            public void intervalRemoved(ListDataEvent e) {
                cellPanel.list.repaint();
            }

            @Override
            public void contentsChanged(ListDataEvent e) {
                cellPanel.list.repaint();

            }
        };
        source.listModel.addListDataListener(l);
    }

    /**
     * Keyed by each sample's source. If two entries share a source, HashMap.put keeps the later
     * profile.
     */
    private Map<Sample, SampleProfile> buildSignificanceMap() {
        Map<Sample, SampleProfile> map = new HashMap<>();
        for(GisticScorer.SampleData sp : significanceResult.samples) {
            map.put(sp.source, sp.segments);
        }
        return map;
    }

    /**
     * Each sample's key is read from its gains and losses step functions, using start to pick the
     * segment and end to find the step. A non-zero gain is stored negated; a loss is used only
     * when the gain is zero. A sample with gain 0.8 scores −0.8 and one with loss 0.5 scores 0.5,
     * so gains and losses sort to opposite ends. descending flips every sign, and the argsort
     * indices then reorder the rows.
     */
    protected void computeScores(int start, int end, boolean descending) {
        BackgroundTask<int[], Object> task = new BackgroundTask<int[], Object>(this, false) {
            @Override
            protected int[] doWork(ProgressHandler handler) {
                double scores[] = new double[significanceResult.samples.size()];
                for(int i=0;i < scores.length;i++) {
                    GisticScorer.SampleData data = significanceResult.samples.get(i);

                    StepFunction gains = data.gains.getSegment(start);
                    StepFunction losses = data.losses.getSegment(start);
                    double a = 0;
                    int gIndex = gains.findIndex(end);
                    // The bounds check skips positions outside the step function, leaving a at 0.
                    if(gIndex >= 0 && gIndex < gains.getCount()) {
                        a = -gains.getValue(gIndex);
                    }
                    if(a == 0) {
                        int lIndex = losses.findIndex(end);
                        if(lIndex >= 0 && lIndex < losses.getCount()) {
                            a = losses.getValue(lIndex);
                        }
                    }
                    scores[i] = descending ? a : -a;
                }
                return SortUtil.argsort(scores);
            }

            @Override
            protected void onFinished(boolean cancel) {
                // Runs after the worker finishes. setIndices fires a contents change so the sample
                // rows redraw in the new order.
                sampleModel.setIndices(getResult());
            }
        };
        task.execute(false);
    }

    /**
     * Holds a permutation over the scorer's samples; row i shows samples[indices[i]]. The size is
     * always the full sample count, and the array is expected to have that many entries.
     */
    private class SampleListModel extends AbstractListModel {
        private int[] indices;

        @Override
        public int getSize() {
            return significanceResult.samples.size();
        }

        public void setIndices(int[] indices) {
            this.indices = indices;
            fireContentsChanged(this, 0, indices.length);
        }

        @Override
        public Object getElementAt(int index) {
            // With no sort applied yet, indices is built lazily as the identity order 0, 1, 2, ….
            if(indices == null) {
                indices = new int[significanceResult.samples.size()];
                for(int i=0;i < indices.length;i++) {
                    indices[i] = i;
                }
            }
            return significanceResult.samples.get(indices[index]).source;
        }
    }

    /**
     * Adds one radio item per aggregate panel name, with the first one selected. The selected
     * panel is shown right away, so the initial display matches the menu.
     */
    private JMenu buildAggregateMenu() {
        JMenu aggregateMenu = new JMenu("Aggregate");

        final ButtonGroup buttonGroup = new ButtonGroup();
        boolean selected = true;
        List<ButtonModel> models = new ArrayList<>();
        for(String key : plot.getNames()){
            JRadioButtonMenuItem item = new JRadioButtonMenuItem(key);
            item.getModel().setActionCommand(key);
            item.setSelected(selected);
            selected = false;
            models.add(item.getModel());
            buttonGroup.add(item);
            aggregateMenu.add(item);
        }
        for(final ButtonModel model : models) {
            if(model.isSelected()) {
                plot.showPanel(model.getActionCommand());
            }
            model.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    plot.showPanel(model.getActionCommand());
                    // the shown panel takes the range the overview is showing
                    setViewRange(overview.getStart(), overview.getEnd());
                }
            });
        }
        return aggregateMenu;
    }

    /**
     * Adds one radio item per row title, with the first one selected. Choosing an item selects
     * that row by its title, so titles must be unique.
     */
    private JMenu buildSampleMenu() {
        JMenu sampleMenu = new JMenu("Sample");
        final ButtonGroup buttonGroup = new ButtonGroup();
        sampleButtonModels = new ArrayList<>();
        boolean selected = true;
        for(SeriesView entry : seriesViews) {
            JRadioButtonMenuItem item = new JRadioButtonMenuItem(entry.title);
            item.getModel().setActionCommand(entry.title);
            item.setSelected(selected);
            selected = false;
            sampleButtonModels.add(item.getModel());
            buttonGroup.add(item);
            sampleMenu.add(item);
        }
        for(final ButtonModel model : sampleButtonModels) {
            model.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    setSelectedKey(model.getActionCommand());
                }
            });
        }
        return sampleMenu;
    }

    /**
     * Each checkbox takes over the factor model's own ButtonModel, so ticking a menu item changes
     * the factor selection directly. The list is cleared first so it can be rebuilt without
     * duplicates.
     */
    private void addFactorEntries() {
        factorsMenu.clearItems();

        for (ButtonModel item : factorModel.buttons) {
            JCheckBoxMenuItem checkBoxMenuItem = new JCheckBoxMenuItem(item
                    .getActionCommand());
            checkBoxMenuItem.setModel(item);
            factorsMenu.addItem(checkBoxMenuItem);
        }

        factorsMenu.addSeparator();
        // The dialog edits the factor model's color map in place, with cardPanel as its parent.
        factorsMenu.add(new JMenuItem(new AbstractAction("Edit Colors") {
            @Override
            public void actionPerformed(ActionEvent e) {
                ValueColorPanel.showDialog(factorModel.getColorMap(),
                        cardPanel);
            }
        }));
    }

    /**
     * Draws one GISTIC result as bars of −log10 q, upward for amplifications and downward for
     * deletions.
     */
    private static class AggregateSeries
            extends SegmentBarTrack {
        private GisticScorer.GisticResult result;
        private boolean upward;

        public AggregateSeries(GisticScorer.GisticResult result,
                               Color lineColor,
                               double alpha,
                               boolean upward) {
            super(lineColor, lineColor, alpha);
            this.result = result;
            this.upward = upward;
        }

        @Override
        protected RegionSource getRegions(int n) {
            // Wraps the chromosome's G-score steps so each value is drawn as −log10 of its
            // q-value. A score whose q-value is 1e-4 draws with height 4.
            return new ScalingWrapper(result.profile.getSegment(n)) {
                @Override
                protected double transform(double value) {
                    return toLogScale(value);
                }
            };
        }

        /**
         * The call is qualified with SampleProfilePanel because this method has the same name and
         * hides the outer static one. It first maps a G-score to its q-value.
         */
        private double toLogScale(double value) {
            return SampleProfilePanel.toLogScale(result.qValues.qValueAt(value));
        }

        /**
         * Converts the profile's highest G-score through the q-value map to log scale.
         */
        public double peakQValue() {
            return toLogScale(result.profile.maxValue());
        }

        /**
         * Adds 3% headroom. A downward box starts at −1.03 × peak and has a positive height, so it
         * ends at zero.
         */
        @Override
        public Rectangle2D getBounds() {
            double offsetValue = 1.03 * peakQValue();
            if(upward) {
                return new Rectangle2D.Double(0, 0, 1, offsetValue);
            } else {
                return new Rectangle2D.Double(0, -offsetValue, 1, offsetValue);
            }
        }
    }
}
