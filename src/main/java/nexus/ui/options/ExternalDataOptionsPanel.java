/*
 * Shows one checkbox for correcting for multiple testing when a project is open, or a centred
 * message when none is. It copies the checkbox state to and from the current options profile. The
 * constructor builds the layout first, which decides whether the checkbox exists, and only then
 * loads the profile's value into it. isActive writes the value back. Both steps leave the profile
 * untouched when no project was open at construction, because the checkbox field is then null.
 */
package nexus.ui.options;

import app.bratetix.ui.PlotPanel;
import app.util.HtmlUtil;
import nexus.data.Project;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * Panel for setting external data options, namely correction for multiple testing.
 */
public class ExternalDataOptionsPanel extends PlotPanel {
    /**
     * Null when no project was open while the layout was built.
     */
    private JCheckBox multipleTestingBox;

    public ExternalDataOptionsPanel() {
        buildLayout();

        if (multipleTestingBox != null) {
            multipleTestingBox.setSelected(OptionsManager.getInstance().getCurrentProfile().isMultipleTesting());
        }
    }

    private void buildLayout() {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        Box box = Box.createVerticalBox();
        Project project = Project.getCurrent();
        if (project != null) {
            Box row = Box.createHorizontalBox();
            multipleTestingBox = new JCheckBox("Correct for Multiple Testing");
            row.add(multipleTestingBox);
            row.add(Box.createHorizontalGlue());
            box.add(row);
        }
        else {
            // Glue above and below the message centres it vertically within the box.
            box.add(Box.createVerticalGlue());
            String message = HtmlUtil.wrapHtml(HtmlUtil.tag("h4",
                    "A project must be open to modify external data options."));
            JLabel messageLabel = new JLabel(message, SwingConstants.CENTER);
            box.add(messageLabel);
            box.add(Box.createVerticalGlue());
        }

        add(box);
    }

    @Override
    public boolean isActive() {
        if (multipleTestingBox != null) {
            OptionsManager.getInstance().getCurrentProfile().setMultipleTesting(multipleTestingBox.isSelected());
        }

        // Returns true whether or not a checkbox was shown.
        return true;
    }

    @Override
    public String getLabel() {
        return "External Data Options";
    }
}
