/*
 * Reads delimited transcript tables into transcripts and keeps them two ways: in one store in read
 * order, and in lists grouped by gene name. Both are handed to an ExonIndex. Callers construct it
 * with a chromosome-name-to-number map, call load for each file, then call build a single time at
 * the end, because build discards the per-gene map. Each row passes through lineParser, which
 * returns a ParsedLine that is either data or a skip or error status. addLines stops at the first
 * error, and load turns that error into an AppException. Equal gene names share one String
 * instance.
 */
package bd.nexus.data.organsim;

import genome.valregs.GenomicRange;
import genome.valregs.RegionFactory;
import genome.model.RegionCollection;
import genome.model.RegionList;
import genome.model.SegmentStats;
import app.io.DelimitedReader;
import app.util.AppException;
import app.util.Converter;
import app.util.LineParser;
import app.util.MapUtils;
import app.util.TextUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class TranscriptLoader {

    private static boolean debugEnabled = false;

    private static final int STATUS_ERROR = 2;

    /**
     * Column layout read by the parser: 0 is the gene name, 1 the transcript id, 2 the chromosome
     * name, 3 the strand, 4 and 5 the start and end, and 9 and 10 hold comma-separated exon starts
     * and ends.
     */
    private static final int MIN_COLUMNS = 4;
    private static final int END_COLUMN = 5;
    private static final int STATUS_OK = 0;
    private static final int STATUS_SKIP = 1;
    private static final int EXON_COUNT_COLUMN = 3;
    private static final int EXON_STARTS_COLUMN = 9;

    private static final int EXON_ENDS_COLUMN = 10;
    private static final Character PLUS_STRAND = '+';
    private static final Character MINUS_STRAND = '-';
    /**
     * These are the codes actually stored in ParsedLine.status: OK rows are added, skip rows are
     * ignored, and an error row aborts loading.
     */
    private static final int STATUS_OK_CODE = 0;
    private static final int STATUS_ERROR_CODE = 1;
    private static final int STATUS_SKIP_CODE = 2;
    private HashSet<String> transcriptNames;
    /**
     * Maps the chromosome name from column 2 to its number; a row whose name is missing from the
     * map is skipped, not treated as an error.
     */
    private Map<String, Integer> chromosomeIndex;
    /**
     * Maps each gene name to the single String instance used for it, so all transcripts of one
     * gene share that instance.
     */
    private HashMap<String, String> internedNames;
    /**
     * Every loaded transcript in read order; calling build() on it yields the RegionList passed to
     * ExonIndex.
     */
    RegionCollection<Transcript> transcriptStore;
    /**
     * Transcripts grouped by gene name; sortedGroups sorts each list and then sets this field to
     * null.
     */
    private HashMap<String, List<Transcript>> transcriptsByGene;
    /**
     * When true, addLines prints a line for a gene whose transcripts lie on one chromosome but
     * have different strands.
     */
    private boolean warnDirection;

    public TranscriptLoader(Map<String, Integer> map) {
        chromosomeIndex = map;
        internedNames = new HashMap<>();
        transcriptNames = new HashSet<>();
        transcriptStore = SegmentStats.newListWithCapacity(40000);
        transcriptsByGene = new HashMap<>();
    }

    private RegionList<Transcript> getTranscripts() {
        return transcriptStore.build();
    }

    /**
     * Sorts each gene's list by location, since Transcript.compareTo compares ranges, then copies
     * the map into an unmodifiable one and drops the mutable map. It therefore must run once,
     * after all loading is done.
     */
    private Map<String, List<Transcript>> sortedGroups() {
        for (List<Transcript> transcripts : transcriptsByGene.values()) {
            Collections.sort(transcripts);
        }
        Map<String, List<Transcript>> groupedTranscripts = MapUtils.unmodifiableCopy(transcriptsByGene);
        transcriptsByGene = null;
        return groupedTranscripts;
    }

    /**
     * Java evaluates the arguments left to right, so the location store is built before the gene
     * groups are sorted; cleanSources is passed through unchanged.
     */
    public ExonIndex build(boolean cleanSources) {
        return new ExonIndex(getTranscripts(), sortedGroups(), cleanSources);
    }

    /**
     * Converts one split row into a ParsedLine. An empty row or an unknown chromosome is skipped.
     * A row with five or fewer fields, a non-numeric coordinate, or unequal exon start and end
     * counts is an error.
     */
    private Converter<String[], ParsedLine> lineParser = new Converter<String[], ParsedLine>() {
        @Override
        public ParsedLine apply(String[] fields) {
            if (fields.length == 0) {
                return new ParsedLine("there is no data in line", STATUS_SKIP_CODE);
            }
            //number of columns on line was not sufficient
            if (fields.length <= END_COLUMN) {
                return new ParsedLine("data line is short", STATUS_ERROR_CODE);
            }

            Integer chromNum = chromosomeIndex.get(fields[2]);
            //name of chromosome was not recognized
            if (chromNum == null) {
                return new ParsedLine("chromosome name is unknown", STATUS_SKIP_CODE);
            }
            String geneName = fields[0];

            //convert coordinates and check for errors
            double txStart = TextUtil.toDouble(fields[4]);
            double txEnd = TextUtil.toDouble(fields[5]);

            // A NaN from either conversion is treated as badly formatted text.
            if (Double.isNaN(txStart) || Double.isNaN(txEnd)) {
                return new ParsedLine("numbers are not properly formatted", STATUS_ERROR_CODE);
            }
            GenomicRange location = new GenomicRange(chromNum, txStart, txEnd);

            //exons
            String[] exonStart = null, exonEnd = null;
            // Exon columns are optional: only rows with at least 11 fields get exons, and shorter
            // rows end up with an empty exon list.
            if (fields.length > EXON_ENDS_COLUMN) {
                //split exon starts and ends
                exonStart = TextUtil.split(TextUtil.unquote(fields[EXON_STARTS_COLUMN]), ',');
                exonEnd = TextUtil.split(TextUtil.unquote(fields[EXON_ENDS_COLUMN]), ',');
                if (exonStart.length != exonEnd.length) {
                    return new ParsedLine("exon ends are missing", STATUS_ERROR_CODE);
                }
            }

            String transcriptId = fields[1];
            String strandStr = fields[3];
            // The strand stays char 0 when column 3 is empty; addLines maps that to STRAND_NONE.
            Character strand = 0;
            if (strandStr.length() > 0) {
                strand = strandStr.charAt(0);
            }

            RegionCollection exons = SegmentStats.newListWithCapacity(10);
            // make list of exons
            if (exonStart != null) {
                for (int i = 0; i < exonStart.length; i++) {
                    //skip empty exon entries
                    if (exonStart[i] == null || "".equals(exonStart[i])
                            || exonEnd[i] == null || "".equals(exonEnd[i])) {
                        continue;
                    }
                    Integer chrNum = chromosomeIndex.get(fields[2]);
                    double exonS = TextUtil.toDouble(exonStart[i]);
                    double exonE = TextUtil.toDouble(exonEnd[i]);

                    if (Double.isNaN(exonS) || Double.isNaN(exonE)) {
                        return new ParsedLine("numbers are not properly formatted", STATUS_ERROR_CODE);
                    }
                    // Each exon becomes a region on the transcript's chromosome with an
                    // empty-string value.
                    exons.add(RegionFactory.createRegion(chrNum, exonS, exonE, ""));
                }
            }
            return new ParsedLine(geneName, location, transcriptId, strand, exons.build());
        }
    };

    /**
     * The reader is closed in the finally block, even when an AppException or another exception
     * leaves addLines.
     */
    public void load(File xFile) {
        // The cast picks the constructor overload that takes an int array.
        DelimitedReader r = new DelimitedReader(xFile, (int[]) null);
        try {
            String error = addLines(r, lineParser);
            if (error != null) {
                throw new AppException(xFile.getPath() + " was not loaded because " + error + ".\n" +
                        "Please replace from www.vendor.example/downloads/updates/nexus_data");
            }
        } finally {
            r.close();
        }
    }

    /**
     * Returns the first error message, or null once every row has been handled. Rows added before
     * an error stay in the store and the gene lists, because nothing is rolled back.
     */
    private String addLines(Iterable<String[]> r, Converter<String[], ParsedLine> lineParser) {
        Iterable<ParsedLine> parsedLines =  LineParser.parseLines(r, lineParser);
        for (ParsedLine line : parsedLines) {
            if (line.status == STATUS_ERROR_CODE) {
                return line.error;
            }
            if (line.status == STATUS_SKIP_CODE) {
                continue;
            }

            Transcript transcript = null;
            //USe the interned name to save space for with interned gene name
            String gname = internedNames.get(line.geneName);
            if (gname == null) {
                // new String creates a separate object; later rows with an equal name get this
                // same instance back from internedNames.
                gname = new String(line.geneName);
                internedNames.put(gname, gname);
            }
            // A gene's list is created the first time that gene name appears.
            List<Transcript> txList = this.transcriptsByGene.get(gname);
            if (txList == null) {
                txList = new ArrayList<>();
                transcriptsByGene.put(gname, txList);
            }
            if (transcriptNames.contains(line.transcriptId)) {
                throw new IllegalStateException("Transcript - " + line.transcriptId);
            }
            String txName = new String(line.transcriptId);

            int strand = Transcript.STRAND_NONE;
            // Only '+' and '-' set a direction; any other character, including the default char 0,
            // leaves STRAND_NONE.
            if (line.strand == PLUS_STRAND) {
                strand = Transcript.STRAND_POSITIVE;
            } else if (line.strand == MINUS_STRAND) {
                strand = Transcript.STRAND_NEGATIVE;
            }
            transcript = new Transcript(gname, txName, strand, line.location, line.exonSequences);
            transcriptStore.add(transcript);
            // Only the gene's first transcript is compared. A strand mismatch on the same
            // chromosome is reported only when warnDirection is set, and the transcript is added
            // either way.
            if (!txList.isEmpty()) {
                Transcript first = txList.get(0);
                if (first.getChromosome() == transcript.getChromosome()
                        && first.strand != transcript.strand) {
                    if (warnDirection) {
                        System.out.println("DIFF DIRECTION " + first.geneName + " chr:" + first.getChromosome());
                    }
                }
            }
            txList.add(transcript);
        }
        return null;
    }

    /**
     * Result of parsing one row. The five-argument constructor carries data with status
     * STATUS_OK_CODE and a null error; the two-argument constructor carries only a message with a
     * skip or error status.
     */
    private static class ParsedLine {
        final String geneName;
        final String transcriptId;
        final GenomicRange location;
        final Character strand;
        final RegionList<String> exonSequences;
        final String error;
        final int status;

        ParsedLine(String geneName, GenomicRange location, String transcriptId, Character strand, RegionList<String> exonSequences) {
            this.geneName = geneName;
            this.location = location;
            this.transcriptId = transcriptId;
            this.strand = strand;
            this.exonSequences = exonSequences;
            this.error = null;
            this.status = STATUS_OK_CODE;
        }

        ParsedLine(String error, int status) {
            this.geneName = null;
            this.location = null;
            this.transcriptId = null;
            this.strand = null;
            this.exonSequences = null;
            this.error = error;
            this.status = status;
        }
    }
}
