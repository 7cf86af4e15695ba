/*
 * Adds only a constructor name to WeakChangeListener, passing the listener straight to its
 * constructor.
 */
package app.ui;

import javax.swing.event.ChangeListener;

/**
 * Forwards change events to a listener held only weakly; see {@link WeakChangeListener}.
 */
public class ChangeListenerAdapter extends WeakChangeListener {

    public ChangeListenerAdapter(ChangeListener listener) {
        super(listener);
    }
}
