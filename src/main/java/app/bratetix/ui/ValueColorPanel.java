/*
 * Builds one tab per factor. Each tab holds a ColorList over a LinkedHashMap copy of that factor's
 * value-to-colour map, and the copy is kept in edited under the factor name. The ColorList is
 * given only the copy, so nothing reaches the caller's maps until apply copies every entry back
 * with putAll. The static showDialog overloads find or take an owner frame and wrap the panel in a
 * modal dialog. They call apply only from Ok; Cancel just disposes, discarding the copies.
 */
package app.bratetix.ui;

import app.ui.ButtonBar;
import app.ui.ColorList;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

/**
 * Edits the colours of the values of several factors: one tab per factor, listing its values with
 * their colours (double click a value to change its colour). The panel works on copies; apply
 * writes them back into the maps it was built on.
 */
public class ValueColorPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    /**
     * The caller's maps. apply writes into their inner maps and never replaces them.
     */
    private final Map<String, Map<String, Color>> colors;
    /**
     * Holds one copy per factor, added in the same order as the tabs.
     */
    private final Map<String, Map<String, Color>> edited = new LinkedHashMap<String, Map<String, Color>>();

    public ValueColorPanel(Map<String, Map<String, Color>> colors) {
        super(new BorderLayout());
        this.colors = colors;
        JTabbedPane tabs = new JTabbedPane();
        for (Map.Entry<String, Map<String, Color>> e : colors.entrySet()) {
            Map<String, Color> copy = new LinkedHashMap<String, Color>(e.getValue());
            edited.put(e.getKey(), copy);
            tabs.addTab(e.getKey(), new JScrollPane(new ColorList(copy)));
        }
        JLabel hint = new JLabel("Double click a value to change its color.");
        hint.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        add(hint, BorderLayout.NORTH);
        add(tabs, BorderLayout.CENTER);
    }

    /**
     * Writes the edited colours into the factor maps the panel was built on.
     */
    public void apply() {
        for (Map.Entry<String, Map<String, Color>> e : edited.entrySet()) {
            // Overwrites every value's colour in the original inner map, not just the changed
            // ones. For example, a factor with three values gets all three rewritten even if only
            // one colour was edited.
            colors.get(e.getKey()).putAll(e.getValue());
        }
    }

    /**
     * Shows the panel in a modal dialog over the window holding parent; the colours change only
     * after Ok.
     */
    public static void showDialog(Map<String, Map<String, Color>> colors, Component parent) {
        // A null parent, or a parent whose window is not a Frame (such as a dialog), gives a
        // dialog with no owner.
        Window window = parent == null ? null : SwingUtilities.getWindowAncestor(parent);
        showDialog(colors, parent, window instanceof Frame ? (Frame) window : null);
    }

    public static void showDialog(Map<String, Map<String, Color>> colors, Component parent, JFrame owner) {
        // The cast makes Java pick the private Frame overload instead of calling this method
        // again.
        showDialog(colors, parent, (Frame) owner);
    }

    private static void showDialog(Map<String, Map<String, Color>> colors, Component parent, Frame owner) {
        final ValueColorPanel panel = new ValueColorPanel(colors);
        final JDialog dialog = new JDialog(owner, "Edit Colors", true);
        Action ok = new AbstractAction("Ok") {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent e) {
                panel.apply();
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
        dialog.getContentPane().add(panel, BorderLayout.CENTER);
        dialog.getContentPane().add(ButtonBar.createButtonBar(new Action[] { ok, cancel }, true, 10),
                BorderLayout.SOUTH);
        dialog.pack();
        dialog.setLocationRelativeTo(parent);
        // Blocks here until the modal dialog is closed, by Ok, Cancel or the window's close box.
        dialog.setVisible(true);
    }
}
