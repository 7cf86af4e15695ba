package bd.nexus.action;

import app.nexus.ProjectManager;
import bd.ui.UiInvoker;

import javax.swing.AbstractAction;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A menu or button action whose enabled state follows isApplicable(). The state is checked when
 * the action is made and again whenever a project opens or closes (queued on the event thread,
 * so a closing project is gone by then).
 */
public abstract class BaseAction extends AbstractAction {

	public BaseAction(String name) {
		super(name);
		ChangeListener projectListener = new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				UiInvoker.postLater(new Runnable() {
					@Override
					public void run() {
						updateEnabled();
					}
				});
			}
		};
		ProjectManager.getInstance().addListener(projectListener, ProjectManager.PROJECT_OPENED);
		ProjectManager.getInstance().addListener(projectListener, ProjectManager.PROJECT_CLOSING);
		updateEnabled();
	}

	/**
	 * Whether the action can run in the current state of the application.
	 */
	protected abstract boolean isApplicable();

	/**
	 * Enables or disables the action as isApplicable() says.
	 */
	public void updateEnabled() {
		setEnabled(isApplicable());
	}
}
