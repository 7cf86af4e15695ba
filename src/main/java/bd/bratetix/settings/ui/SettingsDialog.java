/*
 * Builds a modal settings dialog around a SettingsPanel for the given file, sized and centered by
 * DialogUtils. A static flag shared by all instances is set in the constructor and cleared once
 * the window has been disposed, so isOpen reports whether a dialog has been built and not yet
 * closed.
 */
package bd.bratetix.settings.ui;

import app.ui.DialogUtils;

import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.JDialog;

/**
 * Modal dialog for viewing settings.
 * Tracks whether an instance is currently open.
 */
public class SettingsDialog extends JDialog{
  private SettingsPanel panel;  
  /**
   * Static, so constructing a second dialog and closing either one resets the flag for both.
   */
  private static boolean open;

  public SettingsDialog(Frame owner, File file) {
    super(owner);
    setTitle("Settings");
    setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent event) {
        setVisible(false);
      }
      
      @Override
      public void windowClosed(WindowEvent e) {
        SettingsDialog.open = false;
      }

    });
    open = true;
    
    panel = new SettingsPanel(this, file);
    getContentPane().add(panel);
    setSize(DialogUtils.getClampedDialogSize(0.5, 0.6));
    setModal(true);
    setLocation(DialogUtils.getCenteredOverLocation(owner, this));
  }
  
  public static boolean isOpen() {
    return open;
  }
}
