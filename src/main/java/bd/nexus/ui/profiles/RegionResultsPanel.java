/*
 * Shows the filtered gain and loss regions from a ProfileTableModel in a sortable table, and turns
 * clicks and selections into region queries. Clicks on the Region or Extended Region columns
 * either open a popup of region actions or show a CnvQueryView with the p/q values that the model
 * summarized. Toolbar popup buttons build annotation or enrichment views from the selected rows.
 * Every read maps view rows to model rows through the SortedTableModel before it calls
 * profileModel. Subclasses decide what onRegionSelected does.
 */
package bd.nexus.ui.profiles;

import genome.valregs.GenomicRange;
import app.framework.license.LicenseManager2;
import nexus.data.BuildSource;
import nexus.data.Sample;
import nexus.data.SampleResults;
import app.nexus.ui.ActionFactory;
import app.nexus.ui.CnvQueryView;
import app.nexus.ui.GeneTableDialog;
import app.nexus.ui.PropertyMenuListener;
import app.nexus.ui.QueryMenuItem;
import app.nexus.ui.RegionActionFactory;
import app.ui.BackgroundTask;
import app.ui.ButtonBar;
import app.ui.PopupButton;
import app.ui.ProgressHandler;
import app.ui.TablePanel;
import app.ui.util.RendererFactory;
import app.ui.table.SortedTableModel;
import app.util.EventUtils;

import java.awt.Color;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import org.jdesktop.swingx.decorator.ColorHighlighter;
import org.jdesktop.swingx.decorator.HighlightPredicate;

/**
 * A panel that displays the regions detected by significance testing.
 */
public abstract class RegionResultsPanel extends TablePanel {
    /**
     * Both constants are passed straight to profileModel.getValueAt as model column indexes. 0
     * picks the plain region and 1 picks the extended region.
     */
    private static final int USE_REGIONS = 0;
    private static final int USE_EXTENDED_REGIONS = 1;

    private ProfileTableModel profileModel;
    private ActionFactory regionAction;
    private PropertyMenuListener significanceAction;
    private PopupButton annotationsButton;
    private PopupButton enrichmentButton;
    private SampleResults significanceData;

