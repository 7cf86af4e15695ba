/*
 * Processes a batch of Affymetrix CEL arrays together. Each CEL must match its descriptor's array
 * type, and arrays are grouped by chip type with that type's probe sequences and a shared affinity
 * table. Each CEL's per-probe estimates go to a temp file and into one QuantileMapper shared by
 * all groups. Once every array is loaded, the averaged distribution quantile-normalizes every temp
 * file. Each group then combines the probes of every probe set by median polish across its arrays
 * and stores one value per probe set per array. Temp files hold an int count followed by that many
 * floats, except the final per-group outputs, which have no count.
 */
package bd.norvitia.process;

import app.math.QuantileMapper;
import stats.math.regression.MedianPolish;
import bd.bratetix.process.ProcessConfigReader;
import app.norvitia.ArrayStore;
import app.norvitia.Project;
import bd.norvitia.io.affycel.AffinityTable;
import bd.norvitia.io.affycel.CelExpressionEstimator;
import bd.norvitia.io.affycel.CelProbe;
import app.nexus.io.affycel.CelFile;
import app.ui.InputField;
import app.ui.UiException;
import app.util.AppException;
import app.util.Triple;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AffyCelArrayProcess extends ProcessConfigReader implements SampleProcessor {
  @Override
  public void processAll(List<ArrayStore> arrays, InputField progress) throws UiException {
    try {
      Map<String, CelGroup> groupMap = new HashMap<String, CelGroup>();
      File affinityFile =
          new File("ArrayTypes" + File.separator + Project.getInstance().getSettingsName()
              + File.separator + "Affymetrix" + File.separator + "affinities.txt");
      AffinityTable affinityTable = new AffinityTable(affinityFile);
      // A single mapper serves every chip type, so the averaged distribution pools arrays of all
      // types.
      QuantileMapper quantileMapper = new QuantileMapper(10000);
      // load values and write to a temp file
      int totalArrays = arrays.size();
      int count = 0;
      for (ArrayStore array : arrays) {
        System.out.println("processing: " + array.getArrayName());
        CelFile celFile = new CelFile(readFile(array.getRawValues()));
        String arrayType = array.getManufacturerArrayType().getName();
        // The chip type inside the CEL must equal the descriptor's array type name exactly,
        // otherwise the whole batch stops.
        if (!arrayType.equals(celFile.chipType)) {
          throw new AppException(
              "Mismatch between descriptor array type and cel array type in array "
                  + array.getArrayName() + ".  In descriptor it is "
                  + array.getManufacturerArrayType().getName() + " but the cel is "
                  + celFile.chipType + ".");
        }
        // Sequences are read once per chip type, and later arrays of the same type reuse that
        // group.
        if (!groupMap.containsKey(celFile.chipType)) {
          File seqFile =
              new File(array.getManufacturerArrayType().getDirectory(), "sequences.txt");
          if (!seqFile.exists()) {
            throw new AppException(
                "File required for cel processing is missing.\nExpected file : "
                    + seqFile.getPath()
                    + "\nIf you are processing Gene/Exon/miRNA cel files please refer to the \nmanual for processing these cel files.");
          }
          List<CelProbe> probes = CelProbe.readProbes(seqFile);
          CelGroup group = new CelGroup(celFile.chipType, affinityTable, probes);
          groupMap.put(celFile.chipType, group);
        }
        groupMap.get(celFile.chipType).addCel(array, celFile, quantileMapper);
        progress.setValue((double) (++count) / totalArrays);
        // An editable progress field is taken as a request to stop. Temp files made so far remain
        // until JVM exit, when deleteOnExit removes them.
        if (progress.isEditable()) {
          throw new UiException(); // bail out
        }
      }
      // quantile normalize;
      float[] averageValues = quantileMapper.average();
      // merge input temp files with the vector of average values to give
      // temp files mapped to the quantile distribution
      for (CelGroup group : groupMap.values()) {
        group.mergeTempFiles(averageValues);
        // for each probe set, loop over its probes and copy values from the temp files
        // to an array, get the average, and write it to another temp file, while also
        // remembering the probe set name
        group.averageTempFiles();
      }
    } catch (IOException e) {
      // Any I/O failure aborts the whole batch as an AppException.
      throw new AppException(e);
    }
  }

  /**
   * Holds the state for one chip type. arrays and tempFiles are parallel lists: index i of each
   * belongs to the same array, and later steps depend on that alignment.
   */
  private static class CelGroup {
    String celType;
    AffinityTable probeInfo;
    List<CelProbe> celReaders;
    List<ArrayStore> arrays;
    List<File> tempFiles;

    public CelGroup(String celType, AffinityTable probeInfo, List<CelProbe> celReaders) {
      this.celType = celType;
      this.probeInfo = probeInfo;
      this.celReaders = celReaders;
      arrays = new ArrayList<ArrayStore>();
      tempFiles = new ArrayList<File>();
    }

    public void addCel(ArrayStore array, CelFile celFile, QuantileMapper quantileMapper)
        throws IOException {
      arrays.add(array);
      tempFiles.add(processCelFile(celFile, celReaders, probeInfo, quantileMapper));
    }

    public void mergeTempFiles(float[] comparisonValues) throws IOException {
      for (int i = 0; i < tempFiles.size(); i++) {
        File file = tempFiles.get(i);
        // Replacing at the same index keeps alignment with arrays. The old file is deleted only
        // after the new one is written.
        tempFiles.set(i, mergeIntoTempFile(file, comparisonValues));
        file.delete();
      }
    }

    /**
     * Opens one input and one output stream per array, then reads all inputs in lockstep, probe by
     * probe, in celReaders order.
     */
    public void averageTempFiles() throws IOException {
      List<DataInputStream> inputStreams = new ArrayList();
      List<File> outputFiles = new ArrayList();
      List<DataOutputStream> outputStreams = new ArrayList();
      for (int i = 0; i < tempFiles.size(); i++) {
        inputStreams.add(new DataInputStream(new BufferedInputStream(new FileInputStream(tempFiles
            .get(i)))));
        File outputFile = newTempFile();
        outputFiles.add(outputFile);
        outputStreams.add(new DataOutputStream(new BufferedOutputStream(new FileOutputStream(outputFile))));
      }
      for (int i = 0; i < inputStreams.size(); i++) {
        inputStreams.get(i).readInt(); // discard file length info
      }
      int rowCounter = 0;
      int groupLength;
      List<String> probeIds = new ArrayList();
      // process one probe group for each iteration of outer loop
      // inner loop reads values from all arrays for counting repeated len times
      // precondition: rowCounter is index of first probe in group and there is at least one probe.
      // outerloop
      while (rowCounter < celReaders.size()) { // iterate over all groups
        // Probes of one probe set must be contiguous in celReaders. For ids A, A, B the groups are
        // A (2 probes) and B (1), giving probeIds [A, B]. If a probe set's probes are split apart
        // it yields two entries.
        String group = celReaders.get(rowCounter).probeSetId;
        probeIds.add(celReaders.get(rowCounter).probeSetId);
        groupLength = 0;
        // inner loop
        do {
          ++groupLength;
        } while (++rowCounter < celReaders.size()
            && celReaders.get(rowCounter).probeSetId.equals(group));
        // now we have a group.  Do the math.
        double[] results = averageAcrossStreams(inputStreams, groupLength);
        for (int j = 0; j < outputStreams.size(); j++) {
          // The code pairs results[j] with outputStreams[j], one value per array, in the same
          // order as the input streams.
          outputStreams.get(j).writeFloat((float) results[j]);
        }
      }
      // done with main loop.
      for (int i = 0; i < outputStreams.size(); i++) {
        outputStreams.get(i).close();
        inputStreams.get(i).close();
        // The quantile-mapped inputs are deleted here. The new output files are deleted later, in
        // setGroupValues.
        tempFiles.get(i).delete();
      }
      String[] probeIdsArray = probeIds.toArray(new String[] {});
      // setting final arrays
      for (int i = 0; i < arrays.size(); i++) {
        // Output files carry no count header, so they are read back with the known number of probe
        // sets.
        setGroupValues(arrays.get(i), outputFiles.get(i), probeIdsArray);
      }
    }
  }

  private static File mergeIntoTempFile(File file, float[] compare) throws IOException {
    float[] floatValues = readFloats(file);
    // Overwrites floatValues using the averaged distribution in compare. The mapped values then go
    // to a new temp file.
    QuantileMapper.mapToQuantiles(compare, floatValues);
    return writeFloatsToTempFile(floatValues);
  }

  private static File processCelFile(CelFile celReader, List<CelProbe> readers,
      AffinityTable probeInfo, QuantileMapper quantileMapper) throws IOException {
    float[] data =
        CelExpressionEstimator.estimate(probeInfo, celReader, readers);
    // Accumulation happens before writing, so every CEL contributes to the shared distribution
    // before it is averaged.
    quantileMapper.accumulate(data);
    return writeFloatsToTempFile(data);
  }

  private static float[] readFloats(File file) throws IOException {
    DataInputStream fileStream =
        new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
    // The leading int is the count written by writeFloatsToTempFile.
    int n = fileStream.readInt();
    float[] floatValues = new float[n];
    for (int i = 0; i < floatValues.length; i++) {
      floatValues[i] = fileStream.readFloat();
    }
    fileStream.close();
    return floatValues;
  }

  /**
   * Used for headerless files, where the caller supplies the count.
   */
  private static float[] readFloatsOfLength(File file, int length) throws IOException {
    DataInputStream fileStream =
        new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
    float[] floatValues = new float[length];
    for (int i = 0; i < floatValues.length; i++) {
      floatValues[i] = fileStream.readFloat();
    }
    fileStream.close();
    return floatValues;
  }

  private static File newTempFile() throws IOException {
    File tempFile = File.createTempFile("xdki", "3021w");
    // This is a fallback; most temp files are deleted explicitly once used.
    tempFile.deleteOnExit();
    return tempFile;
  }

  private static File writeFloatsToTempFile(float[] values) throws IOException {
    File temp = newTempFile();
    DataOutputStream cos =
        new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)));
    cos
        .writeInt(values.length);
    for (int i = 0; i < values.length; i++) {
      cos
          .writeFloat(values[i]);
    }
    cos.close();
    return temp;
  }

  private static double[] averageAcrossStreams(List<DataInputStream> input, int valuesPerArray)
      throws IOException {
    // One row per array and one column per probe in the current probe set.
    double[][] values = new double[input.size()][valuesPerArray];
    for (int i = 0; i < input.size(); i++) {
      for (int j = 0; j < valuesPerArray; j++) {
        values[i][j] = input.get(i).readFloat();
      }
    }
    Triple<Double, double[], double[]> results = MedianPolish.medianPolish(values);
    double avg = results.first;
    double[] residuals = results.second;
    // Each row result becomes the overall value plus that row's entry. With avg 7.0 and entries
    // [0.5, -0.5] the arrays get 7.5 and 6.5.
    for (int i = 0; i < residuals.length; i++) {
      residuals[i] += avg;
    }
    return residuals;
  }

  private static void setGroupValues(ArrayStore array, File tempFile, String[] probeIds)
      throws IOException {
    float[] groupValues = readFloatsOfLength(tempFile, probeIds.length);
    // Deleting is safe at this point because the values are already in memory.
    tempFile.delete();
    array.writeProbeValuesSingle(probeIds, groupValues);
  }
}
