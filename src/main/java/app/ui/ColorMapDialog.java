/*
 * Opens a modal colour editor on a copy of a colour map and returns either the copy or the
 * untouched original. The copy is edited by a ColorList. Ok and Cancel both close the dialog, and
 * only Ok sets the flag that decides which map is returned once setVisible comes back.
 */
package app.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JScrollPane;

/**
 * A modal dialog for editing a map of named colours.
 */
public class ColorMapDialog {

    private ColorMapDialog() {
    }

    /**
     * Shows the colours for editing, one per name (double click to change one). Returns the
     * edited colours, in a new map, after Ok; after Cancel or closing the window, the given map,
     * which is never changed.
     */
    public static Map<String, Color> showDialog(Window owner, Map<String, Color> colors) {
        // A LinkedHashMap copy keeps the given map's iteration order, so the names are listed in
        // that order.
        final Map<String, Color> edited = new LinkedHashMap<String, Color>(colors);
        final JDialog dialog;
        // JDialog has separate constructors for Frame and Dialog owners. Any other window, or
        // null, gives a dialog with no owner.
        if (owner instanceof Frame) {
            dialog = new JDialog((Frame) owner, "Colors", true);
        } else if (owner instanceof Dialog) {
            dialog = new JDialog((Dialog) owner, "Colors", true);
        } else {
            dialog = new JDialog((Frame) null, "Colors", true);
        }
        // A one-element array, because the anonymous action cannot assign to a local variable.
        final boolean[] accepted = new boolean[1];
        Action ok = new AbstractAction("Ok") {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent e) {
                accepted[0] = true;
                dialog.dispose();
            }
        };
        Action cancel = new AbstractAction("Cancel") {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent e) {
                dialog.dispose();
            }
        };
        JLabel hint = new JLabel("Double click a name to change its color.");
        hint.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        dialog.getContentPane().add(hint, BorderLayout.NORTH);
        dialog.getContentPane().add(new JScrollPane(new ColorList(edited)), BorderLayout.CENTER);
        dialog.getContentPane().add(ButtonBar.createButtonBar(new Action[] { ok, cancel }, true, 10),
                BorderLayout.SOUTH);
        dialog.pack();
        dialog.setLocationRelativeTo(owner);
        // Blocks until the dialog closes, because it is modal. Closing the window by its frame
        // also ends the wait and leaves accepted false.
        dialog.setVisible(true);
        return accepted[0] ? edited : colors;
    }
}
