package app.client.ui;

import genome.valregs.GenomicRange;
import genome.model.SegmentSet;
import bd.net.cn.DBProject;
import bd.net.cn.protocol.SampleAndProjectListResponse;
import app.ui.DialogUtils;
import app.ui.WatermarkDialog;

import java.awt.Color;
import java.awt.Component;
import java.awt.Insets;
import java.awt.Window;
import java.text.NumberFormat;
import java.util.List;
import java.util.Map;

import javax.swing.JDialog;
import javax.swing.JTabbedPane;
import javax.swing.border.TitledBorder;

/**
 * A UI component that displays tabs of information (tables and visualizations)
 * for a particular context.
 */
public class UserTabs extends JTabbedPane {
    private SampleDownloadPanel samplesPanel;
    private SampleListPanel projectsPanel;
    private TitledBorder titledBorder;
    private String dataName;

    /**
     * Constructs a blank instance (no data).
     */
    public UserTabs() {
        // With no calls or segment sets, only the Projects and Samples tabs are created. dataName
        // stays null.
        initTabs(null, null, null, null, null);
    }

    /**
     * Construct an instance using the specified arguments.
     *
     * @param response with project and sample information
     * @param projectCount total number of samples the shown samples are compared to
     * @param dataName name to be used in all parts of the UI
     * @param title to be used by the tabs (may be null)
     * @param region of genomic range (optional)
     * @param measuredCalls calls by project and sample (may be null)
     * @param callAggregator data for the "All Sample Calls" tab
     * @param segmentSets data for the "Aggregate" tab (may be null)
     */
    public UserTabs(SampleAndProjectListResponse response, int projectCount,
            String dataName, String title, GenomicRange region,
            Map<DBProject, Map<String, double[]>> measuredCalls,
            SampleCallAggregator callAggregator, List<SegmentSet> segmentSets) {
        // Set before initTabs because the panels are constructed with dataName.
        this.dataName = dataName;
        // initTabs must run first, since updateTitle uses both panels and titledBorder.
        initTabs(title, region, segmentSets, measuredCalls, callAggregator);
        updateTitle(response, projectCount);
        // Refreshes only after updateTitle has loaded the response into the projects panel.
        projectsPanel.getTableModel().refresh();
    }

    /**
     * Initialize tabs.  Called from both constructors.
     *
     * @param title to be used by the tabs (may be null)
     * @param region of genomic range (optional)
     * @param segmentSets data for the "Aggregate" tab (may be null)
     * @param calls calls by project and sample (may be null)
     * @param aggregator data for the "All Sample Calls" tab
     */
    private void initTabs(String title, GenomicRange region,
            List<SegmentSet> segmentSets,
            Map<DBProject, Map<String, double[]>> calls,
            SampleCallAggregator aggregator) {
        projectsPanel = new SampleListPanel(title, region, dataName);
        add("Projects", projectsPanel);
        samplesPanel = new SampleDownloadPanel(dataName);
        add("Samples", samplesPanel);

        // A non-null calls map also requires a non-null aggregator, because the panel data comes
        // from the aggregator's fields.
        if (calls != null) {
            RegionTablePanel callsPanel = new RegionTablePanel(title, region,
                aggregator.labels, aggregator.names, aggregator.positions,
                aggregator.firstValues, aggregator.secondValues, false);
            add("All Sample Calls", callsPanel);
        }

        if (segmentSets != null) {
            // aggregate tab, linked to the table model of the projects tab
            CopyNumberTablePanel aggregatePanel =
                new CopyNumberTablePanel(title, region, segmentSets);
            add("Aggregate", aggregatePanel);
            // Links the aggregate view to the projects table model created above, so projectsPanel
            // must already exist.
            aggregatePanel.linkModel(projectsPanel.getTableModel());
        }

        // add a titled border to show the number of samples
        // and their percentage of the total count.
        titledBorder = new TitledBorder("") {
            @Override
            public Insets getBorderInsets(Component c) {
                // Zero insets mean the border adds no space. Only its title is drawn, below the
                // top edge and right-justified.
                return new Insets(0, 0, 0, 0);
            }
        };
        titledBorder.setTitlePosition(TitledBorder.BELOW_TOP);
        titledBorder.setTitleJustification(TitledBorder.RIGHT);
        titledBorder.setTitleColor(Color.BLACK);
        this.setBorder(titledBorder);
    }

    /**
     * Sets filter text for showing samples.
     *
     * @param title filter text
     */
    void setSampleFilter(String title) {
        samplesPanel.setStatus(title);
        projectsPanel.setCountText(title);
    }

    /**
     * Loads the response into the panels and updates the title of the tabbed
     * panel with the number of samples and their percentage of the total count.
     *
     * @param response from the server
     * @param projectCount total number of samples (0 shows no title)
     */
    void updateTitle(SampleAndProjectListResponse response,
            int projectCount) {
        samplesPanel.loadResponse(response);
        projectsPanel.setResponse(response);
        // response must be non-null.
        int sampleCount = response.samples().size();

        String percentCoverage = null;
        // A projectCount of 0 gives an empty title and avoids division by zero.
        if (projectCount != 0) {
            double coverage = (double) sampleCount / (double) projectCount;
            NumberFormat format = NumberFormat.getPercentInstance();
            // Fewer samples get more fraction digits. For example, 45/300 gives "15.0%", 3/200
            // gives "1.50%" and 1/2000 gives "0.050%".
            int fraction = (coverage >= 0.1) ? 1 : (coverage >= 0.01) ? 2 : 3;
            format.setMaximumFractionDigits(fraction);
            format.setMinimumFractionDigits(fraction);
            percentCoverage = format.format(coverage);
            // Gives a title such as "15.0% (45 of 300 ) samples".
            percentCoverage = percentCoverage + " (" + sampleCount +
                " of " + projectCount + " ) samples";
        }
        else {
            percentCoverage = "";
        }

        titledBorder.setTitle(percentCoverage);
        // Repaints so the changed border title is drawn.
        repaint();
    }

    /**
     * Refreshes the samples panel.
     */
    void refreshSamples() {
        samplesPanel.onClose();
    }

    /**
     * Puts these tabs in a dialog.
     */
    public JDialog showInDialog(Window owner, String title) {
        JDialog dialog = new WatermarkDialog(owner);
        dialog.setTitle(title);
        // Adds this component to the dialog. A component has one parent, so it is removed from any
        // earlier container.
        dialog.getContentPane().add(this);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.setSize(DialogUtils.getClampedDialogSize(0.8, 0.45));
        dialog.setLocation(DialogUtils.getCenteredLocation(dialog));
        // The dialog is returned hidden. The caller's setVisible(true) blocks because the dialog
        // is modal.
        dialog.setModal(true);
        return dialog;
    }

    /** Sets public data name to be used in the UI */
    void setDataName(String dataName) {
        this.dataName = dataName;
        // Pushes the new name to both panels as well as storing it.
        projectsPanel.setCaption(dataName);
        samplesPanel.setReturnPath(dataName);
    }
}
