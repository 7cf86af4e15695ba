/*
 * Writes a set of arrays to a binary table with one column per non-reference sample and one row
 * per probe row. export collects the distinct sample models from both channels and builds the
 * header from them. It then asks the subclass's createEvaluator for a SampleEvaluator and streams
 * each row of a MultiSourceSeries through it, keeping only the exported positions. Progress goes
 * to the InputField, which also serves as the cancellation signal. The probe-group cache is
 * cleared and the writer closed however the loop ends.
 */
package bd.norvitia.analysis.arraystosamples;

import app.io.BinaryTableWriter;
import app.norvitia.ArrayStore;
import norvitia.analysis.MultiSourceSeries;
import norvitia.analysis.ProbeGroupReader;
import norvitia.analysis.ProbeRow;
import app.norvitia.model.Sample;
import app.ui.InputField;
import app.ui.UiException;
import app.util.AppException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class AbstractSamplesExporter implements SamplesExporter {

    @Override
    public void export(Set<ArrayStore> samplesSet, File output, InputField progress) throws UiException {
        List<ArrayStore> samples = new ArrayList<ArrayStore>(samplesSet);
        List<Sample> attributes = samplesOf(samples);
        BinaryTableWriter writer = null;
        try {
            ArrayList<String> header = new ArrayList<String>();
            int c = 0;
            // Parallel to attributes, because evaluators return one value per attributes position
            // in that same order.
            boolean[] isExported = new boolean[attributes.size()];
            // Reference samples are still evaluated but are not written.
            for (int i = 0; i < attributes.size(); i++)
                if (!attributes.get(i).isReference()) {
                    header.add(attributes.get(i).getLabel());
                    isExported[i] = true;
                    c++;
                }
            // One buffer is refilled for every row instead of allocating per row, and it is sized
            // to the non-reference count c.
            double[] exportedEl = new double[c];
            MultiSourceSeries series = new MultiSourceSeries(samples);
            // The series mean becomes the evaluator's offset, which regression evaluators add to
            // every estimate.
            SampleEvaluator eval = createEvaluator(samples, attributes, series.getMean());

            writer = new BinaryTableWriter(output, header);

            int r = 0;
            // The expected row count comes from the first array's annotations, so an empty input
            // set fails here with an index error.
            int total = samples.get(0).getManufacturerArrayType().getAnnotations().getAllGenes().size();
            // Keeps the modulo below nonzero: for example, 250 genes give an interval of 2 and 50
            // genes give 1.
            int reportInterval = total < 100 ? 1 : total / 100;
            
            for (ProbeRow row : series) {
                // The loop aborts with UiException as soon as the progress field becomes editable.
                if (progress.isEditable())
                    throw new UiException();

                double[] allEl = eval.evaluate(row);
                int j = 0;
                for (int i = 0; i < allEl.length; i++)
                    if (isExported[i])
                        exportedEl[j++] = allEl[i];
                writer.writeRow(row.getName(), exportedEl);
                r++;
                if (r % reportInterval == 0) {
                    // For example, r = 100 and total = 250 report 0.4.
                    double progress2 = (double) r / total;
                    if (progress2 <= 1) // rows may outnumber the feature ids
                        progress.setValue(progress2);
                }
            }
        } catch (IOException e) {
            throw new AppException(e);
        } finally {
            // This runs after success, cancellation or failure alike.
            ProbeGroupReader.clearCache();
            if (writer != null)
                writer.close();
        }
    }

    protected abstract SampleEvaluator createEvaluator(List<ArrayStore> samples, List<Sample> attributes, double offset);

    private List<Sample> samplesOf(List<ArrayStore> samples) {
        Set<Sample> set = new HashSet<Sample>();
        for (ArrayStore g : samples) {
            set.add(g.getChannel1SampleModel());
            set.add(g.getChannel2SampleModel());
        }
        // Channels without a sample model add null, which is dropped here; column order then
        // follows HashSet iteration order.
        set.remove(null);
        return new ArrayList<Sample>(set);
    }

}
