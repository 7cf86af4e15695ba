/*
 * Loads probe or gene signatures from a delimited table and labels each sample column with the
 * signature that scores lowest against it. The first header cell decides whether the other columns
 * name probes or gene symbols. Every later row becomes one named map from column header to weight.
 * For gene keys, rankGenes first collapses the probe matrix into one row per gene by averaging the
 * rows of that gene's annotated probes. It then scores every signature through the clustering
 * settings' weightByKeys.
 */
package norvitia.analysis;

import app.math.datamatrix.DenseMatrix;
import app.math.datamatrix.Matrix;
import bd.bratetix.annotations.AnnotationSource;
import app.norvitia.Project;
import app.norvitia.model.Sample;
import app.norvitia.settings.AppSettings;
import app.util.AppException;
import app.util.ArrayUtils;
import app.util.DelimitedTableReader;
import app.util.IntArrayList2;
import app.util.Pair;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SignatureFile {

    private boolean probeKeyed;

    private List<SignatureEntry> signatures;

    public SignatureFile(File file) {
        String[][] cells = null;
        try {
            // Read failures surface as an unchecked RuntimeException wrapping the IOException.
            cells = DelimitedTableReader.read(file.getPath());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        // Didn't get rows with columns from file
        if (cells.length == 0 || cells[0].length == 0) {
            throw new AppException("Bad signature file: " + file.getPath() + ".\nExpected Value column with either Probe or GeneSymbol column but found none.");
        }
        // Matching is case-insensitive and by prefix, so headers such as Probe ID or GeneSymbol
        // are accepted.
        String firstHeader = cells[0][0].toLowerCase();
        if (firstHeader.startsWith("gene")) {
            probeKeyed = false;
        } else if (firstHeader.startsWith("probe")) {
            probeKeyed = true;
        } else {
            throw new AppException("Expected first column to be Probe or GeneSymbol but found " + cells[0][0]);
        }

        signatures = new ArrayList<SignatureEntry>();
        // Row 0 is the header row, and each data row needs at least as many cells as the header.
        for (int i = 1; i < cells.length; i++) {
            signatures.add(new SignatureEntry(cells[0], cells[i]));
        }
    }

    public Pair<String[], double[]> rankGenes(Matrix<String, Sample> project) {
        Matrix<String, Sample> counts = null;
        if (probeKeyed) {
            counts = project;
        } else {
            // Merge array by gene symbol
            counts = alignToGenes(project, signatures.get(0).weights.keySet());

        }
        double[] scores = new double[counts.columnCount()];
        String[] signatureNames = new String[counts.columnCount()];
        // Starting at positive infinity with the first signature's name means a column whose every
        // result is NaN or infinite keeps that name and score.
        Arrays.fill(scores, Double.POSITIVE_INFINITY);
        Arrays.fill(signatureNames, signatures.get(0).name);
        for (int i = 0; i < signatures.size(); i++) {
            SignatureEntry entry = signatures.get(i);
            double[] result = AppSettings.getInstance().getClusteringSettings().weightByKeys(counts, entry.weights);
            for (int j = 0; j < result.length; j++) {
                // Strict less-than keeps the earlier signature on ties, so scores 2.0, 1.5, 1.5
                // label the column with the second signature.
                if (result[j] < scores[j]) {
                    scores[j] = result[j];
                    signatureNames[j] = entry.name;
                }
            }
        }
        return Pair.of(signatureNames, scores);
    }

    private Matrix<String, Sample> alignToGenes(Matrix<String, Sample> counts, Set<String> geneSymbols) {
        Map<String, Integer> probes = new HashMap<String, Integer>(counts.rowCount());
        for (int i = 0; i < counts.rowCount(); i++) {
            // If a row key repeats, the later index overwrites the earlier one.
            probes.put(counts.rowKeys().get(i), i);
        }
        double[][] values = new double[geneSymbols.size()][counts.columnCount()];
        AnnotationSource annotations = Project.getInstance().getAnnotationSource();
        List<String> geneList = new ArrayList<String>(geneSymbols);
        for (int i = 0; i < geneList.size(); i++) {
            // Annotated probes absent from the matrix are skipped, so a gene may end up with no
            // rows at all.
            List<String> probeList = annotations.getGenesMatching("Gene Symbol", geneList.get(i));
            IntArrayList2 indices = new IntArrayList2();
            for (String probe : probeList) {
                Integer index = probes.get(probe);
                if (index != null) {
                    indices.add(index);
                }
            }
            for (int col = 0; col < counts.columnCount(); col++) {

                // Could use matrix views here
                double[] entries = new double[indices.size()];
                for (int j = 0; j < entries.length; j++) {
                    entries[j] = counts.getValue(indices.get(j), col);
                }
                // A gene's value in a column is the NaN-ignoring mean of its probes' rows; rows
                // holding 2.0 and 4.0 give 3.0.
                values[i][col] = ArrayUtils.meanIgnoringNaN(entries);
            }
        }
        return new DenseMatrix<String, Sample>(geneList, counts.columnKeys(), values);
    }

    private static class SignatureEntry {

        String name;

        Map<String, Double> weights;

        SignatureEntry(String[] headers, String[] cells) {
            this.name = cells[0];
            weights = new HashMap<String, Double>();
            for (int i = 1; i < headers.length; i++) {
                try {
                    // A cell that is not a number stops loading with an AppException naming the
                    // signature and the column.
                    weights.put(headers[i], Double.parseDouble(cells[i]));
                } catch (NumberFormatException e) {
                    throw new AppException("Bad entry for signature " + name + " for row " + headers[i]);
                }
            }
        }

    }

}
