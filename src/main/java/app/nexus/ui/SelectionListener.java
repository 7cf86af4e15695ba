/*
 * Receives menu selections and supplies the component that owns option dialogs.
 */
package app.nexus.ui;

import javax.swing.JComponent;

public interface SelectionListener {

	public JComponent asComponent();
	
	public void onMutationSelected(String filter);
}
