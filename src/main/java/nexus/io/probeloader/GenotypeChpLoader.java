/*
 * Turns a genotyping CHP file into two region series. The first is the log2 ratio of each probe's
 * total signal (Signal A plus Signal B) against a control. The second is the B allele fraction.
 * load reads the sample's CHP values and takes control values from a tab-delimited table or from
 * another CHP file, then divides, takes log2 and places each probe at its position from the
 * reference mapping. readSignalValues and averageValues are the shared readers, and the static
 * block registers the multi-data reader once, when the class is initialised.
 */
package nexus.io.probeloader;

import affymetrix.calvin.data.CHPMultiDataData;
import affymetrix.calvin.data.ProbeSetMultiDataGenotypeData;
import affymetrix.calvin.exception.UnsignedOutOfLimitsException;
import affymetrix.calvin.parameter.ParameterNameValue;
import affymetrix.fusion.chp.FusionCHPData;
import affymetrix.fusion.chp.FusionCHPDataReg;
import affymetrix.fusion.chp.FusionCHPMultiDataData;

import genome.valregs.GenomicRange;
import genome.valregs.RegionFactory;
import genome.model.RegionCollection;
import genome.model.SegmentStats;
import app.nexus.process.ChannelLoader;
import app.nexus.process.ValuePair;
import nexus.data.Sample;
import app.ui.InputField;
import app.util.MapUtils;
import app.util.Triple;
import app.util.Numbers;
import app.util.ArrayUtils;
import app.util.AppException;
import app.util.TabDelimitedReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class GenotypeChpLoader extends BaseProbeDataLoader
{
    /**
     * Header names the control table must contain. They are looked up as exact map keys, so case
     * matters.
     */
    private static final String PROBE_SET_COLUMN = "ProbeSet";
    private static final String VALUE_COLUMN = "Value";
    
    /**
     * Settings key for the control file, also used in the error message when that file cannot be
     * read.
     */
    private static final String CONTROL_FILE_LABEL = "Control File";
            
    static
    {
        // Registration must happen before any CHP read, so that multi-data genotype files are
        // recognized.
        FusionCHPMultiDataData.registerReader();
    }

    /**
     * The class holds no per-instance state, so any two instances count as equivalent.
     */
    @Override
    public boolean isEquivalent(ChannelLoader pf) { return pf instanceof GenotypeChpLoader; }

    /**
     * ids, vals and ratios stay aligned by index until the regions are built. The progress field
     * is not consulted here.
     */
    @Override
    public ValuePair load(Sample sample, String name, InputField progress)
    
    {
        File file = ProbeFiles.probeFile(sample, name);

        Map<String,String> settings = sample.getSettings();

        File controlFile = ProbeFiles.resolveNamedFile(CONTROL_FILE_LABEL, settings);

        // Each returned array is index-aligned: ids, Signal A + Signal B, and the B fraction.
        Triple<String[],double[],double[]> chpValues = readSignalValues(file.getPath());
		
        String[] ids = chpValues.first;
		
        // vals is rewritten in place below, while ratios keep the values as read.
        double[] vals = chpValues.second;
        double[] ratios = chpValues.third;
        
        // Keys are probe set ids and are matched exactly against the CHP entry names.
        Map<String, Double> controlValues = readControlValues(controlFile);
		
		int i;
        for (i = 0; i < ids.length; ++i) {
			
            // A probe missing from the control gets NaN and is dropped when the regions are built.
            Double controlVal = controlValues.get(ids[i]);
            if (controlVal == null) {
                vals[i] = Double.NaN;
            }
            else {
                // Dividing before the log2 makes each value a log ratio against the control. For
                // example, 400 over a control of 200 gives 2, and log2 of 2 is 1.0.
                vals[i] /= controlVal.doubleValue();
            }
        }
        // The log runs only after every division, so each finite entry becomes log2 of sample over
        // control.
        ArrayUtils.log2InPlace(vals);

	    // Raw map from probe id to position. Entries are cast to GenomicRange on lookup.
	    Map id2pos = ProbeFiles.findMapping(sample.getReference(), settings).getMapping();
		
		
        // Both collections are presized to the probe count, which is the most either can hold.
        RegionCollection signals = SegmentStats.newListWithCapacity(ids.length);
        RegionCollection ratiosRc = SegmentStats.newListWithCapacity(ids.length);
        for (i = 0; i < ids.length; ++i) {
            GenomicRange pos = (GenomicRange)id2pos.get(ids[i]);
            // The finite check drops NaN from a missing control, and infinities or NaN from a zero
            // control after the log2. It also drops probes with no known position.
            if (pos != null && Numbers.isFinite(vals[i])) {
                signals.add(RegionFactory.createDoubleRegion(pos, vals[i]));
            }
            // Ratios are filtered on their own, so a probe can appear in one collection and not
            // the other.
            if (pos != null && Numbers.isFinite(ratios[i])) {
                ratiosRc.add(RegionFactory.createDoubleRegion(pos, ratios[i]));
            }
        }

        // The first series holds the log ratios and the second the B fractions.
        return new ValuePair (signals.build(), ratiosRc.build());
    }
    
    
	
	  
	/**
	 Read in control values from control file.
	 
	 Expects either a tab delim file with columns 'ProbeSet' and 'Value' OR a single CHP file which will be averaged.
	 */

	private static Map<String, Double> readControlValues(File file)
	{
        // The suffix test ignores case. A CHP control is averaged as a single file, so each
        // probe's control is its own A+B sum.
        if ((file.getName().toLowerCase()).endsWith(".chp")) {
            return averageValues(new File[]{file});
        }
		else return readControlFile(file);
	}
	
	
	private static Map<String, Double> readControlFile(File file)
	{
        int setIdx, valIdx;

		// Try-with-resources closes the reader on every path, including the AppExceptions thrown
		// inside.
		try (BufferedReader br = new BufferedReader(new FileReader(file))) {
			TabDelimitedReader in = new TabDelimitedReader(br);
			// The first row must be the header. The two named columns may sit at any position.
			Map<String, Integer> id2col = MapUtils.arrayToIndexMap(in.nextRow());
			// A missing required header fails the load and reports the columns that were present.
			if (!id2col.containsKey(PROBE_SET_COLUMN)) throw new AppException("Expected column " + PROBE_SET_COLUMN + " but found only " + id2col.keySet());
			setIdx = id2col.get(PROBE_SET_COLUMN);
			if (!id2col.containsKey(VALUE_COLUMN)) throw new AppException("Expected column " + VALUE_COLUMN + " but found only " + id2col.keySet());
			valIdx = id2col.get(VALUE_COLUMN);
			

			// Each data row's Value cell is parsed as a double. The catch below handles only
			// IOException.
			Map<String,Double> vals = new HashMap<String,Double>(10000);
			String[] toks = in.nextRow();
			while (toks != null) {
				// If a probe set id repeats, the later row's value replaces the earlier one.
				vals.put(toks[setIdx], Double.parseDouble(toks[valIdx]));
				toks = in.nextRow();
			}
			return vals;
		}
		catch (IOException ex) {
			// Only the label and path go into the message. The IOException itself is not attached.
			throw new AppException("Unable to read " + CONTROL_FILE_LABEL + " file " + file.getPath());
		}
	}
	
	
	/**
	 * Running total and file count for one probe across the files given to averageValues.
	 */
	private static class Accumulator{
		double sum;
		int count;
	}
	

	/**
	 * Returns each probe's mean over only the files that contain it. For example, a probe with
	 * values 10 and 20 in two of three files averages 15.
	 */
	public static Map<String, Double> averageValues(File[] files)
	{
		Map<String,Accumulator> sums = null;
		for (int i = 0; i < files.length; ++i) {
			// Progress goes to standard output before and after each file.
			System.out.println("starting " + i + " : " + files[i].getName());
			
			Triple<String[],double[],double[]> chpValues = readSignalValues(files[i].getPath());
			if (sums == null) {
				// The map is sized from the first file's entry count.
				sums = new HashMap<String,Accumulator>(chpValues.first.length * 2);
			}
			String[] ids = chpValues.first;
			double[] vals = chpValues.second;
			for (int j = 0; j < ids.length; ++j) {
				Accumulator accum = sums.get(ids[j]);
				if (accum == null) {
					accum = new Accumulator();
					accum.sum = 0.0;
					accum.count = 0;
					
					sums.put(ids[j], accum);
				}
				// The value summed is the A+B total from readSignalValues. The B fractions are not
				// used here.
				accum.sum += vals[j];
				accum.count += 1;
			}
			System.out.println("ending " + i + " : " + files[i].getName());
		}			
		
		// A capacity of 1.6 times the probe count keeps the map under the default 0.75 load
		// factor, since 0.75 × 1.6n = 1.2n > n, so filling it needs no rehash.
		Map<String,Double> means = new HashMap<String,Double>((int)Math.round(1.6*sums.size()));
		Iterator it = sums.keySet().iterator();
		while (it.hasNext()) {
			String probeName = (String)it.next();
			Accumulator accum = sums.get(probeName);
			// count is at least 1 for every key, because an accumulator is only created when a
			// value is about to be added.
			means.put(probeName, accum.sum / accum.count);
		}
		
		return means;
	}
	

	
    
    @Override
    public boolean isAvailable(Sample sample, String sampleName)
    {
        // Only checks that the file exists; its format is checked when it is read.
        return ProbeFiles.probeFile(sample, sampleName).exists();
    }

    /**
     * Reads one CHP file into arrays aligned by index: probe ids, A+B totals and B fractions. Both
     * load and averageValues read through this method.
     */
    private static Triple<String[],double[],double[]> readSignalValues(String file)
    {
        // Null means the file could not be read as any registered CHP type.
        FusionCHPData chpData = FusionCHPDataReg.read(file);
        if (chpData == null) {
            throw new AppException("Bad file name or file type for " + file);
        }
        // Null means the file is a CHP of some other kind, not multi-data genotype.
        FusionCHPMultiDataData chpMultiData = FusionCHPMultiDataData.fromBase(chpData);
        if (chpMultiData == null) {
            throw new AppException(file + " is not a genotyping Command Console format CHP file.");
        }
        // -1 marks a column as not found. Both signal columns must exist before any entry is read.
        int colA = -1, colB = -1;
        // Names are compared exactly. If a name repeats, the last matching column wins.
        for (int col = 0; col < chpMultiData.getNumMetricColumns(CHPMultiDataData.MultiDataType.GenotypeMultiDataType); ++col) {
            String colname = chpMultiData.getMetricColumnName(CHPMultiDataData.MultiDataType.GenotypeMultiDataType, col);
            if (colname.equals("Signal A")) {
                colA = col;
            } else if (colname.equals("Signal B")) {
                colB = col;
            }
        }
        if ( (colA < 0) || (colB < 0) ) {
            throw new AppException("Expected but did not find columns Signal A and Signal B\nin file " + file);
        }

        // The arrays are sized once from the entry count, so index i in each refers to the same
        // probe.
        int numEntries = chpMultiData.getEntryCount(CHPMultiDataData.MultiDataType.GenotypeMultiDataType);
        double[] vals = new double[numEntries];
        double[] ratios = new double[numEntries]; // Signal B / (Signal A + Signal B)
        String[] ids = new String[numEntries];
        for (int i = 0; i < numEntries; ++i) {
            ProbeSetMultiDataGenotypeData data;
            try {
                data = chpMultiData.getGenotypeEntry(CHPMultiDataData.MultiDataType.GenotypeMultiDataType, i);
            } catch (UnsignedOutOfLimitsException ex) {
                // Both read failures are wrapped with the file path, so the message names the CHP
                // that failed.
                throw new AppException(ex, "Error reading file " + file);
            } catch (IOException ex) {
                throw new AppException(ex, "Error reading file " + file);
            }
            ids[i] = data.getName();
            
            List metrics = data.getMetrics();
            // Metrics are read by the column positions found above.
            double a = ((ParameterNameValue)metrics.get(colA)).getValueFloat();
            double b = ((ParameterNameValue)metrics.get(colB)).getValueFloat();
            // For example, A 300 and B 100 give a total of 400 and a ratio of 100/400 = 0.25.
            vals[i] = a + b;
            // When a+b is 0 the ratio is NaN, which is excluded later by the finite check.
            ratios[i] = b/(a+b);
        }
    
        return Triple.of(ids, vals, ratios);
    }
    
}
