/*
 * Checks a selection of database projects, then downloads all of their samples into the open
 * project, creating a new project first when none is open. downloadProjects runs its checks in
 * order: same organism within the selection, match with the open project, login, session and
 * download permission. It then collects sample ids with their owners and hands them to
 * downloadSamples, which runs the transfer as a background task framed by the callbacks. A failed
 * check shows a message or just returns, and nothing is downloaded.
 */
package app.client;

import bd.net.User;
import bd.net.cn.DBProjectAndInfo;
import bd.net.cn.DBSample;
import bd.net.cn.OrganismBuild;
import nexus.data.BuildSource;
import nexus.data.Project;
import app.nexus.ProjectManager;
import app.ui.ApplicationUi;
import app.ui.BackgroundTask;
import app.ui.ButtonBar;
import app.ui.DialogUtils;
import app.ui.FileDialogs;
import app.ui.ProgressHandler;
import app.util.AppException;
import app.util.TextUtil;
import app.util.UserInputException;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

/**
 * Downloads database projects into the currently open project or a newly
 * created one. The logic is hard-coded within this class and can be customized
 * only via the two abstract callback methods.
 */
public abstract class ProjectDownloader {

  public abstract void beforeDownload();
  public abstract void afterDownload();

  public void downloadProjects(Window parent, List<DBProjectAndInfo> projects) {

    // Comparing each project with its neighbour is enough for all to share one organism, and a
    // single project skips the loop. The code later reads projects.get(0), so at least one project
    // is required.
    for (int i = 0; i < projects.size() - 1; i++) {
      if (!projects.get(i).project.organism.equals(projects.get(i + 1).project.organism)) {
        ApplicationUi.getInstance().showMessage(parent,
            "Selected projects must be from the same organism and build.", "Message");
        return;
      }
    }

    if (Project.getCurrent() != null) {
      OrganismBuild organismBuild = projects.get(0).project.organism;
      BuildSource organism = Project.getCurrent().getOrganism();
      // Species and build are checked separately against the open project's organism and assembly;
      // either mismatch stops with the same message.
      if (!organismBuild.species().equals(organism.getOrganism())) {
        ApplicationUi.getInstance().showMessage(parent, "Organism of project(s) selected for download does not" +
          "\nmatch the organism of the currently open project.", "Message");
        return;
      }
      if (!organismBuild.build().equals(organism.getAssembly())) {
        ApplicationUi.getInstance().showMessage(parent, "Organism of project(s) selected for download does not" +
          "\nmatch the organism of the currently open project.", "Message");
        return;
      }
    }

    User user = LoginManager.loginFromMainFrame();
    // A null user or session ends the download without any message.
    if (user == null) return;
    DomainSession session = DomainSession.forUser(user);
    if (session == null) return;

    try {
      Set<String> projectIds = new HashSet<String>(projects.size());
      for (DBProjectAndInfo proj : projects) projectIds.add(proj.project.id);

      Set<String> undownloadable = session.getUndownloadableProjects(projectIds);
      if (undownloadable.size() > 0) {
        String message = "You do not have the permission to download the following projects.<br>" +
            "Please unselect these projects and try again.<br>" + TextUtil.joinObjects(undownloadable, "<br>");
        // The message goes to the parent as a Frame if it is one, otherwise as a Dialog; a parent
        // that is neither is passed as null.
        Frame parentFrame = parent instanceof Frame ? (Frame) parent : null;
        Dialog parentDialog = parent instanceof Dialog ? (Dialog) parent : null;
        if (parentFrame != null) {
          ApplicationUi.getInstance().showMessage(parentFrame, message, "Message", false);
          return;
        } else {
          ApplicationUi.getInstance().showMessage(parentDialog, message, "Message", false);
          return;
        }
      }

      // These are parallel lists: owners.get(i) is the owner of the project that sampleIDs.get(i)
      // came from, so two samples from one project add that project's owner twice.
      List<String> sampleIDs = new ArrayList<String>();
      List<String> owners = new ArrayList<String>();
      for (DBProjectAndInfo wrapper : projects) {
        String query = "projectid=" + wrapper.project.id;
        List<DBSample> samples =
          session.queryCn(wrapper.project.organism, query, null, wrapper.info.isPublic()).samples();

        for (DBSample sample : samples) {
          sampleIDs.add(sample.id);
          owners.add(wrapper.info.owner);
        }
      }

      // The new project is created only after permissions and sample lists have been fetched, so a
      // failure above leaves no empty project behind.
      if (Project.getCurrent() == null) {
        OrganismBuild organismBuild = projects.get(0).project.organism;
        File location = chooseNewProjectLocation(parent);
        // A null location means the dialog was closed without Ok.
        if (location == null) return;
        ProjectManager.getInstance().createProject(location, organismBuild.species(), organismBuild.build());
      }

      downloadSamples(parent, sampleIDs, owners);

    }
    catch (RemoteException e) {
      // Both checked failures are rethrown wrapped in AppException, so callers need not declare
      // them.
      throw new AppException(e);
    }
    catch (UserInputException e) {
      throw new AppException(e);
    }
  }

