/*
 * Stores and reads per-chromosome genomic regions with typed values, and binned float summaries,
 * as named sections of an IndexedFile. A value section holds a FormatKey header, then the
 * chromosomes in order, each a run of (start, end, value) records, with a skip marker between
 * chromosomes and an end marker after the last. A companion "#index" section repeats the FormatKey
 * and stores the bin size and, per chromosome, the file offset where each bin of midpoints begins.
 * Readers pick a ValueReader by matching the stored FormatKey, so a section written by one codec
 * can be read back as doubles or as channel values. Range queries jump to a bin offset through
 * RegionView and scan forward in readRegion, while SampleGenomeReader reads float rows at computed
 * positions.
 */
package bd.nexus.io.indexed;

import genome.valregs.ArrayValue;
import genome.valregs.GenomicRange;
import genome.valregs.Region;
import genome.valregs.RegionFactory;
import genome.valregs.RegionMap;
import genome.model.RegionCollection;
import genome.model.RegionList;
import genome.model.SegmentStats;
import app.io.IndexedFile;
import app.util.AppException;
import app.util.CollectionUtil;
import app.util.ContextException;
import app.util.Pair;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.File;
import java.io.IOException;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stores genome data as named sections within an indexed file.
 */
public class IndexedGenomeStore {
    private final static String valueTag = "Value";
    private final static String channelTag = "Channel";
    private final static int valueOrdinal = 0;
    private final static int channelOrdinal = 1;
    private final static int bothOrdinal = 2;
    private final static int skipMarker = -1; // next chromosome
    private final static int endMarker = -2;  // end of data
    /**
     * Layout written by DoubleCodec: one float per record. Both the double and the channel reader
     * maps accept it.
     */
    private final static FormatKey valueFormat = new FormatKey(CollectionUtil.pair(valueTag, channelOrdinal));
    /**
     * Layout written by ChannelValueCodec: a float followed by an int array index per record.
     */
    private final static FormatKey channelFormat = new FormatKey(CollectionUtil.pair(valueTag, channelOrdinal), CollectionUtil.pair(channelTag, valueOrdinal));
    /**
     * Layout written by StringCodec; only the string reader map knows it.
     */
    private final static FormatKey stringFormat = new FormatKey(CollectionUtil.pair(valueTag, valueOrdinal), CollectionUtil.pair(valueTag, bothOrdinal));
    /**
     * Each map is keyed by the FormatKey stored in a section, and its value decodes one record's
     * value into the requested type. A stored format missing from the chosen map has no reader.
     */
    private final static Map<FormatKey, ValueReader<Double>> doubleReaders;
    private final static Map<FormatKey, ValueReader<ArrayValue>> channelReaders;
    private final static Map<FormatKey, ValueReader<String>> stringReaders;

    /**
     * Bin width used for every value section written here. Readers take the bin size stored in
     * each index, so sections written earlier stay readable if this changes.
     */
    private static int blockSize = 100000;

    static {
        doubleReaders = new HashMap<FormatKey, ValueReader<Double>>();
        doubleReaders.put(valueFormat, new FloatReader());
        // Lets channel sections be read as plain doubles by discarding each record's array index.
        doubleReaders.put(channelFormat, new FloatSkipIntReader());
        channelReaders = new HashMap<FormatKey, ValueReader<ArrayValue>>();
        // Lets float-only sections be read as channel values, each with array index 0.
        channelReaders.put(valueFormat, new ChannelFloatReader());
        channelReaders.put(channelFormat, new ChannelValueReader());
        stringReaders = new HashMap<FormatKey, ValueReader<String>>();
        stringReaders.put(stringFormat, new StringReader2());
    }

    /**
     * Each static entry point builds its own instance. The file is closed by that entry point or,
     * for openDoubleIndex and openChannelIndex, by closing the returned source.
     */
    private IndexedFile ioFile;

    private IndexedGenomeStore(File file) throws IOException {
        ioFile = new IndexedFile(file);
    }

    /**
     * The returned source keeps the file open; closing it closes the file.
     */
    public static SampleSource<Double> openDoubleIndex(File file, String c) throws IOException {
        return new IndexedGenomeStore(file).openDoubleReader(c);
    }

    /**
     * Reads every region of section c into memory, or returns null when the file or the section is
     * missing.
     */
    public static RegionMap<Double> readDoubles(File file, String c) throws IOException {
        return readValuesWith(file, c, doubleReaders);
    }

    public static SampleSource<ArrayValue> openChannelIndex(File file, String c) throws IOException {
        return new IndexedGenomeStore(file).openChannelReader(c);
    }

    public static RegionMap<ArrayValue> readChannelValues(File file, String c) throws IOException {
        return readValuesWith(file, c, channelReaders);
    }

    public static RegionMap<String> readStrings(File file, String c) throws IOException {
        return readValuesWith(file, c, stringReaders);
    }

