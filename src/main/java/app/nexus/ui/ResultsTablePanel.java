/*
 * Shows the region result table with filter fields for the p-value and aggregate cut-offs and a
 * peaks-only checkbox, all bound to models the controller owns. Clicking a region ID either opens
 * a context menu for that region or opens the region's query view. The toolbar actions export the
 * table, show annotations or enrichment for the selected rows, compute significance in the
 * background, and open one shared participation window. View row indexes are always turned into
 * model indexes through the TableSorter before any model lookup, because sorting reorders the
 * view. Which actions appear depends on whether enrichment is licensed.
 */
package app.nexus.ui;

import genome.valregs.GenomicRange;
import app.framework.ProductInfo;
import app.framework.license.LicenseManager2;
import app.ui.DemoWatermarkPane;
import app.ui.BackgroundTask;
import app.ui.ModelTextField;
import app.ui.TablePanel;
import app.ui.ProgressHandler;
import app.ui.StatusBar;
import app.ui.ImageResources;
import app.ui.table.OptionsPanel;
import app.ui.table.ArrayCellRenderer;
import app.ui.table.TableCellSupport;
import app.ui.table.TableSorter;
import app.util.MouseEvents;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.jdesktop.swingx.JXFrame;
import org.jdesktop.swingx.decorator.ColorHighlighter;
import org.jdesktop.swingx.decorator.HighlightPredicate;

public class ResultsTablePanel extends TablePanel {

    private final ResultsViewController controller;
    /**
     * model1 and model2 both hold the same RegionTableModel passed to the constructor.
     */
    private RegionTableModel model2;
    private Action annotationsAction;
    private Action enrichmentAction;
    private Action participationAction;
    private PropertyMenuListener highlightHelper;
    private ActionFactory detailsProvider;
    /**
     * Holds the single open participation window; it is null when none is open, and the close
     * listener resets it to null.
     */
    private JXFrame participationFrame;
    private RegionTableModel model1;

    public ResultsTablePanel(ResultsViewController controller, ActionFactory detailsProvider) {
        // The public constructor takes its model from the controller, so the table always shows
        // the controller's region model.
        this(controller, controller.getRegionTableModel(), detailsProvider);
    }

