/*
 * Wraps a PlotPanel in a modal dialog whose Ok and Cancel actions, and the window's close box, all
 * go through apply or cancel. apply asks the panel whether it is active. Only then does it tell
 * the listener to update and set confirmed. cancel asks the listener to load again, so edits made
 * in the panel are dropped. Callers read isConfirmed once the modal dialog has closed.
 */
package app.bratetix.ui;

import app.ui.ButtonBar;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JDialog;

/**
 * A modal dialog around one options panel, titled with the panel's label. Ok takes the panel's
 * values (isActive) and, when it reports them active, has the listener store them; Cancel or
 * closing the window has the listener load its stored state again, dropping the edits.
 */
public class OptionsDialog extends JDialog {

    private static final long serialVersionUID = 1L;

    private final PlotPanel panel;
    private final PlotListener listener;
    /**
     * Stays false after Cancel, after closing the window, and after Ok when the panel is not
     * active.
     */
    private boolean confirmed;

    public OptionsDialog(Frame owner, PlotPanel panel, PlotListener listener) {
        super(owner, panel.getLabel(), true);
        this.panel = panel;
        this.listener = listener;
        Action ok = new AbstractAction("Ok") {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent e) {
                apply();
            }
        };
        Action cancel = new AbstractAction("Cancel") {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent e) {
                cancel();
            }
        };
        // The window listener below handles closing, so the window is only ever disposed through
        // cancel and the listener always reloads.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                cancel();
            }
        });
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        getContentPane().add(panel, BorderLayout.CENTER);
        getContentPane().add(ButtonBar.createButtonBar(new Action[] { ok, cancel }, true, 10), BorderLayout.SOUTH);
        pack();
        setLocationRelativeTo(owner);
    }

    /**
     * True once Ok stored the panel's values.
     */
    public boolean isConfirmed() {
        return confirmed;
    }

    private void apply() {
        // Ok with an inactive panel still closes the dialog, but it stores nothing and leaves
        // confirmed false.
        if (panel.isActive()) {
            listener.notifyUpdate();
            confirmed = true;
        }
        dispose();
    }

    private void cancel() {
        // Reloading comes before dispose, so the listener's state is restored before the caller
        // regains control.
        listener.load();
        dispose();
    }
}
