/*
 * Three listeners drive one Runnable that re-runs isApplicable: one on the sample table, one on
 * project closing, and one on project opening that also attaches the sample listener to the newly
 * opened project's sample model. Each trigger goes through UiInvoker.postLater instead of running
 * inline.
 */
package bd.nexus.action;

import app.nexus.ProjectManager;
import app.nexus.SampleService;
import bd.ui.UiInvoker;

import javax.swing.AbstractAction;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

/**
 * A menu or button action whose enabled state follows isApplicable(). The state is checked when
 * the action is made and again whenever a project opens or closes or the open project's sample
 * table changes (queued on the event thread, so a closing project is gone by then).
 */
public abstract class BaseAction extends AbstractAction {

	public BaseAction(String name) {
		super(name);
		// One Runnable shared by every listener, so each trigger runs the same check.
		final Runnable update = new Runnable() {
			@Override
			public void run() {
				updateEnabled();
			}
		};
		final TableModelListener sampleListener = new TableModelListener() {
			@Override
			public void tableChanged(TableModelEvent e) {
				UiInvoker.postLater(update);
			}
		};
		ChangeListener projectListener = new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				UiInvoker.postLater(update);
			}
		};
		// On opening, the sample listener is attached to the new project's sample model before the
		// update is queued.
		ProjectManager.getInstance().addListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				listenToSamples(sampleListener);
				UiInvoker.postLater(update);
			}
		}, ProjectManager.PROJECT_OPENED);
		ProjectManager.getInstance().addListener(projectListener, ProjectManager.PROJECT_CLOSING);
		// Covers a project already open when the action is built; with none open, nothing is
		// attached yet.
		listenToSamples(sampleListener);
		// Called inside the constructor, so a subclass's isApplicable runs before that subclass's
		// own fields are set and has to cope with them being unset.
		updateEnabled();
	}

	/**
	 * A null sample service means there is no model to listen to, and nothing is attached.
	 */
	private static void listenToSamples(TableModelListener listener) {
		SampleService samples = ProjectManager.getInstance().getSampleService();
		if (samples != null)
			samples.getSampleModel().addTableModelListener(listener);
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
