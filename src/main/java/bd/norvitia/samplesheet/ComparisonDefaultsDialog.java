/*
 * Shows a modal form for the shared comparison settings that AppSettings holds, with each control
 * set from the current TestCorrectionSettings values. Nothing is written back until Ok is pressed.
 * At that point saveSettings copies all five control values into that settings object, and the
 * dialog closes. Cancel only closes the dialog, so the settings stay as they were.
 */
package bd.norvitia.samplesheet;

import app.norvitia.settings.AppSettings;
import app.norvitia.settings.TestCorrectionSettings;
import app.ui.ButtonBar;
import app.ui.DialogUtils;
import app.ui.IntField;
import app.ui.BoundedIntModel;
import app.ui.ModelTextField;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;

import net.miginfocom.swing.MigLayout;

public class ComparisonDefaultsDialog extends JDialog {

    private ModelTextField pValueField, logRatioField;
    private JComboBox correctionCombo;
    /**
     * Fetched once in initComponents. It seeds every control and is the object saveSettings writes
     * into.
     */
    private TestCorrectionSettings settings;
    private JCheckBox intensityPoolingBox;
    private IntField poolSizeField;

    public ComparisonDefaultsDialog(Frame owner) {
        super(owner);
        setTitle("Comparison Defaults");
        // Components are built before pack so pack can size the dialog to them. Centering comes
        // after pack because it needs the final size.
        initComponents();
        setModal(true);
        pack();
        setLocation(DialogUtils.getComponentCenterLocation(this));
    }

    private void initComponents() {
        Container c = getContentPane();
        c.setLayout(new MigLayout());
        settings = AppSettings.getInstance().getComparisonsSettings();

        // intensity pooling
        intensityPoolingBox = new JCheckBox("Intensity Based Pooling");
        intensityPoolingBox.setSelected(settings.isUsePooling());
        c.add(intensityPoolingBox, "span 2,wrap");

        // pool size
        c.add(new JLabel("Pool Size"));
        // The model takes the stored pool size as its start value, with 1 and Integer.MAX_VALUE as
        // its bounds.
        poolSizeField = new IntField(new BoundedIntModel(settings.getPoolSize(), 1, Integer.MAX_VALUE));
        poolSizeField.setPreferredSize(new Dimension(100, 25));
        poolSizeField.setMaximumSize(new Dimension(100, 25));
        c.add(poolSizeField, "wrap");

        // multiple correction test
        c.add(new JLabel("Multiple Test Correction"));
        correctionCombo = new JComboBox<>(TestCorrectionSettings.CORRECTION_METHODS.toArray());
        // The combo is not editable, so a stored method name missing from CORRECTION_METHODS
        // leaves the default first entry selected.
        correctionCombo.setSelectedItem(settings.getMultipleTestCorrection());
        correctionCombo.setPreferredSize(new Dimension(100, 25));
        correctionCombo.setMaximumSize(new Dimension(100, 25));
        c.add(correctionCombo, "wrap");

        // pvalue thresh
        c.add(new JLabel("P-Value Threshold"));
        pValueField = new ModelTextField();
        pValueField.getModel().setValue(settings.getPValueThreshold());
        pValueField.setPreferredSize(new Dimension(100, 25));
        pValueField.setMaximumSize(new Dimension(100, 25));
        c.add(pValueField, "wrap");

        // log-ratio thresh
        c.add(new JLabel("Log-Ratio Threshold"));
        logRatioField = new ModelTextField();
        // The log-ratio control is backed by the generic value threshold, and saveSettings writes
        // it back through setValueThreshold.
        logRatioField.getModel().setValue(settings.getValueThreshold());
        logRatioField.setPreferredSize(new Dimension(100, 25));
        logRatioField.setMaximumSize(new Dimension(100, 25));
        c.add(logRatioField, "wrap");

        JButton okButton = new JButton(new AbstractAction("Ok") {
            @Override
            public void actionPerformed(ActionEvent e) {
                saveSettings();
                closeDialog();
            }
        });
        JButton cancelButton = new JButton(new AbstractAction("Cancel") {
            @Override
            public void actionPerformed(ActionEvent e) {
                closeDialog();
            }
        });
        c.add(ButtonBar.createButtonBar(new JButton[]{okButton, cancelButton}, true, 10), "al center,span");
    }

    private void saveSettings() {
        settings.setValueThreshold(logRatioField.getModel().getValue());
        settings.setPValueThreshold(pValueField.getModel().getValue());
        // The combo items are CORRECTION_METHODS entries, so the method is stored as the string
        // form of the chosen entry.
        settings.setMultipleTestCorrection(correctionCombo.getSelectedItem().toString());
        settings.setUsePooling(intensityPoolingBox.isSelected());
        settings.setPoolSize(poolSizeField.getValue());
    }

    /**
     * Hiding first ends the modal wait of the code that showed the dialog. Dispose then releases
     * its native resources.
     */
    private void closeDialog() {
        setVisible(false);
        dispose();
    }
}
