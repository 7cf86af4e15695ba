/*
 * Turns one array-scan intensity file into two genome-located value lists, log2 copy-number ratios
 * and rescaled allele fractions, using a reference zip chosen by chip type. Both load methods
 * follow the same path. They read the scan and open the reference, read the probeset cell groups
 * and a region per probeset, normalize the intensity array in place against a stored profile,
 * subtract per-cell effects, and reduce each probeset's two cell groups to medians. The in-place
 * steps must run in this order because each reads the previous step's output. Each reference entry
 * is found by rereading the zip from its start.
 */
package app.nexus.io.affycel;

import genome.valregs.ChromosomeRegion;
import genome.valregs.DoubleRegion;
import genome.valregs.GenomicRange;
import genome.valregs.RegionFactory;
import genome.model.RegionCollection;
import genome.model.RegionList;
import genome.model.SegmentStats;
import app.math.QuantileMapper;
import nexus.data.BuildSource;
import app.nexus.NexusSettingsFactory;
import app.nexus.ProviderRegistry;
import bd.nexus.ui.options.DisplayOptions;
import nexus.ui.options.OptionsManager;
import app.ui.FileDialogs;
import app.ui.InputField;
import app.util.ArrayUtils;
import app.util.AppException;
import app.util.DoubleList;
import app.util.Numbers;
import app.util.Pair;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.BitSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class CelProcessor {
    /**
     * Entry names inside the reference zip, each opened through openEntryStream.
     */
    static final String PROFILE_FILE = "profile.dat";
    static final String PROBESET_DEFINITIONS_FILE = "probeset_definitions.dat";
    static final String PROBE_EFFECTS_FILE = "probe_effects.dat";
    static final String CHROMOSOME_REGIONS_FILE = "chromosome_regions.dat";
    static final String FLAGGED_CHROMOSOME_REGIONS_FILE = "flagged_chromosome_regions.dat";
    static final String PROBESET_INTENSITIES_FILE = "probeset_intensities.dat";
    static final String B_ALLELE_FREQ_CLUSTERS_FILE = "b_allele_freq_clusters.dat";

    static final boolean ENABLED = true;

    private CelProcessor() {}

    /**
     * The progress field may be null. When it is not null, its text is set before each stage, and
     * whenever it is editable at a checkpoint the method returns null instead of a pair, so
     * callers must handle a null result. The pair's first list holds the copy-number ratios and
     * its second holds the allele fractions.
     */
    public static Pair<RegionList<Double>, RegionList<Double>> loadCelWithProgress(File celFile,File cdfLocation, InputField progressField) throws IOException {
    	final String PROGRESS_TEXT = "Cel Reference: ";
    	
        CelFile cel = new CelFile(celFile);
        
        // This is the scan's own array, not a copy, so the normalization and effect subtraction
        // below change it in place.
        float[] intensities = cel.intensities;
        
        if (progressField != null) progressField.setText(PROGRESS_TEXT + "norm file");
        // Throws AppException when the reference for this chip type is absent, so nothing further
        // runs.
        File cdf = referenceFile(cel.chipType,cdfLocation);

        if (progressField != null  && progressField.isEditable()) return null;
        if (progressField != null) progressField.setText(PROGRESS_TEXT + "CDF data");
        
        CdfFile cdfFile = readProbesetDefinitions(cdf);
        
        if (progressField != null) progressField.setText(PROGRESS_TEXT + "load regions");

        // Indexed by probeset position, in step with the cell-group lists of cdfFile; null entries
        // mark chromosomes the organism does not know.
        ChromosomeRegion[] chromosomeRegions = readChromosomeRegions(cdf);
        if (progressField != null  && progressField.isEditable()) return null;

        /*
         * Quantile normalize the intensities against the reference profile, leaving the probes
         * of the sex chromosomes out of the index set.
         */
        if (progressField != null) progressField.setText(PROGRESS_TEXT + "quantile normalize");
        // Normalization must come before the effect subtraction and the medians, which both read
        // the adjusted intensities.
        applyProfileNormalization(intensities,selectAutosomeIndices(cdfFile, chromosomeRegions),cdf);

        if (progressField != null  && progressField.isEditable()) return null;

        //Subtract the probe effects.
        if (progressField != null) progressField.setText(PROGRESS_TEXT + "adjust probe values");
        Object _null = null;
        applyProbeEffects(intensities, cdfFile, cdf);
        
        if (progressField != null  && progressField.isEditable()) return null;

        if (progressField != null) progressField.setText(PROGRESS_TEXT + "probeset values");

        /*
         * Summarize each probeset's two allele groups by the median of their probes.
         */
        float[][] sumValues = sumProbesetIntensities(intensities, cdfFile);
        if (progressField != null  && progressField.isEditable()) return null;
        Object __null = null;
        if (progressField != null) progressField.setText(PROGRESS_TEXT + "CN values");
        // Both this step and the allele step read the same per-probeset medians in sumValues.
        RegionList<Double> lrrValues = computeCorrectedLrr(sumValues, chromosomeRegions, cdfFile, cdf);
        if (progressField != null  && progressField.isEditable()) return null;
        

        if (progressField != null) progressField.setText(PROGRESS_TEXT + "SNP values");
        
        Pair<RegionList<Double>, RegionList<Double>> bValues = Pair.of(lrrValues, 
        		computeBafValues(sumValues, chromosomeRegions, cdfFile, cdf));
        
        return bValues;
    }
    /**
     * Runs the same pipeline without progress checks or copy-number filtering. It returns log2
     * ratios split in two: the first list holds probesets for which hasCells is false, the second
     * those for which it is true.
     */
    public static Pair<RegionList<Double>, RegionList<Double>> loadCel(File celFile,File cdfLocation) throws IOException {
        
        CelFile cel = new CelFile(celFile);
        
        float[] intensities = cel.intensities;

        File cdf = referenceFile(cel.chipType,cdfLocation);

        CdfFile cdfFile = readProbesetDefinitions(cdf);
        
        ChromosomeRegion[] chromosomeRegions = readChromosomeRegions(cdf);

        /*
         * Quantile normalize the intensities against the reference profile, leaving the probes
         * of the sex chromosomes out of the index set.
         */
        applyProfileNormalization(intensities,selectAutosomeIndices(cdfFile, chromosomeRegions),cdf);

        Object _null = null;
        applyProbeEffects(intensities, cdfFile, cdf);
        
        /*
         * Summarize each probeset's two allele groups by the median of their probes.
         */
        float[][] sumValues = sumProbesetIntensities(intensities, cdfFile);

        Object __null = null;
        
        return splitLrrByAllele(sumValues, chromosomeRegions, cdfFile, cdf);
    }

    /**
     * The reference is the file "<chipType>.cnf" in the given directory, which is then read as a
     * zip archive.
     */
    private static File referenceFile(String chipType, File dataArchive) {
        File cdf = new File(dataArchive,chipType + ".cnf");
        if (!cdf.exists()) 
            throw new AppException("No reference file for chip type " + chipType + ", expected file\n" + cdf.getPath() +  "\ndoes not exist." + 
                    " Or if this is a Affymetrix 2.7M CEL file please process it using\nAffymetrix's ChAS software and load the CYCHP files into Nexus.");
        return cdf;
    }
    
    /**
     * Works in two passes: the first counts cells to size the array, the second copies them. Both
     * passes skip the same probesets, so the cursor ends exactly at subsetCount. Probesets with a
     * null region are kept. For example, a chr1 probeset with 4 and 2 cells adds 6 indices, and a
     * chrX one adds none.
     */
    private static int[] selectAutosomeIndices(CdfFile cdf, GenomicRange[] chromosomeRegions) {
        
        int subsetCount = 0;
        int chrX = GenomicRange.indexOfChromosome("chrX");
        int chrY = GenomicRange.indexOfChromosome("chrY");
        
        for (int i = 0; i < cdf.firstGroupCells.size(); i++) {
            if (chromosomeRegions[i] != null
                    && (chromosomeRegions[i].getChromosome() == chrX || chromosomeRegions[i].getChromosome() == chrY)) continue;
            
            subsetCount += cdf.firstGroupCells.get(i).length + cdf.secondGroupCells.get(i).length;
        }
        
        int[] indices = new int[subsetCount];
        for (int i = 0, cur = 0; i < cdf.firstGroupCells.size(); i++) {
            if (chromosomeRegions[i] != null
                    && (chromosomeRegions[i].getChromosome() == chrX || chromosomeRegions[i].getChromosome() == chrY)) continue;
            
            int[] group_1 = cdf.firstGroupCells.get(i);
            System.arraycopy(group_1, 0, indices, cur, group_1.length);
            cur += group_1.length;
            
            int[] group_2 = cdf.secondGroupCells.get(i);
            System.arraycopy(group_2, 0, indices, cur, group_2.length);
            cur += group_2.length;
        }
        
        return indices;
    }
    
    /**
     * Uses the same two-pass count-then-copy scheme, keeping the cells of probesets flagged in
     * neither bit set. A probeset set in either bit set contributes nothing.
     */
    public static int[] filterIndices(CdfFile cdfFile, BitSet badProbesets, BitSet genotypableProbesets) {
        int subsetCount = 0;
        for (int i = 0; i < cdfFile.firstGroupCells.size(); i++) {
            if (badProbesets.get(i)) continue;
            if (genotypableProbesets.get(i)) continue;
            
            subsetCount += cdfFile.firstGroupCells.get(i).length + cdfFile.secondGroupCells.get(i).length;
        }
        
        int[] indices = new int[subsetCount];
        for (int i = 0, cur = 0; i < cdfFile.firstGroupCells.size(); i++) {
            if (badProbesets.get(i)) continue;
            if (genotypableProbesets.get(i)) continue;
            
            int[] group_1 = cdfFile.firstGroupCells.get(i);
            System.arraycopy(group_1, 0, indices, cur, group_1.length);
            cur += group_1.length;
            
            int[] group_2 = cdfFile.secondGroupCells.get(i);
            System.arraycopy(group_2, 0, indices, cur, group_2.length);
            cur += group_2.length;
        }
        
        return indices;
    }
    

    /*
     * Maps the clamped value linearly so that abCutoff goes to 0.5 and the cutoff on the
     * value's side goes to 0 (BB) or 1 (AA).
     */
    private static double rescaleBaf(double value, double bbCutoff, double abCutoff, double aaCutoff) {
        // A missing middle cutoff becomes the midpoint of the other two, e.g. bb 0.2 and aa 0.8
        // give 0.5.
        if (Double.isNaN(abCutoff)) abCutoff = (bbCutoff + aaCutoff) / 2;
        boolean bbIsNaN = Double.isNaN(bbCutoff);
        boolean aaIsNaN = Double.isNaN(aaCutoff);
        if (bbIsNaN && aaIsNaN) return Double.NaN;
        // With one outer cutoff missing, bb becomes max(0, aa - ab), or aa becomes min(1, 2*ab -
        // bb), which is bb reflected about ab.
        if (bbIsNaN) bbCutoff = Math.max(0, aaCutoff - abCutoff);
        else if (aaIsNaN) aaCutoff = Math.min(1, 2 * abCutoff - bbCutoff);
        
        // Clamping to [bb, aa] pins values beyond a cluster to 0 or 1 when the cutoffs are
        // ordered.
        double clamped = Math.max(bbCutoff, Math.min(aaCutoff, value));
        
        double midValue = .5;
        double newEnd;
        double origZone;
        // The side is picked from the unclamped value, and each side maps its cutoff to its end
        // and ab to 0.5.
        if (value > abCutoff) {
            newEnd = 1;
            origZone = aaCutoff;
        } else {
            newEnd = 0;
            origZone = bbCutoff;
        }
        
        // Example: bb 0.1, ab 0.5, aa 0.9, value 0.7. The slope is 0.5/0.4 = 1.25 and the
        // intercept is (0.45 - 0.5)/0.4 = -0.125, giving 0.875 - 0.125 = 0.75, halfway between 0.5
        // and 1.
        double mapConvert = (newEnd - midValue) / (origZone - abCutoff);
        double newValue = mapConvert * clamped + (midValue * origZone - newEnd * abCutoff) / (origZone - abCutoff);
         
        return newValue;
    }
    
    /**
     * The clusters entry holds three doubles per probeset that has second-group cells, in probeset
     * order. Each value is a fraction of the second-group median over both medians, rescaled
     * between the probeset's cluster centres, and only finite results are kept.
     */
    private static RegionList<Double> computeBafValues(float[][] lambda, ChromosomeRegion[] probesetRegions, CdfFile cdfFile, File data) throws IOException {
        
        DataInputStream dis = openEntryStream(data, B_ALLELE_FREQ_CLUSTERS_FILE);
        
        // Sizes the collection by the number of probesets that have second-group cells, which is
        // the most that can be added.
        int count = 0;
        for (int i = 0; i < cdfFile.secondGroupCells.size(); i++) {
            if (cdfFile.secondGroupCells.get(i).length > 0) {
                count++;
            }
        }
        
        RegionCollection<Double> collection = SegmentStats.newListWithCapacity(count);
        int nanCount = 0;

        for (int i = 0; i < cdfFile.secondGroupCells.size(); i++) {
            if (cdfFile.secondGroupCells.get(i).length > 0) {
                // three cluster centres per probeset: BB, AB and AA
                double bbIntensity = dis.readDouble();
                double abIntensity = dis.readDouble();
                double aaIntensity = dis.readDouble();
                
                // The skip comes after the three reads so the stream stays aligned with the next
                // probeset; null regions and regions of one copy or fewer yield no value.
                if (probesetRegions[i] == null || probesetRegions[i].copies <= 1) continue;
                
                
                double rescaled = Double.NaN;
                // Cluster centres that are not strictly increasing, or that have two or more NaNs,
                // leave the value NaN, so nothing is added for that probeset.
                if (bbIntensity >= abIntensity || abIntensity >= aaIntensity || bbIntensity >= aaIntensity
                        || ((Double.isNaN(bbIntensity) ? 1 : 0) + (Double.isNaN(abIntensity) ? 1 : 0) + (Double.isNaN(aaIntensity) ? 1 : 0)) >= 2) {
                    nanCount++;
                } else {
                        
                    // Example: medians 300 (first group) and 100 (second) give 100/400 = 0.25
                    // before rescaling.
                    double baf = lambda[1][i] / ((double)lambda[0][i] + (double)lambda[1][i]); 
                    rescaled = rescaleBaf(baf, bbIntensity, abIntensity, aaIntensity);
                        
                    if (rescaled > 1.01) {
                        rescaled = rescaleBaf(baf, bbIntensity, abIntensity, aaIntensity);
                    }
                }
                    
                if (Numbers.isFinite(rescaled)) {
                    collection.add(RegionFactory.createDoubleRegion(probesetRegions[i],rescaled));
                }
            } 
        }
        
        RegionList<Double> segmentedValues = collection.build();
        
        dis.close();
        
       
        return segmentedValues;
    }
    
    /**
     * Builds log2 ratios of the probeset signal to the stored reference intensity, then recentres
     * them. The signal is the sum of both medians for probesets where hasCells is true and the
     * first median alone otherwise. Only regions with 1 or 3 copies are used.
     */
    private static RegionList<Double> computeCorrectedLrr(float[][] lambda, ChromosomeRegion[] probesetRegions, CdfFile cdfFile, File data) throws IOException {
        
        float[] probeSetIntensities = readFloatEntry(data,PROBESET_INTENSITIES_FILE);
        
        RegionCollection<Double> collection = SegmentStats.newListWithCapacity(probeSetIntensities.length);
        
        double ln2 = Math.log(2); //formula log2 X/Y = (log X - log(Y)/log(2)
        // Entries that are never computed stay 0.0, but the final loop filters them out by the
        // same copy test.
        double[] ls = new double[probesetRegions.length];
        DoubleList lam = new DoubleList(), lams = new DoubleList();
        
        for (int i = 0; i < probeSetIntensities.length; i++) {
            // only probesets with a region of 1 or 3 copies are used:
            boolean okay = probesetRegions[i] != null;
            if (okay && (probesetRegions[i].copies == 1 || probesetRegions[i].copies == 3)) {
                boolean isSnp = cdfFile.hasCells(i);
                // Example: medians 600 and 400 with reference 500 give log2(1000/500) = 1.
                ls[i] = Math.log((double)(lambda[0][i] + (isSnp ? lambda[1][i] : 0)) / (double) probeSetIntensities[i]) / ln2;
                if (isSnp) lam.appendValue(ls[i]);
                else lams.appendValue(ls[i]);
            }
        }
        
        // Recentring needs values in both groups; otherwise the ratios are kept as computed.
        if (lam.size() > 0 && lams.size() > 0) {
            double lm = ArrayUtils.median(lam.copyData());
            double ls_ = ArrayUtils.median(lams.copyData());
            if (Numbers.isFinite(lm) && Numbers.isFinite(ls_)) {
                /*
                 * Move the medians of the two probeset kinds onto their common midpoint.
                 */
                double offset = (ls_ - lm) / 2;
                for (int i = 0; i < probesetRegions.length; i++) {
                    if (cdfFile.hasCells(i)) ls[i] += offset;
                    else ls[i] -= offset;
                }
            }
        }


        // now collect the finite values:
        for (int i = 0; i < probeSetIntensities.length; i++) {
            boolean okay = probesetRegions[i] != null && (probesetRegions[i].copies == 1 || probesetRegions[i].copies == 3);
            if (okay && Numbers.isFinite(ls[i])) {
                collection.add(RegionFactory.createDoubleRegion(probesetRegions[i], ls[i]));
            }
        }
  
        
        return collection.build();
    }
    
    /**
     * Computes the same log2 ratio as computeCorrectedLrr for every probeset with a region, with
     * no copy filter and no recentring. Finite values are sent to the second list when hasCells is
     * true and to the first otherwise.
     */
    private static Pair<RegionList<Double>, RegionList<Double>> splitLrrByAllele(float[][] ampValues, GenomicRange[] probesetRegions, CdfFile cdfFile, File data) throws IOException {
        float[] probeSetIntensities = readFloatEntry(data,PROBESET_INTENSITIES_FILE);
        
        RegionCollection<Double> cList = SegmentStats.newListWithCapacity(probeSetIntensities.length);
        RegionCollection<Double> sList = SegmentStats.newListWithCapacity(probeSetIntensities.length);
        
        double ln2 = Math.log(2); //formula log2 X/Y = (log X - log(Y)/log(2)
        for (int i = 0; i < probeSetIntensities.length; i++) {
            if (probesetRegions[i] == null) continue;

            double val = Math.log((double)(ampValues[0][i] + (cdfFile.hasCells(i) ? ampValues[1][i] : 0)) / (double) probeSetIntensities[i]) / ln2;
            if (Numbers.isFinite(val)) {
                DoubleRegion sloc = RegionFactory.createDoubleRegion(probesetRegions[i], val);
                if (cdfFile.hasCells(i)) sList.add(sloc);
                else cList.add(sloc);
            }
        }
        
        return Pair.of(cList.build(), sList.build());
    }

    /**
     * Prefers the flagged entry, whose records carry a copy-number byte. Without it every region
     * gets 3 copies, so each known region passes both the LRR copy test and the BAF
     * copies-above-one test.
     */
    private static ChromosomeRegion[] readChromosomeRegions(File data) throws IOException {
        boolean adjusted = true;
        DataInputStream dis = openEntryStream(data,FLAGGED_CHROMOSOME_REGIONS_FILE);
        if (dis == null) {
            dis = openEntryStream(data,CHROMOSOME_REGIONS_FILE);
            adjusted = false;
        }
        
        // The layout is an int count, then per record a UTF chromosome name without the "chr"
        // prefix, a double start and end, and the optional copies byte.
        int len = dis.readInt();
        ChromosomeRegion[] chromosomeRegions = new ChromosomeRegion[len];
        for (int i = 0; i < len; i++) {
            
            String chr = dis.readUTF();
            double start = dis.readDouble(), end = dis.readDouble();
            byte copies = adjusted ? dis.readByte() : 3;
            
            // Names the organism cannot resolve give a null slot, which later loops skip.
            int ch = GenomicRange.indexOfChromosome("chr" + chr);
            if (ch >= 0) {
                chromosomeRegions[i] = new ChromosomeRegion(ch, start, end, copies);
            } else {
                chromosomeRegions[i] = null;
            }
        }

        dis.close();    
        
        return chromosomeRegions;
    }
 
    private static CdfFile readProbesetDefinitions(File data) throws IOException {
        DataInputStream dis = openEntryStream(data,PROBESET_DEFINITIONS_FILE);
        CdfFile arr = CdfFile.read(dis);

        dis.close();
        return arr;
    }
    
    private static float[][] sumProbesetIntensities(float[] intensities, CdfFile cdfFile) {
        // Row 0 holds first-group medians and row 1 second-group medians, one column per probeset.
        float[][] sums = new float[2][cdfFile.firstGroupCells.size()];
        
        for (int i = 0; i < cdfFile.firstGroupCells.size(); i++) {
            sums[0][i] = sumIndices(intensities, cdfFile.firstGroupCells.get(i));
            sums[1][i] = sumIndices(intensities, cdfFile.secondGroupCells.get(i));
        }
        
        return sums;
    }
    
    /*
     * Median of the intensities at the given indices.
     */
    private static float sumIndices(float[] intensities, int[] indices) {
        
        float[] subset = new float[indices.length];
        for (int i = 0; i < indices.length; i++) subset[i] = intensities[indices[i]];
        
        return ArrayUtils.medianFloat(subset);
    }
    
    /**
     * The effects entry holds one float per cell, laid out probeset by probeset with first-group
     * cells before second-group cells. The cursor walks it in that same order, so the entry must
     * match the cell-group layout exactly.
     */
    private static void applyProbeEffects(float[] intensities, CdfFile cdfFile,File data) throws IOException {
        float[] effects = readFloatEntry(data,PROBE_EFFECTS_FILE);
        
        int cur = 0;
        for (int i = 0; i < cdfFile.firstGroupCells.size(); i++) {
            for (int k : cdfFile.firstGroupCells.get(i)) intensities[k] -= effects[cur++];
            for (int k : cdfFile.secondGroupCells.get(i)) intensities[k] -= effects[cur++];
        }
    }
    
    /**
     * Hands the stored profile, the intensity array and the chosen cell indices to QuantileMapper,
     * which works on the array in place.
     */
    private static void applyProfileNormalization(float[] qintensities, int[] snpIndices, File data) throws IOException {
        float[] profile = readFloatEntry(data,PROFILE_FILE);
        QuantileMapper.mapSubsetToQuantiles(profile,qintensities, snpIndices);
    }
    
    /**
     * The layout is an int length, then that many floats, both big-endian as DataInputStream reads
     * them.
     */
    private static float[] readFloatArray(DataInputStream dis) throws IOException {
        int len = dis.readInt();
        float[] data = new float[len];
        for (int i = 0; i < len; i++) data[i] = dis.readFloat();
        return data;
    }
    
    /**
     * Reads entries in sequence until the name matches, leaving the stream positioned at that
     * entry's data. If no entry matches it closes the archive and returns null. Each call reopens
     * the file, so finding an entry costs a pass over all entries before it.
     */
    private static ZipInputStream openZipEntry(File archive, String name) throws IOException {
        
        ZipInputStream zin = new ZipInputStream(new BufferedInputStream(new FileInputStream(archive)));
        ZipEntry ze = zin.getNextEntry();
        while (ze != null && !ze.getName().equals(name)) ze = zin.getNextEntry();
        if (ze != null) return zin;
        zin.close();
        return null;
    }
    
    private static DataInputStream openEntryStream(File archive, String name) throws IOException {
        ZipInputStream zin = openZipEntry(archive,name);
        // Closing the returned DataInputStream closes the zip stream and the file beneath it.
        return zin == null ? null : new DataInputStream(new BufferedInputStream(zin));
    }
    
    private static float[] readFloatEntry(File archive, String name) throws IOException {
        DataInputStream dis = openEntryStream(archive,name);
        float[] arr = readFloatArray(dis);
        dis.close();
        return arr;
    }

	/**
	 * Batch driver that writes a .lrr and a .baf file next to each scan in a fixed directory. The
	 * scan files are those whose names end in "cel", in any case. It runs the full pipeline once
	 * per output, so each scan is processed twice.
	 */
	public static void main(String[] args) throws Exception {
		
		 // Sets the organism before any load resolves chromosome names.
		 registerDefaults();

		final String dir = "/Users/jdoe/Desktop/ASCAT_TS_AV/";
		FilenameFilter filter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.toLowerCase().endsWith("cel");
            }
        };
        File[] celFiles = new File(dir).listFiles(filter);

     	
        String data = "/Users/jdoe/Projects/data/cgh/Organisms/Human/NCBI Build 37/AffyCel";
        File cdf = new File(data);
        
        System.out.println(cdf.exists());
        
        for (File cf : celFiles) {
            // A null progress field disables the checkpoints, so a pair is always returned here.
            RegionList<Double> signals = loadCelWithProgress(cf, cdf, null).first;
            
            StringBuilder sb = new StringBuilder();
            // Each line holds tab-separated chromosome name, start truncated to a long, and value.
            for (int i = 0; i< signals.size(); i++)
            	
            	sb.append(String.format("%s\t%d\t%f\n", signals.get(i).getLocation().getChromosomeName(),(long)signals.get(i).getLocation().getStart(),signals.get(i).getValue()));
            
       
            
            FileDialogs.writeText(sb.toString(), new File(cf.getParent(),cf.getName().replaceAll(".CEL", "") + ".lrr"));
        }
        
     
        
        for (File cf : celFiles) {
            RegionList<Double> signals = loadCelWithProgress(cf, cdf, null).second;
            
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i< signals.size(); i++)
            	
            	sb.append(String.format("%s\t%d\t%f\n", signals.get(i).getLocation().getChromosomeName(),(long)signals.get(i).getLocation().getStart(),signals.get(i).getValue()));
            
       
            
            FileDialogs.writeText(sb.toString(), new File(cf.getParent(),cf.getName().replaceAll(".CEL", "") + ".baf"));
        }
        
	}
	
    /**
     * Installs the settings provider, a fresh OptionsManager singleton with default display
     * options, and the human build used by GenomicRange.
     */
    private static void registerDefaults()
    {
    	ProviderRegistry.setProvider(new NexusSettingsFactory());
    	
        OptionsManager options = new OptionsManager();
        OptionsManager.setInstance(options);
        
        DisplayOptions defaults = new DisplayOptions();
        
        OptionsManager.getInstance().setDataOptions(defaults);
        
        GenomicRange.setOrganism(BuildSource.getOrCreate("Human", "NCBI Build 37", OptionsManager.getInstance()));
        
    }

}
