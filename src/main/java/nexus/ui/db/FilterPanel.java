/*
 * Builds a form for narrowing project search results: two integer fields for a sample-count range
 * and two scrollable checkbox lists, one for groups and one for platforms, where a checked box
 * means that name is filtered out. The constructor lays everything out once from the values it is
 * given. The getters read the live widget state back later. Callers therefore build the panel,
 * show it, and query it after the user has finished editing.
 */
package nexus.ui.db;

import app.ui.BoundedIntModel;
import app.ui.IntField;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import net.miginfocom.swing.MigLayout;

/**
 * Panel for filtering out project search results.
 */
public class FilterPanel extends JPanel
{
    private BoundedIntModel minSamplesSpinner;
    private BoundedIntModel maxSamplesSpinner;
    /**
     * One checkbox per platform or group name, in the order of the input list; the box text is the
     * exact string returned when the box is checked.
     */
    private ArrayList<JCheckBox> platformBoxes;
    private ArrayList<JCheckBox> groupBoxes;

    public FilterPanel(int minSamples, int maxSamples, List<String> groupList,
        List<String> excludedGroups, List<String> platformList, List<String> excludedPlatforms)
    {
        buildLayout(minSamples, maxSamples, groupList, excludedGroups, platformList, excludedPlatforms);
    }

    private void buildLayout(int min, int max, List<String> groups, List<String> excludedGroups,
        List<String> platforms, List<String> excludedPlatforms)
    {
        MigLayout migLayout = new MigLayout("fill", "[]10[]", "[]5[]");
        setLayout(migLayout);
        add(new JLabel("With Number of Samples"), "gaptop 10,span,wrap");
        JPanel sampleCountPanel = new JPanel();
        sampleCountPanel.setLayout(new MigLayout("fill", "[right]5[grow]", "[]10[]"));
        sampleCountPanel.setBorder(BorderFactory.createLineBorder(new Color(143, 151, 191)));
        sampleCountPanel.add(new JLabel("Less than"));
        // A min of 0 is handed to the model as 1, and 1 and Integer.MAX_VALUE are passed as its
        // other two arguments.
        minSamplesSpinner = new BoundedIntModel(min == 0 ? 1 : min, 1, Integer.MAX_VALUE);
        sampleCountPanel.add(new IntField(minSamplesSpinner), "grow,height 21!,wrap");
        sampleCountPanel.add(new JLabel("Greater than"));
        // A max of 0 is handed to the model as Integer.MAX_VALUE, the largest int value.
        maxSamplesSpinner = new BoundedIntModel(max == 0 ? Integer.MAX_VALUE : max, 1, Integer.MAX_VALUE);
        sampleCountPanel.add(new IntField(maxSamplesSpinner), "grow,height 21!,wrap");
        add(sampleCountPanel, "grow, span, wrap");
        JPanel groupsPanel = new JPanel();
        groupsPanel.setLayout(new MigLayout());
        groupBoxes = new ArrayList<>(groups.size());
        for (String group : groups) {
            JCheckBox checkBox = new JCheckBox(group);
            // A box starts checked only when its name is in the excluded list; a null excluded
            // list leaves every box unchecked, and duplicate names give duplicate boxes.
            checkBox.setSelected(excludedGroups != null && excludedGroups.contains(group));
            groupsPanel.add(checkBox, "wrap");
            groupBoxes.add(checkBox);
        }
        add(new JLabel("Filter Out Groups"), "gaptop 10,span,wrap");
        // Height is at least 30 with preferred and maximum 5000, so the list takes the spare
        // vertical space and scrolls when the names do not fit.
        add(new JScrollPane(groupsPanel), "span 2,h 30:5000:5000,w :10000:,wrap");
        JPanel platformsPanel = new JPanel();
        platformsPanel.setLayout(new MigLayout());
        platformBoxes = new ArrayList<JCheckBox>(platforms.size());
        for (String platform : platforms) {
            JCheckBox checkBox = new JCheckBox(platform);
            checkBox.setSelected(excludedPlatforms != null && excludedPlatforms.contains(platform));
            platformsPanel.add(checkBox, "wrap");
            platformBoxes.add(checkBox);
        }
        add(new JLabel("Filter Out Platforms"), "gaptop 10,span,wrap");
        add(new JScrollPane(platformsPanel), "span 2,h 30:5000:5000,w :10000:,wrap");
    }

    /**
     * Collects the text of each checked box in list order; with nothing checked the result is an
     * empty list, never null.
     */
    private List<String> getSelectedLabels(List<JCheckBox> checkBoxes) {
        List<String> result = new ArrayList<String>(checkBoxes.size());
        for (JCheckBox checkBox : checkBoxes) {
            if (checkBox.isSelected()) {
                result.add(checkBox.getText());
            }
        }
        return result;
    }

    public int getMinSamples() {
        return minSamplesSpinner.getIntValue();
    }

    public int getMaxSamples() {
        return maxSamplesSpinner.getIntValue();
    }

    /**
     * Reads the checkboxes at call time, so the result includes edits the user made after
     * construction.
     */
    public List<String> getExcludedGroups() {
        return getSelectedLabels(groupBoxes);
    }

    public List<String> getExcludedPlatforms() {
        return getSelectedLabels(platformBoxes);
    }
}
