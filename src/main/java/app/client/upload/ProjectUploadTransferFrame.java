/*
 * Holds the single window listing every active ProjectUploadPanel. The window is created and shown
 * lazily by addPanel and is disposed, with the idle timer reactivated, when removePanel empties
 * the list. Closing the window is ignored while any upload is listed, and confirmAbort lets
 * callers ask the user before cancelling every upload.
 */
package app.client.upload;

import app.client.LoginManager;
import app.framework.ProductInfo;
import app.ui.DialogUtils;
import app.ui.ImageResources;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class ProjectUploadTransferFrame extends JFrame {
    /**
     * Null whenever no uploads are listed; addPanel and removePanel create and clear it.
     */
    private static ProjectUploadTransferFrame instance;

    private ArrayList<ProjectUploadPanel> panels;

    private ProjectUploadTransferFrame() {
        super("Nexus Project Upload");
        setIconImage(ImageResources.findImage(ProductInfo.getDistributionStatic()));
        panels = new ArrayList<>(3);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    }

    @Override
    public void processWindowEvent(WindowEvent evt) {
        // A close request is swallowed unless the list is empty, so the frame stays open during
        // uploads.
        if (evt.getID() == WindowEvent.WINDOW_CLOSING) {
            if (panels.isEmpty()) {
                instance = null;
                super.processWindowEvent(evt);
            }
        } else {
            super.processWindowEvent(evt);
        }
    }

    public static void addPanel(ProjectUploadPanel panel) {
        if (instance == null) {
            instance = new ProjectUploadTransferFrame();
            instance.setLocation(DialogUtils.getComponentCenterLocation(instance));
            instance.setVisible(true);
        }
        instance.panels.add(panel);
        instance.refreshPanels();
    }

    public static void removePanel(ProjectUploadPanel panel) {
        // Assumes a frame exists, which holds because ProjectUploadPanel.upload adds the panel
        // before any removal can happen.
        instance.panels.remove(panel);
        if (instance.panels.isEmpty()) {
            instance.dispose();
            instance = null;
            LoginManager.setIdleTimerActive(true);
        } else {
            instance.refreshPanels();
        }
    }

    /**
     * Returns true when there is no frame or the user chooses to abort, and false only when the
     * user declines.
     */
    public static boolean confirmAbort() {
        if (instance != null) {
            instance.toFront();
            int count = instance.panels.size();
            int confirm = JOptionPane.showConfirmDialog(instance, "Currently " + count + (count == 1 ? " project is" : " projects are") + " being uploaded to Nexus DB\nDo you want to abort upload?", "Warning", JOptionPane.YES_NO_OPTION);
            if (confirm == JOptionPane.YES_OPTION) {
                instance.cancelAll();
            } else {
                return false;
            }
        }
        return true;
    }

    private void cancelAll() {
        // Cancel all running uploads and drop their panels
        if (instance != null && !instance.panels.isEmpty()) {
            // The iterator's remove is used so the list can shrink while it is walked; cancelled
            // workers skip removePanel in done(), so the panel has to be dropped here.
            for (Iterator<ProjectUploadPanel> it = instance.panels.iterator(); it.hasNext();) {
                ProjectUploadPanel panel = it.next();
                panel.cancel();
                it.remove();
            }
        }
    }

    private void refreshPanels() {
        // The content is rebuilt from scratch so the window always matches the current list.
        getContentPane().removeAll();
        JPanel contPanel = new JPanel();
        contPanel.setLayout(new BoxLayout(contPanel, BoxLayout.Y_AXIS));
        for (ProjectUploadPanel panel : panels) {
            contPanel.add(panel);
        }
        // A strut half the screen height wide sets a minimum width for the packed window.
        contPanel.add(Box.createRigidArea(new Dimension(DialogUtils.getScreenSize2().height / 2, 2)));
        getContentPane().add(contPanel, BorderLayout.CENTER);
        pack();
        toFront();
    }
}
