/*
 * Builds a modal dialog of check boxes for editing the flags of a ColumnSpec's items. It adds one
 * row panel per non-empty group, and the group's kind (1, 5 or 7) picks the columns: IDs only;
 * counts and IDs; or counts, flanking and IDs. Each box starts from one bit of its item's flags
 * byte: 4 for counts, 2 for flanking, 1 for IDs. edit builds the panel and shows it, which blocks
 * because the dialog is modal. Only if Apply was pressed does it write every box back through
 * packFlags, fire one change notice and refresh the editor in a background task.
 */
package app.ui.table;

import app.ui.ButtonBar;
import app.ui.BackgroundTask;
import app.ui.DialogUtils;
import app.ui.ProgressHandler;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

import net.miginfocom.swing.MigLayout;

/**
 * Panel for editing the options of a ColumnSpec object
 */
public class OptionsPanel extends JPanel
{
    /**
     * The ColumnSpec whose items' flags bytes are overwritten in place and whose fireChanged is
     * called after any change.
     */
    private ColumnSpec options;
    /**
     * Holds one row per shown group, in group order, so applyChanges can visit every row.
     */
    private ArrayList<OptionRow> rows;
    /**
     * Set only by the Apply action. It stays false on Cancel or when the window is closed any
     * other way, so edit then leaves the flags untouched.
     */
    private boolean applied;

    /**
     * Any kind other than 1, 5 or 7 makes the constructor throw, so no panel is returned even if
     * earlier groups already got rows.
     */
    private OptionsPanel(ColumnSpec options)
    {
        this.options = options;
        rows = new ArrayList<OptionRow>(options.getGroups().size());
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        OptionRow row = null;
        for (ColumnSpec.Group group : options.getGroups())
        {
            // A row for an empty group would hold only header labels, so such groups get no row at
            // all.
            if (group.items.size() <= 0) continue;
            // The group type selects which check box columns are shown
            if (group.kind == 1)
            {
                row = new IdsRow(group);
            }
            else if (group.kind == 5)
            {
                row = new CountsIdsRow(group);
            }
            else if (group.kind == 7)
            {
                row = new CountsFlankingIdsRow(group);
            }
            else throw new IllegalArgumentException(group.kind + "");
            addRow(row);
        }
    }

    private void addRow(OptionRow row)
    {
        rows.add(row);
        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
        p.add(row);
        p.add(Box.createHorizontalGlue());
        // Rows are stacked vertically, so the 2-pixel top and bottom lines of neighbouring rows
        // form a 4-pixel separator between groups.
        p.setBorder(BorderFactory.createMatteBorder(2, 0, 2, 0, Color.BLACK));
        add(p, "wrap");
    }

    public boolean isApplied()
    {
        return applied;
    }

    public boolean applyChanges()
    {
        boolean changes = false;
        for (OptionRow row : rows)
        {
            // Uses |= rather than ||, so every row writes back its boxes even after an earlier row
            // has reported a change.
            changes |= row.applyChanges();
        }
        // Listeners get a single notice for the whole dialog, and none at all when no byte
        // changed.
        if (changes) options.fireChanged();
        return changes;
    }

