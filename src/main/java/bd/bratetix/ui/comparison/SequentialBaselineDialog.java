/*
 * Dialog for ordering value sets for a sequential comparison: a single table of the entries, with
 * up and down buttons beside it that move the selected rows. It builds a SequentialComparison over
 * the entries and registers it as the base dialog's strategy. The table is shown above the base
 * dialog's button panel, and the dialog is sized with DialogUtils and centered over the
 * application frame.
 */
package bd.bratetix.ui.comparison;

import app.ui.ApplicationUi;
import app.ui.DialogUtils;

import app.bratetix.data.FactorValues;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class SequentialBaselineDialog extends BaselineDialog {

    private SequentialComparison generator;
    private TermTable termTable;

    private JButton upButton;
    private JButton downButton;

    public SequentialBaselineDialog(Dialog parent, List<FactorValues> entries) {

        super(parent, "Define Sequential Baseline");

        // Created first because buildTablePanel reads its model.
        generator = new SequentialComparison(entries);
        setBaselineStrategy(generator);

        add(buildTablePanel(), BorderLayout.CENTER);
        add(buildButtonPanel(), BorderLayout.SOUTH);

        setSize(DialogUtils.getClampedDialogSize(.3, .3));
        setLocation(DialogUtils.getCenteredOverLocation(ApplicationUi.getInstance().getFrame(), this));
    }

    //builder
    private JPanel buildTablePanel() {

        JPanel panel      = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));

        //main component
        termTable = new TermTable(generator.getModel());
        panel.add(new JScrollPane(termTable,
                                  JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                                  JScrollPane.HORIZONTAL_SCROLLBAR_NEVER));
        panel.add(Box.createHorizontalStrut(4));
        panel.add(buildArrowPanel());
        panel.add(Box.createHorizontalStrut(4));

        return panel;
    }

    /**
     * Creates the up and down buttons used to reorder the selected rows.
     */
    private JPanel buildArrowPanel() {

        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.add(Box.createVerticalGlue());

            upButton = createArrowButton("bd/resources/uparrow.jpg");
            panel.add(upButton);
            panel.add(Box.createVerticalStrut(4));

            downButton = createArrowButton("bd/resources/downarrow.jpg");
            panel.add(downButton);
            panel.add(Box.createVerticalGlue());

        // setNavigationButtons takes the previous button first, so up acts as previous and down as
        // next. The table installs their listeners itself and enables each button only when the
        // selection can shift that way.
        termTable.setNavigationButtons(upButton, downButton);

        return panel;
    }


}
