/*
 * Wraps a table model in a JXTable and shows it in a dialog with Export TXT and Close buttons plus
 * any extra actions. The show methods differ in owner type and reference sizes, and all end in
 * showInDialogSized, which sizes, centers, lays out columns and makes the dialog visible.
 * extraActions and showExport are set before the dialog is built so they are in place when
 * createButtonPanel reads them. The dialog field is what the export and close actions act on.
 */
package app.ui.table;

import app.nexus.ui.LabelConstants;
import app.ui.ButtonBar;
import app.ui.DialogUtils;
import app.ui.CellFormatter;
import app.ui.FileDialogs;
import app.util.AppException;
import app.util.PropertyStore;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;

import org.jdesktop.swingx.JXDialog;
import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.Highlighter;
import org.jdesktop.swingx.decorator.HighlighterFactory;

/**
 * Displays a JTable in a dialog, accompanies with buttons and takes care of
 * resizing columns appropriately.
 */
public class TableDialog
{
    private String title;
    private JXTable table;
    private JXDialog dialog;
    private Action[] extraActions;
    private boolean packColumns;
    /**
     * Only showInFrameSized changes this; the other show methods keep whatever it was last set to.
     */
    private boolean showExport = true;

    public TableDialog(String title, TableModel tableModel)
    {
        this.title = title;
        // The given model is wrapped, and the wrapper is what the table, its header and the export
        // see; JXTable's own sorting is turned off and the wrapper installs itself on the header.
        SortedTableModel htm = new SortedTableModel(tableModel);
        table = new JXTable(htm);
        table.setSortable(false);
        htm.installHeader(table.getTableHeader());
        table.setPreferredScrollableViewportSize(new Dimension(300, 300));
        table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        table.setColumnControlVisible(true);
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        // Columns are first sized to their contents; showInDialogSized may later spread them
        // evenly or pack them again.
        table.packAll();
        table.setHighlighters(new Highlighter[]{ HighlighterFactory.createSimpleStriping(HighlighterFactory.QUICKSILVER) });
        table.setColumnMargin(4);
    }

    public JXTable getTable()
    {
        return table;
    }

    /**
     * Returns the dialog being shown. May be used by external code (ie. to hide the dialog). Can be null, in which case
     * the dialog is not yet showing.
     */
    public JXDialog getDialog()
    {
        return dialog;
    }

    /**
     * Display the table in the specified Container, being a Frame or a Dialog.
     * @param extraActions may be null
     */
    public void showInContainer(Container container, Action[] extraActions, boolean makeModal, double referenceSize)
    {
        this.extraActions = extraActions;
        // Any container that is not a Frame is cast to Dialog, so it must be one of the two.
        if(container instanceof Frame)
            showInDialog(new DialogWithButtons((Frame)container, new JScrollPane(table)), extraActions, makeModal, referenceSize);
        else
            showInDialog(new DialogWithButtons((Dialog)container, new JScrollPane(table)), extraActions, makeModal, referenceSize);
    }

    public void showInFrame(Frame parent, boolean makeModal, double referenceSize)
    {
        this.extraActions = null;
        // 0.7 is the reference height used by every method that takes a single reference size.
        showInDialogSized(new DialogWithButtons(parent, new JScrollPane(table)), null, makeModal, referenceSize, 0.7);
    }

    /**
     * @param showExport whether to show the Export TXT action (else only Close)
     */
    public void showInFrameSized(Frame parent, boolean makeModal, double referenceWidth, double referenceHeight, boolean showExport)
    {
        // Set before the dialog is created so its button panel leaves out Export TXT when false;
        // the value stays for later showings.
        this.showExport = showExport;
        this.extraActions = null;
        showInDialogSized(new DialogWithButtons(parent, new JScrollPane(table)), null, makeModal, referenceWidth, referenceHeight);
    }

    public void showInFrameWithActions(Frame parent, Action[] extraActions, boolean makeModal, double referenceSize)
    {
        this.extraActions = extraActions;
        showInDialogSized(new DialogWithButtons(parent, new JScrollPane(table)), extraActions, makeModal, referenceSize, 0.7);
    }

    public void showInPlainDialog(Dialog parent, Action[] extraActions, boolean makeModal, double referenceSize)
    {
        this.extraActions = extraActions;
        showInDialogSized(new DialogWithButtons(parent, new JScrollPane(table)), extraActions, makeModal, referenceSize, 0.7);
    }

    public void showInPlainDialogSized(Dialog parent, Action[] extraActions, boolean makeModal, double referenceWidth, double referenceHeight)
    {
        this.extraActions = extraActions;
        showInDialogSized(new DialogWithButtons(parent, new JScrollPane(table)), extraActions, makeModal, referenceWidth, referenceHeight);
    }