    private static <T> RegionMap<T> readValuesWith(File file, String c, Map<FormatKey, ValueReader<T>> readers) {
        if (!file.exists()) return null;
        IndexedGenomeStore n = null;
        try {
            n = new IndexedGenomeStore(file);
            return n.readValuesFor(c, readers);
        } catch (IOException e) {
            // An IOException without a message is reported as a truncated file. Any IOException is
            // turned into an AppException telling the user to reprocess the sample.
            String t = e.getMessage();
            if (t == null) t = "File Truncated";
            throw new AppException("The file " + file.getName() + " is corrupted (" + t + ").\n" + " To recover it the sample needs to be reprocessed.");
        } finally {
            // Runs on every path, including the null return when the section is absent.
            if (n != null) n.ioFile.close();
        }
    }

    /**
     * True when the section exists and its first record is a region or a skip marker. It uses the
     * channel reader map, so a string section makes it throw IllegalArgumentException.
     */
    public static boolean containsData(File file, String c) throws IOException {
        if (!file.exists()) return false;
        return new IndexedGenomeStore(file).hasDataFor(c, channelReaders);
    }


    public static void writeDoubles(File file, String c, RegionMap<Double> regionValues) throws IOException {
        writeWithCodec(file, c, regionValues, new DoubleCodec());
    }

    public static void writeChannelValues(File file, String c, RegionMap<ArrayValue> regionValues) throws IOException {
        writeWithCodec(file, c, regionValues, new ChannelValueCodec());
    }

    public static void writeStrings(File file, String c, RegionMap<String> regionValues) throws IOException {
        writeWithCodec(file, c, regionValues, new StringCodec());
    }

    public static RegionList<Double> readDoubleSection(File file, String c, GenomicRange targetRange) throws IOException {
        return readSectionWith(file, c, targetRange, doubleReaders);
    }

    public static RegionList<Double> readDoubleRange(File file, String c, int startChr, double startPos, int endChr, double endPos) throws IOException {
        return readRangeWith(file, c, startChr, startPos, endChr, endPos, doubleReaders);
    }

    /**
     * On an IOException or ContextException, the section is rebuilt once from a full sequential
     * read and the range read is retried. A second failure is rethrown.
     */
    public static RegionList<ArrayValue> readChannelSection(File file, String c, GenomicRange targetRange) throws IOException {
        if (!file.exists()) return null;
        boolean recovered = false;
        RegionList<ArrayValue> result = null;
        // Runs at most twice in practice. After the first failure recovered becomes true, and
        // recoverCorrupted either returns true or throws.
        while (result == null) {
            try {
                result = readSectionWith(file, c, targetRange, channelReaders);
            } catch (IOException x) {
                if (!recovered) recovered = recoverCorrupted(file, c, x.getMessage());
                else throw x;
            } catch (ContextException x) {
                if (!recovered) recovered = recoverCorrupted(file, c, x.getMessage());
                else throw x;
            }
        }
        return result;
    }

    /**
     * Reads the data section sequentially, which needs no index, and writes it back with the
     * channel codec, which appends a new index built from fresh offsets. It throws when the data
     * section is absent, and a failed rewrite deletes the file inside writeWithCodec.
     */
    private static boolean recoverCorrupted(File file, String c, String e) throws IOException {
        System.err.println("Recovering " + file.getName() + " after " + e);
        RegionMap<ArrayValue> values = readChannelValues(file, c);
        if (values == null) throw new IOException("no data section " + c + " in " + file.getName());
        writeChannelValues(file, c, values);
        System.err.println("Succeeded");

        return true;
    }

    /**
     * Returns null only when the file is missing. It runs a single-chromosome query through the
     * index and closes the file whether or not the query succeeds.
     */
    private static <T> RegionList<T> readSectionWith(File file, String c, GenomicRange targetRange, Map<FormatKey, ValueReader<T>> readers) throws IOException {
        if (!file.exists()) return null;
        IndexedGenomeStore n = new IndexedGenomeStore(file);
        try {
            RegionView<T> ix = n.openIndexReader(c, readers);
            return ix.query(targetRange.getChromosome(), targetRange.getStart(), targetRange.getEnd());
        } finally {
            n.ioFile.close();
        }
    }

    /**
     * Like readSectionWith, but the query may span from startChr/startPos to endChr/endPos across
     * several chromosomes.
     */
    private static <T> RegionList<T> readRangeWith(File file, String c, int startChr, double startPos, int endChr, double endPos, Map<FormatKey, ValueReader<T>> readers) throws IOException {
        if (!file.exists()) return null;
        IndexedGenomeStore n = new IndexedGenomeStore(file);
        try {
            RegionView<T> ix = n.openIndexReader(c, readers);
            return ix.queryBinned(startChr, startPos, endChr, endPos);
        } finally {
            n.ioFile.close();
        }
    }

    /**
     * Any existing data section named c is removed before the new data and index sections are
     * appended. If anything throws before saved is set, the whole file is deleted, not just this
     * section, and the exception still propagates.
     */
    private static <T> void writeWithCodec(File file, String c, RegionMap<T> regionValues, ValueCodec<T> codec) throws IOException {
        boolean saved = false;
        IndexedGenomeStore n = new IndexedGenomeStore(file);
        try {
            if (n.ioFile.contains(c))
                n.ioFile.remove(c);
            n.writeValues(c, regionValues, codec, blockSize);
            saved = true;
        } finally {
            if (!saved && file.exists() && !file.delete())
                System.err.println("failed to delete corrupted file " + file.getAbsolutePath());
        }
    }

