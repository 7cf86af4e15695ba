/*
 * Holds one transcript (gene name, transcript id, strand code, genomic range and exon regions) and
 * presents it as a region keyed by that range. Chromosome, start, end and midpoint queries, as
 * well as both location comparisons, are passed to the stored range, so sorting transcripts orders
 * them by location. The transcript serves as its own value and its own self. describe joins the
 * range's compact text with whatever the supplied converter makes of the transcript.
 */
package bd.nexus.data.organsim;

import genome.valregs.GenomicRange;
import genome.valregs.Region;
import genome.model.RegionList;
import app.util.Converter;

import java.util.List;

public class Transcript implements Region<Transcript> {

    /**
     * Strand codes are stored in a byte; TranscriptLoader maps '+' to 1, '-' to -1 and any other
     * character to 0.
     */
    public static final byte STRAND_POSITIVE = 1;
    public static final byte STRAND_NEGATIVE = -1;
    public static final byte STRAND_NONE = 0;

    public final String geneName;
    public final String transcriptId;
    public final byte strand;
    private GenomicRange location;
    public final RegionList<String> exons;

    public Transcript(String geneName, String id, int strand, GenomicRange location, RegionList<String> exons) {
        this.geneName = geneName;
        this.transcriptId = id;
        // The int is narrowed to a byte, so only values from -128 to 127 keep their meaning; the
        // three strand constants fit.
        this.strand = (byte) strand;
        this.location = location;
        this.exons = exons;
    }

    /**
     * A transcript is its own value.
     */
    @Override
    public Transcript getValue() {
        return this;
    }

    @Override
    public GenomicRange getLocation() {
        return location;
    }

    /**
     * compares by location
     */
    @Override
    public int compareLocation(Region gene) {
        return this.location.compareTo(gene.getLocation());

    }

    @Override
    public int getChromosome() {
        return location.getChromosome();
    }

    @Override
    public double getStart() {
        return location.getStart();
    }

    @Override
    public double getEnd() {
        return location.getEnd();
    }

    @Override
    public double getMidpoint() {
        return location.getMidpoint();
    }

    @Override
    public Transcript self() {
        return this;
    }

    @Override
    public void addChild(Transcript subitem) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public int compareTo(Region<Transcript> t2) {
        return this.location.compareTo(t2.getLocation());

    }

    public List<Transcript> getChildren() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String describe(Converter<Transcript, String> describer) {
        // The result is the compact range text, an equals sign, and the converter's output for
        // this transcript.
        return getLocation().toCompactString() + "=" + describer.apply(self());
    }

    @Override
    public int compareByHash(Region<Transcript> t2) {
        int id = this.hashCode();
        int id2 = t2.hashCode();
        // Orders by hash code rather than by location and returns only -1, 0 or 1; for example,
        // hashes 5 and 9 give -1.
        return id < id2 ? -1 : id == id2 ? 0 : 1;
    }

}
