/*
 * A Swing panel that shows genomic data as several stacked views that share one horizontal
 * position: an overview strip, a main plot, a track display, and per-series viewports switched as
 * cards. The constructor builds the component grid. Subclasses then call initialize(), which gets
 * a PositionHandler from createPositionHandler() and wires the tool controller, the scroll bar and
 * the height slider. The handler decides whether x positions are local to the selected chromosome
 * or run across the whole genome. Factory methods wrap zoom, pan, sort, mark and query tools in
 * ToolController actions and expose them as toolbar buttons. updateAll pushes a chromosome label,
 * or null, to every view.
 */
package app.nexus.ui;

import genome.valregs.GenomicRange;
import genome.model.ChromosomeInfo;
import app.bratetix.ui.SavePlotButton;
import nexus.data.BuildSource;
import nexus.data.SampleResults;
import bd.nexus.ui.options.ResultsViewOptions;
import nexus.ui.options.OptionsManager;
import bd.nexus.ui.vis.Track;
import app.ui.ImagePrinter;
import app.ui.ImageResources;
import chart.ui.continuous.BoundedRange;
import chart.ui.continuous.CardPanel;
import chart.ui.continuous.DiagramPanel;
import chart.ui.continuous.VerticalAxisBorder;
import chart.ui.continuous.RangeSeries;
import chart.ui.continuous.ScaledRangeModel;
import chart.ui.continuous.TickBorder;
import app.ui.continuous.event.ContinuousEvent;
import app.ui.continuous.event.ContinuousEventListener;
import app.ui.continuous.event.TransformedMouseEvent;
import app.ui.continuous.tool.NullTool;
import app.ui.continuous.tool.PanTool;
import app.ui.continuous.tool.ToolController;
import app.ui.continuous.tool.ToolController.ToolAction;
import app.ui.continuous.tool.ZoomTool;
import app.util.AppException;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jdesktop.layout.GroupLayout;

/**
 * Subclasses supply setupContent() and createPositionHandler(), and must call initialize() only
 * after construction, because initialize uses the slider, scroll bar and selector that buildLayout
 * creates.
 */
public abstract class GenomeViewPanel extends JPanel {
    /**
     * Left inset in pixels, shared by the overview, plot, axis border and track display so their
     * data areas start at the same x.
     */
    public static final int LABEL_WIDTH = 100;
    /**
     * Main plot; its range (getRange) is the shared horizontal range that setViewRange, the pan
     * tool and the position handlers move.
     */
    protected CardPanel plot;
    protected LookupRangePanel overview;
    protected GenomeTrackPanel display;
    protected BuildSource dataSource;
    protected List<Track> plots;
    protected List<SeriesView> seriesViews;
    protected ToolController toolRegistry;
    protected PositionHandler positionHandler;
    /**
     * Track whose events trigger a viewport repaint of every series registered through addSeries.
     */
    protected Track eventSource;
    protected JMenuBar menuBar;
    protected JToolBar toolBar;
    /**
     * Title of the series the slider controls; null makes slider changes apply to every series.
     */
    protected String selectedKey;
    protected MarkTool toolActions;
    /**
     * Used as the file name when the plot is saved; starts empty.
     */
    private String currentLabel;

    public GenomeViewPanel(BuildSource dataSource) {
        // Uses a fresh MarkSet when the caller supplies no callback.
        this(dataSource, new MarkSet());
    }

    public GenomeViewPanel(BuildSource dataSource, MarkSet callback) {
        plot = new CardPanel(new Insets(0, LABEL_WIDTH, 20, 0), true, false);
        plots = new ArrayList<Track>();
        seriesViews = new ArrayList<SeriesView>();
        menuBar = new JMenuBar();
        toolBar = new JToolBar();

        this.dataSource = dataSource;
        toolActions = new MarkTool(callback);
        // The overview gets the same insets as the plot, so its x axis lines up with the plot.
        overview = new LookupRangePanel(this.dataSource, new Insets(0, LABEL_WIDTH, 20, 0), this);
        eventSource = new ChromosomeTrack(this.dataSource, callback, false);
        display = new GenomeTrackPanel(this.dataSource, LABEL_WIDTH, 0, eventSource);
		// Creates cardPanel, scrollBar, itemSelector, detailCards, slider and bottomPanel;
		// initialize and addSeries depend on these fields being set.
		buildLayout();
        display.setCallback(callback);

        plot.setBackground(Color.WHITE);
        setBackground(Color.WHITE);
        currentLabel = "";
    }

