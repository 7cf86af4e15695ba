/*
 * Shows a modal Swing dialog in which the user picks one column name from a combo box. The caller
 * fills the box with setColumns, shows the dialog, then reads getSelectedColumn once it closes.
 * The OK and Cancel handlers are the only writers of the stored choice, and both dispose the
 * dialog. Closing through the window frame leaves the stored choice as it was.
 */
package app.bratetix.data;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;

/**
 * Dialog for choosing the censor column.
 */
public class CensorColumnDialog extends JDialog {

    /**
     * Stays null unless OK was pressed. It is also reset to null on Cancel, and untouched when the
     * frame is closed.
     */
    private String selectedColumn;
    private JButton cancelButton;
    /**
     * A raw JComboBox, so the values read back from it need String casts.
     */
    private JComboBox columnCombo;
    private JButton okButton;

    /**
     * Creates new form CensorColumnDialog
     *
     * @param parent parent frame
     * @param modal is modal dialog
     */
    public CensorColumnDialog(Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    private void initComponents() {

        columnCombo = new javax.swing.JComboBox<String>();
        okButton = new javax.swing.JButton();
        cancelButton = new javax.swing.JButton();

        // Disposing on close skips onOk and onCancel, so a frame close keeps the previous
        // selectedColumn.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Please select censor column");

        okButton.setText("OK");
        okButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onOk(evt);
            }
        });

        cancelButton.setText("Cancel");
        cancelButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onCancel(evt);
            }
        });

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The combo box stretches to the full width. The buttons are pushed right by a flexible
        // gap (minimum 0, preferred 113) and keep a fixed width of 65.
        layout.setHorizontalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addComponent(columnCombo, 0, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGroup(layout.createSequentialGroup()
                .addGap(0, 113, Short.MAX_VALUE)
                .addComponent(okButton, javax.swing.GroupLayout.PREFERRED_SIZE, 65, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(cancelButton, javax.swing.GroupLayout.PREFERRED_SIZE, 65, javax.swing.GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
        );
        // Vertically, the combo box keeps its preferred height. Both buttons share a baseline, and
        // a trailing gap absorbs any extra height.
        layout.setVerticalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(columnCombo, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                .addComponent(okButton)
                .addComponent(cancelButton))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        pack();
    }

    /**
     * Action when canceled dialog.
     *
     * @param evt actionevent
     */
    private void onCancel(ActionEvent evt) {
        // Clearing here means a reused dialog returns null after a Cancel, even if an earlier OK
        // had stored a value.
        selectedColumn = null;
        dispose();
    }

    /**
     * Action when confirmed dialog.
     *
     * @param evt actionevent
     */
    private void onOk(ActionEvent evt) {
        // getSelectedItem gives null when the combo box is empty, so pressing OK with no columns
        // also yields null.
        selectedColumn = (String) columnCombo.getSelectedItem();
        dispose();
    }

    /**
     * Sets columns offered for selection of event column. If set contains
     * "Event", this column is chosen.
     *
     * @param columns set of column names
     */
    public void setColumns(Set<String> columns) {
        // Items are appended in the set's iteration order and added to any already present, so a
        // second call repeats names.
        for (String column : columns) {
            columnCombo.addItem(column);
        }
        // automatically preselect "event" column if available
        for (int i = 0; i < columnCombo.getItemCount(); i++) {
            // The match ignores case, and the first hit wins. For example, with items "time" and
            // "EVENT", index 1 is selected. With no match, the combo box keeps its default
            // selection.
            if ("Event".equalsIgnoreCase((String) columnCombo.getItemAt(i))) {
                columnCombo.setSelectedIndex(i);
                break;
            }
        }
    }

    /**
     * Gets selected column.
     *
     * @return may be null
     */
    public String getSelectedColumn() {
        // Returns null after Cancel, after a frame close without an earlier OK, or after OK on an
        // empty list.
        return selectedColumn;
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        /* Set the Nimbus look and feel */
        try {
            // Switches to Nimbus only if it is installed; otherwise the current look and feel
            // stays.
            for (javax.swing.UIManager.LookAndFeelInfo info : javax.swing.UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    javax.swing.UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (ClassNotFoundException ex) {
            // Look-and-feel failures are only logged, and the dialog is still shown.
            java.util.logging.Logger.getLogger(CensorColumnDialog.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (InstantiationException ex) {
            java.util.logging.Logger.getLogger(CensorColumnDialog.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (IllegalAccessException ex) {
            java.util.logging.Logger.getLogger(CensorColumnDialog.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (javax.swing.UnsupportedLookAndFeelException ex) {
            java.util.logging.Logger.getLogger(CensorColumnDialog.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        }

        /* Create and display the dialog */
        java.awt.EventQueue.invokeLater(new Runnable() {

            public void run() {
                // A new JFrame serves only as the owner. setColumns is never called, so the combo
                // box stays empty.
                CensorColumnDialog c = new CensorColumnDialog(new javax.swing.JFrame(), true);
                // Closing the window ends the whole JVM, because nothing else is waiting on the
                // dialog.
                c.addWindowListener(new java.awt.event.WindowAdapter() {
                    @Override
                    public void windowClosing(java.awt.event.WindowEvent e) {
                        System.exit(0);
                    }
                });
                c.setVisible(true);
            }
        });
    }
}
