/*
 * Plugs the linear regression evaluator into the export pipeline. It uses the dye-correction
 * settings given at construction for every evaluator it creates.
 */
package bd.norvitia.analysis.arraystosamples;

import app.norvitia.ArrayStore;
import app.norvitia.model.Sample;
import app.norvitia.settings.DyeCorrectionSettings;

import java.util.List;

public class RegressionExporter extends AbstractSamplesExporter {

    DyeCorrectionSettings settings;

    public RegressionExporter(DyeCorrectionSettings settings) {
        this.settings = settings;
    }

    @Override
    protected SampleEvaluator createEvaluator(List<ArrayStore> samples, List<Sample> attributes, double offset) {
        return new LinearRegressionEvaluator(samples, attributes, offset, settings);
    }

}
