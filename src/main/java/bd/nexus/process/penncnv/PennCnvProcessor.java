/*
 * Runs PennCNV copy-number detection for samples and saves the resulting calls back on each
 * sample. processAll groups the samples first by build key and then by the report file each sample
 * points to. processGroup handles one build at a time. It splits each report into per-sample files
 * in a temporary directory and matches every sample to its split file through its File Sample ID.
 * It then runs detection once on all split files and writes the calls, zygosity and raw tracks.
 * Progress goes to the input field after each group, and the temporary directory is emptied and
 * removed afterward.
 */
package bd.nexus.process.penncnv;

import genome.valregs.IntegerRegion;
import genome.valregs.Region;
import genome.io.RegionMapper;
import genome.model.RegionCollection;
import genome.model.RegionList;
import genome.valregs.RegionMap;
import genome.model.SegmentStats;
import nexus.data.Sample;
import app.nexus.process.SegmentProcessor;
import app.ui.InputField;
import app.util.AppException;
import app.util.MapUtils;
import app.util.Mapper;
import app.util.Transformer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PennCnvProcessor implements SegmentProcessor {

   /**
    * Key in the sample's file map whose value, after the report's index prefix, must name a split
    * file produced from that sample's report.
    */
   private static final String FILE_SAMPLE_ID_KEY = "File Sample ID";

   @Override
   public void run(Sample sample, InputField field)  {

      // A single sample goes through the same grouping path as a batch.
      List<Sample> selected = Collections.singletonList(sample);
      processAll(selected, field);
      
   }

   @Override
   public void processAll(List<Sample> selected, InputField field) {
      Map<String, Map<File, Set<Sample>>> groupedSamples = groupSamples(selected);
      double progress = 0;
      // Each finished build group advances progress by an equal share, so four groups step 0.25,
      // 0.5, 0.75, 1.0; with no samples the loop never runs.
      double delta = +1d / groupedSamples.size();
      for (String build : groupedSamples.keySet()) {
         Map<File, Set<Sample>> sampleFiles = groupedSamples.get(build);
         processGroup(build, sampleFiles);
         progress += delta;
         field.setValue(progress);
      }
   }

   private void processGroup(String build, Map<File, Set<Sample>> sampleFiles) {

      File groupDir = null;
      try {
         // createTempFile reserves a unique name, and the delete and mkdir that follow turn that
         // name into a directory.
         groupDir = File.createTempFile(build + "___", "___" + build);
         groupDir.delete();
         groupDir.mkdir();
         // This list order fixes the index prefixes: splitReports names the outputs of report i
         // with "i_", and buildSampleFiles relies on lookup giving each report that same index.
         List<File> uniqueSampleFiles = new ArrayList<File>(sampleFiles.keySet());
         splitReports(groupDir, uniqueSampleFiles);
         Map<File, Integer> lookup = MapUtils.listToIndexMap(uniqueSampleFiles);
         Map<Sample, File> fileBySamples = buildSampleFiles(groupDir, lookup, sampleFiles);
         // The reference is fixed to "hg18"; missing HMM or PFB files throw here, and the finally
         // block still cleans up.
         PennCnvInputs inputs = new PennCnvInputs(build, "hg18");
         // The output file is created inside groupDir so the cleanup below removes it too.
         File outputFile = File.createTempFile("output", "bazoo", groupDir);
         PennCnvRunner.detectCnv(inputs, new ArrayList<File>(fileBySamples.values()), null, outputFile);
         writeResults(outputFile, fileBySamples);
      } catch (IOException e) {
         throw new RuntimeException(e);
      } finally {
         // Only the direct children are deleted, because the directory itself can be removed only
         // once it is empty.
         if (groupDir != null) {
            File[] files = groupDir.listFiles();
            if (files != null) {
               for (File file : files) {
                  file.delete();
               }
            }
            groupDir.delete();
         }
      }

   }

   private void writeResults(File outputFile, Map<Sample, File> samplesByFile) {

      Map<File, RegionMap<Integer>> results = PennCnvRunner.parseCnvOutput(outputFile);
      for (Sample sample : samplesByFile.keySet()) {
         File sampleFile = samplesByFile.get(sample);
         RegionMap<Integer> regions = results.get(sampleFile);
         // A sample with no lines in the output gets an empty map, so empty records are still
         // saved for it.
         if (regions == null) {
            regions = new RegionMap<Integer>(SegmentStats.<Integer>newEmpty());
         }

         sample.saveRecords("calls", toSignedStates(regions), RegionMapper.INTEGER_VALUE_TYPE);
         sample.saveRecords("zygosity", toStateIndices(regions), RegionMapper.INTEGER_VALUE_TYPE);

         addRawAndSnpTracks(sample);

      }

   }

   private void addRawAndSnpTracks(Sample sample) {
      // The "raw" text file becomes the "probes" track and "raw_snps" becomes "snps", parsed by B
      // Allele Freq.
      writeTrack(sample, "raw", "probes", RegionMapper.createDoubleMapper(false));
      writeTrack(sample, "raw_snps", "snps", createBAlleleFrequencyParser());
   }

   private Mapper<Map<String, String>, Region<Double>> createBAlleleFrequencyParser() {
      return new RegionMapper.MapToRegion<Double>(new Transformer<Map<String, String>, Double>() {
         @Override
         public Double apply(Map<String, String> map) {
            // A row without a parseable value in this column makes parsing throw and aborts the
            // track.
            return Double.parseDouble(map.get("B Allele Freq"));
         }
      });
   }

   /**
    * Runs only when the input text file exists and deletes that file after writing, so a repeated
    * call skips a track it has already converted.
    */
   private void writeTrack(Sample sample, String input, String output, Mapper<Map<String, String>, Region<Double>> parser)  {
      if (sample.getTxtFile(input).exists()) {
         RegionList<Double> records = sample.loadRecords(input, parser);
         try {
            sample.writeDoubles(new RegionMap<Double>(records), output);
         } catch (IOException e) {
            throw new AppException(e);
         }
         sample.getTxtFile(input).delete();
      }
   }

   /**
    * Keeps only regions whose signed state is nonzero: for example, state 1 is kept as -2, while
    * states 3 and 4 map to 0 and are dropped; unknown states throw in PennCnvRunner.
    */
   private RegionList<Integer> toSignedStates(RegionMap<Integer> states) {
      RegionCollection regions = SegmentStats.newList();
      for (Region<Integer> region : states.allRegions()) {
         int state = PennCnvRunner.toSignedState(region.getValue());
         if (state != 0) {
            regions.add(new IntegerRegion(region.getLocation(), state));
         }
      }
      return regions.build();
   }

   /**
    * Drops regions whose index is 2, which only state 3 yields; state 4 maps to 1 and is therefore
    * kept.
    */
   private RegionList<Integer> toStateIndices(RegionMap<Integer> states) {
      RegionCollection regions = SegmentStats.newList();
      for (Region<Integer> region : states.allRegions()) {
         int state = PennCnvRunner.toStateIndex(region.getValue());
         if (state != 2) {
            regions.add(new IntegerRegion(region.getLocation(), state));
         }
      }
      return regions.build();
   }

   private Map<Sample, File> buildSampleFiles(File groupDir, Map<File, Integer> lookup,
         Map<File, Set<Sample>> sampleFiles) {
      Map<Sample, File> fileBySamples = new HashMap<Sample, File>();

      for (File reportFile : sampleFiles.keySet()) {
         // Report index 0 gives prefix "0_", so sample ID S1 resolves to groupDir/0_S1.
         String filePrefix = "" + lookup.get(reportFile) + "_";
         Set<Sample> samples = sampleFiles.get(reportFile);
         for (Sample sample : samples) {
            String sampleId = sample.buildSampleInfo().fileMap.get(FILE_SAMPLE_ID_KEY);
            // One sample with a missing ID or an unmatched ID fails the whole group.
            if (sampleId == null) {
               throw new RuntimeException("Sample " + sample.getLabel() + " must specify " + FILE_SAMPLE_ID_KEY
                     + " to use penncnv");
            }
            File sampleFile = new File(groupDir, filePrefix + sampleId);
            if (!sampleFile.exists()) {
               throw new RuntimeException("Sample " + sample.getLabel() + " specifies " + FILE_SAMPLE_ID_KEY
                     + " as " + sampleId + " but file " + reportFile.getAbsolutePath() + " has no such sample id");
            }

            fileBySamples.put(sample, sampleFile);
         }
      }
      return fileBySamples;
   }

   private void splitReports(File tempDir, List<File> reports) {
      for (int i = 0; i < reports.size(); i++) {
         File reportFile = reports.get(i);
         PennCnvRunner.splitIlluminaReport(reportFile, tempDir, "" + i + "_");
      }
   }

   /**
    * The first inversion turns sample-to-file into file-to-samples, so each report header is read
    * once and samples sharing a report stay together. The second inversion groups the reports by
    * build key, and the result nests samples under file under build.
    */
   private Map<String, Map<File, Set<Sample>>> groupSamples(List<Sample> samples) {

      Map<Sample, File> fileBySample = new HashMap<Sample, File>();

      for (Sample sample : samples) {
         fileBySample.put(sample, new File(sample.buildSampleInfo().fileMap.get("File")));
      }

      Map<File, Set<Sample>> samplesByFile = MapUtils.invertToSets(fileBySample);
      Map<File, String> buildByFile = new HashMap<File, String>();
      for (File file : samplesByFile.keySet()) {
         buildByFile.put(file, readReportKey(file));
      }

      Map<String, Set<File>> filesByBuild = MapUtils.invertToSets(buildByFile);
      Map<String, Map<File, Set<Sample>>> samplesByBuild = new HashMap<String, Map<File, Set<Sample>>>();
      for (String build : filesByBuild.keySet()) {
         Map<File, Set<Sample>> fileSamples = new HashMap<File, Set<Sample>>();
         samplesByBuild.put(build, fileSamples);
         for (File file : filesByBuild.get(build)) {
            fileSamples.put(file, samplesByFile.get(file));
         }
      }
      return samplesByBuild;
   }

   private String readReportKey(File path) {
      String content = readContentValue(path);
      return toBuildKey(content);
   }

   /**
    * Returns the trimmed rest of the first header line starting with "Content", or null if there
    * is none; a line "Content\tX" gives "X".
    */
   private String readContentValue(File file) {
      String key = "Content";
      try {
         for (String line : readLines(file)) {
            if (line.startsWith(key)) {
               String value = line.substring(key.length());
               return value.trim();
            }
         }
      } catch (IOException e) {
         throw new RuntimeException(e);
      }

      return null;
   }

   /**
    * The first line must be "[Header]". Trimmed lines are collected up to "[Data]", with both
    * markers excluded, so the data section is never read.
    */
   private List<String> readLines(File file) throws IOException {
      BufferedReader reader = new BufferedReader(new FileReader(file));
      List<String> result = new ArrayList<String>();
      try {
         String line = reader.readLine().trim();
         if (!"[Header]".equals(line)) {
            throw new RuntimeException(file.getCanonicalPath() + " is not an Illumina final report file");
         }
         line = reader.readLine().trim();
         while (!"[Data]".equals(line)) {
            result.add(line);
            line = reader.readLine().trim();
         }
      } finally {
         reader.close();
      }
      return result;
   }

   private String toBuildKey(String content) {
      // all reports currently share one group, which is also the HMM model name
      return "hhall";
   }

	@Override
	public List<String> getErrors() {
		// This processor reports no errors through this method, since failures are thrown instead.
		return Collections.emptyList();
	}

}
