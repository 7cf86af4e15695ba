/*
 * Loads paired signal and control intensities from the file named by the "File" parameter, using
 * GeneDataReader with the ImaGene single-file settings, the configured column names and the
 * background corrector. It then runs them through the spot filter and removes control probes. When
 * the normalizer is a GroupedOperation, it also receives groups of duplicate spots, built from the
 * reader's gene map in the order of the surviving probe ids. The signal and control column setters
 * should be called before loadData.
 */
package bd.norvitia.process;

import bd.bratetix.operations.DuplicateGrouper;
import bd.bratetix.operations.Spot;
import app.norvitia.ArrayStore;
import bd.norvitia.operations.GeneDataReader;
import bd.norvitia.operations.GroupedOperation;
import bd.norvitia.settings.imagene.ImaGeneSingleFileSettings;
import app.util.AppException;
import app.util.Triple;

import java.util.Map;

public class FileSignalProcess extends LogNormalizeProcess {
    private String signalColumn;
    private String controlColumn;

    public void setSignalColumn(String signalColumn) {
        this.signalColumn = signalColumn;
    }

    public void setControlColumn(String controlColumn) {
        this.controlColumn = controlColumn;
    }

    @Override
    protected Triple<String[], double[], double[]> loadData(ArrayStore s, Map<String, String> params) {
        String fileName = params.get("File");
        // A missing or empty "File" parameter falls through to the exception below.
        if (fileName != null && fileName.length() != 0) {
            GeneDataReader reader = new GeneDataReader(new ImaGeneSingleFileSettings().getTypeName(),
                    signalColumn, controlColumn, backgroundCorrector);

            Triple<String[], String[], double[][]> filterResult = reader.loadPaired(fileName);
            // The first and second rows of the reader's value matrix become the two intensity
            // channels.
            Triple<String[], double[], double[]> triple = intensityNormalizer.filter(filterResult.first,
                    filterResult.second, filterResult.second, filterResult.third[0], filterResult.third[1], true);
            String[] probeIds = s.getControlNames();
            if (probeIds.length > 0) {
                smoother.setPatterns(probeIds);
                triple = smoother.removeMatching(triple.first, triple.second, triple.third, false);
            }
            // Sized to the surviving ids, so spot i lines up with probe i of the filtered triple;
            // an id absent from the gene map leaves a null entry.
            Spot[] spots = new Spot[triple.first.length];

            // Only a grouped normalizer uses the spots; otherwise the array is built but never
            // filled.
            if (normalizer instanceof GroupedOperation) {
                Map<String, Spot> refs = reader.getGenes();
                int i = 0;
                for (String id : triple.first) {
                    spots[i++] = refs.get(id);
                }
                ((GroupedOperation) normalizer).setGroups(DuplicateGrouper.groupDuplicates(spots));
            }

            return triple;
        } else {
            throw new AppException("File must be specified");
        }
    }
}
