/*
 * Splits the range of a progress field into consecutive stages whose sizes follow the given
 * weights, and reports progress only within the current stage. The weights are divided by their
 * total and summed into a running list of stage bounds. Selecting a stage by index or by name
 * creates a SubProgress over that stage's slice of the field, and value, text and enabled state
 * are forwarded to it.
 */
package app.ui;

import app.util.ArrayUtils;

import java.util.Arrays;

/**
 * Progress control that can split its progress into named stages.
 */
public class StagePlayer implements InputField {

    private InputField source;
    private SubProgress progress;
    private String[] stageNames;
    /**
     * Stage i runs from stageBounds[i] to stageBounds[i + 1], so a valid stage index must be below
     * stageBounds.length - 1.
     */
    private double[] stageBounds;
    private int currentIndex = 0;
    private String originalText;

    public StagePlayer(InputField source, String[] names, double[] weights) {
        this.source = source;
        originalText = source.getText();
        stageNames = names.clone();
        double[] normalizedWeights = ArrayUtils.divideByScalar(weights, ArrayUtils.sumDoubles(weights));
        stageBounds = ArrayUtils.cumulativeSum(normalizedWeights);
        // Starting at the first stage also shows its name as the field text.
        setStageIndex(0);
    }

    public void goToStage(String name) {
        // Names are matched with equals, and with duplicates the first matching stage is chosen.
        int index = Arrays.asList(stageNames).indexOf(name);
        if (index < 0) {
            throw new IllegalArgumentException("No such stage: " + name);
        }
        setStageIndex(index);
    }

    public void showStage(String name) {
        goToStage(name);
        setText(name);
    }

    public void setStageIndex(int index) {
        currentIndex = index;
        // The new SubProgress starts at the stage's lower bound and spans the gap to the next
        // bound, replacing the previous stage's object.
        progress = new SubProgress(source,
            stageBounds[currentIndex],
            stageBounds[currentIndex + 1] - stageBounds[currentIndex]);
        setText(stageNames[index]);
    }

    @Override
    public void setValue(double d) {
        progress.setValue(d);
    }

    @Override
    public void setText(String s) {
        progress.setText(s);
    }

    @Override
    public boolean isEditable() {
        return progress.isEditable();
    }

    @Override
    public void setEnabled(boolean b) {
        progress.setEnabled(b);
    }

    @Override
    public String getText() {
        return progress.getText();
    }

    @Override
    public void setEditable(boolean b) {
        // Editability can be read through the current stage but not changed.
        throw new UnsupportedOperationException();
    }

}
