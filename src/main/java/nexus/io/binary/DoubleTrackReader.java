/*
 * Parses the binary float-track format into a RegionMap of Double regions. load opens a buffered
 * stream, checks the format string against expectedFormat, skips a second string and keeps the
 * version byte, leaving the stream positioned at the body. read then reads chromosome blocks in
 * increasing id order until a -1 terminator, and save closes the stream. Call order must be load,
 * read, save; read before load hits a null stream.
 */
package nexus.io.binary;

import genome.valregs.DoubleRegion;
import genome.valregs.RegionMap;
import genome.model.RegionCollection;
import genome.model.RegionList;
import genome.model.SegmentStats;
import app.util.FormatException;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the binary format of region-based genomic tracks, with one float value per region.
 */
public class DoubleTrackReader implements DataSource<Double> {

    private DataInputStream stream;
    /**
     * Captured in load and used by read to reject region counts the file cannot hold.
     */
    private long fileLength;
    String expectedFormat;
    byte version;

    public DoubleTrackReader(String expectedFormat) {
        this.expectedFormat = expectedFormat;
        // Marks "not loaded"; getKind reports -1 until load replaces it.
        version = -1;
    }

    @Override
    public void load(File inFile) throws FormatException, IOException {

        try {
            fileLength = inFile.length();
            stream =
                    new DataInputStream(
                            new BufferedInputStream(
                                    new FileInputStream(inFile), 35648));

            String format = stream.readUTF();
            if (!expectedFormat.equals(format)) throw new FormatException("FMT=" + format);
            // second header string is skipped
            stream.readUTF();
            version = stream.readByte();
         } catch (EOFException eof) {
            // A truncated header surfaces as FormatException instead of EOFException.
            throw new FormatException("EARLY TERM");
        }
    }

    @Override
    public int getKind() {
        return version;
    }

    @Override
    public RegionMap<Double> read() throws FormatException, IOException {

        // With -1 as the previous id, id 0 is allowed first, and a repeated or smaller id such as
        // 2 after 2 is rejected.
        int chrId = -1;
        float val;
        HashMap<Integer,RegionList<Double>> regMap = new HashMap<Integer,RegionList<Double>>();

        try {
            int nChr = stream.readInt();
            // Zero or negative counts are rejected; otherwise the value is not used further.
            if (nChr <= 0) throw new FormatException("NEG CHR CNT");
            int nextChrId;

            while ((nextChrId = stream.readInt()) >= 0) {
                if (nextChrId <= chrId) throw new FormatException("next=" + nextChrId + " curr=" + chrId);
                chrId = nextChrId;

                int intCt = stream.readInt();
                if (intCt <= 0) throw new FormatException("NEG REG");
                // The duplicated count must match the first one exactly.
                int regCt = stream.readInt();
                if (regCt != intCt) throw new FormatException("REG DUP");
                // each region takes at least two ints and a float in the file
                if ((long) intCt * 12L > fileLength) throw new FormatException("REG CNT=" + intCt);

                RegionCollection<Double> regs = SegmentStats.newListWithCapacity(intCt);

                for (int ix = 0; ix < intCt; ix++) {
                    int s = stream.readInt();
                    int e = stream.readInt();
                    if (s > e) throw new FormatException("start=" + s + " end=" + e);
                    val = stream.readFloat();
                    // newer versions carry a channel byte per region, ignored here
                    if (version > 1) stream.readByte();
                    // The float read from the file is widened to double when stored in the region.
                    DoubleRegion mr = new DoubleRegion(chrId,s,e,val);
                    regs.add(mr);
                }
                // Each built list is stored under its chromosome id.
                regMap.put(chrId,regs.build());
            }
            // Any negative terminator other than -1 is treated as corruption.
            if (nextChrId != -1) throw new FormatException("???");

        } catch (EOFException eof) {
            throw new FormatException("EARLY TERM");
        }

        return new RegionMap<Double>(regMap);
    }

    @Override
    public void save() {
        // Closes the stream opened by load; a close failure is printed and otherwise ignored.
        if (stream != null) try {
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
