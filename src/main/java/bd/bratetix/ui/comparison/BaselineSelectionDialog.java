package bd.bratetix.ui.comparison;

import app.bratetix.data.FactorValues;
import app.ui.ApplicationUi;
import app.ui.DialogUtils;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

/**
 * Sets up a {@link BaselineDialog} with an explicit strategy for defining the baseline to be used.
 * The dialog presents the user with an explicit list of baselines that can be selected.
 */
public class BaselineSelectionDialog extends BaselineDialog {
    ExplicitBaseline model;

    Map<JRadioButton, FactorValues> buttonEntries;

    /**
     * Registers the explicit-baseline model as the strategy before any buttons exist. buildButtons
     * reads its entries.
     */
    public BaselineSelectionDialog(Dialog owner, List<FactorValues> values) {
        super(owner, "Define Selected Baseline");
        model = new ExplicitBaseline(values);
        setBaselineStrategy(model);

        buttonEntries = new HashMap<>(); // Maps each button to the entry it selects
        // Must run after buttonEntries is created and model is set. It fills the map and reads
        // model.getEntries().
        buildButtons();
        add(buildButtonPanel(), BorderLayout.SOUTH);

        setSize(DialogUtils.getClampedDialogSize(0.3, 0.3));
        setLocation(DialogUtils.getCenteredOverLocation(ApplicationUi.getInstance().getFrame(), this)); // Center the box
    }

    /**
     * Builds the JRadioButtons available in the BaselineSelectionDialog per user-defined comparison
     */
    private void buildButtons() {
        JPanel panel = new JPanel();
        ActionListener listener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                onButtonSelected(event);
            }
        };

        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS)); // Vertical layout
        List<FactorValues> entries = model.getEntries(); // Get list of entry objects
        ButtonGroup buttons = new ButtonGroup(); // Makes the buttons mutually exclusive

        // An empty list leaves an empty, scrollable panel. No button starts selected, so the
        // model's baseline changes only when the user clicks an entry.
        for (FactorValues entry : entries) {
            JRadioButton button = new JRadioButton(entry.toString());
            buttonEntries.put(button, entry); // Associate button object with entry (FactorValue)

            panel.add(button);
            button.addActionListener(listener); // Add listener to each button
            buttons.add(button);
            panel.add(Box.createVerticalStrut(4)); // Vertical spacing between buttons
        }

        // Add scrollbar to BaselineSelectionDialog
        add(new JScrollPane(panel, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED), BorderLayout.CENTER);
    }

    private void onButtonSelected(ActionEvent e) {
        JRadioButton button = (JRadioButton) e.getSource();
        // The model is updated only on selection; a click that leaves the button unselected
        // changes nothing.
        if (button.isSelected()) {
            FactorValues entry = buttonEntries.get(button);
            model.setBaseline(entry);
        }
    }
}
