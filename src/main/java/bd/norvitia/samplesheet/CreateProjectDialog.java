/*
 * Modal dialog that collects a new project's name, type and directory through a
 * ProjectLocationPanel. Create closes it only when all three are given; Cancel or closing the
 * window marks it cancelled. After it returns, callers check isCancelled and read the getters,
 * which query the panel directly.
 */
package bd.norvitia.samplesheet;

import app.ui.ButtonBar;
import app.ui.DialogUtils;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * Dialog asking for the name, type and directory of a new project.
 */
public class CreateProjectDialog extends JDialog {
	private ProjectLocationPanel projectPanel;
	private File directory;
	private Frame owner;
	/**
	 * Defaults to false, so it reads as not cancelled until an action or a window close sets it.
	 */
	private boolean cancelled;

	/**
	 * Create action.
	 */
	private Action createAction = new AbstractAction("Create") {
		@Override
		public void actionPerformed(ActionEvent e) {
			if (projectPanel.getArrayType() == null) {
				showError("Please specify project type.");
				return;
			}

			String projectName = projectPanel.getProjectName();
			File projectHome = projectPanel.getProjectDirectory();

			// A name of only spaces, such as "  ", counts as missing, though getProjectName still
			// returns the untrimmed text.
			if (projectName == null || "".equals(projectName.trim())) {
				showError("Please specify project name.");
				return;
			}

			if (projectHome == null) {
				showError("Please specify project directory.");
				return;
			}

			// Set before closing so a caller waiting on the modal dialog sees the result as soon
			// as it returns.
			cancelled = false;
			closeDialog();
		}
	};

	/**
	 * Cancel action handler.
	 */
	private Action cancelAction = new AbstractAction("Cancel") {
		@Override
		public void actionPerformed(ActionEvent e) {
			cancelled = true;
			closeDialog();
		}
	};

	/**
	 * Constructor
	 *
	 * @param owner Owner frame
	 * @param directory New project root directory
	 */
	public CreateProjectDialog(Frame owner, File directory) {
		super(owner);
		setTitle("Create new project");
		this.directory = directory;
		this.owner = owner;
		buildLayout();

		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent evt) {
				// Closing through the window frame counts as a cancel even though no action ran.
				cancelled = true;
			}
		});
	}

	/**
	 * Builds layout.
	 */
	private void buildLayout() {
		projectPanel = new ProjectLocationPanel(this, directory);
		getContentPane().add(projectPanel, BorderLayout.NORTH);

		Action[] actions = {
				createAction, cancelAction
		};

		getContentPane().add(ButtonBar.createButtonBar(actions, true, 10), BorderLayout.SOUTH);
		pack();
		// Runs after pack, since centering depends on the packed size.
		setLocation(DialogUtils.getCenteredOverLocation(owner, this));
		setModal(true);
	}

	/**
	 * Hides and disposes dialog
	 */
	private void closeDialog() {
		setVisible(false);
		dispose();
	}

	private void showError(String message) {
		JOptionPane.showMessageDialog(this, message);
	}

	/**
	 * Reads the panel's current fields, so values are returned even when the dialog was cancelled.
	 */
	public String getProjectName() {
		return projectPanel.getProjectName();
	}

	public String getProjectType() {
		return projectPanel.getArrayType();
	}

	public File getProjectDirectory() {
		return projectPanel.getProjectDirectory();
	}

	public boolean isCancelled() {
		return cancelled;
	}
}
