/*
 * Lays out copy-number display options as a vertical stack of rows inside a scroll pane. isActive
 * then passes the selected visualization and colour choices back into the inherited settings
 * object.
 */
package nexus.ui.options;

import bd.nexus.ui.options.DisplayOptions;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JScrollPane;

public class CopyNumberOptionsPanel extends AbstractDisplayOptionsPanel {

    public CopyNumberOptionsPanel(final DisplayOptions displayOptions, int settingNo, boolean overrideVisualization) {
        super(displayOptions);

        // The 10-pixel empty border pads all four sides, and rows appear top to bottom in the
        // order they are added.
        Box mainPanel = Box.createVerticalBox();
        mainPanel.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));

    // Visualization style
        addRow(mainPanel, createVisualizationRow());

    // Scatter Plot Drill Down Range
        addRow(mainPanel, createRangeRow(createSpinner(settings.getScatterMin()),
                                        createSpinner(settings.getScatterMax()),
                                        "Sample Drill Down Y-Axis CN range"));
    // Sample Drill Down
        addRow(mainPanel, createSampleDrillDownRow(settingNo));

        // Colors
        addRow(mainPanel, createColorSchemePanel(settingNo));

        // Global Display Options
        addRow(mainPanel, createMovingAverageRow());

        // Glue after the last row absorbs spare height, so the rows stay packed at the top.
        mainPanel.add(Box.createVerticalGlue());
        add(new JScrollPane(mainPanel, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED));

    }

    @Override
    public boolean isActive() {
        // The visualization is handed to settings before the colours are updated. The result is
        // whatever updateColors reports.
        settings.setProbeVisualization(selectedVisualization());
        return settings.updateColors(colors, probeList.getColors(), rainbowCheckBox.isSelected());
    }


}
