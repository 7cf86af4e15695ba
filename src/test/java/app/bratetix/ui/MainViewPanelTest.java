/*
 * Checks MainViewPanel's start buttons: New Project is hidden in the reader-only case, and Open
 * Project and Log In reach the handler's onCancel and onReset. button searches the component tree
 * depth first.
 */
package app.bratetix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;

import org.junit.Test;

public class MainViewPanelTest {

    /**
     * Returns the first button with exactly this text, searching nested containers, or null if
     * none matches.
     */
    private static JButton button(Container root, String text) {
        for (Component c : root.getComponents()) {
            if (c instanceof JButton && text.equals(((JButton) c).getText())) {
                return (JButton) c;
            }
            // JButton is itself a Container, so a non-matching button is searched too, which does
            // no harm.
            if (c instanceof Container) {
                JButton found = button((Container) c, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void theStartViewButtonsCallTheHandler() {
        final List<String> calls = new ArrayList<String>();
        MainViewPanel view = new MainViewPanel(true);
        view.setAdvanced(true);
        view.setHandler(new PanelCallbacks() {
            public void onApply() { calls.add("new"); }
            public void onCancel() { calls.add("open"); }
            public void onReset() { calls.add("login"); }
        });
        // a reader-only installation is not offered New Project
        assertFalse(button(view, "New Project").isVisible());
        // doClick fires the action on this thread, so calls is filled by the time of the
        // assertion.
        button(view, "Open Project").doClick();
        button(view, "Log In").doClick();
        // The list records order: Open Project's callback comes before Log In's, and nothing calls
        // onApply here.
        assertEquals("[open, login]", calls.toString());
    }
}
