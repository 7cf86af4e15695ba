/*
 * Serializes a RegionMap of ArrayValue regions to a binary stream. write opens a buffered
 * DataOutputStream and hands it to writeTo. writeTo first scans every region to check channel
 * indexes and choose the version byte. It then writes a header, one block per non-empty chromosome
 * in ascending id order, and a -1 terminator. The stream is closed in every case, and close
 * failures are only printed.
 */
package nexus.io.binary;

import genome.model.RegionList;
import genome.valregs.ArrayValue;
import genome.valregs.Region;
import genome.valregs.RegionMap;
import app.util.FormatException;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Writes region tracks whose values carry a channel index, in the format ChannelTrackReader reads:
 * after the float of each region comes its channel byte.
 */
public class DepthFileWriter implements RegionValueSource.Writer<ArrayValue> {

    /**
     * Written first in the header with writeUTF, ahead of the empty second string.
     */
    private final String formatId;

    public DepthFileWriter(String formatId) {
        this.formatId = formatId;
    }

    /**
     * Nothing is written, not even an empty file, when the map is null or has no chromosomes.
     */
    @Override
    public void write(File file, RegionMap<ArrayValue> tracks) throws FormatException {
        if (tracks == null || tracks.chromosomeIds().isEmpty()) {
            return;
        }
        DataOutputStream out = null;
        try {
            out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
            writeTo(out, tracks);
        } catch (IOException e) {
            // I/O failures reach the caller as an unchecked RuntimeException. A FormatException
            // from writeTo passes through unchanged.
            throw new RuntimeException(e);
        } finally {
            try {
                if (out != null) out.close();
            } catch (IOException e) {
                // A failure while closing is only printed, so the caller is not told about it.
                e.printStackTrace();
            }
        }
    }

    /**
     * Makes two passes over the tracks: the first checks channels and picks the version, the
     * second writes. A FormatException in the first pass means no bytes have been written to the
     * stream.
     */
    private void writeTo(DataOutputStream out, RegionMap<ArrayValue> tracks) throws IOException, FormatException {
        ArrayList<Integer> chrIds = new ArrayList<Integer>(tracks.chromosomeIds());
        // The reader wants ascending ids.
        Collections.sort(chrIds);

        // The version bounds the channel indexes, and a version above 1 makes the reader expect
        // the channel byte.
        int maxChannel = 0;
        for (int chrId : chrIds) {
            for (Region<ArrayValue> region : tracks.regionsOf(chrId)) {
                int channel = region.getValue().arrayIndex;
                // Channels must lie in 0 to 126. A negative index, or 127 or above, rejects the
                // whole track.
                if (channel < 0 || channel >= Byte.MAX_VALUE) throw new FormatException("CHN=" + channel);
                maxChannel = Math.max(maxChannel, channel);
            }
        }
        // For example, a highest channel of 4 gives version 5, while highest channels of 0 or 1
        // both give the floor of 2.
        byte version = (byte) Math.max(2, maxChannel + 1);

        out.writeUTF(formatId);
        out.writeUTF(""); // second header string, left empty
        out.writeByte(version);
        // Counts every chromosome id in the map, including any whose region list is empty.
        out.writeInt(chrIds.size());
        for (int chrId : chrIds) {
            RegionList<ArrayValue> regs = tracks.regionsOf(chrId);
            // An empty chromosome produces no block at all. The trailing -1 marks where the blocks
            // end.
            if (regs.size() > 0) {
                out.writeInt(chrId);
                out.writeInt(regs.size());
                out.writeInt(regs.size()); // written twice; the reader checks both match
                for (Region<ArrayValue> region : regs) {
                    // Coordinates are narrowed to int. A start equal to the end is accepted, and
                    // only start > end is rejected.
                    int start = (int) region.getStart();
                    int end = (int) region.getEnd();
                    if (start > end) throw new FormatException("start=" + start + " end=" + end);
                    ArrayValue value = region.getValue();
                    out.writeInt(start);
                    out.writeInt(end);
                    // The value is narrowed from double to float.
                    out.writeFloat((float) value.value);
                    // writeByte keeps only the low 8 bits. The first pass has already limited the
                    // index to 0..126, so it fits.
                    out.writeByte(value.arrayIndex);
                }
            }
        }
        // Terminator written after the last chromosome block.
        out.writeInt(-1);
    }
}
