/*
 * Reads a reference file of bin groups into per-chromosome lists and checks that it fits the
 * current genome config. load maps the whole file, reads text header lines, picks a Version from
 * the first line and rejects a species or build mismatch. For versions that carry correction
 * parameters, it then reads and checks a three-int binary header. After that it decodes chromosome
 * records until the buffer is exhausted. The lists are exposed through chromEntries and
 * getBinGroups, and sortBinGroups orders each list by position, throwing on groups with identical
 * bounds.
 */
package bd.nexus.mdbam;

import nexus.data.BuildSource;

import app.util.AppException;

import genome.model.ChromosomeInfo;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

class ReferenceBinGroups {
    /**
     * The loaded file must match the species, build and correction-parameter count held here.
     */
    private final MdBamConfig genome;
    private final ChromosomeInfo[] chromosomes;
    /**
     * Filled by load with one list per chromosome in file order; a chromosome appears at most
     * once.
     */
    private final HashMap<String, ArrayList<BinStats>> binGroupsByChrom;


    ReferenceBinGroups(MdBamConfig genome, BuildSource config) {
        this.genome = genome;
        this.chromosomes = config.getChromosomes();
        this.binGroupsByChrom = new HashMap<>(chromosomes.length);
    }

    /**
     * Returns the HashMap's live entry view, so the iteration order across chromosomes is
     * unspecified.
     */
    Set<Map.Entry<String, ArrayList<BinStats>>> chromEntries() {
        return binGroupsByChrom.entrySet();
    }

    /**
     * Returns null when the file held no record for chr.
     */
    ArrayList<BinStats> getBinGroups(String chr) {
        return binGroupsByChrom.get(chr);
    }

    void sortBinGroups() {
        for (ArrayList<BinStats> binGroups : binGroupsByChrom.values()) {
            Collections.sort(binGroups, new BinGroupComparator());
        }
    }

    /**
     * The binary major and minor versions must equal those of the version named by the magic line.
     * The parameter count must equal the config's list size, since it sets how many weights each
     * group holds.
     */
    private void checkHeader(Version version, MdBamConfig genome, int majorVers, int minorVers, int numSysCorrParams) {
        if (majorVers != version.getMajor()) {
            throw new AppException("File format text/binary header mismatch (major version):" + majorVers + " != " + version.getMajor());
        }
        if (minorVers != version.getMinor()) {
            throw new AppException("File format text/binary header mismatch (minor version):" + minorVers + " != " + version.getMinor());
        }
        if (numSysCorrParams != genome.getSysCorrParams().size()) {
            throw new AppException("File format text/binary header mismatch (sysCorrParams):" + numSysCorrParams + " != " + genome.getSysCorrParams().size());
        }
    }


