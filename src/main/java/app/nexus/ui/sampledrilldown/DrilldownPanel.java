/*
 * Builds a vertical view for one sample. A sample table sits in the top half of a split pane and
 * is sized to show all its rows. A SamplePanel sits below it in its own scroll pane. The
 * constructor stores the frame, sample and multi-select flag before building the layout, because
 * both the table and the panel are created from those fields.
 */
package app.nexus.ui.sampledrilldown;

import app.nexus.solo.SamplePanel;
import app.nexus.solo.SampleTable;
import nexus.data.Sample;
import nexus.ui.options.FilterOptions;

import java.awt.Dimension;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;

import org.jdesktop.swingx.JXTable;

/**
 * A panel showing a sample's table above its sample panel in a split pane.
 *
 */
public class DrilldownPanel extends JPanel {

    private JXTable table;
    private Sample sample;
    private boolean multiSelect;
    private Frame parentFrame;

    /**
     * Builds the panel with no filter options, passing null through to SamplePanel.
     */
    public DrilldownPanel(Frame parentFrame, Sample sample, boolean multiSelect) {
        this(parentFrame, sample, multiSelect, null);
    }

    public DrilldownPanel(Frame parentFrame, Sample sample, boolean multiSelect, FilterOptions options) {
        this.sample = sample;
        this.multiSelect = multiSelect;
        this.parentFrame = parentFrame;
        buildLayout(options);
    }

    private void buildLayout(FilterOptions options) {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setBorder(BorderFactory.createEmptyBorder(10,10,10,10));

        Box box = Box.createHorizontalBox();

        JSplitPane splitPane = new JSplitPane();
        splitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
        splitPane.setDividerSize(3);
        // createTablePane must run before the height is computed, because it is what sets the
        // table field.
        JScrollPane tablePane = createTablePane();
        // The height fits every row plus two extra rows, e.g. 20-pixel rows and 8 rows give 200
        // pixels. It is set as both the preferred and the minimum size, so the split pane keeps
        // the table at least that tall.
        int h = table.getRowHeight() * (table.getRowCount() + 2);
        tablePane.setPreferredSize(new Dimension(100, h));
        tablePane.setMinimumSize(new Dimension(100, h));
        splitPane.setTopComponent(tablePane);
        SamplePanel mainPanel = new SamplePanel(parentFrame, sample, multiSelect, options);
        splitPane.setBottomComponent(new JScrollPane(mainPanel));
        box.add(splitPane);

        add(box);
    }

    /**
     * Wraps the sample in a SampleTable and keeps its JXTable so buildLayout can read its row
     * height and row count, then returns the SampleTable's own scroll pane.
     */
    private JScrollPane createTablePane() {
        SampleTable sampleTable = new SampleTable(sample, multiSelect);
        this.table = sampleTable.getTable();
        return sampleTable.getScrollPane();
    }

    


}