    public void showInDialog(JXDialog dlg, Action[] extraActions, boolean makeModal, double referenceSize)
    {
        showInDialogSized(dlg, extraActions, makeModal, referenceSize, 0.7);
    }

    public void showInDialogSized(JXDialog dlg, Action[] extraActions, boolean makeModal, double referenceWidth, double referenceHeight)
    {
        // Replaces any earlier dialog, so export and close act on the most recently shown one.
        dialog = dlg;
        this.extraActions = extraActions;

        dialog.setTitle(title);

        dialog.setModal(makeModal);
        dialog.setSize(DialogUtils.getClampedDialogSize(referenceWidth, referenceHeight));
        // Centered over the owner when there is one, else on the screen.
        if(dlg.getParent() != null)
        {
            dlg.setLocation(DialogUtils.getCenteredOverLocation((Window)dialog.getParent(), dialog));
        }
        else
        {
            dlg.setLocation(DialogUtils.getCenteredLocation(dlg));
        }

        if(!packColumns)
        {
            int w = dialog.getWidth();
            // Columns are spread only when their total width is less than the dialog's: a dialog
            // 900 wide with 4 columns gives each 225, wider tables keep their packed widths, and
            // with no columns the loop does nothing.
            if(table.getColumnModel().getTotalColumnWidth() < w)
            {
                // all the table width can be used, distribute evenly
                for(int ix = 0; ix < table.getColumnCount(); ix++)
                    table.getColumnModel().getColumn(ix).setPreferredWidth(w / table.getColumnCount());
            }
        }
        else
        {
            // Queued to run after the current event, so packing happens once the dialog is
            // showing.
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    table.setHorizontalScrollEnabled(true);
                    table.packAll();
                }
            });
        }
        // For a modal dialog this call blocks until the dialog is closed, and the queued packing
        // task runs meanwhile.
        dialog.setVisible(true);
    }

    /**
     * If true, then each column is packed for best match.
     */
    public void setPackColumns(boolean pack)
    {
        packColumns = pack;
    }

    public void setExportFormatter(Class c, CellFormatter formatter)
    {
        exporter.setRenderer(c, formatter);
    }

    private class DialogWithButtons extends JXDialog
    {
        public DialogWithButtons(Frame owner, JComponent content)
        {
            super(owner, content);
        }

        public DialogWithButtons(Dialog owner, JComponent content)
        {
            super(owner, content);
        }

        protected JComponent createButtonPanel()
        {
            // Export TXT and Close come first, then any extra actions in the order given.
            Action[] actions = showExport ? new Action[]{ exportAction, closeAction } : new Action[]{ closeAction };
            if(extraActions != null)
            {
                Action[] all = new Action[actions.length + extraActions.length];
                System.arraycopy(actions, 0, all, 0, actions.length);
                System.arraycopy(extraActions, 0, all, actions.length, extraActions.length);
                actions = all;
            }
            return ButtonBar.createPanel(actions, true, 15);
        }
    }

    /**
     * Shared across showings, so formatters from setExportFormatter and the formats set during
     * export stay in place.
     */
    private TableExporter exporter = new TableExporter();

    private Action exportAction = new AbstractAction("Export TXT")
    {
        public void actionPerformed(ActionEvent e)
        {
            String dirKey = "export.dir";
            // The directory last exported to, kept in the UI settings under export.dir, is offered
            // as the start; it is updated only after a successful write.
            File f = FileDialogs.chooseSaveFile(dialog, PropertyStore.getProperty(LabelConstants.UI_SETTINGS_FILE, dirKey), ".txt", FileDialogs.txtFilter, null);
            if(f != null)
            {
                try
                {
                    exporter.setFormat(Long.class, "%12d");
                    exporter.setHeaderPrefix(title);
                    // Exports table.getModel(), the wrapper built in the constructor around the
                    // given model.
                    exporter.exportModel(f, table.getModel());
                    PropertyStore.setProperty(LabelConstants.UI_SETTINGS_FILE, dirKey, f.getParent());
                    JOptionPane.showMessageDialog(dialog, "File saved successfully.");
                }
                catch(IOException ee)
                {
                    // The I/O failure is rethrown wrapped in AppException, so no success message
                    // appears and the directory is not saved.
                    throw new AppException(ee);
                }
            }
        }
    };

    private Action closeAction = new AbstractAction("Close")
    {
        public void actionPerformed(ActionEvent e)
        {
            // Hidden and then disposed; for a modal dialog this also returns control to the caller
            // of showInDialogSized.
            dialog.setVisible(false);
            dialog.dispose();
        }
    };
}
