/*
 * Shows one sortable table per group of enrichment results in a tabbed panel. showInDialogScaled
 * must run before showDialog, because showDialog uses the dialog field it creates. Showing adds
 * the dataset title to the FactorEnrichment registry. Hiding through showDialog, or closing the
 * window, runs unregister, which removes every copy of that title.
 */
package app.bratetix.ui;

import app.bratetix.data.Dataset;
import app.bratetix.enrichment.EnrichmentResult;
import app.bratetix.enrichment.EnrichmentTableModel;
import app.ui.table.TableCellSupport;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

import org.jdesktop.swingx.JXTable;

/**
 * Shows the factor enrichment of each group of a dataset: one tab per group, titled with the group
 * and its size, listing how often each factor value occurs in the group against the selection.
 * While its window is open the dataset's title is listed in the window registry.
 */
public class EnrichmentPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    private final Dataset data;
    private final FactorEnrichment registry;
    private JDialog dialog;

    public EnrichmentPanel(Dataset data, Map<String, List<EnrichmentResult>> results,
            Map<String, Integer> groupSizes, FactorEnrichment registry) {
        super(new BorderLayout());
        this.data = data;
        this.registry = registry;
        JTabbedPane tabs = new JTabbedPane();
        List<String> groups = new ArrayList<String>(results.keySet());
        // Tabs follow case-sensitive String order, whatever order the results map had.
        Collections.sort(groups);
        for (String group : groups) {
            JXTable table = new JXTable(new EnrichmentTableModel(results.get(group)));
            TableCellSupport.installDoubleRenderer(table);
            Integer size = groupSizes.get(group);
            // Example: group "Cluster A" with size 42 gets the tab "Cluster A (42)"; a group
            // missing from groupSizes shows its name alone.
            tabs.addTab(size == null ? group : group + " (" + size + ")", new JScrollPane(table));
        }
        add(tabs, BorderLayout.CENTER);
    }

    /**
     * Puts the panel into a window over the owner, width pixels wide and three quarters as high.
     */
    public void showInDialogScaled(Frame owner, double width) {
        dialog = new JDialog(owner, "Factor Enrichment: " + data.getTitle(), false);
        dialog.getContentPane().add(this);
        // Example: a width of 800 gives an 800 by 600 window; fractions are truncated.
        dialog.setSize((int) width, (int) (0.75 * width));
        dialog.setLocationRelativeTo(owner);
        // DISPOSE_ON_CLOSE makes closing the window fire windowClosed, which unregisters the
        // title.
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                unregister();
            }
        });
    }

    /**
     * Shows or hides the window made by showInDialogScaled.
     */
    public void showDialog(boolean visible) {
        if (visible) {
            registry.addFactorName(data.getTitle());
        } else {
            // Hiding does not dispose the window, so windowClosed does not fire; the title is
            // removed here instead.
            unregister();
        }
        dialog.setVisible(visible);
    }

    /**
     * The registry is rebuilt from a copy because the shown calls only add and clear. Names other
     * than this title keep their order, and every entry equal to the title is dropped, including
     * any added by another panel for the same dataset.
     */
    private void unregister() {
        List<String> names = new ArrayList<String>();
        for (String name : registry.getFactorNames()) {
            if (!name.equals(data.getTitle())) {
                names.add(name);
            }
        }
        registry.clearFactorNames();
        for (String name : names) {
            registry.addFactorName(name);
        }
    }
}