  /**
   * beforeDownload runs on the calling thread before the task starts. afterDownload runs from
   * onFinished whatever the success flag is, so the two callbacks pair up once the task finishes.
   */
  private void downloadSamples(Window parent, final List<String> sampleIDs, final List<String> owners) {
    beforeDownload();
    BackgroundTask task = new BackgroundTask(ApplicationUi.getInstance().getFrame(), true) {
      @Override protected Object doWork(ProgressHandler progressHandler) {
        ProjectManager.getInstance().getTaskLauncher().downloadSamples(sampleIDs, owners, progressHandler, false, null);
        return null;
      }

      @Override protected void onFinished(boolean successful) {
        afterDownload();
      }
    };
    task.execute(true);
  }

  /**
   * The result is read from the fields after the modal dialog closes. It is null unless the
   * dialog was closed with Ok.
   */
  private File chooseNewProjectLocation(Window parent) {
    final JDialog dialog = new JDialog(parent);
    // A one-element array lets the anonymous Ok action record acceptance, since a captured local
    // variable cannot be reassigned from an inner class.
    final boolean[] accepted = {false};
    dialog.setTitle("Create New Project");

    JPanel panel = new JPanel();
    panel.setLayout(new MigLayout("", "[]5[grow]5[]", "[]10[]"));
    panel.add(new JLabel("Project Name"));
    final JTextField nameField = new JTextField();
    panel.add(nameField, "growx,span,wrap");
    panel.add(new JLabel("Location"));
    final JTextField locationField = new JTextField();
    // The field is read-only, so the location can be set only through the Browse button's
    // directory chooser.
    locationField.setEditable(false);
    panel.add(locationField, "growx");
    panel.add(new JButton(new AbstractAction("Browse") {
      public void actionPerformed(ActionEvent e) {
        File file = FileDialogs.chooseDirectory(dialog, "Select project location", null);
        if (file != null) locationField.setText(file.getPath());
      }
    }), "wrap");
    dialog.getContentPane().add(panel);

    JPanel buttonbar = ButtonBar.createButtonPanel(new Action[]{new AbstractAction("Ok") {
      public void actionPerformed(ActionEvent e) {
        String location = locationField.getText();
        String name = nameField.getText();
        // Both fields must be non-blank and the combined path must not exist yet; on either
        // failure the dialog stays open for correction.
        if (location == null || "".equals(location.trim()) || name == null
            || "".equals(name.trim())) {
          ApplicationUi.getInstance().showMessage(dialog, "Invalid input.", "Error");
        } else {
          File project = new File(location, name);
          if (project.exists()) {
            ApplicationUi.getInstance().showMessage(dialog, "Project '" + name + "' already exists at the specified location.", "Error");
          } else {
            accepted[0] = true;
            dialog.dispose();
          }
        }
      }
    }, new AbstractAction("Cancel") {
      public void actionPerformed(ActionEvent e) {
        // Cancel leaves the flag false, so the method returns null; closing the window also leaves
        // the flag false.
        locationField.setText("");
        nameField.setText("");
        dialog.dispose();
      }
    }}, true, 5);
    dialog.getContentPane().add(buttonbar, BorderLayout.SOUTH);
    // Because the dialog is modal, setVisible blocks until an action disposes it, which is why the
    // fields can be read right after that call.
    dialog.setModal(true);
    dialog.setSize(DialogUtils.getClampedDialogSize(0.4, 0.15));
    dialog.setLocation(DialogUtils.getCenteredOverLocation(parent, dialog));
    dialog.setVisible(true);
    return !accepted[0] ? null :
      new File(locationField.getText().trim(), nameField.getText().trim());
  }

}
