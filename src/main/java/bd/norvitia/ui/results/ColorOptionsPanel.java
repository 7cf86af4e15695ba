/*
 * Swing panel that lets the user pick a heat map color scheme and a color range, each as one
 * choice in an exclusive radio group, and reports both as integer codes. Scheme codes are 0 for
 * red/green and 1 for blue/yellow. Range codes are 0 for z-score, 1 for denormalized and 2 for
 * global. The constructor builds the buttons before applying the initial codes, because both
 * setters work on those buttons.
 */
package bd.norvitia.ui.results;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Panel containing options for heat map colors
 */
public class ColorOptionsPanel extends JPanel {
    private JRadioButton redGreenButton;
    private JRadioButton blueYellowButton;
    private JRadioButton zScoreButton;
    private JRadioButton denormalizedButton;
    private JRadioButton globalButton;

    public ColorOptionsPanel(int selectedColorScheme, int selectedColorRange) {
        buildLayout();
        setColorScheme(selectedColorScheme);
        setColorRange(selectedColorRange);
    }

    private void buildLayout() {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        JPanel colorSchemePanel = new JPanel();
        colorSchemePanel.setBorder(BorderFactory.createTitledBorder("Select color options"));
        colorSchemePanel.setLayout(new BoxLayout(colorSchemePanel, BoxLayout.Y_AXIS));
        add(colorSchemePanel);

        Box rgBox = Box.createHorizontalBox();
        colorSchemePanel.add(rgBox);
        redGreenButton = new JRadioButton("Red/Green");
        rgBox.add(redGreenButton);
        rgBox.add(Box.createHorizontalGlue());

        Box byBox = Box.createHorizontalBox();
        blueYellowButton = new JRadioButton("Blue/Yellow");
        byBox.add(blueYellowButton);
        byBox.add(Box.createHorizontalGlue());
        colorSchemePanel.add(byBox);

        // Grouping makes the two scheme buttons mutually exclusive. The range buttons get their
        // own group below, so the two choices stay independent of each other.
        ButtonGroup group = new ButtonGroup();
        group.add(redGreenButton);
        group.add(blueYellowButton);

        JPanel colorRangePanel = new JPanel();
        colorRangePanel.setBorder(BorderFactory.createTitledBorder("Select color range"));
        colorRangePanel.setLayout(new BoxLayout(colorRangePanel, BoxLayout.Y_AXIS));
        add(colorRangePanel);

        Box zBox = Box.createHorizontalBox();
        zScoreButton = new JRadioButton("Probe-wise z-score");
        zBox.add(zScoreButton);
        zBox.add(Box.createHorizontalGlue());
        colorRangePanel.add(zBox);

        Box pBox = Box.createHorizontalBox();
        denormalizedButton = new JRadioButton("Probe-wise denormalized");
        pBox.add(denormalizedButton);
        pBox.add(Box.createHorizontalGlue());
        colorRangePanel.add(pBox);

        Box gBox = Box.createHorizontalBox();
        globalButton = new JRadioButton("Global");
        gBox.add(globalButton);
        gBox.add(Box.createHorizontalGlue());
        colorRangePanel.add(gBox);

        ButtonGroup colorRangeGroup = new ButtonGroup();
        colorRangeGroup.add(zScoreButton);
        colorRangeGroup.add(denormalizedButton);
        colorRangeGroup.add(globalButton);
    }

    /**
     * Only the button whose code matches gets selected. Calling setSelected(false) on a grouped
     * button leaves the group's current choice in place, so a code outside 0..1 keeps the earlier
     * selection, or no selection on first use.
     */
    public void setColorScheme(int selectedColorScheme) {
        redGreenButton.setSelected(0 == selectedColorScheme);
        blueYellowButton.setSelected(1 == selectedColorScheme);
    }

    /**
     * Any state other than red/green selected, including no selection at all, reads as 1.
     */
    public int getColorScheme() {
        return redGreenButton.isSelected() ? 0 : 1;
    }

    /**
     * Same matching rule as setColorScheme: a code outside 0..2 leaves the previous range
     * selection untouched.
     */
    public void setColorRange(int selectedColorRange) {
        zScoreButton.setSelected(0 == selectedColorRange);
        denormalizedButton.setSelected(1 == selectedColorRange);
        globalButton.setSelected(2 == selectedColorRange);
    }

    /**
     * Falls through to 2 when neither of the first two buttons is selected, so an empty group
     * reports Global.
     */
    public int getColorRange() {
        if (zScoreButton.isSelected()) {
            return 0;
        } else if (denormalizedButton.isSelected()) {
            return 1;
        }
        return 2;
    }
}