    private SampleSource<Double> openDoubleReader(String c) {
        return openIndexReader(c, doubleReaders);
    }

    private SampleSource<ArrayValue> openChannelReader(String c) {
        return openIndexReader(c, channelReaders);
    }

    /**
     * Decodes the index section into memory (FormatKey, bin size, offsets) and closes its stream
     * before returning. The RegionView later reads the data section through new readers opened at
     * the stored offsets.
     */
    private <T> RegionView<T> openIndexReader(String c, Map<FormatKey, ValueReader<T>> readers) {
        String ix = indexName(c);
        DataInputStream dataIn = null;
        try {
            FileChannel fx = ioFile.channelFor(ix);
            dataIn = new DataInputStream(new BufferedInputStream(Channels.newInputStream(fx)));
            FormatKey fmtid = new FormatKey(dataIn); // format
            ValueReader<T> reader = readers.get(fmtid);
            int binSize = dataIn.readInt();
            long[][] offsets = readOffsets(dataIn);

            return new RegionView<T>(reader, binSize, offsets);
        } catch (IOException e) {
            // Wrapped in the unchecked ContextException with the file path, so callers see no
            // checked exception here.
            throw new ContextException("reading index of " + ioFile.getPath(), e);
        } finally {
            if (dataIn != null)
                try {
                    dataIn.close();
                } catch (IOException e) {
                    System.err.println("close of getIndex calused " + e.getMessage() + " on " + ioFile.getPath());
                }
        }
    }

    public static SummaryLevel readSampleGenome(File file, String c) throws IOException {
        IndexedGenomeStore n = new IndexedGenomeStore(file);
        try {
            return n.readSampleGenome(c);
        } finally {
            n.ioFile.close();
        }
    }

    public static List<Pair<String, String>> listEntries(File file) throws IOException {
        IndexedGenomeStore g = new IndexedGenomeStore(file);
        try {
            return g.readEntryList();
        } finally {
            g.ioFile.close();
        }
    }

    /**
     * Keeps names whose tag equals targetType exactly, such as sampledGenomeTag() or
     * "ValuedGenome:ChannelVal", in the order of the file's entry list.
     */
    public static List<String> findValues(File file, String targetType) throws IOException {
        List<Pair<String, String>> entries = listEntries(file);
        List<String> resources = new ArrayList<String>();
        for (Pair<String, String> entry : entries)
            if (entry.second.equals(targetType))
                resources.add(entry.first);
        return resources;
    }

    private List<Pair<String, String>> readEntryList() {
        List<IndexedFile.IndexEntry> indexEntries = ioFile.getEntries();
        List<Pair<String, String>> entries = new ArrayList<Pair<String, String>>(indexEntries.size());
        for (IndexedFile.IndexEntry e : indexEntries)
            entries.add(Pair.of(e.name, e.target));
        return entries;
    }

    /**
     * Reads the header written by writeGenome (bin size, row count n, then n+1 cumulative float
     * counts) and returns a reader that fetches floats on demand.
     */
    private SummaryLevel readSampleGenome(String c) {
        DataInputStream dataIn = null;
        try {
            FileChannel fx = ioFile.channelFor(c);
            long dataStartPosition = fx.position();
            dataIn = new DataInputStream(new BufferedInputStream(Channels.newInputStream(fx)));
            int binSize = dataIn.readInt();
            int nsections = dataIn.readInt();
            // One extra slot holds the total, so sectionStarts[i+1] - sectionStarts[i] gives the
            // length of every row i, including the last.
            int[] sectionStarts = new int[nsections + 1];
            for (int i = 0; i < nsections; i++) {
                sectionStarts[i] = dataIn.readInt();
            }
            sectionStarts[nsections] = dataIn.readInt(); // final value is the end of the last section

            // The floats start after two ints plus 4 bytes per cumulative count. With 3 rows, for
            // example, that is 8 + 4*4 = 24 bytes past the section start.
            return new SampleGenomeReader(binSize, sectionStarts, dataStartPosition + 8 + 4 * sectionStarts.length);
        } catch (IOException e) {
            throw new ContextException(" getting sample genome index of " + ioFile.getPath(), e);
        } finally {
            if (dataIn != null)
                try {
                    dataIn.close();
                } catch (IOException e) {
                    System.err.println("close of gSGI for " + ioFile.getPath() + " caused" + e.getMessage());
                }
        }
    }