    /**
     * Show this option set as a modal dialog 
     */
    public void showDialog(JComponent parent)
    {
        Window dialogOwner = (Window) parent.getTopLevelAncestor();

        // Create a dialog box that contains this panel
        final JDialog dialog = new JDialog(dialogOwner, "Select");
        JScrollPane scrollPane = new JScrollPane(this, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        dialog.add(scrollPane, BorderLayout.CENTER);
        // Apply only records the choice and closes the dialog; the flags are written later by
        // edit, after setVisible returns.
        Action applyAction = new AbstractAction("Apply")
        {
            public void actionPerformed(ActionEvent e)
            {
                applied = true;
                dialog.dispose();
            }
        };
        Action cancelAction = new AbstractAction("Cancel")
        {
            public void actionPerformed(ActionEvent e)
            {
                dialog.dispose();
            }
        };
        dialog.add(ButtonBar.createButtonBar(
                new Action[] { applyAction, cancelAction }, true, 10), BorderLayout.SOUTH);
        dialog.setSize(DialogUtils.getClampedDialogSize(0.5, 0.7));

        // Center the dialog over its owner window and show it
        DialogUtils.centerWindowOver(dialogOwner, dialog);
        dialog.setModal(true);
        // Because the dialog is modal, this call blocks until one of the actions disposes it, so
        // isApplied is final once showDialog returns.
        dialog.setVisible(true);
    }

    /**
     * Show the options of an editor in a dialog. If Apply is selected, the
     * changes are applied in this thread, the editor is refreshed in a background
     * task and releases its columns when that task finishes.
     * @param editor
     * @param parent
     * @return true if the Apply button was selected.
     */
    public static boolean edit(final ColumnSpec.StateModel editor, JComponent parent)
    {

        // The panel edits this state object directly, so the write-back changes the editor's own
        // items.
        ColumnSpec options = editor.getState();
        final OptionsPanel panel = new OptionsPanel(options);
        panel.showDialog(parent);
        if (panel.isApplied())
        {
            // Flags are changed on this thread before the save starts. The return value is
            // ignored: after Apply the editor is refreshed and released, and true is returned, even
            // when no flag changed.
            panel.applyChanges();
            // The refresh runs off the calling thread, while applyChanges has already updated the
            // flags before the task is created.
            BackgroundTask task = new BackgroundTask(parent, false)
            {
                @Override
                protected Object doWork(ProgressHandler handler)
                {
                    editor.refresh();
                    return null;
                }

                @Override
                protected void onFinished(boolean cancelled)
                {
                    // The cancelled argument is ignored, so the editor is released whether or not
                    // the task ran to completion.
                    editor.release();
                }
            };
            task.execute(true);
            return true;
        }
        return false;
    }

    /**
     * Shared base for the three row layouts. It keeps the group and lays the row out with
     * MigLayout, and every subclass matches box index i to item i of the group.
     */
    private static abstract class OptionRow extends JPanel
    {
        private ColumnSpec.Group group;

        private OptionRow(ColumnSpec.Group group)
        {
            super();
            this.group = group;
            setLayout(new MigLayout());
        }

        /**
         * Subclasses write each box's state into its item's flags byte and return true if any byte
         * differed from the one stored.
         */
        abstract boolean applyChanges();

        protected int optionCount()
        {
            return group.items.size();
        }

        protected ColumnSpec.Item getOption(int i)
        {
            return group.items.get(i);
        }
    }

    private static class IdsRow extends OptionRow
    {
        private JCheckBox[] idBoxes;

        private IdsRow(ColumnSpec.Group group)
        {
            super(group);
            idBoxes = new JCheckBox[optionCount()];

            for (int i = 0; i < optionCount(); i++)
            {
                idBoxes[i] = new JCheckBox(getOption(i).label);
                // Bit 1 is the IDs flag; for example, a flags byte of 3 starts this box ticked.
                idBoxes[i].setSelected((getOption(i).flags & 1) != 0);
                add(idBoxes[i], "wrap");
            }
        }

        @Override
        boolean applyChanges()
        {
            boolean changes = false;
            for (int i = 0; i < optionCount(); i++)
            {
                // The counts and flanking inputs are always false here, so the new byte comes only
                // from the IDs box and replaces whatever the stored byte held whenever the two
                // differ.
                byte newOptions = ColumnSpec.packFlags(false, false, idBoxes[i].isSelected());
                if (getOption(i).flags != newOptions)
                {
                    changes = true;
                    getOption(i).flags = newOptions;
                }
            }
            return changes;
        }
    }

    private static class CountsIdsRow extends OptionRow
    {
        private JCheckBox[] countBoxes;
        private JCheckBox[] idBoxes;

        private CountsIdsRow(ColumnSpec.Group group)
        {
            super(group);
            add(new JLabel(""));
            add(new JLabel("Counts      "));
            // This is the header line of a three-column grid: a blank cell over the item labels,
            // then one title per box column. The trailing spaces widen the columns, and "wrap"
            // ends the grid row.
            add(new JLabel("IDs      "), "wrap");
            countBoxes = new JCheckBox[optionCount()];
            idBoxes = new JCheckBox[optionCount()];

            for (int i = 0; i < optionCount(); i++)
            {
                add(new JLabel(getOption(i).label));
                countBoxes[i] = new JCheckBox();
                countBoxes[i].setSelected((getOption(i).flags & 4) != 0);
                add(countBoxes[i]);

                idBoxes[i] = new JCheckBox();
                idBoxes[i].setSelected((getOption(i).flags & 1) != 0);
                // "wrap" after the last box makes each item take exactly one grid row: its label,
                // then the counts box, then the IDs box.
                add(idBoxes[i], "wrap");
            }
        }

        @Override
        boolean applyChanges()
        {
            boolean changes = false;
            for (int i = 0; i < optionCount(); i++)
            {
                // Flanking is always passed false, since this layout has no flanking column.
                byte newOptions = ColumnSpec.packFlags(
                        countBoxes[i].isSelected(), false, idBoxes[i].isSelected());
                if (newOptions != getOption(i).flags)
                {
                    getOption(i).flags = newOptions;
                    changes = true;
                }
            }
            return changes;
        }
    }

    private static class CountsFlankingIdsRow extends OptionRow
    {
        private JCheckBox[] countBoxes;
        private JCheckBox[] flankingBoxes;
        private JCheckBox[] idBoxes;

        private CountsFlankingIdsRow(ColumnSpec.Group group)
        {
            super(group);
            add(new JLabel(""));
            add(new JLabel("Counts      "));
            add(new JLabel("Flanking      "));
            // This header adds a flanking column, giving four grid columns: label, counts,
            // flanking and IDs.
            add(new JLabel("IDs      "), "wrap");
            countBoxes = new JCheckBox[optionCount()];
            flankingBoxes = new JCheckBox[optionCount()];
            idBoxes = new JCheckBox[optionCount()];

            for (int i = 0; i < optionCount(); i++)
            {
                add(new JLabel(getOption(i).label));
                countBoxes[i] = new JCheckBox();
                // Example: a flags byte of 5 (4 | 1) starts with counts and IDs ticked and
                // flanking unticked.
                countBoxes[i].setSelected((getOption(i).flags & 4) != 0);
                add(countBoxes[i]);

                flankingBoxes[i] = new JCheckBox();
                flankingBoxes[i].setSelected((getOption(i).flags & 2) != 0);
                add(flankingBoxes[i]);

                idBoxes[i] = new JCheckBox();
                idBoxes[i].setSelected((getOption(i).flags & 1) != 0);
                add(idBoxes[i], "wrap");
            }
        }

        @Override
        boolean applyChanges()
        {
            boolean changes = false;
            for (int i = 0; i < optionCount(); i++)
            {
                // The byte is rebuilt from all three boxes. It is stored, and counted as a change,
                // only when it differs from the item's current byte.
                byte newOptions = ColumnSpec.packFlags(
                        countBoxes[i].isSelected(),
                        flankingBoxes[i].isSelected(),
                        idBoxes[i].isSelected());
                if (newOptions != getOption(i).flags)
                {
                    getOption(i).flags = newOptions;
                    changes = true;
                }
            }
            return changes;
        }
    }
}
