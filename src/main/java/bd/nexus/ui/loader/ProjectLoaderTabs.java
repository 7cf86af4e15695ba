/*
 * Tabbed-pane base that opens an existing project or creates a new one, then hands the loaded
 * project to a subclass. Both paths end in openProject, which calls beforeOpen and opens the
 * project through ProjectManager on a background task. When that task finishes, openCurrentProject
 * reads the manager's current project back. If there is one, its parent folder is remembered as
 * the next browse directory and onProjectLoaded is called; otherwise the owner shows its
 * no-project message.
 */
package bd.nexus.ui.loader;

import app.framework.CustomFileView;
import app.bratetix.ui.MainViewPanel;
import app.nexus.ui.LabelConstants;
import app.nexus.ui.NewProjectPanel;
import app.ui.ApplicationUi;
import app.ui.BackgroundTask;
import app.ui.DialogUtils;
import app.ui.ProgressHandler;
import app.util.PropertyStore;
import app.util.UserInputException;
import app.nexus.ProjectManager;
import nexus.data.BuildSource;
import nexus.data.Project;

import java.awt.BorderLayout;
import java.io.File;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JTabbedPane;

public abstract class ProjectLoaderTabs extends JTabbedPane {
    private static final String UNABLE_TO_OPEN_TITLE = "Unable to Open Project";

    protected MainViewPanel owner;

    protected ProjectLoaderTabs(MainViewPanel owner) {
        this.owner = owner;
    }

    protected void openExistingProject() {
        // Null means the chooser returned nothing or a root folder was refused; in either case
        // nothing further happens.
        File projectDir = chooseProjectFolder();
        if (projectDir == null) {
            return;
        }
        if (Project.isProjectDirectory(projectDir)) {
            // A null organism and build make loadProject open the folder as an existing project.
            openProject(projectDir, null, null);
        } else {
            ApplicationUi.getInstance().showErrorMessage(
                    "Not a Nexus project directory", UNABLE_TO_OPEN_TITLE);
        }
    }

    protected void onApply() {
        File baseDir;
        String baseDirPath = PropertyStore.getProperty(
                LabelConstants.UI_SETTINGS_FILE,
                "project.browse.dir");
        // Without a remembered browse folder, the user's home directory is the starting point.
        if (baseDirPath == null) {
            baseDir = new File(System.getProperty("user.home"));
        } else {
            baseDir = new File(baseDirPath);
        }

        showNewProjectDialog(baseDir);
    }

    private void showNewProjectDialog(File baseDir) {
        ApplicationUi ui = ApplicationUi.getInstance();
        final JFrame frame = ui.getFrame();
        final JDialog dialog = new JDialog(frame, "Create new Project", true);
        // Closing the window frame does nothing, so only NewProjectPanel's closeDialog hides the
        // dialog.
        dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

        dialog.getContentPane().setLayout(new BorderLayout());
        final NewProjectPanel newPanel =
                new NewProjectPanel(baseDir, BuildSource.listOrganisms()) {
            @Override
            protected void closeDialog() {
                dialog.setVisible(false);
            }
        };

        dialog.getContentPane().add(newPanel, BorderLayout.CENTER);
        dialog.pack();
        dialog.setLocation(DialogUtils.getCenteredOverLocation(frame, dialog));
        // The dialog is modal, so this call blocks until closeDialog hides it; the lines below
        // then read the panel's result.
        dialog.setVisible(true);

        if (!newPanel.isCancelled()) {
            // The new project folder is the chosen location plus the project name, so location loc
            // and name P give loc/P.
            openProject(new File(newPanel.getProjectLocation(), newPanel.getProjectName()),
                    newPanel.getOrganism(), newPanel.getBuild());
        }
    }

    protected void openCurrentProject() {
        // Update the UI.
        final Project project = ProjectManager.getInstance().getProject();
        if (project != null) {
            // Remembering the parent folder makes the next folder chooser and new-project dialog
            // start next to this project.
            PropertyStore.setProperty(
                    LabelConstants.UI_SETTINGS_FILE,
                    "project.browse.dir",
                    project.getParentPath());
            onProjectLoaded(project);
        } else {
            owner.showNoProjectMessage();
        }
    }

    protected File chooseProjectFolder() {
        String baseDirString = PropertyStore.getProperty(
                LabelConstants.UI_SETTINGS_FILE,
                "project.browse.dir");
        File projectFolder = new CustomFileView().chooseFile(
                ApplicationUi.getInstance().getFrame(), "Select Project Folder",
                baseDirString);
        if (projectFolder == null) {
            return null;
        }
        // A folder with no parent is a filesystem root and is refused as a project folder.
        if (projectFolder.getParentFile() == null) {
            ApplicationUi.getInstance().showErrorMessage(
                    "Root directory can not be a Nexus project directory", UNABLE_TO_OPEN_TITLE);
            return null;
        }
        return projectFolder;
    }

    public void openProject(final File projectFile, final String organism, final String build) {
        // beforeOpen runs on the calling thread before the background task is created.
        beforeOpen();
        // We'll do the work in a background task.
        BackgroundTask task = new BackgroundTask(false) {
            private Project loadedProject;

            protected Object doWork(ProgressHandler handler) {
                try {
                    loadProject(projectFile, organism, build);
                } catch (UserInputException ex) {
                    ApplicationUi.getInstance().showErrorMessage(ex.getMessage());
                }
                return null;
            }

            protected void onFinished(boolean cancelled) {
                // The value from doWork is not used; the project is read back from ProjectManager
                // instead.
                openCurrentProject();
            }
        };
        task.execute(false);
    }

    private Project loadProject(File projectFile, String organism, String build)
            throws UserInputException {
        Project project = null;
        // A null organism selects the existing-project open; otherwise the manager also receives
        // organism and build for a new project.
        if (organism == null) {
            ProjectManager.getInstance().openProject(projectFile);
        } else {
            ProjectManager.getInstance().openProject(projectFile, organism, build);
        }
        return project;
    }

    protected abstract void onProjectLoaded(Project project);

    protected abstract void beforeOpen();
}
