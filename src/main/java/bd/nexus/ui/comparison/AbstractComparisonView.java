/*
 * A genome view that compares two sample groups region by region, driven by a shared
 * ComparisonSelector and two slider models. The constructor stores these, then initialize builds
 * one comparison chart, adds series rows for factor aggregates and external sources, and builds
 * the View menu and toolbar. Selector change events switch the shown panel and repaint the
 * aggregate row. Tooltips give the largest up and down frequency differences under the cursor,
 * where a frequency is a region's count divided by its group's size. resetOptions adds a
 * "Significant" track whose renderer reads the same sliders.
 */
package bd.nexus.ui.comparison;

import genome.valregs.GenomicRange;
import genome.valregs.Region;
import genome.model.RegionList;
import app.framework.license.LicenseManager2;
import nexus.data.Project;
import nexus.data.SampleResults;
import nexus.externaldata.ExternalDataSource;
import app.nexus.ui.GenomeViewPanel;
import app.nexus.ui.RatioCellPanel;
import app.nexus.ui.SeriesView;
import app.ui.BoundedDoubleModel;
import chart.ui.continuous.ColorOutline;
import chart.ui.continuous.CompositeChart;
import chart.ui.continuous.DiagramPanel;
import chart.ui.continuous.LineSegment;
import app.ui.continuous.event.TransformedMouseEvent;
import app.util.Function;
import app.util.Pairs;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.DefaultListModel;
import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JToggleButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public abstract class AbstractComparisonView extends GenomeViewPanel {

    private ComparisonSelector dataModel;
    private BoundedDoubleModel pValueSlider;
    private BoundedDoubleModel differenceSlider;
    private JMenu viewMenu;
    private DecimalFormat percentFormat = new DecimalFormat("##0.0#");
    private static final int SERIES_HEIGHT = 30;

    public AbstractComparisonView(ComparisonSelector dataModel, BoundedDoubleModel pValueSlider, BoundedDoubleModel differenceSlider) {
        super(dataModel.getSelectedProfile().options);
        this.dataModel = dataModel;
        this.pValueSlider = pValueSlider;
        this.differenceSlider = differenceSlider;
        // initialize reads dataModel, so it must run after the fields are set; the position is
        // reset only once the panels exist.
        initialize();
        positionHandler.onReset();
    }

    @Override
    protected void resetOptions() {
        // The renderer listens to the same slider models, so moving either slider redraws this
        // track without any code here.
        display.addTrack("Significant",
                new SignificantRegionRenderer(dataModel, pValueSlider, differenceSlider), 0.0, 1.0, 15, null, null);
        super.resetOptions();
    }

    @Override
    protected void initialize() {
        super.initialize();

        ColorOutline outline = new ColorOutline(Color.LIGHT_GRAY);
        ComparisonTrack comparisonTrack = new ComparisonTrack(dataModel);
        // The same ComparisonTrack is both kept in plots and drawn by the composite chart, with a
        // black line at y = 0 and a light gray outline.
        plots.add(comparisonTrack);
        CompositeChart diagram = new CompositeChart(eventSource, comparisonTrack,
                new LineSegment(0, 0, 1, 0, Color.BLACK), outline);
        DiagramPanel panel = new DiagramPanel(diagram, false, true);
        setPlotBorder(panel);

        // One DiagramPanel is registered under all three keys, so plot.showPanel with any of these
        // keys shows this same chart.
        plot.addPanel("Allelic Ratio", panel);
        plot.addPanel("Seq. Variant Regions", panel);
        plot.addPanel("Copy Number", panel);

        dataModel.addListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                plot.showPanel(dataModel.getSelectedKey());
            }
        });

        panel.getRange().panY(-1.08, 1.08);

        panel.setTooltipProvider(new Function<TransformedMouseEvent, String>() {
            @Override
            public String apply(TransformedMouseEvent event) {
                return tooltipText(event);
            }
        });

        // Series rows must be added before buildViewMenu, because createComparisonMenu makes one
        // item per entry in seriesViews; in the other order the Comparison menu would be empty.
        addFilterControls();

        buildViewMenu();

        setupContent();

        menuBar.add(createRangePanel());
    }

    protected void buildViewMenu() {
        JMenu view = new JMenu("View");
        view.add(createAggregateMenu());
        viewMenu = createComparisonMenu();
        view.add(viewMenu);
        menuBar.add(view);
    }

    private JMenu createAggregateMenu() {
        JMenu menu = new JMenu("Aggregate");
        for (JRadioButtonMenuItem i : dataModel.createMenuItems()) {
            menu.add(i);
        }
        return menu;
    }

    private JMenu createComparisonMenu() {
        JMenu menu = new JMenu("Comparison");
        ButtonGroup group = new ButtonGroup();
        List<ButtonModel> buttonModels = new ArrayList<ButtonModel>();
        boolean isFirst = true;
        // Each series view gets one radio item titled and commanded by its title, and the first is
        // preselected; the ButtonGroup keeps one selected.
        for (final SeriesView histogram : seriesViews) {
            JRadioButtonMenuItem item = new JRadioButtonMenuItem(histogram.title);
            final ButtonModel model = item.getModel();
            model.setActionCommand(histogram.title);
            item.setSelected(isFirst);
            isFirst = false;
            buttonModels.add(model);
            group.add(item);
            menu.add(item);
        }
        // Each item's action passes its title to setSelectedKey.
        for (final ButtonModel model : buttonModels) {
            model.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    setSelectedKey(model.getActionCommand());
                }
            });
        }
        return menu;
    }

    protected String tooltipText(TransformedMouseEvent event) {
        // Points less than 100 screen pixels from the left edge get the fixed text "Aggregate"
        // instead of a frequency readout.
        if (event.getScreenPoint().getX() < 100) {
            return "Aggregate";
        }

        GenomicRange region = positionAt(event.getTransformedX());
        // binSize is the genomic width of one screen pixel: with scaleX 0.001 pixels per base it
        // is 1000 bases, so regionEx spans from the cursor position to 1000 bases past it.
        double binSize = 1.0 / plot.getRange().getScaleX();
        GenomicRange regionEx = new GenomicRange(region.getChromosome(),
                region.getStart(),
                region.getStart() + binSize);

        // If a result is missing its value stays empty, so the tooltip then shows "up: %" or
        // "down: %".
        String freq1 = "";
        String freq2 = "";
        if (dataModel.getSelectedComparison().getResult1() != null) {
            Pairs.SamePair rankings = dataModel.getSelectedComparison().getResult1().getComparison(region.getChromosomeName());
            // Result1 is reported as "up" and result2 as "down", both as percentages of signed
            // differences.
            double f = 100 * maxFrequencyDifference((RegionList) rankings.first, settings().size1, (RegionList) rankings.second, settings().size2, regionEx);
            freq1 = percentFormat.format(f);
        }

        if (dataModel.getSelectedComparison().getResult2() != null) {
            Pairs.SamePair rankings = dataModel.getSelectedComparison().getResult2().getComparison(region.getChromosomeName());
            double f = 100 * maxFrequencyDifference((RegionList) rankings.first, settings().size1, (RegionList) rankings.second, settings().size2, regionEx);
            freq2 = percentFormat.format(f);
        }

        return "<html>up: " + freq1 + "%<br>down: " + freq2 + "%<br>" + formatLabel(event.getTransformedX()) + "</html>";
    }

    /** Signed frequency difference of largest magnitude among the regions overlapping the range. */
    private static double maxFrequencyDifference(RegionList<Integer> o1,
            double total1,
            RegionList<Integer> o2,
            double total2, GenomicRange range) {
        // Counts in o1 and o2 are read by the same index i, so both lists must hold the same
        // regions in the same order; only o1's locations are tested for overlap. Example:
        // overlapping regions giving 6/10 − 1/20 = 0.55 and 2/10 − 18/20 = −0.7 return −0.7, since
        // its magnitude is larger; on equal magnitudes the earlier region is kept, and with no
        // overlap the result is 0.
        double maxDiff = 0;
        for (int i = 0; i < o1.size(); ++i) {
            Region r1 = o1.get(i);
            if (r1.getLocation().overlaps(range)) {
                double f1 = o1.get(i).getValue().doubleValue() / total1;
                double f2 = o2.get(i).getValue().doubleValue() / total2;
                double diff = f1 - f2;
                if (Math.abs(diff) > Math.abs(maxDiff)) {
                    maxDiff = diff;
                }
            }
        }
        return maxDiff;
    }

    @Override
    protected void setupContent() {
        addToolBarToMenu();

        JToggleButton zoomH = createHorizontalZoomButton();
        JToggleButton zoomV = createVerticalZoomButton();
        JToggleButton panButton = createPanButton();
        JToggleButton queryButton = null;

        // The query button exists only when the database feature is enabled; it is then grouped
        // with the zoom and pan buttons and added after them.
        if (LicenseManager2.isDbEnabled()) {
            queryButton = createQueryButton();
            groupButtons(new JToggleButton[]{zoomH, zoomV, panButton, queryButton});
        } else {
            groupButtons(new JToggleButton[]{zoomH, zoomV, panButton});
        }

        addToolButtons(new AbstractButton[]{zoomH, zoomV, panButton});

        if (LicenseManager2.isDbEnabled()) {
            addToolButtons(new AbstractButton[]{queryButton});
        }
        // The null is cast to SampleResults so the call picks that overload of
        // createDrillDownButton.
        addToolButtons(new AbstractButton[]{
            createDrillDownButton((SampleResults) null)});
        addToolButtons(new AbstractButton[]{
            createHelperButton(), createToggleMenuButton()});
    }

    /**
     * Reads the selector's current profile on every call, so callers always see the latest
     * selection rather than a stored copy.
     */
    private ProfileComparison settings() {
        return dataModel.getSelectedProfile();
    }

    private void addFilterControls() {
        addFactorAggregates();
        addExternalSources();
    }

    private void addFactorAggregates() {
        ComparisonChart panel = new ComparisonChart(settings().options,
                dataModel, 100, eventSource, null, null);

        // Two rows, labelled with the left and right sides of the selected profile's source.
        final DefaultListModel model = new DefaultListModel();
        model.addElement(settings().getSource().getLeftLabel());
        model.addElement(settings().getSource().getRightLabel());

        final SeriesView histogram = new SeriesView("Factor Aggregates", model, SERIES_HEIGHT, panel);
        addSeries(histogram);

        dataModel.addListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                histogram.repaintViewport();
            }
        });

    }

    private void addExternalSources() {
        // Sources whose list model is empty get no series row.
        for (ExternalDataSource source : Project.getCurrent().getExternalSources()) {
            if (source.getListModel().getSize() > 0) {
                RatioCellPanel panel = new RatioCellPanel(dataSource, source, 100, eventSource);
                addSeries(new SeriesView(source.getTabTitle(), source.getListModel(), SERIES_HEIGHT, panel));
            }
        }
    }

    /**
     * Searches viewMenu, the Comparison menu built from series titles, comparing
     * case-insensitively; the first match is clicked, and with no match nothing happens.
     */
    public void selectAggregate(String aggregateName) {
        for (int i = 0; i < viewMenu.getMenuComponentCount(); ++i) {
            if (viewMenu.getMenuComponent(i) instanceof JRadioButtonMenuItem) {
                JRadioButtonMenuItem item = (JRadioButtonMenuItem) viewMenu.getMenuComponent(i);
                if (item.getText().equalsIgnoreCase(aggregateName)) {
                    item.doClick();
                    return;
                }
            }
        }
    }

    /**
     * Matches against fresh items from the selector, case-sensitively, and clicks the first match;
     * aggregateName must be non-null. The position is set whether or not any item matched.
     */
    public void navigateTo(GenomicRange location, String aggregateName) {
        for (JRadioButtonMenuItem item : dataModel.createMenuItems()) {
            if (aggregateName.equals(item.getText())) {
                item.doClick();
                break;
            }
        }
        positionHandler.setPosition(location);
    }
}