    private <T> boolean hasDataFor(String c, Map<FormatKey, ValueReader<T>> readers) {
        CountingDataInput dataIn = null;
        try {
            long data = ioFile.offsetOf(c);
            if (data < 0) return false;
            dataIn = openReaderAt(data);

            FormatKey fmtid = new FormatKey(dataIn); // format
            ValueReader<T> reader = readers.get(fmtid);
            if (reader == null)
                throw new IllegalArgumentException("Invalid format conversion");
            Pair<Integer, Region<T>> value = readEntry(dataIn, reader, 0);
            // Only an end marker as the very first record gives false; a leading skip marker still
            // counts as data.
            return value.first > endMarker; // not immediately at the end of data
        } catch (IOException e) {
            throw new ContextException("hasData " + c + " on " + ioFile.getPath(), e);
        } finally {
            if (dataIn != null)
                dataIn.close();
        }
    }

    /**
     * Reads records from the section start in file order. Each skip marker advances the chromosome
     * index, starting at 0, that is assigned to the regions after it.
     */
    private <T> RegionMap<T> readValuesFor(String c, Map<FormatKey, ValueReader<T>> readers) throws IOException {
        CountingDataInput dataIn = null;
        try {
            long data = ioFile.offsetOf(c);
            if (data < 0) return null;
            dataIn = openReaderAt(data);

            FormatKey fmtid = new FormatKey(dataIn); // format
            ValueReader<T> reader = readers.get(fmtid);
            if (reader == null)
                throw new IllegalArgumentException("Invalid format conversion");
            RegionCollection<T> list = SegmentStats.newList();
            int chromosome = 0;
            Pair<Integer, Region<T>> value = readEntry(dataIn, reader, chromosome);
            while (value.first > endMarker) {
                if (value.first == skipMarker)
                    chromosome++;
                else
                    list.add(value.second);
                value = readEntry(dataIn, reader, chromosome);
            }
            return new RegionMap<T>(list.build());
        } finally {
            if (dataIn != null)
                dataIn.close();
        }
    }

    /**
     * If writeGenome throws, the whole file is deleted and the exception propagates.
     */
    public static void writeSampleGenome(File file, String c, SummaryTable summary) throws IOException {
        boolean saved = false;
        try {
            new IndexedGenomeStore(file).writeGenome(c, summary);
            saved = true;
        } finally {
            if (!saved && file.exists() && !file.delete())
                System.err.println("Unable to delete " + file.getAbsolutePath());
        }
    }

    /**
     * Writes the bin size, the row count, each row's starting float index, the total, then every
     * row's floats back to back. Rows of lengths 5 and 3, for example, give starts 0 and 5, a
     * total of 8, then 8 floats.
     */
    private void writeGenome(String c, SummaryTable summary) {
        CountingDataOutput countingDataOutput = null;
        try {
            countingDataOutput = openWriter(c, sampledGenomeTag());

            countingDataOutput.writeInt(summary.getBinSize());
            int nrows = summary.getRowCount();
            countingDataOutput.writeInt(nrows);
            int sum = 0;
            for (int i = 0; i < nrows; i++) {
                countingDataOutput.writeInt(sum);
                sum += summary.getRow(i).length;
            }
            countingDataOutput.writeInt(sum);
            for (int i = 0; i < nrows; i++) {
                float[] row = summary.getRow(i);
                for (int j = 0; j < row.length; j++)
                    countingDataOutput.writeFloat(row[j]);
            }
            countingDataOutput.flush();

        } catch (IOException e) {
            throw new ContextException("addEntry " + c + " to " + ioFile.getPath(), e);
        } finally {
            if (countingDataOutput != null) countingDataOutput.close();
        }
    }

    /**
     * Offsets come from CountingDataOutput, which counts from the channel's starting position, so
     * the index holds absolute file positions that openReaderAt can seek to directly.
     */
    private <T> void writeValues(String c, RegionMap<T> regions, ValueCodec<T> codec, int binSize) throws IOException {
        // data
        CountingDataOutput e = openWriter(c, valuedGenomeKey(codec));
        try {
            codec.format().writeTo(e); // write format
            int nindexes = countIndices(regions);
            long[][] offsets = new long[nindexes][]; // offsets[i][j] is position of chromosome i blockSize*j

            for (int chromosome = 0; chromosome < nindexes; chromosome++) {
                RegionList<T> chromosomeRegions = regions.regionsOf(chromosome);

                int nBlocks;
                if (chromosomeRegions.size() == 0) {
                    nBlocks = 1;
                } else {
                    // With bin 100000 and a last midpoint of 250000, this gives 1 + 2 = 3 blocks,
                    // for midpoints from 0, 100000 and 200000. Since the last region has the
                    // largest midpoint, blockPosition never passes nBlocks for sorted input.
                    nBlocks = 1 + (int) Math.floor((chromosomeRegions.get(chromosomeRegions.size() - 1).getMidpoint() / binSize));
                }
                offsets[chromosome] = new long[nBlocks];
                // Block 0 points at the chromosome's first record, or at its marker when the
                // chromosome is empty, so any start below binSize reads from there.
                offsets[chromosome][0] = e.getPosition();
                int nextBlockStart = binSize;
                int blockPosition = 1;
                for (Region<T> region : chromosomeRegions) {

                    double mid = region.getMidpoint();
                    // Regions must come in ascending midpoint order within a chromosome. Block j
                    // starts at the first region whose midpoint is at least j*binSize, the block
                    // a lookup from j*binSize on starts reading at.
                    while (mid >= nextBlockStart) {
                        // A gap fills several blocks with the same position. Midpoints 50000 then
                        // 250000 give blocks 1 and 2 the offset of the second record, so a lookup
                        // in an empty bin lands on the next region.
                        offsets[chromosome][blockPosition++] = e.getPosition();
                        nextBlockStart += binSize;
                    }
                    if (!codec.isValid(region.getValue())) {
                        // invalid values are still written
                    }
                    // Coordinates are stored as ints, so fractions are truncated. Starts must be
                    // non-negative, because readEntry reads -1 and -2 as markers and rejects lower
                    // values.
                    e.writeInt((int) region.getStart());
                    e.writeInt((int) region.getEnd());
                    codec.write(e, region.getValue());
                }
                // No skip marker follows the last chromosome; the end marker comes next. Readers
                // therefore count chromosomes by skip markers alone.
                if (chromosome + 1 < nindexes)
                    e.writeInt(skipMarker);
            }
            // mark data end
            e.writeInt(endMarker);
            e.flush();
            e.close();

            // write index
            e = openWriter(indexName(c), vgIndexKey(codec));
            codec.format().writeTo(e); // write format
            e.writeInt(binSize);
            writeOffsets(e, offsets);
        } finally {
            e.flush();
            e.close();
        }
    }