    /**
     * Creates a new results panel.
     */
    RegionResultsPanel(ProfileTableModel profileModel, SampleResults significanceData, Set<Sample> samples,
            BuildSource buildSource) {
        // The table shows the sorted wrapper, while lookups below go to profileModel directly. Any
        // view row index must therefore pass through modelRow first, or it reads the wrong region
        // once the table is sorted.
        super(new SortedTableModel(profileModel));
        this.profileModel = profileModel;
        this.significanceData = significanceData;

        // Set up colors
        HighlightPredicate.ColumnHighlightPredicate predicate = new HighlightPredicate.ColumnHighlightPredicate(
                new int[] { table.getColumn("Region").getModelIndex(),
                        table.getColumn("Extended Region").getModelIndex() });
        // This sets no background and a blue foreground, so region cells get blue text on the
        // normal background.
        ColorHighlighter highlighter = new ColorHighlighter(predicate, null,
                Color.BLUE);
        table.addHighlighter(highlighter);

        // Set up mouse listeners
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                onTableClick(e);
            }
        });

        // Set up the renderers
        table.setDefaultRenderer(Double.class, RendererFactory
                .createPatternRenderer("0.000E00"));

        // Set up the actions
        significanceAction = new PropertyMenuListener(buildSource);
        // Action callbacks only forward the region to the abstract onRegionSelected, so each
        // subclass decides what showing a region means.
        regionAction = new RegionActionFactory("Nexus") {
            @Override
            protected void run(GenomicRange region, String title, ActionEvent e) {
                onRegionSelected(region);
            }
        };
    }

    @Override
    protected Action[] createActions() {
        return null;
    }

    @Override
    protected JPanel createToolBar() {
        // Create the actions
        Action exportAction = createExportAction();

        // These calls assign annotationsButton and enrichmentButton, which the button bar below
        // reads. Moving them after the bar is built would pass null buttons.
        createAnnotationsMenu();
        createEnrichmentMenu();

        // Create the button bar
        JButton exportButton = new JButton(exportAction);
        // When enrichment is not licensed, the enrichment button is still created and toggled by
        // onSelectionChanged, but it is left out of the bar.
        return ButtonBar
                .create(
                        LicenseManager2.isEnrichmentEnabled() ? new JButton[] { exportButton,
                                annotationsButton, enrichmentButton } : new JButton[] {
                                exportButton, annotationsButton }, false, 4);
    }

    /**
     * When the table is clicked, we check to see if a popup menu or something should be shown. For
     * other clicks, we display the results for the appropriate region.
     */
    private void onTableClick(MouseEvent e) {
        // The result is a view column index, which can differ from the model index after the user
        // reorders columns. That is why the header identifier is matched by name below.
        int viewCol = table.columnAtPoint(e.getPoint());
        String column = table.getColumnModel().getColumn(viewCol).getIdentifier().toString();
        if (!"Region".equals(column) && !"Extended Region".equals(column)) {
            return;
        }
        int row = table.rowAtPoint(e.getPoint());
        // rowAtPoint returns -1 when the click is below the last row. Such clicks are ignored.
        if (row < 0 || row >= table.getRowCount()) {
            return;
        }
        // The clicked row is selected first, so the selection-driven toolbar buttons match the row
        // that the popup or query acts on.
        table.setRowSelectionInterval(row, row);

        // Get the target object
        int modelRow = ((SortedTableModel) table.getModel())
                .modelRow(row);
        int modelCol = table.getColumnModel().getColumn(viewCol).getModelIndex();
        // Only the two region columns get this far, and both hold GenomicRange values, so the cast
        // holds for them.
        final GenomicRange region = (GenomicRange) profileModel.getValueAt(modelRow, modelCol);

        // Check for a popup menu, otherwise open the query dialog
        if (EventUtils.isPopupTrigger(e)) {
            // The menu is rebuilt on every popup click. Its actions capture the final region
            // variable.
            JPopupMenu topMenu = new JPopupMenu();

            JMenu showMenu = new JMenu("Show Region");
            topMenu.add(showMenu);

            // Add the menu entries for the given location
            showMenu.add(new JMenuItem(regionAction.createAction(region, "")));

            // Other actions
            significanceAction.populateMenu(showMenu, region);

            topMenu.add(new JMenuItem(new AbstractAction("Copy") {
                public void actionPerformed(ActionEvent e) {
                    StringSelection selection = new StringSelection(region.toString());
                    Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection,
                            null);
                }
            }));
            // For a click on the Region column, this gives a title such as "Query Results:
            // Region=" followed by region.toString().
            String queryTitle = "Query Results: " + column + "=" +
                    region.toString();
            topMenu.add(new QueryMenuItem(region, queryTitle, (Window) getTopLevelAncestor()));

            topMenu.show(table, e.getX(), e.getY());
        } else {
            // getPqValues accepts only model columns 0 and 1 and throws IllegalArgumentException
            // for any other column. This path relies on the column-name check above, together with
            // those columns' model indexes.
            CnvQueryView.show((JFrame) getTopLevelAncestor(), region,
                    profileModel.getPqValues(modelCol, region));
        }
    }

    /**
     * Returns the selected regions from the given column.
     *
     * @param col the column whose objects will be returned.
     * @return the selected regions from the given column.
     */
    private GenomicRange[] getSelectedRegions(int col) {
        // Get the selected rows
        int[] selection = table.getSelectedRows();

        // Build the return list
        GenomicRange[] regions = new GenomicRange[selection.length];
        // The array is filled in selection order, one region per selected view row.
        int index = 0;
        for (int row : selection) {
            int modelRow = ((SortedTableModel) table.getModel()).modelRow(row);
            regions[index++] = (GenomicRange) profileModel.getValueAt(modelRow, col);
        }
        return regions;
    }

    /**
     * Returns the third-column values of the selected rows.
     *
     * @return the selected values.
     */
    private String[] getSelectedQueries() {
        // Get the selected rows
        int[] selection = table.getSelectedRows();

        // Build the return list
        String[] queries = new String[selection.length];
        int index = 0;
        for (int row : selection) {
            int modelRow = ((SortedTableModel) table.getModel()).modelRow(row);
            // Model column 2 is read and cast to String for each selected row, after the same
            // view-to-model row mapping as in getSelectedRegions.
            queries[index++] = (String) profileModel.getValueAt(modelRow, 2);
        }
        return queries;
    }

    private void createAnnotationsMenu() {
        // Create the actions
        AbstractAction useRegionsAction = new AbstractAction("Use Regions") {
            public void actionPerformed(ActionEvent e) {
                GenomicRange[] regions = getSelectedRegions(USE_REGIONS);
                CnvQueryView.show((JFrame) getTopLevelAncestor(), regions);
            }
        };

        AbstractAction useExtendedRegionsAction = new AbstractAction("Use Extended Regions") {
            public void actionPerformed(ActionEvent e) {
                GenomicRange[] regions = getSelectedRegions(USE_EXTENDED_REGIONS);
                CnvQueryView.show((JFrame) getTopLevelAncestor(), regions);
            }
        };

        // Build the popup menu
        JPopupMenu popup = new JPopupMenu();
        popup.add(new JMenuItem(useRegionsAction));
        popup.add(new JMenuItem(useExtendedRegionsAction));

        annotationsButton = new PopupButton("Annotations", null, popup);
        // The button starts disabled because nothing is selected yet. onSelectionChanged enables
        // it once rows are selected.
        annotationsButton.setEnabled(false);
    }

    private void createEnrichmentMenu() {
        // Create the actions
        AbstractAction useRegionsAction = new AbstractAction("Use Regions") {
            public void actionPerformed(ActionEvent e) {
                GenomicRange[] regions = getSelectedRegions(USE_REGIONS);
                String[] queries = getSelectedQueries();
                showResults(regions, queries);
            }
        };

        AbstractAction useExtendedRegionsAction = new AbstractAction(
                "Use Extended Regions") {
            public void actionPerformed(ActionEvent e) {
                GenomicRange[] regions = getSelectedRegions(USE_EXTENDED_REGIONS);
                String[] queries = getSelectedQueries();
                showResults(regions, queries);
            }
        };

        // Build the popup menu
        JPopupMenu popup = new JPopupMenu();
        popup.add(new JMenuItem(useRegionsAction));
        popup.add(new JMenuItem(useExtendedRegionsAction));

        enrichmentButton = new PopupButton("Enrichment", null, popup);
        enrichmentButton.setEnabled(false);
    }

    /**
     * Shows the enrichment results table using the given regions and/or queries.
     */
    private void showResults(final GenomicRange[] regions, final String[] queries) {
        // GeneTableDialog.create runs in doWork through BackgroundTask rather than inline in the
        // action. The finished dialog is shown afterwards from onFinished.
        new BackgroundTask<GeneTableDialog, Object>((Window) getTopLevelAncestor(), false) {
            @Override
            protected GeneTableDialog doWork(ProgressHandler handler) {
                return GeneTableDialog.create((JFrame) RegionResultsPanel.this.getTopLevelAncestor(),
                        significanceData, regions, queries);
            }

            @Override
            protected void onFinished(boolean cancelled) {
                // Showing the dialog is handed to the Swing event thread with invokeLater.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        getResult().showDialog(false);
                    }
                });
            }
        }.execute(false);
    }

    @Override
    protected void onSelectionChanged(ListSelectionModel selectionModel) {
        // Both popup buttons follow the same rule: they are enabled exactly when at least one row
        // is selected.
        boolean isEnabled = !selectionModel.isSelectionEmpty();
        annotationsButton.setEnabled(isEnabled);
        enrichmentButton.setEnabled(isEnabled);
    }

    /**
     * Called when a region is selected.
     *
     * @param location the selected region.
     */
    public abstract void onRegionSelected(GenomicRange location);
}