    void load(Path path) throws IOException {
        try (FileInputStream is = new FileInputStream(path.toFile());
             FileChannel channel = is.getChannel()) {
            final long c = channel.size();
            // FileChannel.map rejects regions larger than Integer.MAX_VALUE, so the size is
            // checked here first to give a clear message.
            if (c > Integer.MAX_VALUE) {
                throw new AppException("File is too large to map (" + c + "): " + path);
            }
            final ByteBuffer bb = channel.map(FileChannel.MapMode.READ_ONLY, 0, c);
            // The binary records start wherever header reading leaves the buffer position.
            final ArrayList<String> headerLines = BamHeaders.readHeaderLines(bb);
            final Version version = Version.fromMagic(headerLines.get(0));
            if (version == null) {
                throw new AppException("Unrecognized magic header line (" + headerLines.get(0) + ")");
            } else {
                final MdBamConfig mySpeciesAndBuild = new MdBamConfig(headerLines);
                // Verify that the genome species and build match the *current* config
                if (!mySpeciesAndBuild.getGenomeSpecies().equals(genome.getGenomeSpecies())) {
                    throw new AppException("Genome species mismatch: " + path);
                }
                if (!mySpeciesAndBuild.getGenomeBuild().equals(genome.getGenomeBuild())) {
                    throw new AppException("Genome build mismatch: " + path);
                }
            }

            // Process the binary data
            int majorVers = 0;
            int minorVers = 0;
            int numSysCorrParams = 0;
            // For VERSION_0_0 these counts stay zero, so each group is read with an empty weight
            // array.
            if (version.hasSysCorrParamsFlag()) {
                majorVers = bb.getInt();
                minorVers = bb.getInt();
                numSysCorrParams = bb.getInt();
                checkHeader(version, genome, majorVers, minorVers, numSysCorrParams);
            }
            // Read binary data
            while (bb.hasRemaining()) {
                // Each record starts with an index into the configured chromosome array, followed
                // by a group count.
                final int chrIndex = bb.getInt();
                final String chr = chromosomes[chrIndex].name;
                final int numBinGroups = bb.getInt();
                final ArrayList<BinStats> binGroups = new ArrayList<>(numBinGroups);
                for (int i = 0; i < numBinGroups; i++) {
                    final double score = bb.getDouble();
                    // Each group holds a score double, numSysCorrParams weight doubles and a bin
                    // count, then all starts and all ends as ints; with 2 parameters and 3 bins, a
                    // group takes 8 + 16 + 4 + 12 + 12 = 52 bytes.
                    final double[] weights = new double[numSysCorrParams];
                    for (int j = 0; j < numSysCorrParams; j++) {
                        weights[j] = bb.getDouble();
                    }
                    final int numBins = bb.getInt();
                    final int[] starts = new int[numBins];
                    for (int j = 0; j < numBins; j++) {
                        starts[j] = bb.getInt();
                    }
                    final int[] ends = new int[numBins];
                    for (int j = 0; j < numBins; j++) {
                        ends[j] = bb.getInt();
                    }
                    final BinStats binGroup = new BinStats(score, weights, numBins, starts, ends);
                    binGroups.add(binGroup);
                }
                // A second record for the same chromosome would replace the first, so it is
                // rejected instead.
                if (binGroupsByChrom.put(chr, binGroups) != null) {
                    throw new AppException("Reference bin-groups: duplicate chromosome (" + chr + ")");
                }
            }
        }
    }


    private class BinGroupComparator implements Comparator<BinStats> {
        @Override
        public int compare(BinStats lhs, BinStats rhs) {
            // Sort by bin-start
            int c = lhs.getFirstStart() - rhs.getFirstStart();
            // Example: groups from 100 to 500 and from 100 to 300 tie on start, and the one ending
            // at 300 sorts first.
            if (c == 0) {
                // Sort by bin-end
                c = lhs.getLastEnd() - rhs.getLastEnd();
                // Identical start and end throw, so sortBinGroups fails on a duplicate group
                // rather than keeping both.
                if (c == 0) {
                    throw new AppException("Duplicate bin-groups");
                }
            }
            return c;
        }
    }

    public enum Version {
        /**
         * hasSysCorrParams decides whether load expects the three-int binary header.
         */
        VERSION_0_0(0, 0, "#MdBam-RefBinGroups-0.0", false),
        VERSION_0_1(0, 1, "#MsBam-RefBinGroups-0.1", true),
        VERSION_0_2(0, 2, "#MsBam-RefBinGroups-0.2", true);

        private final int major;
        private final int minor;
        private final String magic;
        private final boolean hasSysCorrParams;

        Version(int major, int minor, String magic, boolean hasSysCorrParams) {
            this.major = major;
            this.minor = minor;
            this.magic = magic;
            this.hasSysCorrParams = hasSysCorrParams;
        }

        int getMajor() {
            return major;
        }

        int getMinor() {
            return minor;
        }

        String getMagic() {
            return magic;
        }

        boolean hasSysCorrParamsFlag() {
            return hasSysCorrParams;
        }

        /**
         * Returns the first constant whose magic equals the given line exactly, or null when none
         * does.
         */
        public static Version fromMagic(String magic) {
            Version version = null;
            for (Version v : values()) {
                if (v.getMagic().equals(magic)) {
                    version = v;
                    break;
                }
            }
            return version;
        }
    }
}