    private ResultsTablePanel(ResultsViewController controller, RegionTableModel model,
                              ActionFactory detailsProvider) {
        super(new TableSorter(model));
        this.model1 = model;
        this.detailsProvider = detailsProvider;
        this.controller = controller;
        model2 = model;
        // The highlight is keyed on the model index of the first view column, so the blue ID
        // column stays blue even if columns are moved.
        int idColumnIndex = table.getColumn(0).getModelIndex();
        final ColorHighlighter highlighter = new ColorHighlighter(
                new HighlightPredicate.ColumnHighlightPredicate(idColumnIndex),
                null, Color.BLUE);
        table.addHighlighter(highlighter);
        // Fills the Show Region submenu with property-based entries for the controller's source.
        highlightHelper = new PropertyMenuListener(controller.getSource());

        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                onTableClick(e);
            }
        });
        table.setIntercellSpacing(new Dimension(5, 1));
        ((TableSorter) table.getModel()).setComparator(String[].class, TableSorter.STRING_ARRAY_COMPARATOR);
        table.setDefaultRenderer(String[].class, new ArrayCellRenderer(SwingConstants.LEFT));

        TableCellSupport.installDoubleRenderer(table);

        // The filter panel is added to the south of the panel, under the table.
        buildFilterPanel();
    }

    private void buildFilterPanel() {
        // The aggregate cut-off field edits the controller's primary view value, and the p-value
        // field edits the secondary view value, so typing in either updates the controller's
        // filters directly.
        ModelTextField aggCutOffField = new ModelTextField(controller.getPrimaryView());
        aggCutOffField.setMinimumSize(new Dimension(40, aggCutOffField.getMinimumSize().height));
        aggCutOffField.setPreferredSize(new Dimension(40, aggCutOffField.getPreferredSize().height));
        JCheckBox peaksCheckBox = new JCheckBox("Peaks only");
        peaksCheckBox.setBackground(Color.WHITE);
        // The checkbox shares the display model's toggle model, so peaks-only state is read back
        // from it in getExportTitle.
        peaksCheckBox.setModel(controller.getDisplayModel().toggleModel);

        ModelTextField pvalueField  = new ModelTextField(controller.getSecondaryView());
        pvalueField.setMinimumSize(new Dimension(60, pvalueField.getMinimumSize().height));
        pvalueField.setPreferredSize(new Dimension(60, pvalueField.getPreferredSize().height));

        JPanel filterPanel = new JPanel();
        filterPanel.add(new JLabel("P-Value cut-off "));
        filterPanel.add(pvalueField);
        filterPanel.add(new JLabel("    Aggregate % cut-off "));
        filterPanel.add(aggCutOffField);
        filterPanel.add(new JLabel("    "));

        peaksCheckBox.setBackground(null);
        filterPanel.add(peaksCheckBox);

        add(filterPanel, BorderLayout.SOUTH);
    }

    @Override
    protected Action[] createActions() {
        Action exportAction = createExportAction();
        Action peaksAction = significantPeaksAction();
        // These three calls fill the action fields, so they must run before the arrays below are
        // built.
        createParticipationAction();
        createAnnotationsAction();
        createEnrichmentAction();

        AbstractAction modifyAction = new AbstractAction("Modify View") {
            public void actionPerformed(ActionEvent e) {
                OptionsPanel.edit(model1, table);
            }
        };

        // With enrichment licensed, six actions are shown, including Enrichment and Modify View;
        // otherwise only four, without those two.
        return LicenseManager2.isEnrichmentEnabled() ?
                new Action[]{
                        exportAction, annotationsAction, participationAction, enrichmentAction, peaksAction,
                        modifyAction
                } :
                new Action[]{
                        exportAction, annotationsAction, participationAction, peaksAction
                };
    }


    @Override
    protected void onSelectionChanged(ListSelectionModel selectionModel) {
        // Annotations and enrichment act on the selected rows, so they are enabled only while at
        // least one row is selected.
        annotationsAction.setEnabled(!selectionModel.isSelectionEmpty());
        enrichmentAction.setEnabled(!selectionModel.isSelectionEmpty());
    }

    @Override
    protected String getExportTitle() {
        // Writes the current filter settings into the export header, one per line; the p-value
        // line appears only once significance has been computed.
        StringBuffer buff = new StringBuffer();
        String lineSeparator = System.getProperty("line.separator");
        buff.append("Aggregate % cut off = ").append(controller.getPrimaryView().getValue());
        buff.append(lineSeparator).append("Display peaks only = ").append(controller.getDisplayModel().toggleModel.isSelected());
        if (controller.getSignificance() != null) {
            buff.append(lineSeparator).append("Displaying only significant regions with p-value less than or equal to ");
            buff.append(controller.getSecondaryView().getValue());
        }
        return buff.toString();
    }


    private void onTableClick(MouseEvent e) {
        int col = table.columnAtPoint(e.getPoint());
        // Only clicks on the column whose model index is 0 (the region ID) act; other columns are
        // ignored.
        if (table.getColumnModel().getColumn(col).getModelIndex() == 0) {
            int row = table.rowAtPoint(e.getPoint());

            if (row < 0 || row >= table.getRowCount()) return;
            // The clicked row is selected first, and then its view index is turned into a model
            // index, because sorting means view and model rows differ.
            table.setRowSelectionInterval(row, row);
            row = ((TableSorter) table.getModel()).modelIndex(row);

            final GenomicRange region = model2.getRow(row);
            String id = (String) model2.getValueAt(row, RegionTableModel.COL_EVENT);
            boolean regionIsPositive = model2.isPositive(row);
            // A popup trigger opens a menu with show, copy and query entries for the region; any
            // other click opens the region's query view with its grouped values.
            if (MouseEvents.isPopupTrigger(e)) {
                final JPopupMenu popupMenu = new JPopupMenu();
                final JMenu openMenu = new JMenu("Show Region");
                popupMenu.add(openMenu);
                openMenu.add(new JMenuItem(detailsProvider.createAction(region, id)));

                highlightHelper.populateMenu(openMenu, region);
                JMenuItem menuItem = new JMenuItem(new AbstractAction("Copy") {
                    public void actionPerformed(ActionEvent e) {
                        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
                        StringSelection contents = new StringSelection(region.toString());
                        // The clipboard gets the region's string form, the same text used in the
                        // query result title.
                        clipboard.setContents(contents, null);
                    }
                });
                popupMenu.add(menuItem);

                String queryResultTitle = "Query Results: " + model2.getColumnName(RegionTableModel.COL_REGION) + "=" + region.toString();
                popupMenu.add(new QueryMenuItem(region, queryResultTitle, (Window) getTopLevelAncestor()));
                // The database query item is added only when the database licence is enabled.
                if (LicenseManager2.isDbEnabled()) {
                    id = (String) model2.getValueAt(row, RegionTableModel.COL_EVENT);
                    popupMenu.add(new DatabaseQueryMenuItem(region, id, regionIsPositive, queryResultTitle,
                            (Window) getTopLevelAncestor()) {
                        @Override
                        protected boolean isAvailable() {
                            return true;
                        }
                    });
                }
                popupMenu.show(table, e.getX(), e.getY());
            } else {
                CnvQueryView.show((JFrame) getTopLevelAncestor(), region, model2.getGroupedValues(row),
                        controller.getDataSource());
            }
        }
    }

    private Action significantPeaksAction() {
        return new AbstractAction("Significant Peaks") {
            public void actionPerformed(ActionEvent e) {
                computeSignificance();
            }
        };
    }

    private void createParticipationAction() {
        participationAction = new AbstractAction("Participation") {
            public void actionPerformed(ActionEvent e) {
                // Only one participation window exists at a time; a second click brings the open
                // one to the front instead of loading again.
                if (participationFrame != null) {
                    participationFrame.toFront();
                    return;
                }
                new BackgroundTask<Object, Object>() {
                    DrillDownTablePanel drillDownPanel;

                    public Object doWork(ProgressHandler ph) {
                        // Probe rows are loaded off the event thread; the drill-down panel is
                        // built only when loading reports success.
                        RegionProbeTableModel probeModel = new RegionProbeTableModel(controller);
                        if (probeModel.loadRows(ph)) {
                            drillDownPanel = new DrillDownTablePanel(probeModel);
                        }
                        return null;
                    }

                    public void onFinished(boolean cancelled) {
                        // A cancelled load builds no window, so participationFrame stays null and
                        // the next click starts a new load.
                        if (!cancelled) {
                            Window w = (Window) getTopLevelAncestor();
                            participationFrame = new JXFrame("Aggregate Participation");
                            participationFrame.getRootPaneExt()
                                    .setStatusBar(new StatusBar());
                            participationFrame.getContentPane().add(drillDownPanel);
                            participationFrame.setGlassPane(new DemoWatermarkPane(participationFrame, false));
                            participationFrame.getGlassPane().setVisible(true);
                            participationFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
                            participationFrame.setIconImage(ImageResources.findImage(ProductInfo.getDistributionStatic()));
                            // The new window sits 20 pixels down and right of the owner and is 40
                            // pixels smaller in each dimension, so it fits inside the owner's
                            // area; for example, an owner of 1000x800 gives a 960x760 window.
                            Point loc = w.getLocation();
                            loc.x += 20;
                            loc.y += 20;
                            participationFrame.setLocation(loc);
                            Dimension size = w.getSize();
                            size.width -= 40;
                            size.height -= 40;
                            participationFrame.setSize(size);

                            participationFrame.addWindowListener(new WindowAdapter() {
                                public void windowClosing(WindowEvent we) {
                                    // Clearing the field on close lets the next Participation
                                    // click build a fresh window instead of raising a disposed
                                    // one.
                                    participationFrame = null;
                                }
                            });

                            SwingUtilities.invokeLater(new Runnable() {
                                public void run() {
                                    participationFrame.setVisible(true);
                                }
                            });
                        }
                    }
                }.start(true);
            }
        };
    }

    private void createEnrichmentAction() {
        enrichmentAction = new AbstractAction("Enrichment") {
            public void actionPerformed(ActionEvent e) {
                // Regions and IDs come from the same selected view rows in the same order, so
                // regions[i] matches ids[i].
                GenomicRange[] regions = selectedRegions();
                String[] ids = selectedValues();
                GeneTableDialog.show((JFrame)getTopLevelAncestor(), controller, regions, ids);
            }
        };
        // Starts disabled until onSelectionChanged sees a selection.
        enrichmentAction.setEnabled(false);
    }

    private void createAnnotationsAction() {
        annotationsAction = new AbstractAction("View Annotations") {
            public void actionPerformed(ActionEvent e) {
                GenomicRange[] regions = selectedRegions();
                CnvQueryView.show((JFrame) getTopLevelAncestor(), regions, controller.getDataSource());
            }
        };
        annotationsAction.setEnabled(false);
    }

    private GenomicRange[] selectedRegions() {
        int[] selectedviewRows = table.getSelectedRows();
        RegionTableModel regionTableModel = (RegionTableModel)
                ((TableSorter) table.getModel()).getTableModel();
        GenomicRange[] regions = new GenomicRange[selectedviewRows.length];
        int index = 0;
        for (int row : selectedviewRows) {
            row = ((TableSorter) table.getModel()).modelIndex(row);
            regions[index++] = regionTableModel.getRow(row);
        }
        return regions;
    }

    private String[] selectedValues() {
        int[] selectedviewRows = table.getSelectedRows();
        String[] ids = new String[selectedviewRows.length];
        RegionTableModel regionTableModel = (RegionTableModel)
                ((TableSorter) table.getModel()).getTableModel();
        // The IDs are read from model column 3, by model index, whatever the view's column order.
        int idColumn = 3;
        int index = 0;
        for (int row : selectedviewRows) {
            row = ((TableSorter) table.getModel()).modelIndex(row);
            ids[index++] = (String) regionTableModel.getValueAt(row, idColumn);
        }
        return ids;
    }

    private void computeSignificance() {
        new BackgroundTask<Object, Object>() {
            @Override
            public Object doWork(ProgressHandler handler) {
                handler.setMessage("Computing Significance ...");
                // Significance is computed on the background thread through the controller, with
                // its progress shown on the handler.
                controller.getSignificanceFor(handler);
                handler.setMessage("");
                return null;
            }

            @Override
            public void onFinished(boolean cancelled) {
                getResult();
                // Firing a change on the secondary (p-value) view makes its listeners re-filter
                // with the new significance.
                controller.getSecondaryView().fireChanged();
            }
        }.start(true);
    }
}
