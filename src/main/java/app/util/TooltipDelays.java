/*
 * Supplies one shared MouseAdapter that components register to lengthen the global ToolTipManager
 * dismiss delay while the pointer is over them.
 */
package app.util;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ToolTipManager;

/**
 * Keeps tooltips up longer over components whose tooltips are long, such as table cells.
 */
public class TooltipDelays {

    /**
     * How long a tooltip stays up while the mouse is over a component using mouseAdapter.
     */
    public static final int LONG_DISMISS_DELAY = 60000;

    /**
     * On entering the component the tooltip dismiss delay is raised to LONG_DISMISS_DELAY; on
     * leaving it the delay in force before is restored.
     */
    public static final MouseAdapter mouseAdapter = new MouseAdapter() {
        // One field shared by every component that uses the adapter; it starts at the delay in
        // force when the class loads.
        private int savedDismissDelay = ToolTipManager.sharedInstance().getDismissDelay();

        @Override
        public void mouseEntered(MouseEvent e) {
            // Read again on every entry, so changes made elsewhere since the last exit are kept
            // and later restored.
            savedDismissDelay = ToolTipManager.sharedInstance().getDismissDelay();
            ToolTipManager.sharedInstance().setDismissDelay(LONG_DISMISS_DELAY);
        }

        @Override
        public void mouseExited(MouseEvent e) {
            ToolTipManager.sharedInstance().setDismissDelay(savedDismissDelay);
        }
    };

    private TooltipDelays() {
    }
}
