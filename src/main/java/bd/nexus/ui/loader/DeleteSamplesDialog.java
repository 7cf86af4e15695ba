/*
 * Asks the user to confirm deleting samples and, when more than one data type could be deleted,
 * which types to delete. buildContent chooses between a plain confirmation message and one
 * checkbox per available data type. A shared listener keeps Yes enabled only while some box is
 * ticked. The Yes action turns the data flags and box states into the public delete flags and
 * confirmed, which the caller reads after the dialog is disposed. No or closing leaves confirmed
 * false and the delete flags unset.
 */
package bd.nexus.ui.loader;

import app.ui.ButtonBar;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EtchedBorder;

/**
 * A dialog used to specify which datatypes to delete from samples. It offers fixed choices (Yes/No) and asks the user
 * to select which data types to delete for the samples in question.
 */
public class DeleteSamplesDialog extends JDialog
{
    public JCheckBox copyNumberBox;
    public JCheckBox seqVariationBox;
    public JCheckBox expressionBox;
    public JButton yesButton;
    public JButton noButton;
    /**
     * Set only by the Yes action, so it stays false if the dialog is dismissed with No or closed.
     */
    public boolean confirmed;
    public boolean deleteCopyNumber;
    public boolean deleteSeqVariation;
    public boolean deleteExpression;

    private final boolean copyNumberData;
    private final boolean seqVariationData;
    private final boolean expressionData;

    public DeleteSamplesDialog(Frame parent, boolean copyNum, boolean seqVar, boolean expression)
    {
        super(parent);
        this.copyNumberData = copyNum;
        this.seqVariationData = seqVar;
        this.expressionData = expression;
        this.confirmed = false;
        buildContent();
    }

    /**
     * Each box is null-checked because boxes are created only for data types that exist.
     */
    private void updateYesButton() {
        yesButton.setEnabled ((copyNumberBox!=null && copyNumberBox.isSelected()) || (seqVariationBox!=null && seqVariationBox.isSelected())
                                            || (expressionBox!=null && expressionBox.isSelected()) );
    }

    private void buildContent()
    {
        Box mainPanel = Box.createVerticalBox();
        String msg1 = "Are you sure you want to delete highlighted samples?";
        String msg2 = "Which data type(s) do you want to delete?";
        // Because && binds tighter than ||, checkboxes appear when both copy number and seq
        // variation data exist, or whenever expression data exists. Copy number alone or seq
        // variation alone gets the plain question instead.
        if (copyNumberData && seqVariationData || expressionData) {
            ItemListener itemListener = new ItemListener () {
                public void itemStateChanged (ItemEvent e) {
                    updateYesButton();
                }
            };

            if (copyNumberData) {
                // When only one of copy number or seq variation is present alongside expression
                // data, its box is labelled "Sample".
                String label = seqVariationData? "Copy number data" : "Sample";
                copyNumberBox = new JCheckBox(label);
                copyNumberBox.setAlignmentX (LEFT_ALIGNMENT);
                copyNumberBox.addItemListener (itemListener);
                mainPanel.add( copyNumberBox );
            }
            if (seqVariationData) {
                String label = copyNumberData? "Seq. Variation data" : "Sample";
                seqVariationBox = new JCheckBox(label);
                seqVariationBox.setAlignmentX (LEFT_ALIGNMENT);
                seqVariationBox.addItemListener (itemListener);
                mainPanel.add(seqVariationBox);
            }
            if (expressionData) {
                expressionBox = new JCheckBox("Expression result data");
                expressionBox.setAlignmentX (LEFT_ALIGNMENT);
                expressionBox.addItemListener (itemListener);
                mainPanel.add (expressionBox);
            }
            mainPanel.setBorder (BorderFactory.createTitledBorder(new EtchedBorder(), msg2));
            // The invisible filler makes the box at least as wide as the title text plus 20
            // pixels, so the titled border is not cut off by narrow checkboxes.
            int msgWidth = new JLabel(msg2).getPreferredSize().width + 20;
            mainPanel.add( new Box.Filler (new Dimension(0,0),
                                           new Dimension(msgWidth,0), new Dimension(msgWidth,0)) );
        } else {
            JLabel label = new JLabel(msg1, SwingConstants.CENTER);
            mainPanel.add( label );
            mainPanel.add( Box.createVerticalStrut(3) );
            mainPanel.setBorder( BorderFactory.createEmptyBorder(2,5,2,5) );
        }
        getContentPane().add (mainPanel);

        yesButton = new JButton(new AbstractAction ("Yes"){
            public void actionPerformed (ActionEvent e) {
                confirmed = true;
                // A type without a checkbox is deleted when it is the only type present; otherwise
                // its box decides. The first test short-circuits before the null box is read: copy
                // number alone gives true without touching copyNumberBox.
                deleteCopyNumber = copyNumberData &&
                    ((!seqVariationData&&!expressionData) || copyNumberBox.isSelected());
                deleteSeqVariation = seqVariationData &&
                    ((!copyNumberData&&!expressionData) || seqVariationBox.isSelected());
                deleteExpression = expressionData && expressionBox.isSelected();
                dispose();
            }
        });
        // Yes starts disabled only when both copy number and seq variation data exist. After that,
        // updateYesButton resets it on every box change.
        yesButton.setEnabled(!copyNumberData || !seqVariationData);
        noButton = new JButton (new AbstractAction ("No") {
            public void actionPerformed (ActionEvent e) {
                dispose();
            }
        });
        // add buttons
        JButton buttons[] = {yesButton, noButton};
        JPanel buttonPanel = ButtonBar.createButtonPanel (buttons, true, 5);
        getContentPane().add (buttonPanel, BorderLayout.SOUTH);
    }
}
