/*
 * Dialog for building a custom baseline: the entries start in the left table, and the user moves
 * selected rows between it and an initially empty right table with two arrow buttons. The dialog
 * owns a CustomBaselineComparison and registers it with the base dialog as the strategy. It lays
 * out the two scrolling tables around the arrow panel, above the base dialog's button panel. It is
 * sized with DialogUtils and centered over the application frame.
 */
package bd.bratetix.ui.comparison;

import app.ui.ApplicationUi;
import app.ui.DialogUtils;

import app.bratetix.data.FactorValues;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class CustomBaselineDialog extends BaselineDialog {

    private CustomBaselineComparison generator;

    private TermTable leftTable;
    private TermTable rightTable;
    private JButton leftButton;
    private JButton rightButton;

    //constructor
    public CustomBaselineDialog(Dialog parent,
                                List<FactorValues> entries) {

        super(parent, "Define Custom Baseline");

        // The strategy must exist before buildTablePanel runs, since that method reads its two
        // models.
        generator = new CustomBaselineComparison(entries);
        setBaselineStrategy(generator);

        add(buildTablePanel(), BorderLayout.CENTER);
        add(buildButtonPanel(), BorderLayout.SOUTH);

        setSize(DialogUtils.getClampedDialogSize(.5, .3));
        setLocation(DialogUtils.getCenteredOverLocation(ApplicationUi.getInstance().getFrame(), this));
    }

    //GUI builder
    private JPanel buildTablePanel() {

        leftTable = new TermTable(generator.getSourceModel());
        leftTable.alignment = "left";

        rightTable = new TermTable(generator.getBaselineModel());
        rightTable.alignment = "right";

        JPanel panel      = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));

        //main component
        panel.add(new JScrollPane(leftTable,
                                  JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                                  JScrollPane.HORIZONTAL_SCROLLBAR_NEVER));
        panel.add(Box.createHorizontalStrut(4));
        panel.add(buildArrowPanel());
        panel.add(Box.createHorizontalStrut(4));
        panel.add(new JScrollPane(rightTable,
                                  JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                                  JScrollPane.HORIZONTAL_SCROLLBAR_NEVER));

        return panel;
    }

    /**
     * Creates the arrow buttons used to move entries between the two tables.
     */
    private JPanel buildArrowPanel() {

        // Called from buildTablePanel after both tables exist, since the buttons are wired to them
        // here.
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.add(Box.createVerticalGlue());

            rightButton = createArrowButton("bd/resources/rightarrow.jpg");
            panel.add(rightButton);
            panel.add(Box.createVerticalStrut(4));

            leftButton = createArrowButton("bd/resources/leftarrow.jpg");
            panel.add(leftButton);
            panel.add(Box.createVerticalGlue());

        //connect the tables to the buttons
        leftTable.setSingleButton(rightButton);
        rightTable.setSingleButton(leftButton);

        leftButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                moveSelected(rightTable, leftTable);
            }
        });

        rightButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                moveSelected(leftTable, rightTable);
            }
        });

        return panel;
    }

    private void moveSelected(TermTable from, TermTable to) {
        // The source table supplies its selected entries through getSelectedEntries, and the
        // target table adds them through setEntries.
        to.setEntries(from.getSelectedEntries());
    }

}