    /**
     * Scans in three phases from an index offset. It skips regions of the start chromosome whose
     * midpoints are below targetStart, takes every region of the chromosomes in between, then
     * takes regions of endChr whose midpoints are below targetEnd. Records carry no chromosome id,
     * so the chromosome argument must match the record at start, and later ids are counted from
     * skip markers.
     */
    private <T> RegionList<T> readRegion(long start, ValueReader<T> reader, int chromosome, double targetStart, int endChr, double targetEnd) {
        CountingDataInput dataIn = null;
        try {
            dataIn = openReaderAt(start);

            RegionCollection<T> list = SegmentStats.newList();
            Pair<Integer, Region<T>> entry = readEntry(dataIn, reader, chromosome);
            while (true) {
                // The start chromosome has nothing at or after targetStart. Stepping to the next
                // chromosome lets the later phases collect from its first record.
                if (entry.first == skipMarker) {
                    chromosome++;
                    break;
                }
                if (entry.first == endMarker)
                    return list.build();

                Region<T> region = entry.second;
                if (region.getMidpoint() >= targetStart) {
                    // On endChr, this first region is dropped only when its midpoint exceeds
                    // targetEnd.
                    if (chromosome == endChr && region.getMidpoint() > targetEnd) return list.build(); // beyond end
                    list.add(entry.second); // got one
                    break;
                }
                entry = readEntry(dataIn, reader, chromosome);
            }

            // Reached when the first phase stepped past endChr.
            if (chromosome > endChr) return list.build(); // nothing from the start on
            // Chromosomes before endChr are taken whole, up to their skip markers.
            while (chromosome < endChr) {
                entry = readEntry(dataIn, reader, chromosome);
                if (entry.first == skipMarker) {
                    chromosome++;
                    continue;
                }
                if (entry.first == endMarker)  return list.build(); // end of data
                list.add(entry.second);
            }

            entry = readEntry(dataIn, reader, endChr);
            // A first value of 0 means a region; a marker ends the scan. The scan also stops at
            // the first midpoint at or above targetEnd, which relies on ascending midpoints.
            while (entry.first == 0 && (entry.second.getMidpoint() < targetEnd)) {
                list.add(entry.second);
                entry = readEntry(dataIn, reader, endChr);
            }

            return list.build();
        } catch (IOException e) {
            throw new ContextException("readRegion on " + ioFile.getPath(), e);
        } finally {
            if (dataIn != null)
                dataIn.close();
        }
    }

    /**
     * entry is [skipMarker, endMarker or [0,Region]
     *
     * @param curChromoIndex index for returned region
     */
    private <T> Pair<Integer, Region<T>> readEntry(DataInput dataIn, ValueReader<T> reader, int curChromoIndex) throws IOException {
        // Region starts are non-negative, so the first int alone tells a region from a marker.
        int start = dataIn.readInt();
        if (start == skipMarker || start == endMarker) return Pair.of(start, null);
        // Values below endMarker can be neither a start nor a marker, so the stream is out of step
        // with the record layout.
        if (start < endMarker) throw new IOException("corrupted file");
        int end = dataIn.readInt();
        T data = reader.read(dataIn);
        return Pair.of(0, RegionFactory.createRegion(curChromoIndex, start, end, data));
    }

    /**
     * Returns the highest chromosome id plus one, so ids missing in between still get a slot. An
     * empty map gives 0.
     */
    private <T> int countIndices(RegionMap<T> regions) {
        int max = -1;
        for (Integer i : regions.chromosomeIds())
            if (i > max) max = i;
        return max + 1;
    }

