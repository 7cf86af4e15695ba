/*
 * Swing panel that shows each external data source as a tab holding a striped, unsorted table,
 * with Add, Select, Edit and Delete buttons acting on the source of the selected tab. dataSources
 * and tables are filled in the same order, so one tab index picks both a source and its table.
 * Only the table of the current tab has the panel as its selection listener. Switching tabs moves
 * the listener and recomputes the button states from that table's selection. Add and Delete are
 * shown only when the license allows writing.
 */
package nexus.externaldata;

import app.framework.license.LicenseManager2;
import app.ui.ApplicationUi;
import app.ui.ButtonBar;

import java.awt.event.ActionEvent;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.Highlighter;
import org.jdesktop.swingx.decorator.HighlighterFactory;

public class ExternalDataPanel extends JPanel implements ChangeListener, ListSelectionListener
{
    private JTabbedPane tabbedPane;
    private ArrayList<ExternalDataSource> dataSources;
    /**
     * Parallel to dataSources: tables.get(n) is the table shown in tab n.
     */
    private ArrayList<JXTable> tables;
    private JButton addButton;
    private JButton selectButton;
    private JButton editButton;
    private JButton deleteButton;

    public ExternalDataPanel(final ExternalDataSources dataSources)
    {
        this.dataSources = new ArrayList<ExternalDataSource>(dataSources.getSources());
        buildUi();
    }

    private void buildUi()
    {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        addButton = new JButton(new AbstractAction("Add")
        {
            public void actionPerformed(final ActionEvent actionEvent)
            {
                // Add does not need a selection; updateButtons never disables it.
                dataSources.get(tabbedPane.getSelectedIndex()).addEntry();
            }
        });

        selectButton = new JButton(new AbstractAction("Select")
        {
            public void actionPerformed(final ActionEvent actionEvent)
            {
                int n = tabbedPane.getSelectedIndex();
                dataSources.get(tabbedPane.getSelectedIndex()).selectRows(tables.get(n).getSelectedRows());
            }
        });

        editButton = new JButton(new AbstractAction("Edit")
        {
            public void actionPerformed(final ActionEvent actionEvent)
            {
                int n = tabbedPane.getSelectedIndex();
                // getSelectedRow gives the first selected row, and this button is enabled only
                // when exactly one row is selected.
                dataSources.get(n).editRow(tables.get(n).getSelectedRow());
            }
        });

        deleteButton = new JButton(new AbstractAction("Delete")
        {
            public void actionPerformed(final ActionEvent actionEvent)
            {
                // Declining the confirmation leaves the rows untouched.
                if(!ApplicationUi.getInstance().confirm("Confirm", "Are you sure?")) return;
                int n = tabbedPane.getSelectedIndex();
                dataSources.get(tabbedPane.getSelectedIndex()).deleteRows(tables.get(n).getSelectedRows());
            }
        });

        add(ButtonBar.layout(new JButton[] {addButton, selectButton, editButton, deleteButton}, false, 5));

        // The button actions read tabbedPane only when clicked, so it can be created after them.
        tabbedPane = new JTabbedPane();
        tabbedPane.addChangeListener(this);
        tables = new ArrayList<JXTable>(dataSources.size());
        int i = 0;
        for(final ExternalDataSource dataSource : dataSources)
        {
            final JXTable table = new JXTable(dataSource.createTableModel());
            // Each table is added to tables before its tab is added, so any tab index that
            // stateChanged sees already has a table.
            tables.add(table);
            table.setColumnControlVisible(true);
            table.packAll();
            table.setHighlighters(new Highlighter[]{HighlighterFactory.createSimpleStriping(HighlighterFactory.QUICKSILVER)});
            // With sorting off, view row indices handed to a source match its table model rows.
            table.setSortable(false);
            dataSource.configureHeader(table.getTableHeader());
            tabbedPane.addTab(dataSource.getTabTitle(), new JScrollPane(table));
            i++;
        }
        add(tabbedPane);
        // This needs at least one source, since updateListeners indexes tables by the selected
        // tab.
        updateListeners();
        // The values -1, -1 mean no selection, so Select, Edit and Delete start disabled.
        updateButtons(-1, -1);
        addButton.setVisible(LicenseManager2.isWriterEnabled());
        deleteButton.setVisible(LicenseManager2.isWriterEnabled());
    }

    /**
     * Called when the selected tab changes; the new tab's current selection sets the buttons,
     * since valueChanged fires only for later selection changes.
     */
    public void stateChanged(final ChangeEvent changeEvent)
    {
        updateListeners();
        ListSelectionModel listSelectionModel = tables.get(tabbedPane.getSelectedIndex()).getSelectionModel();
        updateButtons(listSelectionModel.getMinSelectionIndex(), listSelectionModel.getMaxSelectionIndex());
    }

    public void valueChanged(final ListSelectionEvent listSelectionEvent)
    {
        ListSelectionModel listSelectionModel = (ListSelectionModel)listSelectionEvent.getSource();
        // Intermediate events during a drag are ignored, so the buttons update once the selection
        // settles.
        if(listSelectionEvent.getValueIsAdjusting()) return;
        updateButtons(listSelectionModel.getMinSelectionIndex(), listSelectionModel.getMaxSelectionIndex());
    }

    private void updateListeners()
    {
        for(final JXTable table : tables)
        {
            // Removing the panel from every table first leaves it listening to exactly one table;
            // removing it from a table that lacks it has no effect.
            table.getSelectionModel().removeListSelectionListener(this);
        }

        int n = tabbedPane.getSelectedIndex();
        tables.get(n).getSelectionModel().addListSelectionListener(this);
    }

    private void updateButtons(final int minIndex, final int maxIndex)
    {
        selectButton.setEnabled(minIndex >= 0);
        deleteButton.setEnabled(minIndex >= 0);
        // Edit needs a single row: a selection of rows 2 to 2 enables it, while rows 2 to 4, or
        // rows 2 and 4 alone, do not.
        editButton.setEnabled(minIndex >= 0 && minIndex == maxIndex);
    }

}
