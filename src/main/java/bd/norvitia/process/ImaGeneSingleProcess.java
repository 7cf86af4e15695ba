/*
 * Feeds single-channel ImaGene data into the inherited pipeline by loading one sample, identified
 * by its file column, through a GeneDataReader. The reader uses the configured source and output
 * files and the Corrector set on the base class.
 */
package bd.norvitia.process;

import app.norvitia.ArrayStore;
import bd.norvitia.operations.GeneDataReader;
import bd.norvitia.settings.imagene.ImaGeneSingleChannelSettings;
import app.util.AppException;
import app.util.Triple;

import java.util.Map;

public class ImaGeneSingleProcess extends AbstractSingleProcess {

  private String sourceFile;
  private String outputFile;
  private final String sampleColumn = FILE_COLUMN;

  public void setSourceFile(String sourceDir) {
    this.sourceFile = sourceDir;
  }

  public void setOutputFile(String outputFile) {
    this.outputFile = outputFile;
  }

  @Override
  protected Triple<String[], double[], String[]> getValues(ArrayStore arrayDescriptor,
      Map<String, String> columnMap) {
    String arrayId = columnMap.get(sampleColumn);
    // Samples without this column cannot be located, so processing stops.
    if (arrayId == null) {
      throw new AppException(sampleColumn + " column is needed for ImaGene single channel type");
    }
    // A new reader is built for each sample. The inherited normalizer is passed to it;
    // processSample itself never applies that normalizer.
    GeneDataReader normalizer =
        new GeneDataReader((new ImaGeneSingleChannelSettings()).getTypeName(), sourceFile,
            outputFile, this.normalizer);
    Triple<String[], String[], double[]> result = normalizer.loadSingle(arrayId);
    // reorder to (ids, values, flags)
    return Triple.of(result.first, result.third, result.second);
  }
}
