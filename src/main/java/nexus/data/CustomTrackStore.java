/*
 * Manages custom genome tracks kept under a base directory. Text track files in its customtracks
 * subdirectory are opened as CustomTrack objects and cached by name. Point-position files are
 * converted into a binary per-chromosome format and read back through a second cache. importFile
 * drives writeBinary, which parses tab-separated lines, keeps single-base entries, sorts them per
 * chromosome and writes a count followed by the positions. readPositions reads that layout back in
 * the same chromosome order. Both directions take the chromosome count from BuildSource's current
 * instance, so a file reads back correctly only when that count matches the one used when it was
 * written.
 */
package nexus.data;

import genome.valregs.GenomicRange;
import app.nexus.io.CustomTrack;
import app.ui.ApplicationUi;
import app.ui.FileDialogs;
import app.ui.ProgressHandler;
import app.util.AppException;
import app.util.TextUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class CustomTrackStore {

    public static final String CUSTOM_TRACKS_BIN_DIR = "customtracks-bin";

    /**
     * Opened tracks by file name; only tracks whose table loaded are stored here.
     */
    private HashMap<String, CustomTrack> tracks;

    private File baseDir;

    /**
     * Decoded position lists keyed by the exact path string given to getPositions; the empty list
     * returned for a missing file is cached as well.
     */
    private HashMap<String, List<int[]>> positionCache = new HashMap<String, List<int[]>>();

    public CustomTrackStore(File baseDir) {
        this.tracks = new HashMap<String, CustomTrack>();
        this.baseDir = baseDir;
    }

    private File getTrackDir() {
        return new File(baseDir, "customtracks");
    }

    public File getBinDir() {
        return new File(baseDir, CUSTOM_TRACKS_BIN_DIR);
    }

    /**
     * Returns the cached track, or else opens the named regular file in the customtracks
     * directory; a track without a table is returned but not cached, so each later call reopens
     * the file, and null comes back when no such file exists.
     */
    public CustomTrack getCustomTrack(String name) {
        CustomTrack t = tracks.get(name);
        if (t == null) {
            File f = new File(getTrackDir(), name);
            if (f.exists() && !f.isDirectory()) {
                t = new CustomTrack(BuildSource.getCurrentInstance(), f);
                if (t.hasTable()) {
                    tracks.put(name, t);
                }
            }
        }
        return t;
    }

    public List<int[]> getPositions(String name) throws IOException {
        List<int[]> rslt = positionCache.get(name);
        if (rslt == null) {
            // The name is used as a file path in its own right.
            rslt = readPositions(new File(name));
            positionCache.put(name, rslt);
        }
        return rslt;
    }

    // Binary format: for each chromosome, a count followed by that many positions.
    private List<int[]> readPositions(File f) throws IOException {
        // A missing file yields a list with no arrays at all, rather than one empty array per
        // chromosome.
        List<int[]> rslt = new ArrayList<int[]>();
        if (!f.exists()) {
            return rslt;
        }
        int chromosomes = BuildSource.getCurrentInstance().getChromosomes().length;
        // ObjectInputStream first reads the stream header that ObjectOutputStream writes in
        // writeBinary, so only files from that writer decode here.
        ObjectInputStream oi = new ObjectInputStream(new BufferedInputStream(new FileInputStream(f)));
        for (int i=0; i<chromosomes; i++) {
            int n = oi.readInt();
            int[] ps = new int[n];
            rslt.add(ps);
            for (int j=0; j<n; j++) {
                ps[j] = oi.readInt();
            }
        }
        oi.close();
        return rslt;
    }

    public void importFile(String path, ProgressHandler progress) {
        try {
            writeBinary(new File(path), progress);
        } catch(IOException e) {
            throw new AppException(e);
        }
    }

    private void writeBinary(File input, ProgressHandler progress) throws IOException {
        progress.setStatus("Reading file");

        int chromosomes = BuildSource.getCurrentInstance().getChromosomes().length;

        PositionList[] ps = new PositionList[chromosomes];
        for (int i=0; i<ps.length; i++) {
            ps[i] = new PositionList();
        }

        boolean nonpoint = false;

        String line = null;
        BufferedReader reader = new BufferedReader(new FileReader(input));
        int lineCount = 0;

        line = reader.readLine();
        while (line != null) {
            
            if ((lineCount++ % 1000000) == 0)
                progress.setProgress(1.0 * (lineCount % 10000000) / 10000000);

            // Only lines beginning with "chr" hold data, and any other line, such as a header, is
            // skipped.
            if (!line.startsWith("chr")) {
                line = reader.readLine();
                continue;
            }

            String[] fields = TextUtil.splitSimple(line, '\t');
            // Chromosome names that GenomicRange does not recognise, or whose index falls outside
            // the current build's chromosome count, are dropped without notice.
            int c = GenomicRange.indexOfChromosome(fields[0]);
            if (c < 0 || c >= chromosomes) {
                line = reader.readLine();
                continue;
            }

            int start = Integer.parseInt(fields[1]);
            int end = Integer.parseInt(fields[2]);

            // Only point entries are kept: start 100 with end 101 passes because 101 is not
            // greater than 101, while start 100 with end 105 is skipped and triggers the message
            // shown once after reading.
            if (start + 1 < end) {
                nonpoint = true;
                line = reader.readLine();
                continue;
            }

            ps[c].positions.add(start);
            line = reader.readLine();
        }
        reader.close();

        if (nonpoint) {
            ApplicationUi.getInstance().showMessage("Some entries in this file are not point mutations. They will be ignored.");
        }

        progress.setStatus("Writing results");
        
        String filename = input.getName();
        File outdir = new File(BuildSource.getCurrentInstance().getOrganismDir(), CUSTOM_TRACKS_BIN_DIR);
        if (!outdir.exists()) {
            outdir.mkdir();
        }
        // The output is named after the input, so calls.bed becomes calls.bed.bin, and
        // FileOutputStream replaces any existing file of that name.
        File output = new File(outdir, filename+".bin");
        ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(output)));
        for (int i=0; i<chromosomes; i++) {
            progress.setProgress(1.0 * i / chromosomes);
            List<Integer> positions = ps[i].positions;
            // Sorting gives readers ascending positions within each chromosome's array.
            Collections.sort(positions);
            // The count comes first so that readPositions can size each array before reading its
            // values.
            out.writeInt(positions.size());
            for (int j=0; j<positions.size(); j++) {
                out.writeInt(positions.get(j));
            }
        }
        out.close();
        
        ApplicationUi.getInstance().showMessage("The "+output.getName()+" file has been created in the organism's "+CUSTOM_TRACKS_BIN_DIR+" directory.");
    }

    /**
     * Lists the file names in the customtracks directory, adding binary track names when asked,
     * and returns an empty array when that directory is absent.
     */
    public String[] listTrackNames(boolean showBinaries) {
        File trackDir = getTrackDir();
        if (trackDir.exists() && trackDir.isDirectory()) {

            String[] names = trackDir.list();

            if (showBinaries) {
                // This is the customtracks-bin sibling of the track directory, the same location
                // that getBinDir returns.
                File binDir = new File(trackDir.getParentFile(), CUSTOM_TRACKS_BIN_DIR);
                if (binDir.exists() && binDir.isDirectory()) {
                    String[] bins = binDir.list();
                    List<String> list = new ArrayList<String>();
                    for (int i=0; i<names.length; i++) {
                        list.add(names[i]);
                    }
                    for (String name : bins) {
                        if ("bin".equalsIgnoreCase(FileDialogs.getExtension(name))) {
                            String shortName = FileDialogs.removeExtension(name);
                            // A binary whose name without the extension matches an existing entry
                            // is listed only once.
                            if (!list.contains(shortName)) {
                                list.add(shortName);
                            }
                        }
                    }
                    names = list.toArray(new String[list.size()]);
                }
            }

            return names;
        }
        return new String[0];
    }

    /**
     * Mutable holder for one chromosome's positions while the input is being read.
     */
    private static class PositionList {
        public List<Integer> positions = new ArrayList<Integer>();
    }

}
