/*
 * Modal picker that lists a project's samples in a table and returns the one the user chooses. The
 * constructor builds the table over a ProjectSampleTableModel wrapped in a SortedTableModel, then
 * sizes and centers the dialog. showDialog makes the dialog modal and visible, so it waits until
 * Ok or Cancel disposes it, then returns the `selected` field those actions set. Ok stays disabled
 * until a row is selected, and Cancel yields null.
 */
package app.nexus.solo;

import nexus.data.Project;
import nexus.data.Sample;
import bd.nexus.ui.loader.ProjectSampleTableModel;
import app.ui.ButtonBar;
import app.ui.DialogUtils;
import app.ui.table.SortedTableModel;
import app.util.Comparators;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.Collections;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.HighlighterFactory;

/**
 * The Class SampleSelectDialog.
 */
public class SampleSelectDialog extends JDialog {

  /** The delegate. */
  private ProjectSampleTableModel sampleModel;

  /** The data source. */
  private Project dataSource;

  /** The table model. */
  private SortedTableModel tableModel;

  /** The sample table. */
  private JXTable sampleTable;

  /** The selected. */
  private Sample selected;

  /** The ok action. */
  private Action okAction;


  /**
   * Instantiates a new sample select dialog.
   * 
   * @param owner the owner
   * @param project the project whose samples are listed
   */
  public SampleSelectDialog(Frame owner, Project project) {
    super(owner);
    this.setTitle("Select Sample");
    dataSource = project;
    // dataSource must be assigned before buildLayout, because buildLayout reads it to create the
    // sample model.
    buildLayout();
    this.setSize(DialogUtils.getClampedDialogSize(0.6, 0.5));
    this.setLocation(DialogUtils.getCenteredOverLocation(owner, this));

  }

  /**
   * Builds the layout.
   */
  private void buildLayout() {
    JPanel panel = new JPanel();
    sampleModel = new ProjectSampleTableModel(dataSource, Collections.<String> emptyList());

    panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
    tableModel = new SortedTableModel(sampleModel);
    tableModel.setColumnComparator(String.class, Comparators.NULLS_LAST_STRING);

    sampleTable = new JXTable(tableModel);
    // JXTable's own sorting is off; sorting comes from SortedTableModel through the header
    // attached next, so on-screen rows can differ from model rows.
    sampleTable.setSortable(false);
    tableModel.attachHeader(sampleTable.getTableHeader());
    // The first model column is hidden from view but still exists in the model.
    sampleTable.getColumnExt(0).setVisible(false);
    sampleTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
    sampleTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    JScrollPane slotsScrollPane = new JScrollPane(sampleTable);
    panel.add(slotsScrollPane);
    this.getContentPane().add(panel);

    JPanel buttonPanel = ButtonBar.createButtonPanel(new Action[] {
        okAction = new AbstractAction("Ok") {
          public void actionPerformed(ActionEvent ae) {
            int viewRow = sampleTable.getSelectedRow();
            if (viewRow == -1) {
              selected = null;
            } else {
              // The view row has to be mapped through the sorted model, because after a header
              // sort the third row on screen may be a different model row.
              int modelRow = tableModel.toModelRow(viewRow);
              selected = sampleModel.getSampleAt(modelRow);
            }
            closeDialog();
          }
        }, new AbstractAction("Cancel") {
          public void actionPerformed(ActionEvent ae) {
            selected = null;
            closeDialog();
          }
        } }, true, 5);
    getContentPane().add(buttonPanel, BorderLayout.SOUTH);

    sampleTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
      @Override
      public void valueChanged(ListSelectionEvent e) {
        okAction.setEnabled(sampleTable.getSelectedRowCount() > 0);
      }
    });
    sampleTable.addHighlighter(HighlighterFactory.createSimpleStriping(HighlighterFactory.QUICKSILVER));
    // Ok starts disabled, and the selection listener above enables it once a row is selected.
    okAction.setEnabled(false);
  }

  /**
   * Show dialog.
   * 
   * @return the selected sample, or null if none was chosen
   */
  public Sample showDialog() {
    // Making the dialog modal before setVisible means setVisible waits until the dialog closes, so
    // `selected` already holds the choice when it is read.
    this.setModal(true);
    this.setVisible(true);

    return selected;
  }

  /**
   * Close dialog.
   */
  private void closeDialog() {
    this.dispose();
  }

}
