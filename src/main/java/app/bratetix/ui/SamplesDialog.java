/*
 * Shows two lists of items side by side in a modal dialog, split evenly by a one-row GridLayout,
 * with a Close button underneath. createList builds each list and titles its scroll pane with the
 * group name and item count.
 */
package app.bratetix.ui;

import app.ui.ButtonBar;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * A modal dialog listing the two sample groups of a comparison side by side, each titled with its
 * size.
 */
public class SamplesDialog<T> extends JDialog {

    private static final long serialVersionUID = 1L;

    public SamplesDialog(Frame owner, String title, List<T> first, List<T> second) {
        super(owner, title, true);
        JPanel lists = new JPanel(new GridLayout(1, 2, 10, 0));
        lists.add(createList("Group 1", first));
        lists.add(createList("Group 2", second));
        lists.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        Action close = new AbstractAction("Close") {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent e) {
                // Close only hides the dialog rather than disposing it, so the same instance can
                // be shown again.
                setVisible(false);
            }
        };
        getContentPane().add(lists, BorderLayout.CENTER);
        getContentPane().add(ButtonBar.createButtonBar(new Action[] { close }, true, 10), BorderLayout.SOUTH);
        pack();
        setLocationRelativeTo(owner);
    }

    private JScrollPane createList(String name, List<T> items) {
        // Items are displayed through their toString. For example, a group of three samples is
        // titled "Group 1 (3)".
        JScrollPane scroller = new JScrollPane(new JList<Object>(items.toArray()));
        scroller.setBorder(BorderFactory.createTitledBorder(name + " (" + items.size() + ")"));
        return scroller;
    }
}
