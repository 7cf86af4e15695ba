/*
 * Checks a server for annotation updates on a background task and then handles the result. If
 * updates are listed, they are shown as a tree in a selection dialog, and the chosen files are
 * downloaded by a second background task. If nothing is listed, a message may be shown instead.
 * The two constructor flags decide whether that message appears and whether a successful check
 * stores the last-check date.
 */
package app.nexus;

import app.framework.UpdateSettings;
import bd.nexus.io.annotations.AnnotationDownloader;
import bd.nexus.io.annotations.AnnotationFileMap;
import app.nexus.ui.AnnotationDownloadDialog;
import app.ui.BackgroundTask;
import app.ui.ProgressHandler;
import app.util.AppException;

import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.swing.Box;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * This class will perform the following tasks:
 * <ol>
 * <li>Check for any available annotation updates
 * <li>Either display the message that no new annotations are available or call a dialog to confirm annotation selection
 * <li>If annotations are selected, download them
 * </ol>
 *
 */
public class AnnotationUpdater {

  private JFrame parentFrame;

  /**
   * When false, a check that finds nothing or cannot reach the server finishes without showing
   * anything.
   */
  private boolean showNoUpdateMessage;
  /**
   * When true, a check that reached the server but found no updates stores the current date as the
   * last update.
   */
  private boolean updateLastCheckDate;

  public AnnotationUpdater(JFrame parentFrame, boolean showNoUpdateMessage, boolean updateLastCheckDate) {
    this.parentFrame = parentFrame;
    this.showNoUpdateMessage = showNoUpdateMessage;
    this.updateLastCheckDate = updateLastCheckDate;
  }

  public void checkForUpdates() {
    new BackgroundTask<AnnotationFileMap, Boolean>(false) {

      @Override
      protected void onFinished(boolean wasCancelled) {
        // A cancelled check shows no dialog and stores no date.
        if (wasCancelled) {
          return;
        }
        handleCheckResult(getResult());
      }

      @Override
      protected AnnotationFileMap doWork(ProgressHandler progressHandler) {
        progressHandler.setMessage("Checking for annotation updates...");
        return new AnnotationDownloader(progressHandler).getUpdates();
      }
    }.start(false);
  }

  /**
   * Two cases are told apart here. A null map means no listing was read. An empty map means the
   * server answered but had nothing new. Only a non-empty map opens the selection dialog.
   */
  private void handleCheckResult(AnnotationFileMap availableUpdates) {
    if (availableUpdates != null && !availableUpdates.isEmpty()) {
      DefaultMutableTreeNode root = buildAnnotationTree(availableUpdates);
      AnnotationDownloadDialog dialog = new AnnotationDownloadDialog(parentFrame, root);
      final List<String> selectedPaths = dialog.showAndGetSelection();
      if (!selectedPaths.isEmpty()) {
        // The download is queued with invokeLater, so it begins after this handler returns. An
        // empty selection starts nothing.
        SwingUtilities.invokeLater(new Runnable() {
          @Override
          public void run() {
            downloadAnnotations(selectedPaths);
          }
        });
      }
    } else {
      if (showNoUpdateMessage) {
        Box box = Box.createVerticalBox();
        // A null result means the server's listing could not be read.
        box.add(new JLabel(availableUpdates == null ? "The annotation server cannot be reached."
            : "No new annotations available for download."));
        JOptionPane.showOptionDialog(NexusJXFrame.currentFrame, box, "Message", JOptionPane.OK_OPTION, JOptionPane.INFORMATION_MESSAGE, null, new String[]{"Ok"}, "Ok");
      }

      // The date is not stored when the server could not be reached. That way an unreachable
      // server does not count as a completed check.
      if (updateLastCheckDate && availableUpdates != null) {
        UpdateSettings.setLastUpdate(new Date());
      }
    }
  }

  /**
   * Builds a three-level tree: build key, then organism, then file name. Organism labels have
   * every underscore replaced by a dot, so a key "a_b" is shown as "a.b". Keys are visited in the
   * map's own iteration order.
   */
  private DefaultMutableTreeNode buildAnnotationTree(AnnotationFileMap annotationMap) {
    DefaultMutableTreeNode root = new DefaultMutableTreeNode("Root");
    for (String buildKey : annotationMap.keySet()) {
      DefaultMutableTreeNode buildNode = new DefaultMutableTreeNode(buildKey);
      root.add(buildNode);
      Map<String, List<String>> o = annotationMap.get(buildKey);
      for (String organism : o.keySet()) {
        String buildLabel = organism.replaceAll("_", ".");
        DefaultMutableTreeNode organismNode = new DefaultMutableTreeNode(buildLabel);
        buildNode.add(organismNode);
        List<String> annotationFiles = o.get(organism);
        for (String fileName : annotationFiles) {
          DefaultMutableTreeNode fileNode = new DefaultMutableTreeNode(fileName);
          organismNode.add(fileNode);
        }
      }
    }
    return root;
  }

  /**
   * paths has list of files to download
   */
  private void downloadAnnotations(final List<String> paths) {
    new BackgroundTask<List<String>, Boolean>() {
      @Override
      protected List<String> doWork(ProgressHandler progressHandler) {
        return new AnnotationDownloader(progressHandler).updateOrganisms(paths);
      }

      @Override
      protected void onFinished(boolean wasCancelled) {
        // On cancellation, no error is raised and no date is stored.
        if (wasCancelled) {
          return ;
        }
        List<String> failedOrganisms = getResult();
        // If even one organism is reported as failed, an AppException is raised in onFinished and
        // the date-setting line below is not reached.
        if (!failedOrganisms.isEmpty()) {
          throw new AppException("Annotations update failed.\nContact Northwind Labs for support");
        }
        // last check date updated only when succeed
        UpdateSettings.setLastUpdate(new Date());
      }
    }.start(false);
  }
}
