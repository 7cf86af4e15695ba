/*
 * Menu item that queries one genomic region across the current project's filtered samples. It
 * shows the result in a modal dialog titled with the given label, or a message when there is no
 * dialog.
 */
package app.nexus.ui;

import genome.valregs.GenomicRange;
import nexus.data.Project;
import nexus.data.SampleResults;
import app.nexus.query.QueryDialog;
import app.nexus.query.RegionQuery;
import app.ui.NullTaskMonitor;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.Collections;

import javax.swing.AbstractAction;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

public class QueryMenuItem extends JMenuItem {

    public QueryMenuItem(final GenomicRange region, final String label, final Window parent) {
        super(new AbstractAction("Query all processed samples in project") {
            @Override public void actionPerformed(ActionEvent e) {
                // The region's string form is the only query item, and results are paired with a
                // SampleResults over the filtered samples, built with null and a NullTaskMonitor.
                QueryDialog queryDialog =
                    QueryDialog.showResultDialog(new RegionQuery().run(Collections.singletonList(region.toString())),
                                                 new SampleResults(Project.getCurrent().getFilteredSamples(true),
                                                                   null, new NullTaskMonitor()), parent);
                // A null dialog from showResultDialog is reported as no results.
                if (queryDialog != null) {
                    JDialog dialog = queryDialog.getDialog();
                    dialog.setTitle(label);
                    dialog.setModal(true);
                    dialog.setVisible(true);
                }
                else {
                    JOptionPane.showMessageDialog(parent, "Query returned no results.");
                }
            }
        });
    }
}