    /**
     * Opens a writer that appends a data section stored under the given name and tag.
     *
     * @param c   tag used to lookup the data section
     */
    private CountingDataOutput openWriter(String c, String tag) throws IOException {
        FileChannel fx = ioFile.append(c, tag);
        // The starting position lets CountingDataOutput report absolute file offsets through
        // getPosition.
        long start = fx.position();
        return new CountingDataOutput(new BufferedOutputStream(Channels.newOutputStream(fx)), start);
    }

    private CountingDataInput openReaderAt(long dataStart) throws IOException {
        // dataStart is an absolute file position, such as one taken from the index or computed
        // from a header.
        FileChannel fx = ioFile.channelAt(dataStart);
        return openReader(fx);
    }

    private CountingDataInput openReader(FileChannel fx) throws IOException {
        long start = fx.position();
        return new CountingDataInput(new BufferedInputStream(Channels.newInputStream(fx)), start);
    }

    /**
     * Writes the chromosome count, then each chromosome's block count, then every offset as a
     * long, chromosome by chromosome; readOffsets reads in the same order.
     */
    private static void writeOffsets(DataOutput o, long[][] offsets) throws IOException {
        o.writeInt(offsets.length);
        for (long[] offset : offsets)
            o.writeInt(offset.length);
        for (long[] offset : offsets)
            for (long v : offset)
                o.writeLong(v);
    }

    public static long[][] readOffsets(DataInput i) throws IOException {
        int n = i.readInt();
        // Negative counts cannot come from writeOffsets and are rejected before any array is
        // allocated.
        if (n < 0) throw new IllegalArgumentException("corrupted");
        long[][] offsets = new long[n][];
        for (int c = 0; c < n; c++) {
            int np1 = i.readInt();
            if (np1 < 0) throw new IllegalArgumentException("corrupted");
            offsets[c] = new long[np1];
        }
        for (int c = 0; c < offsets.length; c++)
            for (int j = 0; j < offsets[c].length; j++)
                offsets[c][j] = i.readLong();
        return offsets;
    }

    private static String indexName(String c) {
        // Names the index section after its data section, for example "cnv" becomes "cnv#index".
        return c + "#index";
    }

    private static String valuedGenomeKey(ValueCodec codec) {
        // The codec name becomes part of the tag, so findValues can tell value types apart, for
        // example "ValuedGenome:DoubleAsFloat".
        return "ValuedGenome:" + codec.name();
    }

    public static String sampledGenomeTag() {
        return "SampledGenome";
    }

    private static String vgIndexKey(ValueCodec codec) {
        return "VGIndex:" + codec.name();
    }

    /**
     * Holds the decoded index in memory; each query opens a fresh reader at the chosen block
     * offset through readRegion.
     */
    private class RegionView<T> implements SampleSource<T> {

        private final ValueReader<T> reader;
        private final int binSize;
        private final long[][] offsets;

        public RegionView(ValueReader<T> reader, int binSize, long[][] offsets) {
            this.offsets = offsets;
            this.binSize = binSize;
            this.reader = reader;

        }

        @Override
        public RegionList<T> query(int chr, double start, double end) {
            return queryBinned(chr, start, chr, end);
        }

        @Override
        public RegionList<T> queryBinned(int chr, double start, int endChr, double end) {
            // A negative chromosome is read as a request from the very start of the genome.
            if (chr < 0) {
                chr = 0;
                start = 0;
            }
            if (start < 0) start = 0;
            if (chr >= offsets.length) return SegmentStats.newEmpty(); // beyond end
            // With bin 100000 and start 250000, the bin is 2. If only 2 blocks are stored, the
            // clamp picks block 1 and readRegion skips forward from there.
            int block = Math.min(offsets[chr].length - 1, Math.max(0, (int) Math.floor(start / binSize)));
            return readRegion(offsets[chr][block], reader, chr, start, endChr, end);
        }

        @Override
        public void close() {
            // Closes the whole IndexedFile, so the store cannot be used after the source is
            // closed.
            ioFile.close();
        }
    }

    /**
     * A section Genome contains binned data (aka SummaryTables) for each chromosome
     */
    private class SampleGenomeReader implements SummaryLevel {

        final int binSize;  // block size
        /**
         * Absolute file position of the first float, just after the header.
         */
        final long dataStart;
        /**
         * Cumulative float counts: row i occupies indexes sectionStarts[i] up to, but not
         * including, sectionStarts[i+1]. The extra last entry is the total.
         */
        final int[] sectionStarts;

        SampleGenomeReader(int binSize, int[] sectionStarts, long dataStart) {
            this.binSize = binSize;
            this.sectionStarts = sectionStarts;
            this.dataStart = dataStart;
        }

        @Override
        public int getFactor() {
            return binSize;
        }

