/*
 * Another name for WeakListDataListener; it only passes its one listener to that constructor.
 */
package app.ui;

import javax.swing.event.ListDataListener;

/**
 * Forwards list events to a listener held only weakly; see {@link WeakListDataListener}.
 */
public class DelegatingListDataListener extends WeakListDataListener {

    public DelegatingListDataListener(ListDataListener listener) {
        super(listener);
    }
}
