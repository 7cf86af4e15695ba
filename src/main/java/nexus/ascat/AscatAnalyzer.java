package nexus.ascat;

import genome.model.RegionList;
import bd.cgh.segment.ValuePair;
import nexus.data.Sample;
import app.ui.InputField;
import app.ui.UiException;

/**
 * Defines the contract for the analysis which is performed after
 * correction step.
 *
 */
public interface AscatAnalyzer {
    
    /**
     * The method actually performing the computation 
     * @param sample the analysed sample
     * @param values the merged region values
     * @param bafValues the values of the matched file, empty if there is none
     * @param statusBar receives progress messages
     * @throws UiException 
     */
    public void analyze(Sample sample, RegionList<ValuePair> values, RegionList<Double> bafValues, InputField statusBar) throws UiException;
    
    /**
     * @return If the analyzer requires correction to have an Matched File entry in the descriptor in order to run.
     */
    public boolean requiresMatchedFile();
}
