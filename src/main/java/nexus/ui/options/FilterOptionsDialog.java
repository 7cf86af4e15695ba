/*
 * Shows a modal dialog for editing filter options and reports whether the user applied them. A
 * constructor gathers flags, either from the samples or from the caller, and calls configure.
 * Configure stores them and builds the panel, which is chosen by product code. The Ok action may
 * ask for confirmation before closing. showDialog then returns the accepted flag. The size at
 * close is kept in a static field and reused by the next dialog.
 */
package nexus.ui.options;

import app.framework.ProductInfo;
import app.bratetix.ui.PlotPanel;
import bd.nexmeth.ui.MethylationOptionsPanel;
import nexus.data.Sample;
import app.nexus.process.expresults.ExpResults;
import nexus.data.SampleResults;
import app.ui.ButtonBar;
import app.ui.DialogUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;

public class FilterOptionsDialog extends JDialog {
    SampleResults sampleSet;
    private PlotPanel filterPanel;
    private boolean accepted;
    /**
     * These flags must be set before buildControls runs, because the panel constructor and the Ok
     * action read them.
     */
    private boolean resetOnApply,  hasMethylation,  allowEmptyRange,  allowMissingCalls,  confirmSeqVarType,  confirmed,  showAdvanced;
    /**
     * Shared by every instance, so a resized dialog reopens at that size; it stays null until some
     * dialog has closed once.
     */
    static Dimension lastSize=null;
    
    public FilterOptionsDialog(Frame owner,SampleResults sampleSet) {
        super(owner);
        this.sampleSet=sampleSet;
        // Each "has" flag is OR-ed over all samples, while allMutationEffect is AND-ed. With an
        // empty sample set, every "has" flag stays false and allMutationEffect stays true.
        boolean hasCalls=false,hasZygosity=false,hasCallsMutation=false,hasMutationEffect=false,allMutationEffect=true,hasResultName=false;
        boolean temp;
        for (Sample s : sampleSet.sampleDetails.keySet()) {
            hasCalls       |=s.hasData("calls");
            hasZygosity    |=s.hasData("zygosity");
            hasCallsMutation|=s.hasData("calls-mutation");
            temp            =s.hasMutationEffect();
            hasMutationEffect|=temp;
            allMutationEffect&=temp;
            hasResultName   |=ExpResults.resultsExists(s);
        }
        // The gathered flags are passed by position into configure's parameters, after
        // resetOnApply true and no sample name.
        configure(true, null, OptionsManager.getInstance().getMutationOptions(),hasCalls,hasZygosity,hasCallsMutation,hasMutationEffect,allMutationEffect,hasResultName);
    }


    public FilterOptionsDialog(Frame owner, boolean resetOnApply, String sampleName, FilterOptions options,boolean hasMethylation, boolean allowEmptyRange, boolean allowMissingCalls, boolean confirmSeqVarType, boolean confirmed, boolean showAdvanced) {
        super(owner);
        configure(resetOnApply, sampleName, options, hasMethylation, allowEmptyRange, allowMissingCalls, confirmSeqVarType, confirmed, showAdvanced);
        
    }
    
    private void configure(boolean resetOnApply, String sampleName, FilterOptions options,boolean hasMethylation, boolean allowEmptyRange, boolean allowMissingCalls, boolean confirmSeqVarType, boolean confirmed, boolean showAdvanced) {
        this.hasMethylation=hasMethylation;
        this.allowEmptyRange=allowEmptyRange;
        this.allowMissingCalls=allowMissingCalls;
        this.confirmSeqVarType=confirmSeqVarType;
        this.confirmed=confirmed;
        this.showAdvanced=showAdvanced;
        setTitle("Filter Options");
        this.resetOnApply = resetOnApply;
        buildControls(sampleName, options);
        // Reuses the last closed size when there is one; only the first dialog is packed to its
        // preferred size.
        if (lastSize!=null) setSize(lastSize);
        else pack();
        setLocation(DialogUtils.getCenteredLocation(this));
        setModal(true);
    }
    
    /**
     * sampleSet is set only by the sample-set constructor, so dialogs built with explicit flags
     * list no sample names here.
     */
    private String warningMessage() {
        String warning="<html>The following samples do not contain Seq Var Type information so will not be filtered:";
        if (sampleSet!=null) for (Sample sample : sampleSet.sampleDetails.keySet()) {
            if (!sample.hasMutationEffect()) warning+="<br>"+sample.getLabel();
        }
        warning+="<br>Do you want to continue?";
        return warning;
    }
    
    private void buildControls(String sampleName, FilterOptions options) {
        // Product code "NM" gets a methylation panel, "NR" a simple panel, and any other code the
        // full panel, which is given the stored flags.
        if ("NM".equals(ProductInfo.getProductCodeStatic())) filterPanel=new MethylationOptionsPanel();
        else if (ProductInfo.isProductCode("NR")) filterPanel=new SimpleFilterOptionsPanel(false, options);
        else filterPanel=new FilterOptionsPanel(options, false, hasMethylation, allowEmptyRange, allowMissingCalls, confirmSeqVarType, showAdvanced);
        filterPanel.onLoad();
        add(new JScrollPane(filterPanel));
        add(ButtonBar.createButtonPanel(new Action[]{
            new AbstractAction("Ok") {

                @Override
                public void actionPerformed(ActionEvent e) {
                    // Read before dispose, so acceptance depends on the panel's state at the
                    // moment Ok is pressed.
                    boolean active=filterPanel.isActive();
                    if (filterPanel instanceof FilterOptionsPanel) {
                        FilterOptionsPanel fop=(FilterOptionsPanel) filterPanel;
                        if (fop.getFilterOptions().hasAnyFilter()) {
                        }
                        // Answering anything but Yes returns early and leaves the dialog open with
                        // nothing accepted. The prompt appears only when confirmation is required,
                        // not already given, and a sequence filter is set.
                        if (confirmSeqVarType && !confirmed && fop.hasSequenceFilter() && JOptionPane.showConfirmDialog(FilterOptionsDialog.this, warningMessage(), "Need confirmation", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) return;
                    }
                    lastSize=getSize();
                    dispose();
                    // If the panel is inactive, Ok closes the dialog but accepted stays false, so
                    // showDialog reports it the same as Cancel.
                    if (active) {
                        if (resetOnApply) OptionsManager.getInstance().clearCurrentWindow();
                        accepted = true;
                    }
                }
            },
            new AbstractAction("Cancel") {
                
                @Override
                public void actionPerformed(ActionEvent e) {
                    lastSize=getSize();
                    dispose();
                }
            },
            new AbstractAction("Clear All") {

                @Override
                public void actionPerformed(ActionEvent e) {
                    // Resets the panel's fields in place and leaves the dialog open.
                    filterPanel.onReset();
                }
            }
        }, true, 5), BorderLayout.SOUTH);
    }
    
    @Override
    protected void processWindowEvent(WindowEvent e) {
        // Closing from the window frame records the size as Ok and Cancel do.
        if (e.getID()==WindowEvent.WINDOW_CLOSING) lastSize=getSize();
        super.processWindowEvent(e);
    }

    public boolean showDialog() {
        setModal(true);
        // Because the dialog is modal, setVisible blocks until it is disposed, so accepted is
        // final when it is read.
        setVisible(true);
        return accepted;
    }
}
