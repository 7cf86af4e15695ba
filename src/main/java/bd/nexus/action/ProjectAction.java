/*
 * Narrows BaseAction: isApplicable tests for an open project first, and because && short-circuits,
 * isActionEnabled is asked only while one is open.
 */
package bd.nexus.action;

import app.nexus.ProjectManager;

/**
 * An action that works on the open project: it is disabled while no project is open, and
 * otherwise enabled as isActionEnabled() says.
 */
public abstract class ProjectAction extends BaseAction {

	public ProjectAction(String name) {
		super(name);
	}

	/**
	 * Whether the action can run on the open project; only asked while a project is open.
	 */
	protected abstract boolean isActionEnabled();

	@Override
	protected boolean isApplicable() {
		return ProjectManager.getInstance().getProject() != null && isActionEnabled();
	}
}
