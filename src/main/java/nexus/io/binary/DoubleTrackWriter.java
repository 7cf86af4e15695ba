/*
 * Serializes a RegionMap of Double values in the layout DoubleTrackReader parses: format id, an
 * empty string, version byte 1, chromosome count, then for each chromosome its id, its region
 * count twice and a start, end and float per region, ending with -1. Chromosome ids are sorted
 * before writing because the reader demands strictly increasing ids. It implements the writer
 * interface that RegionValueSource accepts.
 */
package nexus.io.binary;

import genome.valregs.DoubleRegion;
import genome.valregs.RegionMap;
import genome.valregs.Region;
import genome.model.RegionList;
import app.util.FormatException;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;

/**
 * Writes region-based genomic tracks with one float value per region in the binary format.
 */
public class DoubleTrackWriter implements RegionValueSource.Writer<Double> {

    /**
     * Becomes the first header string, which readers compare with their expected format.
     */
    private String formatId;

    public DoubleTrackWriter(String formatId) {
        this.formatId = formatId;
    }

    @Override
    public void write(File aInputFile, RegionMap<Double> aTracks) throws FormatException {

        DataOutputStream wis = null;

        try {
            // A null or empty map opens no stream, so no file is created and any existing file is
            // left untouched.
            if ((aTracks != null) && (!aTracks.chromosomeIds().isEmpty())) {
                wis = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(aInputFile)));
                writeTo(wis, aTracks);
            }
        } catch (IOException e) {
            // IOException is wrapped here, while FormatException from writeTo passes out unchanged
            // as declared.
            throw new RuntimeException(e);
        } finally {
            // Runs even after a FormatException, so an aborted write leaves the bytes written so
            // far in the file.
            try {
                if (wis != null) wis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void writeTo(DataOutputStream aStream, RegionMap<Double> aTracks) throws IOException, FormatException {
        Set<Integer> chromosomeIds = aTracks.chromosomeIds();
        ArrayList<Integer> chrIds = new ArrayList<Integer>(chromosomeIds);
        Collections.sort(chrIds);
        aStream.writeUTF(formatId);
        aStream.writeUTF(""); // second header string, left empty
        // With version 1 no channel byte follows each region, matching readers that expect one
        // only when version exceeds 1.
        final byte VERS = 1;
        aStream.writeByte(VERS);
        // Counts every chromosome id, including ones skipped below for having no regions.
        aStream.writeInt(chromosomeIds.size());

        // Write each chromosome's regions
        for (int i = 0; i < chrIds.size(); i++) {
            int chrId = chrIds.get(i);
            RegionList<Double> regs = aTracks.regionsOf(chrId);
            // Chromosomes without regions are left out, since the reader rejects a zero region
            // count.
            if (regs.size() > 0) {
                aStream.writeInt(chrId);                    // Chromosome Number
                aStream.writeInt(regs.size());            // Number of regions for this chromosome
                aStream.writeInt(regs.size());            // Written twice; the reader checks both match

                for (Region<Double> region : regs) {
                    int start = (int) region.getStart();
                    int end = (int) region.getEnd();
                    // Start after end is rejected here, the same check the reader applies.
                    if (start > end) throw new FormatException("start=" + start + " end=" + end);
                    aStream.writeInt(start);                // Start position
                    aStream.writeInt(end);                // End position
                    // The cast throws ClassCastException for any region that is not a
                    // DoubleRegion; the value is narrowed to float, so 0.1 is stored as the
                    // nearest float.
                    DoubleRegion intervalRegion = (DoubleRegion) region;
                    aStream.writeFloat(intervalRegion.getValue().floatValue());
                }
            }
        }
        // The -1 terminator is the only ending the reader accepts.
        aStream.writeInt(-1);
    }
}