        @Override
        public Pair<Integer, float[][]> getRows(int firstChromosome, double start, int lastChromosome, double end) {
            // Rejects a negative first chromosome, chromosomes in reverse order, and, on a single
            // chromosome, a start above the end.
            if (!(firstChromosome >= 0 && firstChromosome <= lastChromosome && (firstChromosome != lastChromosome || !(start > end)))) {
                throw new IllegalArgumentException();
            }
            float[][] rows = new float[lastChromosome - firstChromosome + 1][];
            // Chromosomes without stored data come back as empty rows rather than nulls.
            for (int i = 0; i < rows.length; i++) rows[i] = new float[0];
            if (firstChromosome + 1 >= sectionStarts.length)
                return Pair.of(0, rows); // no stored section for the first chromosome

            int fromChromosome = firstChromosome;
            int firstBin = Math.max(0, (int) Math.floor(start / binSize));
            // The start lies past the first chromosome's data, so reading begins at bin 0 of the
            // next chromosome.
            if (firstBin >= sectionLength(firstChromosome)) {
                fromChromosome = firstChromosome + 1;
                firstBin = 0;
            }

            // lastBin is exclusive, and ceil keeps a partial final bin. With bin 1000 and end
            // 2500, for example, bins 0 to 2 are read.
            int lastBin = Math.max(0, (int) Math.ceil(end / binSize));   // end index
            int toChromosome = lastChromosome;
            // When lastChromosome has no stored row, toChromosome becomes the sentinel index (the
            // row count) with lastBin 0. endIndex then equals the total, so every stored row from
            // fromChromosome on is read to its end, and the sentinel adds one empty row.
            if (lastChromosome + 1 >= sectionStarts.length) {
                toChromosome = sectionStarts.length - 1;
                lastBin = sectionLength(lastChromosome);
            } else if (lastBin > sectionLength(lastChromosome)) {
                lastBin = sectionLength(lastChromosome);
            }
            if (fromChromosome > toChromosome)
                return Pair.of(0, rows); // start lies past the end of the only chromosome
            try {
                float[][] blocks = readFloatBlocks(fromChromosome, firstBin, toChromosome, lastBin);
                // Rows before fromChromosome, present when the first chromosome was skipped, stay
                // empty.
                System.arraycopy(blocks, 0, rows, fromChromosome - firstChromosome, blocks.length);

                // The first element is the coordinate of the first returned bin on fromChromosome.
                // It is 0 when the start moved on to the next chromosome.
                return Pair.of(firstBin * binSize, rows);
            } catch (IOException e) {
                throw new ContextException("readSection on " + ioFile.getPath(), e);
            }
        }

        private float[][] readFloatBlocks(int firstChromosome, int firstBin, int lastChromosome, int lastBin) throws IOException {
            CountingDataInput dataIn = null;
            try {
                // Rows are stored back to back, so one sequential read from firstIndex to endIndex
                // covers the whole span.
                int firstIndex = sectionStarts[firstChromosome] + firstBin;
                int endIndex = sectionStarts[lastChromosome] + lastBin;
                // Each float takes 4 bytes after dataStart.
                dataIn = openReaderAt(dataStart + 4 * firstIndex);
                float[] segment = new float[endIndex - firstIndex];
                for (int i = 0; i < segment.length; i++)
                    segment[i] = dataIn.readFloat();
                // With sectionStarts {0,5,8,12}, chromosomes 0 to 2, firstBin 2 and lastBin 3, the
                // read covers indexes 2 to 11. Its 9 floats split into 3 (rest of row 0), 3 (all
                // of row 1) and 3 (the first bins of row 2).
                if (firstChromosome == lastChromosome)
                    return new float[][]{segment};
                float[][] rows = new float[lastChromosome - firstChromosome + 1][];
                rows[0] = new float[sectionStarts[firstChromosome + 1] - sectionStarts[firstChromosome] - firstBin];
                System.arraycopy(segment, 0, rows[0], 0, rows[0].length);
                int sum = rows[0].length;

                for (int i = firstChromosome + 1; i < lastChromosome; i++) {
                    float[] block = new float[sectionStarts[i + 1] - sectionStarts[i]];
                    System.arraycopy(segment, sum, block, 0, block.length);
                    rows[i - firstChromosome] = block;
                    sum += block.length;
                }
                float[] block = new float[lastBin];
                System.arraycopy(segment, sum, block, 0, block.length);
                rows[lastChromosome - firstChromosome] = block;
                sum += block.length;
                assert (sum == segment.length);
                return rows;
            } finally {
                if (dataIn != null) dataIn.close();
            }
        }

        private int sectionLength(int chr) {
            // Gives 0 for chromosomes without stored rows, including the sentinel index.
            if (chr + 1 >= sectionStarts.length) return 0;
            return sectionStarts[chr + 1] - sectionStarts[chr];
        }

        @Override
        public Pair<Integer, float[]> getRange(int start, double startPos, double endPos) {
            // Reads a single chromosome through getRows and unwraps its only row.
            Pair<Integer, float[][]> section = getRows(start, startPos, start, endPos);
            return Pair.of(section.first, section.second[0]);
        }
    }

    private static interface ValueReader<T> {
        T read(DataInput dataInput) throws IOException;
    }

    private static class FormatKey {
        private final List<Pair<String, Integer>> entries;
        /**
         * Computed once from entries and reused by hashCode and equals.
         */
        private final int hash;

