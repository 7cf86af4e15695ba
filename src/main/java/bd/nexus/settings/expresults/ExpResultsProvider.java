/*
 * A registry of expression-result types. It also fixes the per-sample descriptor and result file
 * names and maps a sample to its result type.
 */
package bd.nexus.settings.expresults;

import bratetix.settings.SettingsRegistry;
import nexus.data.Sample;

public interface ExpResultsProvider extends SettingsRegistry<ExpResultType> {
    String DESCRIPTOR_FILE_NAME = "descriptor-exp-result.set";

    String RESULT_FILE_NAME = "expresult.txt";

    ExpResultType resolveResultType(Sample sample);

    @Override
    void save();

}
