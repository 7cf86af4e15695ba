/*
 * Reads and writes region maps in a binary track format, with one float-valued kind of track and
 * one channel kind. Reading goes through an open helper that either loads a reader or wraps a
 * writer when the file is absent, then calls read followed by save on the returned source. Writing
 * builds a writer and hands it the whole map in one call. Every reader and writer here is built
 * with the same FORMAT_ID, and checked exceptions leave these methods as RuntimeException.
 */
package nexus.io.binary;

import genome.valregs.ArrayValue;
import genome.valregs.RegionMap;
import app.util.FormatException;

import java.io.File;
import java.io.IOException;

/**
 * IO methods for the binary file formats of region-based genomic tracks.
 */
public class BinaryTrackIo {
    /**
     * Written as the first header string by the writers and compared exactly by the readers' load,
     * so any other value in a file makes load throw FormatException.
     */
    public static final String FORMAT_ID = "EMONEGDEULAVTAOLF-001";

    /**
     * A missing file gets a RegionValueSource built around a writer, and nothing is loaded. An
     * existing file is opened and its header checked at once. Checked exceptions are rethrown as
     * RuntimeException.
     */
    private static DataSource<Double> openDoubleTrack(File inFile) {

        DataSource<Double> input;
        if (!inFile.exists()) {
            input = new RegionValueSource<Double>(inFile, new DoubleTrackWriter(FORMAT_ID));
        }
        else {
            input = new DoubleTrackReader(FORMAT_ID);
            try {
                // load consumes only the header and leaves the stream open, so the regions are
                // parsed later by read on this same source.
                input.load(inFile);
            } catch (FormatException barf) {
                throw new RuntimeException(barf);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return input;
    }

    /**
     * This follows the same rule as openDoubleTrack, for channel tracks.
     */
    private static DataSource<ArrayValue> openChannelTrack(File inFile) {
        DataSource<ArrayValue> input;
        if (!inFile.exists()) {
            input = new RegionValueSource<ArrayValue>(inFile, new DepthFileWriter(FORMAT_ID));
        }
        else {
            input = new ChannelTrackReader(FORMAT_ID);
            try {
                input.load(inFile);
            } catch (FormatException barf) {
                throw new RuntimeException(barf);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return input;
    }

    /**
     * Calls read and then save; for an existing file save closes the stream that load opened in
     * openDoubleTrack.
     */
    public static RegionMap<Double> readDoubleTrack(File inFile) {
        final DataSource<Double> input = openDoubleTrack(inFile);

        try {
            RegionMap<Double> inRegs = input.read();
            input.save();
            return inRegs;
        } catch (FormatException barf) {
            throw new RuntimeException(barf);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Follows the same read-then-save order as readDoubleTrack, yielding ArrayValue regions that
     * carry a channel index.
     */
    public static RegionMap<ArrayValue> readChannelTrack(File inFile) {
        final DataSource<ArrayValue> input = openChannelTrack(inFile);

        try {
            RegionMap<ArrayValue> inRegs = input.read();
            input.save();
            return inRegs;
        } catch (FormatException barf) {
            throw new RuntimeException(barf);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * DoubleTrackWriter opens no file when the map is null or has no chromosome ids, so in that
     * case no file is created.
     */
    public static void writeDoubleTrack(File outFile, RegionMap<Double> wigMap) {
        final DoubleTrackWriter output = new DoubleTrackWriter(FORMAT_ID);

        try {
            output.write(outFile, wigMap);
        } catch (FormatException barf) {
            throw new RuntimeException(barf);
        }
    }

    /**
     * The writer gets the same FORMAT_ID, so the header it writes can be checked by the readers'
     * load.
     */
    public static void writeChannelTrack(File outFile, RegionMap<ArrayValue> boxMap) {
        final DepthFileWriter output = new DepthFileWriter(FORMAT_ID);

        try {
            output.write(outFile, boxMap);
        } catch (FormatException barf) {
            throw new RuntimeException(barf);
        }
    }
}