        public void writeTo(DataOutput o) throws IOException {
            o.writeInt(entries.size());
            for (Pair<String, Integer> e : entries) {
                o.writeUTF(e.first);
                o.writeInt(e.second);
            }
        }

        public FormatKey(List<Pair<String, Integer>> format) {
            this.entries = format;
            this.hash = this.entries.hashCode();
        }

        public FormatKey(Pair<String, Integer>... args) {
            this(Arrays.asList(args));
        }

        @Override
        public boolean equals(java.lang.Object other) {
            if (other instanceof FormatKey) {
                FormatKey key = (FormatKey) other;
                // Comparing the hashes first is a cheap rejection; list equality decides the
                // match.
                return hash == key.hash && entries.equals(key.entries);
            }
            return false;
        }

        @Override
        public int hashCode() {
            return hash;
        }

        /**
         * Reads the layout written by writeTo: a pair count, then a UTF tag and an int for each
         * pair. A negative count makes the ArrayList constructor throw IllegalArgumentException.
         */
        public FormatKey(DataInput i) throws IOException {
            int n = i.readInt();
            entries = new ArrayList<Pair<String, Integer>>(n);
            for (int e = 0; e < n; e++) {
                String first = i.readUTF();
                int second = i.readInt();
                entries.add(Pair.of(first, second));
            }
            hash = entries.hashCode();
        }
    }

    private static class StringCodec implements ValueCodec<String> {
        @Override
        public void write(DataOutput o, String value) throws IOException {
            // Writes the length in chars, then each char as two bytes, which is the layout
            // StringReader2 reads back.
            o.writeInt(value.length());
            o.writeChars(value);
        }

        @Override
        public String name() {
            return "String";
        }

        @Override
        public FormatKey format() {
            return stringFormat;
        }

        @Override
        public boolean isValid(String value) {
            return value != null;
        }
    }

    private static class DoubleCodec implements ValueCodec<Double> {

        public Double read(DataInput dataInput) throws IOException {
            return (double) dataInput.readFloat();
        }

        @Override
        public void write(DataOutput dataOutput, Double value) throws IOException {
            // Stored as a 4-byte float, so a round trip keeps only float precision.
            dataOutput.writeFloat(value.floatValue());
        }

        @Override
        public FormatKey format() {
            return valueFormat;
        }

        @Override
        public String name() {
            return "DoubleAsFloat";
        }

        @Override
        public boolean isValid(Double value) {
            return !(Double.isInfinite(value) || Double.isNaN(value));
        }
    }

    private static class StringReader2 implements ValueReader<String> {
        @Override
        public String read(DataInput dIn) throws IOException {
            // Reads the char count written by StringCodec, then that many two-byte chars.
            int n = dIn.readInt();
            StringBuilder s = new StringBuilder();
            for (int i = 0; i < n; i++)
                s.append(dIn.readChar());
            return s.toString();
        }
    }

    private static class FloatSkipIntReader implements ValueReader<Double> {
        @Override
        public Double read(DataInput dataInput) throws IOException {
            double x = dataInput.readFloat();
            // Consumes the array index of a channel-format record so the next record starts at the
            // right byte.
            dataInput.readInt();
            return x;
        }
    }

    private static class ChannelValueReader implements ValueReader<ArrayValue> {
        @Override
        public ArrayValue read(DataInput dataInput) throws IOException {
            double x = dataInput.readFloat();
            // Reads the float and int pair written by ChannelValueCodec.
            int ai = dataInput.readInt();
            return new ArrayValue(x, ai);
        }
    }

    private static class FloatReader implements ValueReader<Double> {
        @Override
        public Double read(DataInput dataInput) throws IOException {
            return (double) dataInput.readFloat();
        }
    }

    private static class ChannelFloatReader implements ValueReader<ArrayValue> {
        @Override
        public ArrayValue read(DataInput dataInput) throws IOException {
            double x = dataInput.readFloat();
            return new ArrayValue(x, 0);
        }
    }

    private interface ValueCodec<T> {
        void write(DataOutput o, T value) throws IOException;

        /**
         * Becomes part of both section tags through valuedGenomeKey and vgIndexKey.
         */
        String name();

        /**
         * Written at the head of both the data and index sections, where readers match it to
         * choose a ValueReader.
         */
        FormatKey format();

        boolean isValid(T value);
    }

    private static class ChannelValueCodec implements ValueCodec<ArrayValue> {
        @Override
        public FormatKey format() {
            return channelFormat;
        }

        @Override
        public void write(DataOutput c, ArrayValue value) throws IOException {
            // The value is narrowed to float, and the array index follows it, matching
            // ChannelValueReader and FloatSkipIntReader.
            c.writeFloat((float) value.value);
            c.writeInt(value.arrayIndex);
        }

        @Override
        public String name() {
            return "ChannelVal";
        }

        @Override
        public boolean isValid(ArrayValue value) {
            return !(Double.isInfinite(value.value) || Double.isNaN(value.value));
        }
    }
}
