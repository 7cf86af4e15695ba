/*
 * Static helpers that drive the PennCNV Perl scripts and read back their results.
 * splitIlluminaReport and detectCnv build command lines and hand them to runPerl. runPerl launches
 * perl on a script from the penncnv directory, echoes the merged output to standard out on a
 * background thread and throws on a nonzero exit. parseCnvOutput reads the detection output into
 * per-sample region maps. toSignedState and toStateIndex convert its states 1 to 6 into the values
 * that callers store.
 */
package bd.nexus.process.penncnv;

import genome.valregs.GenomicRange;
import genome.valregs.IntegerRegion;
import genome.model.RegionCollection;
import genome.valregs.RegionMap;
import genome.model.SegmentStats;
import app.util.AppException;
import app.util.TextUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PennCnvRunner {

    /**
     * A bare command name, so process start looks it up on the system path.
     */
    private static String perlExecutable = "perl";

    public static final boolean ENABLED = true;
    public static final boolean DISABLED = false;

    static File getPennCnvDirectory() {
        // Relative, so it resolves against the JVM's working directory.
        return new File("penncnv");
    }

    public static void splitIlluminaReport(File reportFile, File tempDir, String prefix) {

        if (!tempDir.isDirectory()) {
            throw new IllegalArgumentException("" + tempDir.getAbsolutePath() + " is not a directory");
        }
        
        // The prefix is passed as an absolute path inside tempDir, for example tempDir/0_, so the
        // split outputs land there under that prefix.
        File outputPrefix = new File(tempDir, prefix);
        runPerlScript("split_illumina_report.pl", "-tolerate", "-prefix", outputPrefix.getAbsolutePath(), reportFile.getAbsolutePath());
        
    }


    /**
     * Arguments are ordered -test, then the model options, -out, an optional -sexfile, and finally
     * every sample file as an absolute path.
     */
    public static void detectCnv(PennCnvInputs inputs, List<File> sampleReports, Map<File, Boolean> gender, File outputFile) {

        List<String> argumentList = new ArrayList<String>();
        argumentList.add("-test");
        argumentList.addAll(inputs.buildArguments());
        argumentList.add("-out");
        argumentList.add(outputFile.getAbsolutePath());

        if (gender != null && !gender.isEmpty()) {
            File sexFile = writeSexFile(gender);
            argumentList.add("-sexfile");
            argumentList.add(sexFile.getAbsolutePath());
        }

        for (File sampleReport : sampleReports) {
            argumentList.add(sampleReport.getAbsolutePath());
        }

        runPerl("detect_cnv.pl", argumentList);

    }

    private static File writeSexFile(Map<File, Boolean> gender) {
        StringBuilder builder = new StringBuilder();
        for (File file : gender.keySet()) {
            // True marks female; each line is the file's absolute path, a tab, and the gender.
            String gend = gender.get(file) ? "female" : "male";
            builder.append(file.getAbsolutePath() + "\t" + gend);
            builder.append("\n");
        }

        File result;
        try {
            result = File.createTempFile("slskj", "djfls");
            // The sex file outlives this call and is removed only when the JVM exits.
            result.deleteOnExit();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        
        TextUtil.writeFile(result, builder.toString());
        return result;
    }

    private static String scriptPath(String script) {
        return new File(getPennCnvDirectory(), script).getAbsolutePath();
    }

    /**
     * Each output line yields one region for one sample file. Take the line "chr1:100-200 numsnp=5
     * length=101 state2,cn=1 /t/0_S1 startsnp=a endsnp=b". The locus is "chr1:100-200", taken up
     * to the first space. The state is 2, parsed from "state2" up to the next comma. The sample is
     * "/t/0_S1", the text between the space after the state field and the last " startsnp".
     * Regions are grouped per sample file and then built into RegionMaps.
     */
    public static Map<File, RegionMap<Integer>> parseCnvOutput(File outputFile) {

        Map<File, RegionCollection> lists = new HashMap<File, RegionCollection>();
        try {
            BufferedReader reader = new BufferedReader(new FileReader(outputFile));
            String line = reader.readLine();
            while (line != null) {
                String locus = line.substring(0, line.indexOf(" "));
                String key = "state";
                int begin = line.indexOf(key);
                int end = line.indexOf(",", begin);
                String stateText = line.substring(begin, end);
                int state = Integer.parseInt(stateText.substring(key.length()));

                int endOfSample = line.lastIndexOf(" startsnp");
                int beg = line.indexOf(" ", begin) + 1;
                String sample = line.substring(beg, endOfSample);
                File file = new File(sample);
                
                GenomicRange range = GenomicRange.parse(locus);
                RegionCollection regions = lists.get(file);
                if (regions == null) {
                    regions = SegmentStats.newList();
                    lists.put(file, regions);
                }
                regions.add(new IntegerRegion(range, state));

                line = reader.readLine();

            }

            Map<File, RegionMap<Integer>> result = new HashMap<File, RegionMap<Integer>>();
            for (File sample : lists.keySet()) {
                RegionCollection list = lists.get(sample);
                result.put(sample, new RegionMap<Integer>(list.build()));
            }
            return result;

        } catch (IOException e) {
            throw new RuntimeException(e);
        }

    }


    public static int toSignedState(int state) {
        // States 3 and 4 both give 0, 1 and 2 give losses of -2 and -1, 5 and 6 give gains of 1
        // and 2; any other state throws.
        switch (state) {
        case 1:
            return -2;
        case 2:
            return -1;
        case 3:
            return 0;
        case 4:
            return 0;
        case 5:
            return 1;
        case 6:
            return 2;
        }
        throw new IllegalArgumentException("Unknown state " + state);

    }

    public static int toStateIndex(int state) {
        // State 4 shares index 1 with state 2, and states 5 and 6 share index 3; any other state
        // throws.
        switch (state) {
        case 1:
            return 0;
        case 2:
            return 1;
        case 3:
            return 2;
        case 4:
            return 1;
        case 5:
            return 3;
        case 6:
            return 3;
        }

        throw new IllegalArgumentException("Unknown state " + state);
    }


    private static void runPerlScript(String script, String... args) {
        runPerl(script, Arrays.asList(args));
    }
    
    /**
     * Runs perl -e "print 1+1" and joins the reader thread until its output ends, so the check is
     * complete before the comparison. It returns true only when the trimmed output is "2".
     */
    public static boolean isPerlAvailable() {
       
       List<String> arguments = new ArrayList<String>();
       arguments.add(perlExecutable);
       arguments.add("-e");
       arguments.add("print 1+1");
       ProcessBuilder processBuilder = new ProcessBuilder(arguments);
       try {
          Process process = processBuilder.start();
          ByteArrayOutputStream out = new ByteArrayOutputStream();
          pipeStream(process.getInputStream(), out);
          String string = out.toString();
          boolean result = string.trim().equals("2");
          if(!result) {
             System.out.println("Ouput was \"" + string + "\"");
          }
          return result;
       } catch (InterruptedException e) {
          throw new RuntimeException(e);
       } catch (IOException e) {
          throw new RuntimeException(e);
       }
    }

    private static void runPerl(String script, List<String> arguments) {

        List<String> allArguments = new ArrayList<String>();
        allArguments.add(perlExecutable );
        allArguments.add(scriptPath(script));
        allArguments.addAll(arguments);

        System.out.println("args: " + allArguments);
        ProcessBuilder processBuilder = new ProcessBuilder(allArguments);
        // Merging stderr into stdout means the single reader below drains everything, so the child
        // does not stall on a full error pipe.
        processBuilder.redirectErrorStream(true);
        Process process;
        try {
            process = processBuilder.start();
        } catch (IOException e) {
            throw new AppException("Unable to start Perl. It is required to run PennCNV.\nPlease check if you have installed Perl on your system.");
        }
        if (process != null) {
           try {
              // The copy is not joined, so script output may still be printing after waitFor
              // returns.
              copyStreamAsync(process.getInputStream(), System.out);
              int exitCode = process.waitFor();
              if (exitCode != 0) {
                 throw new AppException("PennCNV script " + script + " failed with exit status " + exitCode);
              }
         } catch (InterruptedException e) {
            throw new RuntimeException(e);
         }
       }
    }

    /**
     * The thread is started and joined, so this blocks until the input ends; a read error just
     * ends the copy early.
     */
    private static void pipeStream(final InputStream in, final OutputStream out) throws InterruptedException {
       final Thread thread = new Thread(new Runnable() {
          @Override
          public void run() {
             try {
                 int read;
                while ((read = in.read()) != -1) {
                    out.write(read);
                 }
             } catch (IOException e) {
                 /* nothing to do */
             }
          }
       });
       thread.start();
       thread.join();
         
    }

    /**
     * Returns at once; the copy runs on its own thread until end of stream or a read error.
     */
    private static void copyStreamAsync(final InputStream in, final OutputStream out) {
        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    int read;
                    while ((read = in.read()) != -1) {
                        out.write(read);
                    }
                } catch (IOException e) {
                    /* nothing to do */
                }
            }
        });
        thread.start();
        
    }

    /**
     * Reads and discards bytes on a background thread until end of stream.
     */
    private static void drainStream(final InputStream in) {
        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while ((in.read()) != -1) {
                        
                    }
                } catch (IOException e) {
                    /* nothing to do */
                }
            }
        });
        thread.start();
    }


}
