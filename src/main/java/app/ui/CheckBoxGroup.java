/*
 * Shows one check box per label in a vertical column and lets callers read or set the ticks and
 * enabled state by label text or by position. The constructor stores the labels and builds the
 * boxes at once, so later queries work on the boxes array, whose order matches the labels array.
 * Lookups by label compare against each box's text, so a repeated label acts on every box with
 * that text.
 */
package app.ui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Class that manages check boxes.
 *
 */
public class CheckBoxGroup extends JPanel implements ChangeListener {
    protected String[] labels;
    protected JCheckBox[] checkBoxes;

    public CheckBoxGroup(String[] labels) {
        this.labels = labels;
        buildCheckBoxes();
    }

    protected void buildCheckBoxes() {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
        checkBoxes = new JCheckBox[labels.length];
        // Index i starts at -1 and is pre-incremented, so the first box lands at 0 and box i
        // always carries labels[i].
        int i = -1;
        for (String label: labels) {
            checkBoxes[++i] = new JCheckBox(label);
            checkBoxes[i].addChangeListener(this);
            add(checkBoxes[i]);
            add(Box.createVerticalStrut(5));
        }
    }

    public String[] getSelectedLabels() {
        // The result follows box order, not the order in which boxes were ticked.
        List selectedLabels = new ArrayList();
        for (JCheckBox checkBox: checkBoxes)
            if (checkBox.isSelected())
                selectedLabels.add(checkBox.getText());
        return (String[])selectedLabels.toArray(new String[0]);
    }

    public boolean[] getSelectedStates() {
        boolean[] selectedStates = new boolean[checkBoxes.length];
        for (int i = 0; i < checkBoxes.length; i++)
            selectedStates[i] = checkBoxes[i].isSelected();
        return selectedStates;
    }

    /**
     * Ticks exactly the named boxes and clears all others; for labels {"Two"} on One, Two, Three
     * the states become false, true, false.
     */
    public void setSelectedLabels(String[] labels) {
        List selectedLabels = Arrays.asList(labels);
        for (JCheckBox checkBox: checkBoxes)
            checkBox.setSelected(selectedLabels.contains(checkBox.getText()));
    }

    /**
     * Changes only the enabled flag of boxes whose text is listed and leaves their ticks alone; an
     * empty array changes nothing.
     */
    public void setEnabledFor(String[] labels, boolean enabled) {
        if (labels.length != 0) {
            List selectedLabels = Arrays.asList(labels);
            for (JCheckBox checkBox : checkBoxes)
                if (selectedLabels.contains(checkBox.getText()))
                    checkBox.setEnabled(enabled);
        }
    }

    public String[] getLabels() {
        return labels;
    }

    public static void showDemo(String[] args) {
        JFrame frame = new JFrame();
        frame.getContentPane().add(new CheckBoxGroup(new String[]{"One", "Two", "Three"}));
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setVisible(true);
    }

    public boolean hasSelection() {
        for (JCheckBox checkBox: checkBoxes)
            if (checkBox.isSelected())
                return true;
        return false;
    }

    /**
     * Each box registers this group as its change listener, but the body does nothing.
     */
    @Override
    public void stateChanged(ChangeEvent e) {
    }
}
