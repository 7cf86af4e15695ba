/*
 * Builds a settings panel with a "Perform Analysis" switch, a "Dye Effect" box and one box per
 * gene, and copies their ticks to and from a shared DyeCorrectionSettings object. The constructor
 * reads the settings into the boxes, notifyUpdate writes the boxes back, and load reads the
 * settings again. Turning the switch on or off enables or disables every dependent box. When a
 * project is already loaded, every box starts disabled.
 */
package bd.norvitia.ui.options;

import app.bratetix.ui.PlotListener;
import app.bratetix.ui.PlotPanel;
import app.norvitia.settings.DyeCorrectionSettings;
import app.ui.ComponentStripBorder;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class ArrayAnalysisPanel extends PlotPanel implements PlotListener {
    public static final String TITLE="Array Analysis Settings";
    /**
     * Shared settings object: the constructor and load read from it, and notifyUpdate overwrites
     * its fields.
     */
    DyeCorrectionSettings settings;
    /**
     * Gene boxes in sorted gene order; each box's text is the gene name, which notifyUpdate and
     * load use as the key into the correction factor set.
     */
    List<JCheckBox> geneCheckBoxes;
    JCheckBox dyeEffectBox=new JCheckBox("Dye Effect");
    private JCheckBox performBox;

    public ArrayAnalysisPanel(Collection<String> genesAvailable,DyeCorrectionSettings settings,boolean isProjectLoaded) {
        this.settings=settings;
        geneCheckBoxes=new ArrayList<JCheckBox>();
        setLayout(new BoxLayout(this,BoxLayout.Y_AXIS));
        JPanel panel=new JPanel();
        performBox=new JCheckBox("Perform Analysis");
        ComponentStripBorder border = new ComponentStripBorder(performBox, panel, BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10), BorderFactory.createEtchedBorder()));
        panel.setLayout(new BoxLayout(panel,BoxLayout.Y_AXIS));
        panel.setBorder(border);
        panel.add(Box.createRigidArea(new Dimension(1,5)));
        JLabel jLabel=new JLabel("Correct for:");
        jLabel.setAlignmentX(0.1f);
        panel.add(jLabel);
        panel.add(Box.createRigidArea(new Dimension(1,5)));
        // A loaded project locks the switch, so the listener below can never run and re-enable the
        // dependent boxes.
        performBox.setEnabled(!isProjectLoaded);
        // The listener reacts only to user clicks, because setSelected does not fire ActionEvents;
        // this is why the initial enabled state is worked out separately for dyeEffectBox and for
        // each gene box.
        performBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                boolean selected = performBox.isSelected();
                dyeEffectBox.setEnabled(selected);
                for (JCheckBox j: geneCheckBoxes)
                    j.setEnabled(selected);
            }
        });
        performBox.setSelected(this.settings.isPerformCorrection());
        // The genes are sorted in a copy, so the caller's collection is not reordered.
        List<String> genes=new ArrayList<String>(genesAvailable);
        Collections.sort(genes);
        dyeEffectBox.setSelected(this.settings.isDyeEffect());
        dyeEffectBox.setEnabled(!isProjectLoaded&&performBox.isSelected());
        panel.add(dyeEffectBox);
        Set<String> correctionFactors = this.settings.getCorrectionFactors();
        for (String gene:genes) {
            JCheckBox jCheckBox = new JCheckBox(gene);
            // A saved factor with no matching gene gets no box, so it is dropped the next time
            // notifyUpdate rebuilds the set.
            jCheckBox.setSelected(correctionFactors.contains(gene));
            geneCheckBoxes.add(jCheckBox);
            panel.add(jCheckBox);
            jCheckBox.setEnabled(!isProjectLoaded&&performBox.isSelected());
        }
        JScrollPane jsp=new JScrollPane(panel);
        // The width follows the content plus 10 pixels; the height is fixed at 150, so long gene
        // lists scroll instead of growing the dialog.
        jsp.setPreferredSize(new Dimension(panel.getPreferredSize().width+10,150));
        add(jsp);

    }




    @Override
    public void notifyUpdate() {
        // Built only from ticked boxes, so the saved factor set is replaced rather than merged.
        Set<String> crs = new HashSet<String>();
        settings.setDyeEffect(dyeEffectBox.isSelected());
        settings.setPerformCorrection(performBox.isSelected());
        for (JCheckBox j:geneCheckBoxes){
            if (j.isSelected()) {
                crs.add(j.getText());
            }
        }
        settings.setCorrectionFactors(crs);
    }

    /**
     * Sets the boxes from the settings again, dropping unsaved ticks.
     */
    @Override
    public void load() {
        performBox.setSelected(settings.isPerformCorrection());
        dyeEffectBox.setSelected(settings.isDyeEffect());
        Set<String> correctionFactors = settings.getCorrectionFactors();
        for (JCheckBox j : geneCheckBoxes)
            j.setSelected(correctionFactors.contains(j.getText()));
    }

    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    public String getLabel() {
        return TITLE;
    }
}
