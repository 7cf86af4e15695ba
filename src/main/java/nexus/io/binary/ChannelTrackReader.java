/*
 * Parses the binary channel-track format into a RegionMap of ArrayValue regions. load opens a
 * buffered stream, checks the format string, skips a second string and keeps the version byte;
 * read then consumes the body one chromosome block at a time until a negative id, and save closes
 * the stream. load must come before read, since stream is null until then and read would throw
 * NullPointerException.
 */
package nexus.io.binary;

import genome.valregs.ArrayRegion;
import genome.valregs.ArrayValue;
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
 * Reads in a wig-like list of regions. Each region carries a float value and, for versions
 * above 1, a channel index that must be below the version number.
 */

public class ChannelTrackReader
        implements DataSource<ArrayValue> {

    /**
     * Opened in load, left open across read and closed only in save.
     */
    private DataInputStream stream;
    /**
     * Used by read as an upper bound on how many regions a block can claim.
     */
    private long fileLength;
    String expectedFormat;
    byte version;

    public ChannelTrackReader(String expectedFormat) {
        this.expectedFormat = expectedFormat;
        // Stays -1 until load reads the header, so getKind returns -1 before load.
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
            // The version decides whether each region record carries a trailing channel byte.
            version = stream.readByte();
        } catch (EOFException eof) {
            // A file that ends inside the header is reported as a format error rather than as an
            // IOException.
            throw new FormatException("EARLY TERM");
        }
    }

    @Override
    public int getKind() {
        return version;
    }

    @Override
    public RegionMap<ArrayValue> read() throws FormatException, IOException {

        // Starting at -1 lets the first block use id 0; each later id must be larger than the
        // previous one.
        int chrId = -1;
        float val;
        HashMap<Integer,RegionList<ArrayValue>> regMap = new HashMap<Integer,RegionList<ArrayValue>>();
        try {

            // The count must be positive, but it is not compared with the number of blocks that
            // follow.
            int nChr = stream.readInt();

            if (nChr <= 0) throw new FormatException("NEG CHR CNT");

            int nextChrId;

            // A non-negative int starts a chromosome block; a negative int ends the body.
            while ((nextChrId = stream.readInt()) >= 0) {

                if (nextChrId <= chrId) throw new FormatException("next=" + nextChrId + " curr=" + chrId);

                chrId = nextChrId;

                int intCt1 = stream.readInt();
                if (intCt1 <= 0) throw new FormatException("NEG REG");
                // The region count is stored twice and both copies must agree.
                int intCt2 = stream.readInt();

                if (intCt2 != intCt1) throw new FormatException("REG DUP");
                // each region takes at least two ints and a float in the file
                if ((long) intCt1 * 12L > fileLength) throw new FormatException("REG CNT=" + intCt1);

                RegionCollection<ArrayValue> regs = SegmentStats.newListWithCapacity(intCt1);

                byte strnd = 0;
                for (int ix = 0; ix < intCt1; ix++) {
                    int s = stream.readInt();
                    int e = stream.readInt();
                    if (s > e) throw new FormatException("start=" + s + " end=" + e);
                    val = stream.readFloat();
                    strnd = 0;
                    // Channel must be below the version, so version 3 allows channels 0, 1 and 2;
                    // version 1 files have no channel byte and every region gets channel 0.
                    if (version > 1) {
                        strnd = stream.readByte();
                        if (strnd >= version) throw new FormatException("CHN=" + strnd);
                    }

                    ArrayRegion mr = new ArrayRegion(chrId,s,e,val,strnd);
                    regs.add(mr);
                }
                // Ids strictly increase, so no put replaces an earlier chromosome's list.
                regMap.put(chrId,regs.build());
            }
            // Only -1 ends the body; another negative value such as -2 is rejected.
            if (nextChrId != -1) throw new FormatException("???");

        } catch (EOFException eof) {
            throw new FormatException("EARLY TERM");
        }
        return new RegionMap<ArrayValue>(regMap);
    }

    @Override
    public void save() {
        // Safe to call before load because of the null check; a failure to close is printed, not
        // thrown.
        if (stream != null) try {
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
