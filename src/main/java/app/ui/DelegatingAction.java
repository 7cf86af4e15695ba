/*
 * Presents a replaceable Action as one stable Action. Values, enabled state and actionPerformed go
 * to the current delegate, and the delegate's property changes are re-fired to this object's own
 * listeners. Keys read or written through it are remembered, so that setDelegate can fire a change
 * event for each remembered key, and for enabled, whose value differs between the old and new
 * delegate.
 */
package app.ui;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashSet;

import javax.swing.Action;

public class DelegatingAction implements Action{
	Action delegate;
	/**
	 * Grows with every key passed to getValue or putValue and is never cleared.
	 */
	private HashSet<String> trackedKeys = new HashSet<String>();
	private HashSet<PropertyChangeListener> listeners = new HashSet<PropertyChangeListener>();
	/**
	 * Re-issues each delegate event with this object as its source, so listeners see a single
	 * action.
	 */
	private PropertyChangeListener delegateListener = new PropertyChangeListener() {
		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			PropertyChangeEvent delegateEv = new PropertyChangeEvent(
					DelegatingAction.this, evt.getPropertyName(), evt.getOldValue(), evt.getNewValue());
			firePropertyChange(delegateEv);
		}
	};
	
	
	public DelegatingAction(Action delegate){
		this.delegate = delegate;
		// The delegate must be non-null, since it is dereferenced here.
		this.delegate.addPropertyChangeListener(delegateListener);
	}
	
	private void firePropertyChange(PropertyChangeEvent evt){
		for (PropertyChangeListener l : listeners)
			l.propertyChange(evt);
	}
	
	public void setDelegate(Action delegate){
		Action oldDelegate = this.delegate;
		// Detached before the swap so that later changes on the old delegate no longer reach this
		// object's listeners.
		oldDelegate.removePropertyChangeListener(this.delegateListener);
		this.delegate = delegate;
		this.delegate.addPropertyChangeListener(delegateListener);
		for (String prop : trackedKeys){
			Object oldValue = oldDelegate.getValue(prop);
			Object newValue = this.delegate.getValue(prop);
			if (!equalValues(oldValue, newValue))
				firePropertyChange(new PropertyChangeEvent(this, prop, oldValue, newValue));
		}
		if (oldDelegate.isEnabled() != this.delegate.isEnabled())
			firePropertyChange(new PropertyChangeEvent(this, "enabled", oldDelegate.isEnabled(), this.delegate.isEnabled()));
	}
	
	private boolean equalValues(Object v1, Object v2){
		// Null-safe equality: two nulls compare equal through the identity check.
		return (v1 != null && v1.equals(v2)) || v1 == v2;
	}

	@Override
	public Object getValue(String key) {
		trackedKeys.add(key);
		return delegate.getValue(key);
	}

	@Override
	public void putValue(String key, Object value) {
		trackedKeys.add(key);
		delegate.putValue(key, value);
	}

	@Override
	public void setEnabled(boolean b) {
		delegate.setEnabled(b);
	}

	@Override
	public boolean isEnabled() {
		return delegate.isEnabled();
	}

	@Override
	public void addPropertyChangeListener(PropertyChangeListener listener) {
		// Listeners are held in a set, so adding the same one twice still delivers each event only
		// once.
		this.listeners.add(listener);
	}

	@Override
	public void removePropertyChangeListener(PropertyChangeListener listener) {
		this.listeners.remove(listener);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		delegate.actionPerformed(e);
	}
	
}
