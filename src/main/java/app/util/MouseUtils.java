/*
 * Adds isRightClick to the platform tests inherited from OsUtils.
 */
package app.util;

import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

/**
 * Mouse event tests that behave the same on every platform; isPopupTrigger is that of OsUtils.
 */
public class MouseUtils extends OsUtils {

    /**
     * True for a right-button event, or a control-click with the left button, which is the
     * right click of a one-button mouse.
     */
    public static boolean isRightClick(MouseEvent e) {
        // A control-click made with the right button also passes, through the first test.
        return SwingUtilities.isRightMouseButton(e)
                || (SwingUtilities.isLeftMouseButton(e) && e.isControlDown());
    }
}
