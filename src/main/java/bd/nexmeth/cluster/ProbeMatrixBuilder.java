/*
 * Gathers every sample's probe values into one matrix with a row per distinct probe range and a
 * column per sample, with rows sorted by genomic location. getProbeValues reads a sample's
 * combined probe data when present, otherwise converts its probe calls to double values, and fails
 * if the sample has neither.
 */
package bd.nexmeth.cluster;

import genome.valregs.ArrayValue;
import genome.valregs.GenomicRange;
import genome.valregs.Region;
import genome.valregs.RegionFactory;
import genome.valregs.RegionMap;
import genome.model.RegionCollection;
import genome.model.SegmentStats;
import genome.model.RegionList;
import app.math.datamatrix.FloatMatrix;
import app.math.datamatrix.Matrix;
import nexus.data.Sample;
import app.ui.InputField;
import app.util.AppException;
import app.util.ArrayUtils;
import app.util.Sorting;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProbeMatrixBuilder
{


    /**
     * Builds a probe matrix containing all probes for the given samples
     * @param items Samples to extract probes from
     * @param progress For monitoring purposes
     * @return Matrix containing probe values organized by sample
     */
    public static Matrix<GenomicRange, Sample> buildProbeMatrix(List<Sample> items, InputField progress) throws IOException {
        // The copy fixes the column order for the whole build.
        List<Sample> samples = new ArrayList<Sample>(items);

        List<GenomicRange> probes = new ArrayList<GenomicRange>();
        Map<GenomicRange,Integer> probeIndices = new HashMap<GenomicRange,Integer>();

        List<float[]> calls = new ArrayList<float[]>(10000);

        for (int i=0; i<samples.size(); i++) {
            for (Region region : getProbeValues(samples.get(i))) {
                // Rows are numbered in first-seen order; ranges share a row only when they are
                // equal as HashMap keys.
                Integer callIdx = probeIndices.get(region.getRange());
                if (callIdx==null) {
                    callIdx = probes.size();
                    probes.add(region.getRange());
                    probeIndices.put(region.getRange(), callIdx);

                    float[] newCalls = new float[samples.size()];
                    // Unfilled cells stay NaN, e.g. a probe found only in the second of three
                    // samples yields [NaN, v, NaN].
                    Arrays.fill(newCalls, Float.NaN);
                    calls.add(newCalls);
                }
                // If a sample lists the same range twice, the later value wins.
                calls.get(callIdx)[i] = ((Double) region.getValue()).floatValue();
            }
            // Progress reaches 0.25, 0.5, 0.75 and 1.0 for four samples; an empty list sets none.
            progress.setValue((i+1.0)/samples.size());
        }

        // Probes are sorted by genomic location
        GenomicRange[] probeArray = probes.toArray(new GenomicRange[0]);
        // One permutation reorders both the ranges and the rows of values, keeping them aligned.
        int[] sorting = Sorting.argsort(probeArray);
        List<GenomicRange> sortedProbes = Arrays.asList(ArrayUtils.takeObjects(probeArray, sorting));

        float[][] callsGrid = ArrayUtils.takeObjects(calls.toArray(new float[0][]), sorting);
        return new FloatMatrix<GenomicRange,Sample>(sortedProbes, samples, callsGrid);
    }

    private static RegionList<Double> getProbeValues(Sample s) throws IOException {
        // Combined probe data is preferred over plain probe calls.
        if (s.hasData("combinedprobes")) {
            return s.readDoubles("combinedprobes").allRegions();
        } else if (s.hasData("probes")) {
            RegionMap data = s.loadCalls("probes");
            RegionCollection result = SegmentStats.newListWithCapacity(data.allRegions().size());
            for (Region region : (Iterable<Region>) data.allRegions()) {
                // Each region keeps its range and takes the value field of its ArrayValue.
                result.add(RegionFactory.createRegion(region.getRange(), ((ArrayValue) region.getValue()).value));
            }
            return result.build();
        } else { throw new AppException("Sample "+s.getLabel()+" has no probe level data"); }
    }


}
