/*
 * Dialog that shows a color options panel with Ok and Cancel buttons, centered over its owner
 * frame or dialog. Either button sets the cancelled flag and then hides and disposes the window,
 * after which callers read the flag and the panel's values.
 */
package bd.norvitia.ui.results;

import app.ui.ButtonBar;
import app.ui.DialogUtils;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JDialog;

public class HeatMapSettingsDialog extends JDialog {
  private ColorOptionsPanel panel;
  /**
   * Stays false unless Cancel is pressed, so closing the window any other way leaves it false.
   */
  private boolean cancelled;

  public HeatMapSettingsDialog(Frame frame, int minValue, int maxValue) {
    super(frame);
    init(frame, minValue, maxValue);
  }

  public HeatMapSettingsDialog(Dialog owner, int minValue, int maxValue) {
    super(owner);
    init(owner, minValue, maxValue);
  }

  /**
   * Both constructors share this setup; pack runs before centering so that the location is
   * computed from the final size.
   */
  private void init(Window owner, int minValue, int maxValue) {
    setTitle("HeatMap Settings");
    buildContent(minValue, maxValue);
    pack();
    setLocation(DialogUtils.getCenteredOverLocation(owner, this));
  }

  private void buildContent(int minValue, int maxValue) {
    panel = new ColorOptionsPanel(minValue, maxValue);
    // Added without a constraint, so under the content pane's default BorderLayout the panel takes
    // the center.
    getContentPane().add(panel);

    getContentPane().add(ButtonBar.createPanel(new Action[] {
        new AbstractAction("Ok") {
          @Override
          public void actionPerformed(ActionEvent e) {
            cancelled = false;
            close();
          }
        },
        new AbstractAction("Cancel") {
          @Override
          public void actionPerformed(ActionEvent e) {
            cancelled = true;
            close();
          }
        }
    },
    true, 5), BorderLayout.SOUTH);
  }

  private void close() {
    setVisible(false);
    dispose();
  }

  public boolean isCancelled() {
    return cancelled;
  }

  public int getMinValue() {
    return panel.getColorScheme();
  }

  public int getMaxValue() {
    return panel.getColorRange();
  }
}
