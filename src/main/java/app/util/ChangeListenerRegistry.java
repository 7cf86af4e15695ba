/*
 * Declares the two calls for registering and unregistering a Swing ChangeListener.
 */
package app.util;

import javax.swing.event.ChangeListener;

public interface ChangeListenerRegistry
{

    public void addListener( ChangeListener listener );

    public void removeListener( ChangeListener listener );
}
