/*
 * Checks two progress helpers. SubProgress maps its own 0–1 range onto a slice of a parent
 * InputField and reads the parent's cancel state. BoundedIntModel is an integer model that refuses
 * values out of range and notifies listeners only when its value really changes.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ProgressTest {

    /** Records what reaches the parent field. */
    private static class RecordingField implements InputField {
        double value;
        String text;
        /**
         * Set through setEnabled and read back through isEditable, so the test can raise the
         * parent's cancel and watch SubProgress report it.
         */
        boolean cancelled;

        public void setValue(double value) { this.value = value; }
        public void setText(String text) { this.text = text; }
        public boolean isEditable() { return cancelled; }
        public String getText() { return text; }
        public void setEditable(boolean enabled) { }
        public void setEnabled(boolean enabled) { cancelled = enabled; }
    }

    @Test
    public void subProgressMapsItsRangeIntoTheParentAndSeesItsCancel() {
        RecordingField parent = new RecordingField();
        // Sub value 0.5 must reach the parent as 0.25 + 0.5 × 0.5 = 0.5, which fits the second
        // argument being the slice's width.
        SubProgress sub = new SubProgress(parent, 0.25, 0.5);
        sub.setValue(0.5);
        assertEquals(0.5, parent.value, 1e-12);
        assertFalse(sub.isEditable());
        parent.setEnabled(true);
        assertTrue(sub.isEditable());
    }

    @Test
    public void boundedIntModelRefusesValuesOutsideAndFiresOnlyOnChange() {
        BoundedIntModel model = new BoundedIntModel(5, 2, 10);
        final int[] events = new int[1];
        model.addListener(e -> events[0]++);
        // Setting the current value 5 again fires nothing; only the move to 7 counts.
        model.setValue(5);
        model.setValue(7);
        assertEquals(1, events[0]);
        try {
            model.setValue(11);
            throw new AssertionError("11 lies outside [2, 10]");
        } catch (IllegalArgumentException expected) {
            // A refused value leaves the model at its previous value of 7.
            assertEquals(7, model.getValue());
        }
    }
}
