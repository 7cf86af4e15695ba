/*
 * Loads each sample of a project, merges its probe log ratios and SNP B-allele frequencies per
 * channel into regions that carry both values, and writes them as tab-separated text. It then
 * writes a requested number of permuted copies, in which every region keeps its coordinates but
 * takes the value pair of a randomly chosen region of the same channel and chromosome. main
 * registers global services and sets the organism from the project's organism.txt before it opens
 * the Project. Each permutation is drawn from the unpermuted merge. An optional file drives a
 * quadratic correction of each channel before merging.
 */
package app;

import genome.valregs.ArrayValue;
import genome.valregs.DoubleRegion;
import genome.valregs.GenericRegion;
import genome.valregs.GenomicRange;
import genome.valregs.Region;
import genome.valregs.RegionMap;
import genome.model.RegionCollection;
import genome.model.RegionList;
import genome.model.SegmentStats;
import bd.cgh.segment.ValuePair;
import app.framework.ProductInfo;
import app.io.FileRowSource;
import app.nexus.NexusProduct;
import app.nexus.NexusSettingsFactory;
import app.nexus.ProviderRegistry;
import nexus.data.BuildSource;
import nexus.data.Project;
import nexus.data.Sample;
import bd.nexus.operations.QuadraticCorrection;
import nexus.ui.options.OptionsManager;
import app.ui.NullTaskMonitor;
import app.util.AppException;
import app.util.RegionReader;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class Permuter {
    /**
     * Expects at least two arguments: the permutation count and the project directory; an optional
     * third names the correction file. With fewer than two, or a non-numeric count, this throws
     * before anything is written.
     */
    public static void main(String[] args) throws IOException {
        int times = Integer.parseInt(args[0]);
        File project = new File(args[1]);
        
        File snpsig0 = null;

        if (args.length >= 3) {
            snpsig0 = new File(args[2]);
        }

        // Output goes to PermutedFiles/<project directory name> relative to the working directory;
        // mkdirs creates any missing parents.
        File outdir = new File("PermutedFiles", project.getName());
        outdir.mkdirs();
        
        registerServices();
        // The organism must be set on GenomicRange before the Project below is opened.
        loadProject(project);

        Project nexusProject = new Project(project.getPath(), new NullTaskMonitor());

        for (Sample sample : nexusProject.getSamples()) {
            // Merged once per sample, so every permutation shuffles this same original rather than
            // the previous permutation.
            Map<Integer, RegionMap<ValuePair>> original = mergeSample(sample, snpsig0);
            
            // For a label such as "tumor.cel" this writes "tumor_original.txt", and the loop below
            // writes "tumor_1.txt" to "tumor_<times>.txt"; a count of 0 writes only the original.
            writeSamples(new File(outdir, withSuffix(sample.getLabel(), "original")), original);
            
            for (int i = 1; i <= times; ++i) {
                Map<Integer, RegionMap<ValuePair>> permuted = permuteSamples(original);
                
                writeSamples(new File(outdir, withSuffix(sample.getLabel(), i + "")), permuted);
            }
        }
    }
    
    private static void registerServices() {
        ProductInfo.setInstance(new NexusProduct());
        ProviderRegistry.setProvider(new NexusSettingsFactory());
        OptionsManager.setInstance(new OptionsManager());
    }
    
    /**
     * Reads species and build from organism.txt in the project directory, wrapping a read failure
     * in AppException, then registers the settings provider, product and options before resolving
     * the organism build.
     */
    private static void loadProject(File project) {
        Properties properties;
        
        try {
            properties = loadProperties(new File(project, "organism.txt"));
        } catch (IOException e) {
            throw new AppException(e, "Unable to load project.");
        }
        
        // A missing key gives null, which is passed on to BuildSource.getOrCreate as is.
        String species = properties.getProperty("species");
        String build = properties.getProperty("build");
        
        ProviderRegistry.setProvider(new NexusSettingsFactory());
        ProviderRegistry.getProvider().ensureLoaded();
        ProductInfo.setInstance(new NexusProduct());

        OptionsManager options = new OptionsManager();
        OptionsManager.setInstance(options);
        
        GenomicRange.setOrganism(BuildSource.getOrCreate(species, build, options));
    }
    
    /**
     * Properties.load reads the key=value lines of the file into a fresh Properties object.
     */
    private static Properties loadProperties(File propsFile) throws IOException {
        Properties props = new Properties();
        
        InputStream stream = new BufferedInputStream(new FileInputStream(propsFile));
        props.load(stream);
        stream.close();
        
        return props;
    }
    
    /**
     * Keys are channel indices; each channel gets its own independent shuffle.
     */
    private static Map<Integer, RegionMap<ValuePair>> permuteSamples(Map<Integer, RegionMap<ValuePair>> samples) {
        Map<Integer, RegionMap<ValuePair>> newSamples = new HashMap<>();
        
        for (int id : samples.keySet()) {
            newSamples.put(id, permuteSample(samples.get(id)));
        }
        
        return newSamples;
    }

    /**
     * Shuffles each chromosome separately, so values never move between chromosomes.
     */
    private static RegionMap<ValuePair> permuteSample(RegionMap<ValuePair> regionMap) {
        Map<Integer, RegionList<ValuePair>> newRegionsMap = new HashMap<Integer, RegionList<ValuePair>>();
        
        for (int chromosome : regionMap.chromosomeIds()) {
            newRegionsMap.put(chromosome, shuffleRegions(regionMap.regionsOf(chromosome)));
        }
        
        return new RegionMap<ValuePair>(newRegionsMap);
    }
    
    /**
     * Builds indices 0..n-1 and shuffles them with Collections.shuffle's default random source, so
     * each call gives a different order. With n = 3 and shuffled indices [2, 0, 1], region 0 gets
     * the values of region 2, region 1 those of region 0 and region 2 those of region 1. Both
     * numbers of a pair move together, so a log ratio stays with its own B-allele frequency. An
     * empty list gives an empty result.
     */
    private static RegionList<ValuePair> shuffleRegions(RegionList<ValuePair> regions) {
        List<Integer> indexList = new ArrayList<Integer>();

        for (int i = 0; i < regions.size(); ++i) {
            indexList.add(i);
        }
        
        Collections.shuffle(indexList);
        
        RegionCollection coll = SegmentStats.newListWithCapacity(regions.size());
        
        // Keep each region in place but give it the values of a randomly chosen region.
        for (int i = 0; i < regions.size(); ++i) {
            ValuePair pair = regions.get(indexList.get(i)).getValue();
            
            // Copies the pair into a new ValuePair instead of sharing the source object.
            coll.add(new GenericRegion<ValuePair>(regions.get(i).getRegion(), new ValuePair(pair.first, pair.second)));
        }
        
        return coll.build();
    }
    
    /**
     * Writes one row per region, with the channel index in the last column; FileWriter replaces
     * any existing file of that name.
     */
    private static void writeSamples(File outfile, Map<Integer, RegionMap<ValuePair>> samples) throws IOException {
        RegionList<ProbeRecord> probes = toRecords(samples);
        
        System.err.println("Writing " + outfile.getAbsolutePath());

        BufferedWriter writer = new BufferedWriter(new FileWriter(outfile));
        
        writer.write("Chromosome\tStart\tEnd\tLogRatio\tBAlleleFreq\tChannel");
        writer.newLine();
        
        for (Region<ProbeRecord> region : probes) {
            writer.write(region.getRegion().getChromosomeName() + "\t" +
                    region.getStart() + "\t" + region.getEnd() +
                    "\t" + region.getValue().logRatio + "\t" + region.getValue().bAlleleFreq +
                    "\t" + region.getValue().channel);
            writer.newLine();
        }
        
        writer.close();
    }
    
    /**
     * Flattens all channels into one list, tagging each region with its channel key so the writer
     * can output it.
     */
    private static RegionList<ProbeRecord> toRecords(Map<Integer, RegionMap<ValuePair>> samples) {
        RegionCollection coll = SegmentStats.newList();
        
        for (int chromosomeIndex : samples.keySet()) {
            RegionMap<ValuePair> extra = samples.get(chromosomeIndex);
            
            for (Region<ValuePair> region : extra.allRegions()) {
                coll.add(toRecord(region, chromosomeIndex));
            }
        }
        
        return coll.build();
    }
    
    private static Region<ProbeRecord> toRecord(Region<ValuePair> source, int channel) {
        return new GenericRegion<ProbeRecord>(source.getRegion(), new ProbeRecord(source.getValue(), channel));
    }
    
    /**
     * Flat holder of one output row, read field by field in writeSamples.
     */
    private static class ProbeRecord {
        int channel;
        double logRatio;
        double bAlleleFreq;
        
        public ProbeRecord(ValuePair values, int channel) {
            this.channel = channel;
            this.logRatio = values.first;
            this.bAlleleFreq = values.second;
        }
    }
    
    /**
     * Drops everything from the last dot and always ends in ".txt": "a.b.cel" becomes "a.b_3.txt",
     * and a dotless "S1" becomes "S1_3.txt".
     */
    private static String withSuffix(String filename, String suffix) {
        int dotIndex = filename.lastIndexOf('.');
        
        if (dotIndex < 0) {
            return filename + "_" + suffix + ".txt";
        }
        
        return filename.substring(0, dotIndex) + "_" + suffix + ".txt";
    }

    /**
     * Loads the sample's "probes" and "snps" calls, splits each by array index and merges them
     * channel by channel.
     */
    private static Map<Integer, RegionMap<ValuePair>> mergeSample(Sample sample, File snpsig0) throws IOException {
        return mergeSignals(groupByArrayIndex(sample.loadCalls("probes").allRegions()),
                groupByArrayIndex(sample.loadCalls("snps").allRegions()),
                snpsig0);
    }

    /**
     * Reads the same signals from probes.txt and an optional snps.txt in a directory; without
     * snps.txt every channel gets NaN for its B-allele frequency.
     */
    private static Map<Integer, RegionMap<ValuePair>> loadSample(File datadir, File snpsig0) {
        Map<Integer, RegionList<Double>> probes = readSignals(new File(datadir, "probes.txt"));
        
        if (new File(datadir, "snps.txt").exists()) {
            Map<Integer, RegionList<Double>> snps = readSignals(new File(datadir, "snps.txt"));
            
            return mergeSignals(probes, snps, snpsig0);
        } else {
            return mergeSignals(probes, new HashMap<Integer, RegionList<Double>>(), snpsig0);
        }
    }

    /**
     * Covers the union of channels from both inputs; a channel missing on one side is merged
     * against an empty list, so that side's value is NaN in each of its regions.
     */
    private static Map<Integer, RegionMap<ValuePair>> mergeSignals(Map<Integer, RegionList<Double>> probes,
            Map<Integer, RegionList<Double>> snps, File snpsig0) {
        /*
         * Merge the probe signals with the SNP signals of the same channel into one series
         * whose regions carry both the logRatio and the BAF value.
         */

        Set<Integer> allChannels = new HashSet<Integer>(probes.keySet());

        allChannels.addAll(snps.keySet());
        
        Map<Integer, RegionMap<ValuePair>> result = new HashMap<Integer, RegionMap<ValuePair>>();
        
        for (int channel : allChannels) {
            RegionList<Double> logRatios = probes.get(channel);

            if (logRatios == null) {
                logRatios = SegmentStats.newEmpty();
            }
            
            RegionList<Double> bAlleleFreqs = snps.get(channel);

            if (bAlleleFreqs == null) {
                bAlleleFreqs = SegmentStats.newEmpty();
            }
            
            result.put(channel, mergeSeries(logRatios, bAlleleFreqs, snpsig0));
        }
        
        return result;
    }

    /**
     * Merges two lists in the order given by the region compareTo, in the manner of a merge sort,
     * so both inputs must already be sorted in that order. For log ratios at A < B and frequencies
     * at B < C the result is A (ratio, NaN), B (ratio, frequency), C (NaN, frequency).
     */
    private static RegionMap<ValuePair> mergeSeries(RegionList<Double> logRatios, RegionList<Double> bAlleleFreqs,
            File snpsig0) {
        int iLogRatio = 0, iBAlleleFreq = 0;

        if (snpsig0 != null) {
            // A new correction is built for each channel from the given file.
            QuadraticCorrection correction = new QuadraticCorrection(snpsig0);

            // This ValuePair is a different class from the imported one, hence the full name; its
            // two halves replace both input lists.
            app.nexus.process.ValuePair pair = correction.normalize(new app.nexus.process.ValuePair(logRatios, bAlleleFreqs));

            logRatios = pair.first;
            bAlleleFreqs = pair.second;
        }

        RegionCollection result = SegmentStats.newList();

        // Walk both sorted series together; a region found in only one of them gets NaN for the other value.
        while (iLogRatio < logRatios.size() && iBAlleleFreq < bAlleleFreqs.size()) {
            Region<Double> currentLogRatio = logRatios.get(iLogRatio);
            Region<Double> currentBAlleleFreq = bAlleleFreqs.get(iBAlleleFreq);
            int compare = currentLogRatio.getRegion().compareTo(currentBAlleleFreq.getRegion());

            // The log-ratio region sorts first, so it has no frequency partner at this position.
            if (compare < 0) {
                result.add(new GenericRegion<ValuePair>(currentLogRatio.getRegion(), new ValuePair(currentLogRatio.getValue(), Double.NaN)));
                ++iLogRatio;
                continue;
            }

            if (compare > 0) {
                result.add(new GenericRegion<ValuePair>(currentBAlleleFreq.getRegion(), new ValuePair(Double.NaN, currentBAlleleFreq.getValue())));
                ++iBAlleleFreq;
                continue;
            }

            // Equal regions are combined into one pair and both cursors advance.
            result.add(new GenericRegion<ValuePair>(currentLogRatio.getRegion(), new ValuePair(currentLogRatio.getValue(), currentBAlleleFreq.getValue())));
            ++iLogRatio;
            ++iBAlleleFreq;
        }

        // After the first loop at least one list is exhausted, so at most one of these two tail
        // loops adds regions.
        while (iLogRatio < logRatios.size()) {
            Region<Double> currentLogRatio = logRatios.get(iLogRatio);

            result.add(new GenericRegion<ValuePair>(currentLogRatio.getRegion(), new ValuePair(currentLogRatio.getValue(), Double.NaN)));
            ++iLogRatio;
        }

        while (iBAlleleFreq < bAlleleFreqs.size()) {
            Region<Double> currentBAlleleFreq = bAlleleFreqs.get(iBAlleleFreq);
            
            result.add(new GenericRegion<ValuePair>(currentBAlleleFreq.getRegion(), new ValuePair(Double.NaN, currentBAlleleFreq.getValue())));
            ++iBAlleleFreq;
        }
        
        return new RegionMap<>(result.build());
    }

    /**
     * Parses every row of the file into a region with an ArrayValue, then splits the result by
     * array index.
     */
    private static Map<Integer, RegionList<Double>> readSignals(File file) {
        RegionList<ArrayValue> signals = SegmentStats.fromIterable(RegionReader.read(
                new FileRowSource(file), ArrayValue.createDeserializer()));
        
        return groupByArrayIndex(signals);
    }
    
    /**
     * Buckets regions by arrayIndex, creating a list the first time an index appears, and keeps
     * only the numeric value. For rows with indices 0, 1, 0 the first and third rows go to channel
     * 0 in input order and the second to channel 1.
     */
    private static Map<Integer, RegionList<Double>> groupByArrayIndex(RegionList<ArrayValue> signals) {
        Map<Integer, RegionCollection> collMap = new HashMap<Integer, RegionCollection>();

        for (Region<ArrayValue> region : signals) {
            RegionCollection coll = collMap.get(region.getValue().arrayIndex);

            if (coll == null) {
                coll = SegmentStats.newList();
                collMap.put(region.getValue().arrayIndex, coll);
            }

            coll.add(new DoubleRegion(region.getRegion(), region.getValue().value));
        }
        
        Map<Integer, RegionList<Double>> allSignals = new HashMap<Integer, RegionList<Double>>();
        
        for (int channel : collMap.keySet()) {
            allSignals.put(channel, collMap.get(channel).build());
        }
        
        return allSignals;
    }
}