    public void setCurrentLabel(String name){
        this.currentLabel = name;
    }

    /**
     * Uses the default of true for the flag passed to VerticalAxisBorder.
     */
    protected void setPlotBorder(DiagramPanel deletionPanel) {
        setPlotBorder(deletionPanel, true);
    }
    protected void setPlotBorder(DiagramPanel deletionPanel, boolean charts) {
        // Registers the plot's range with the overview before attaching an axis border to the
        // given panel.
        overview.addSeries(plot.getRange());
	    VerticalAxisBorder border =
                new VerticalAxisBorder(deletionPanel.getRange(), new Insets(0, LABEL_WIDTH, 0, 0),
                        25, false, charts);
        // The border's vertical axis line is hidden. The left inset matches LABEL_WIDTH so labels
        // sit in the margin.
        border.setAxisLineVisible(false);
        deletionPanel.setBorder(border);
    }

    protected void initialize() {
        // Must run after buildLayout, since a ComboPositionHandler reads itemSelector, overview
        // and plot in its constructor.
        this.positionHandler = createPositionHandler();
        toolRegistry = new ToolController(plot);
        // The controller receives plot events, and its state manager draws as the plot overlay, so
        // whichever tool is active gets mouse input and paints its feedback.
        plot.addListener(toolRegistry);
        plot.setOverlay(toolRegistry.getStateManager());
        overview.addSeries(display.getView());
        // The scroll bar moves the overview's range model through a scaled model rather than
        // holding its own range.
        ScaledRangeModel rangeModel = new ScaledRangeModel(overview.getRangeModel(), 1024);
        scrollBar.setModel(rangeModel);
        // add a change listener to the slider
        this.slider.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent event) {
                JSlider source = (JSlider) event.getSource();
                for (SeriesView series : seriesViews) {
                    // With no selected key every series follows the slider; otherwise only the
                    // series whose title matches does.
                    if(selectedKey == null || series.title.equals(selectedKey)){
                        series.setCellHeight(source.getValue());
                    }
                }
            }
        });
        // Set after the listener is attached. The value differs from the slider's initial value,
        // so the listener runs and applies 30 to the series present now.
        slider.setValue(30);
        resetOptions();
        
        layoutMenuBar();
    }

    private void layoutMenuBar() {
        // Row 0 spans every column, above the overview that buildLayout puts in row 1.
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        add(menuBar, gbc);
    }

    /**
     * Makes the buttons mutually exclusive. An empty array does nothing.
     */
    protected void groupButtons(final JToggleButton... buttons) {
        if (buttons.length > 0) {
            ButtonGroup objs = new ButtonGroup();
            for (JToggleButton button : buttons) {
                objs.add(button);
            }
            final JToggleButton first = buttons[0];
            // The first button is clicked later on the event thread. Its action listener then runs
            // after the current setup has finished, which activates its tool as the default.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    first.doClick();
                }
            });
        }
    }

    protected void addToolBarToMenu() {
        menuBar.add(toolBar);
        toolBar.setFloatable(false);
    }

    protected abstract void setupContent();

    protected void addToolButtons(AbstractButton... objs) {
        for (AbstractButton obj : objs) {
            toolBar.add(obj);
        }
        // Each non-empty group ends with a 3-pixel gap, a standard separator and another 3-pixel
        // gap. An empty call adds nothing.
        if (objs.length > 0) {
            toolBar.addSeparator(new Dimension(3, 1));
            toolBar.addSeparator();
            toolBar.addSeparator(new Dimension(3, 1));
        }
    }

    protected JPanel createRangePanel() {
        return new SearchPanel(dataSource, toolActions.getRuler()) {
            @Override
            protected void onResultSelected(String ref, double start, double end) {
                // Each end of the requested range is pulled in by this amount before panning.
                double maxLen = 0.0001;
                double chrOffset = dataSource.getLengthOf(ref);
                ChromosomeInfo limits = dataSource.getChromosome(ref);
                // A result outside the chromosome's minStart..maxEnd limits raises AppException
                // instead of moving the view.
                if (start < limits.minStart || end > limits.maxEnd) {
                    throw new AppException(outOfRangeMessage(limits));
                }
                // A selector entry starting with "Item" means the selector still holds the
                // placeholder items from buildLayout. In that case the chromosome-local result is
                // shifted by the offset. For example, offset 5000 with start 100 and end 200 pans
                // to 5100.0001..5199.9999.
                if (((String) itemSelector.getSelectedItem()).startsWith("Item")){
                    setViewRange(chrOffset + start + maxLen, chrOffset + end - maxLen);
                } else {
                    // Otherwise the selector is switched to the result's chromosome and the local
                    // coordinates are used as they are.
                    syncSelector(ref);
                    setViewRange(start + maxLen, end - maxLen);
                }
            }

            @Override
            protected String getChromosomeName(){
                // updateAll shows the selector only for a non-null label, so a hidden selector
                // yields null.
                if (itemSelector.isVisible()){
                    return itemSelector.getSelectedItem().toString();
                }
                return null;
            }
        };
    }

    public String getSelectedItem() {
        return (String) itemSelector.getSelectedItem();
    }

    private void syncSelector(String ref) {
        String string = (String) itemSelector.getSelectedItem();
        // Leaves placeholder entries alone and skips a redundant selection. Changing the selection
        // makes the combo box fire its action listeners, which in a ComboPositionHandler relabel
        // all views.
        if (!string.startsWith("Item") && !string.equals(ref)) {
            itemSelector.setSelectedItem(ref);
        }
    }

    protected void setViewRange(double start, double end) {
        plot.getRange().panX(start, end);
    }

    protected JButton createHelperButton() {
        return ImagePrinter.createPrintButton(this);
    }

    protected JButton createToggleMenuButton() {
        return new SavePlotButton(this, OptionsManager.getInstance().getLayoutOptions(),
                OptionsManager.getInstance()) {

            @Override
            protected void prepareSave() {
                // The save uses currentLabel as its file name. The menu bar stays hidden from here
                // until notifySaved shows it again.
                setFileName(currentLabel);
                menuBar.setVisible(false);
            }

            @Override
            protected void notifySaved() {
                menuBar.setVisible(true);
            }
        };
    }

    protected JToggleButton createSortButton() {
        // Each tool button below follows the same pattern. A ToolAction is created from the tool,
        // and the button's listener keeps the button selected before forwarding the click to that
        // action.
        final SortTool tool = new SortTool();
        final ToolAction tl = this.toolRegistry.createIconAction(tool, "Sort", tool.icon, tool.icon);
        final JToggleButton button = new JToggleButton(ImageResources.loadImageIcon("cgh_sort.gif"));
        button.setToolTipText("Sort");
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                button.setSelected(true);
                ((Action) tl).actionPerformed(event);
            }
        });
        return button;
    }

    protected JToggleButton createHorizontalZoomButton() {
        // Horizontal zoom on the plot, tied to the overview's range model, with no bounds.
        final ZoomTool tool = new ZoomTool(plot, true, overview.getRangeModel(), false, null);
        final ToolAction tl = this.toolRegistry.createIconAction(tool, "Zoom", tool.icon, tool.icon);
        final JToggleButton button = new JToggleButton(tool.icon);
        button.setToolTipText("Horizontal Zoom");
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                button.setSelected(true);
                ((Action) tl).actionPerformed(event);
            }
        });
        return button;
    }

    protected JToggleButton createVerticalZoomButton() {
        // Vertical zoom limited by createZoomBounds(), which subclasses may override.
        final ZoomTool tool = new ZoomTool(plot, false, overview.getRangeModel(), true, createZoomBounds());
        final ToolAction tl = this.toolRegistry.createIconAction(tool, "Zoom", tool.icon, tool.icon);
        final JToggleButton button = new JToggleButton(tool.icon);
        button.setToolTipText("Vertical Zoom");
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                button.setSelected(true);
                ((Action) tl).actionPerformed(event);
            }
        });
        return button;
    }

    /**
     * Default vertical limits of -1..1 on both axes.
     */
    protected BoundedRange createZoomBounds() {
        return new BoundedRange(-1, -1, 1, 1);
    }

    protected JToggleButton createMarkButton() {
        final ToolAction tl = toolRegistry.createIconAction(toolActions, MarkTool.toolName, MarkTool.MARK_ICON, MarkTool.MARK_ICON);
        final JToggleButton button = new JToggleButton(MarkTool.MARK_ICON);
        button.setToolTipText("Mark location");
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                button.setSelected(true);
                ((Action) tl).actionPerformed(event);
            }
        });
        return button;
    }

    protected JToggleButton createPanButton() {
        // Pans the plot's range together with the overview's range model, using the same -1..1
        // bounds as the default zoom.
        final PanTool tool = new PanTool(plot.getRange(), true, overview.getRangeModel(), false, new BoundedRange(-1, -1, 1, 1));
        final ToolAction tl = this.toolRegistry.createIconAction(tool, "Pan", PanTool.ICON, PanTool.ICON);
        final JToggleButton button = new JToggleButton(PanTool.ICON);
        button.setToolTipText("Pan");
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                button.setSelected(true);
                ((Action) tl).actionPerformed(event);
            }
        });
        return button;
    }

    protected JButton createDrillDownButton(final SampleResults results) {
        final JButton button = new JButton(ImageResources.loadImageIcon("drill_down.gif"));
        button.setToolTipText("Drill Down");
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                // Opens a query view for the regions currently visible in the overview, together
                // with the given results.
                CnvQueryView.show((JFrame) GenomeViewPanel.this.getTopLevelAncestor(), GenomeViewPanel.this.getRegions(), results);
            }
        });
        return button;
    }

    protected JToggleButton createQueryButton() {
        // The top-level ancestor may differ or be absent at creation time, so the frame is set
        // again on every click.
        final RegionPopupTool tool = new RegionPopupTool(dataSource, (JFrame) getTopLevelAncestor()) {
            @Override
            protected String getChromosome() {
                // The chromosome comes from the position handler and is null under
                // NoOpPositionHandler.
                return positionHandler.getSelectedLabel();
            }

            @Override
            protected String getCategory() {
                return GenomeViewPanel.this.plot.getCurrentName();
            }

            @Override
            protected boolean showCount() {
                return true;
            }
        };
        final ToolAction tl = this.toolRegistry.createIconAction(tool, "Query Database", tool.icon, tool.icon);
        final JToggleButton button = new JToggleButton(ImageResources.loadImageIcon("dbquery_tool.gif"));
        button.setToolTipText("Query Database");
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                button.setSelected(true);
                tool.setFrame((JFrame) GenomeViewPanel.this.getTopLevelAncestor());
                ((Action) tl).actionPerformed(event);
            }
        });
        return button;
    }

    protected GenomicRange[] getRegions() {
        // The overview's visible start..end is split into one range per chromosome it spans, under
        // the selected label.
        return this.dataSource.splitAcrossChromosomes(positionHandler.getSelectedLabel(), overview.getStart(), overview.getEnd());
    }

    protected void addSeries(final SeriesView series) {
        // Every event from the shared track repaints this series' viewport.
        eventSource.addListener(new ContinuousEventListener() {
            @Override
            public void handle(ContinuousEvent b) {
                series.repaintViewport();
            }
        });
        seriesViews.add(series);
        // The viewport and its scroll bar are added under the same title, so setSelectedKey can
        // show both with one key.
        cardPanel.add(series.viewport, series.title);
        detailCards.add(series.scrollBar, series.title);
        overview.addSeries(series.getRenderModel());
    }

    public void setSelectedKey(String key) {
        this.selectedKey = key;
        for (SeriesView series : seriesViews) {
            if (series.title.equals(selectedKey)) {
                // Moving the slider to the selected series' own height keeps the slider in step
                // with that series when the user switches.
                int cellHeight = series.getCellHeight();
                slider.setValue(cellHeight);
            }
        }
        // Both card panels are switched to the key, so the viewport and its scroll bar change
        // together.
        CardLayout layout = (CardLayout) cardPanel.getLayout();
        layout.show(cardPanel, key);
        CardLayout layout1 = (CardLayout) detailCards.getLayout();
        layout1.show(detailCards, key);
    }


    public void paintComponent(Graphics2D g2d) {
        // Turns on shape and text antialiasing before the normal painting runs.
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        super.paintComponent(g2d);
    }

    public RangeSeries getPlotModel() {
        return plot.getRange();
    }

    protected String formatLabel(double position) {
        GenomicRange pos = positionAt(position);
        // Rounds the start and clamps it to at least 1. For example, a start of 0.4 gives name:1
        // and a start of 1234.6 gives name:1235.
        return pos.getChromosomeName() + ":" + Math.max(1, (int)Math.round(pos.getStart()));
    }

    protected GenomicRange positionAt(double position) {
        // Converts a plot x position to a point range, using the handler's selected label (null
        // for genome-wide coordinates).
        return dataSource.pointRange(positionHandler.getSelectedLabel(), position);
    }

    protected void resetOptions() {
        // The cast chooses the ResultsViewOptions overload for a null argument.
        display.applyOptions((ResultsViewOptions) null);
    }

    protected void updateAll(String query) {
        // A null label means a genome-wide view, so the chromosome selector is hidden.
        itemSelector.setVisible(query != null);
        overview.setLabel(query);
        eventSource.setLabel(query);
        for (Track track : plots) {
            track.setLabel(query);
        }
        display.setLabel(query);
        for (SeriesView series : seriesViews) {
            series.setLabel(query);
        }
        // The label reaches the overview, the event track, every plot track, the display, every
        // series and the mark tool.
        toolActions.setChromosome(query);
    }

	protected abstract PositionHandler createPositionHandler();

    /**
     * Creates the child components and lays them out on a grid.
     */
    private void buildLayout() {
        // Grid rows: 1 overview, 2 plot, 3 track display, 4 series cards (with per-series scroll
        // bars in column 4), 5 selector and shared scroll bar, 6 height slider, 7 bottom panel.
        // Row 0 is filled later by layoutMenuBar.
        JPanel jPanel1 = overview;
        JPanel jPanel2 = plot;
        cardPanel = new JPanel();
        scrollBar = new JScrollBar();
        itemSelector = new JComboBox();
        JPanel jPanel = display;
        detailCards = new JPanel();
        slider = new JSlider();
        bottomPanel = new JPanel();

        setBackground(new Color(255, 255, 255));
        setLayout(new GridBagLayout());

        jPanel1.setBackground(new Color(255, 255, 255));
        jPanel1.setMinimumSize(new Dimension(10, 75));
        jPanel1.setPreferredSize(new Dimension(10, 75));
        GridBagConstraints gridBagConstraints_jpl_layers = new GridBagConstraints();
        gridBagConstraints_jpl_layers.gridx = 0;
        gridBagConstraints_jpl_layers.gridy = 1;
        gridBagConstraints_jpl_layers.gridwidth = 4;
        gridBagConstraints_jpl_layers.fill = GridBagConstraints.HORIZONTAL;
        this.add(jPanel1, gridBagConstraints_jpl_layers);

        jPanel2.setBackground(new Color(255, 255, 255));
        jPanel2.setMinimumSize(new Dimension(10, 120));
        jPanel2.setPreferredSize(new Dimension(10, 120));
        GroupLayout layout_jpl_plots = new GroupLayout(jPanel2);
        jPanel2.setLayout(layout_jpl_plots);
        layout_jpl_plots.setHorizontalGroup(layout_jpl_plots.createParallelGroup(GroupLayout.LEADING).add(0, 588, Short.MAX_VALUE));
        layout_jpl_plots.setVerticalGroup(layout_jpl_plots.createParallelGroup(GroupLayout.LEADING).add(0, 120, Short.MAX_VALUE));
        GridBagConstraints gridBagConstraints_jpl_plots = new GridBagConstraints();
        gridBagConstraints_jpl_plots.gridx = 0;
        gridBagConstraints_jpl_plots.gridy = 2;
        gridBagConstraints_jpl_plots.gridwidth = 4;
        gridBagConstraints_jpl_plots.fill = GridBagConstraints.HORIZONTAL;
        this.add(jPanel2, gridBagConstraints_jpl_plots);
        cardPanel.setBackground(new Color(255, 255, 255));
        cardPanel.setLayout(new CardLayout());
        GridBagConstraints gridBagConstraints_jpl_cardLayout = new GridBagConstraints();
        gridBagConstraints_jpl_cardLayout.gridx = 0;
        gridBagConstraints_jpl_cardLayout.gridy = 4;
        gridBagConstraints_jpl_cardLayout.gridwidth = 4;
        gridBagConstraints_jpl_cardLayout.fill = GridBagConstraints.BOTH;
        // Only the card row has weight, so it takes all extra space when the panel is resized.
        gridBagConstraints_jpl_cardLayout.weightx = 1;
        gridBagConstraints_jpl_cardLayout.weighty = 1;
        this.add(cardPanel, gridBagConstraints_jpl_cardLayout);

        scrollBar.setOrientation(JScrollBar.HORIZONTAL);
        GridBagConstraints gridBagConstraints_jsb_scrollBar = new GridBagConstraints();
        gridBagConstraints_jsb_scrollBar.gridx = 1;
        gridBagConstraints_jsb_scrollBar.gridy = 5;
        gridBagConstraints_jsb_scrollBar.gridwidth = 3;
        gridBagConstraints_jsb_scrollBar.fill = GridBagConstraints.HORIZONTAL;
        this.add(scrollBar, gridBagConstraints_jsb_scrollBar);
        // Placeholder entries that createRangePanel and syncSelector detect by their "Item"
        // prefix. A ComboPositionHandler replaces this model with the data source's names.
        itemSelector.setModel(new DefaultComboBoxModel(new String[] { "Item 1", "Item 2",
                        "Item 3", "Item 4" }));
        itemSelector.setMinimumSize(new Dimension(55, 20));

        GridBagConstraints gridBagConstraints_jcb_label = new GridBagConstraints();
        gridBagConstraints_jcb_label.gridx = 0;
        gridBagConstraints_jcb_label.gridy = 5;
        this.add(itemSelector, gridBagConstraints_jcb_label);

        jPanel.setBackground(new Color(255, 255, 255));
        GridBagConstraints gridBagConstraints_jpl_ideogram = new GridBagConstraints();
        gridBagConstraints_jpl_ideogram.gridx = 0;
        gridBagConstraints_jpl_ideogram.gridy = 3;
        gridBagConstraints_jpl_ideogram.gridwidth = 4;
        gridBagConstraints_jpl_ideogram.fill = GridBagConstraints.BOTH;
        this.add(jPanel, gridBagConstraints_jpl_ideogram);

        detailCards.setLayout(new CardLayout());
        GridBagConstraints gridBagConstraints_jpl_toolBar = new GridBagConstraints();
        gridBagConstraints_jpl_toolBar.gridx = 4;
        gridBagConstraints_jpl_toolBar.gridy = 4;
        gridBagConstraints_jpl_toolBar.fill = GridBagConstraints.VERTICAL;
        this.add(detailCards, gridBagConstraints_jpl_toolBar);

        slider.setBackground(new Color(255, 255, 255));
        // Series cell heights range from 1 to 150.
        slider.setMaximum(150);
        slider.setMinimum(1);
        GridBagConstraints gridBagConstraints_jsl_slider = new GridBagConstraints();
        gridBagConstraints_jsl_slider.gridx = 1;
        gridBagConstraints_jsl_slider.gridy = 6;
        gridBagConstraints_jsl_slider.gridwidth = 3;
        gridBagConstraints_jsl_slider.fill = GridBagConstraints.HORIZONTAL;
        this.add(slider, gridBagConstraints_jsl_slider);

        bottomPanel.setBackground(new Color(255, 255, 255));
        bottomPanel.setLayout(new GridBagLayout());

        GridBagConstraints gridBagConstraints_jpl_bottomPanel = new GridBagConstraints();
        gridBagConstraints_jpl_bottomPanel.gridx = 0;
        gridBagConstraints_jpl_bottomPanel.gridy = 7;
        gridBagConstraints_jpl_bottomPanel.gridwidth = 4;
        // The bottom panel is left-aligned and not stretched.
        gridBagConstraints_jpl_bottomPanel.anchor = GridBagConstraints.WEST;
        this.add(bottomPanel, gridBagConstraints_jpl_bottomPanel);

    }
    /**
     * One viewport card per series, keyed by its title.
     */
    protected JPanel cardPanel;
    JScrollBar scrollBar;
    protected JComboBox itemSelector;
    /**
     * One scroll bar card per series, keyed by the same title as its viewport.
     */
    JPanel detailCards;
    protected JPanel bottomPanel;
    JSlider slider;

	/**
	 * Tool that reports drags to the position handler. Neither handler shown here acts on them.
	 */
	private class SortTool extends NullTool {
        public final String label = "Sort";
        public final Icon icon = ImageResources.loadImageIcon("selectPointsOnPlots.gif");
        public final Cursor cursor = ImageResources.createCursorAt("sort_cursor.png", new Point(9, 6), "sort");

        @Override
        public void onDelegateDrag(TransformedMouseEvent event) {
            // One screen pixel expressed in data units. For example, a scale of 0.01 pixels per
            // unit gives a pad of 100, so the dragged point's range is widened by 100 on each
            // side.
            double pad = 1 / event.getTransform().getScaleX();
            GenomicRange pos = positionAt(event.getTransformedX());
            positionHandler.onDrag(event.getTransformedX(), event.getTransformedY(),
                    new GenomicRange(pos.getChromosome(), pos.getStart() - pad, pos.getEnd() + pad),
                    event.getX(), event.getY());
        }

        @Override
        public Cursor getCursor() {
            return cursor;
        }

    }

	/**
	 * Handler for per-chromosome coordinates. The selector lists the data source's names, and x
	 * positions are local to the selected one.
	 */
	public class ComboPositionHandler implements
			PositionHandler {
		protected DefaultComboBoxModel model;

		protected ComboPositionHandler() {
			model = new DefaultComboBoxModel(dataSource.getNames());
			itemSelector.setModel(model);
			// Every selection change, whether made by the user or by code, relabels all views with
			// the selected name.
			itemSelector.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent event) {
					onReset();
				}
			});
			// Replaces the overview's border with tick marks drawn from the plot's range.
			overview.setChartBorder(new TickBorder(plot.getRange(), new Insets(0, LABEL_WIDTH, 20, 0), 200, true, true));
		}

		@Override
		public void onDrag(double x, double y, GenomicRange pos, int xScreen, int yScreen) {
		}

		@Override
		public void onReset() {
			updateAll(model.getSelectedItem().toString());
		}

		@Override
		public void setPosition(GenomicRange pos) {
			// Selecting the name first relabels the views through the listener. The local start
			// and end are then panned to directly.
			model.setSelectedItem(pos.getChromosomeName());
			plot.getRange().panX(pos.getStart(), pos.getEnd());
		}

        @Override
        public String getSelectedLabel() {
            return model.getSelectedItem().toString();
        }
    }

	/**
	 * Handler for one genome-wide coordinate with no chromosome selection. It reports a null
	 * label.
	 */
	public class NoOpPositionHandler implements
			PositionHandler {

		protected NoOpPositionHandler() {
		}

		@Override
		public void onDrag(double x, double y, GenomicRange pos, int xScreen, int yScreen) {
		}

		@Override
		public void onReset() {
			// A null label hides the selector and clears the label on every view.
			updateAll((String) null);
		}

		@Override
		public void setPosition(GenomicRange pos) {
			// Converts chromosome-local coordinates to genome-wide ones by adding that
			// chromosome's cumulative offset. For example, an offset of 1000 with a range of
			// 50..80 pans to 1050..1080.
			double offset = dataSource.getCumulativeLength(pos.getChromosome());
			plot.getRange().panX(pos.getStart() + offset, pos.getEnd() + offset);
		}

        @Override
        public String getSelectedLabel() {
            return null;
        }
    }

	/**
	 * Strategy that maps genomic positions to plot x values and supplies the label used for
	 * coordinate lookups. initialize() creates it through createPositionHandler().
	 */
	public interface PositionHandler {

		public void setPosition(GenomicRange p1);
		public void onDrag(double x, double y, GenomicRange pos, int xScreen, int yScreen);
		public void onReset();
        String getSelectedLabel();
    }

}
