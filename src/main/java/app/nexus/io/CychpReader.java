/*
 * Reads a CYCHP file through the Fusion CHP registry and turns its contents into genomic region
 * lists. readSegments reads the copy-number and LOH segment tables. readProbeSets reads
 * per-probe-set signals and, for CytoScanHD arrays, marker SCAR values. Both go through
 * readChpFile, and every coordinate goes through findRegion, which drops positions GenomicRange
 * rejects. In readProbeSets the probe-set pass fills a position array that the marker pass then
 * indexes, so the two passes must run in that order.
 */
package app.nexus.io;

import affymetrix.calvin.data.CHPMultiDataData;
import affymetrix.calvin.data.ChromosomeSegmentData;
import affymetrix.calvin.data.MarkerABSignals;
import affymetrix.calvin.data.ProbeSetMultiDataCopyNumberData;
import affymetrix.calvin.exception.UnsignedOutOfLimitsException;
import affymetrix.calvin.parameter.ParameterNameValue;
import affymetrix.fusion.chp.FusionCHPData;
import affymetrix.fusion.chp.FusionCHPDataReg;
import affymetrix.fusion.chp.FusionCHPMultiDataData;

import genome.model.RegionCollection;
import genome.model.RegionList;
import genome.model.SegmentStats;
import genome.valregs.GenomicRange;
import genome.valregs.RegionFactory;
import app.ui.InputField;
import app.ui.SubProgress;
import app.util.AppException;
import app.util.InvalidCoordinateException;
import app.util.Pair;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * Reads copy-number segments and probe-set signals from CHP multi-data files through the Fusion
 * reader.
 */
public class CychpReader
{
    static { FusionCHPMultiDataData.registerReader(); }
    /**
     * When non-null, probe-set positions are looked up by probe-set name. When null, the
     * chromosome and position stored in the file are used.
     */
    private Map<String, GenomicRange> positionsByName;

    /**
     * The map is stored by reference and never copied, so later changes to it affect lookups made
     * by readProbeSets.
     */
    public CychpReader(Map<String, GenomicRange> positionsByName)
    {
        this.positionsByName = positionsByName;
    }

    /**
     * Opens the file in two steps: the generic registry read, then narrowing to the multi-data
     * form. Each step has its own error, so a user can tell a non-CHP file from a CHP file of the
     * wrong kind.
     */
    private FusionCHPMultiDataData readChpFile(File file)
    {
        // A null result means the file could not be read as any CHP format.
        FusionCHPData baseMaybe = FusionCHPDataReg.read(file.getPath());
        if (baseMaybe == null)
            throw new AppException("File " + file.getName() + " is not a valid " +
                                   "CHP file.");
        // A null result means the file is a CHP file but not a multi-data one.
        FusionCHPMultiDataData chp = FusionCHPMultiDataData.fromBase(baseMaybe);
        if (chp == null)
            throw new AppException("The example is for CYCHP files only.");
        return chp;
    }

    /**
     * Returns copy-number states capped at 4 first and LOH values second. Each pass reports
     * through its own SubProgress slice.
     */
    public Pair<RegionList<Integer>, RegionList<Integer>> readSegments(File file, InputField progress)
    {
        // The file is opened once, and the same handle serves both passes.
        FusionCHPMultiDataData chp = readChpFile(file);
        RegionCollection<Integer> amounts = SegmentStats.newList();
        progress.setText("Reading CN data from file " + file.getName());
        addSegments(chp, file.getName(), "State",
                    CHPMultiDataData.MultiDataType.SegmentCNMultiDataType,
                    amounts, new SubProgress(progress, 0, 0.5), true);
        RegionCollection<Integer> losses = SegmentStats.newList();
        progress.setText("Reading LOH data from file " + file.getName());
        addSegments(chp, file.getName(), "LOH",
                    CHPMultiDataData.MultiDataType.SegmentLOHMultiDataType,
                    losses, new SubProgress(progress, 0.5, 0.5), false);
        // Amounts come first and losses second in the pair, in the order the two passes ran.
        return Pair.of(amounts.build(), losses.build());
    }

    /**
     * Walks every entry of one segment table and adds one integer region per entry whose
     * coordinates resolve and that has a metric named type. A null entry or a read exception
     * aborts the whole read with an AppException, not just the entry.
     */
    private void addSegments(FusionCHPMultiDataData chp,
                             String fileName,
                             String type,
                             CHPMultiDataData.MultiDataType multiDataType,
                             RegionCollection<Integer> addTo,
                             InputField progress,
                             boolean cap)
    {
        int nbrEntries = chp.getEntryCount(multiDataType);
        entries:
        for (int entryIx = 0; entryIx < nbrEntries; entryIx++)
        {
            // Progress is set before each entry, so it ends at (n-1)/n. With zero entries the loop
            // never runs, so there is no division by zero.
            double progressReport = (double) entryIx / ((double) nbrEntries);
            progress.setValue(progressReport);
            ChromosomeSegmentData entry;
            try
            {
                entry = chp.getChromosomeSegmentEntry(multiDataType, entryIx);
            }
            catch (Exception ex)
            {
                throw new AppException(ex, "Error parsing file " + fileName + ".\n" +
                                       "File may be corrupt.");
            }

            if (null == entry)
                throw new AppException("Failed to get copy number entry at position " +
                                       entryIx + ", from \n" +
                                       "file " + fileName + " containing total of " +
                                       nbrEntries + " segments.\n" +
                                       "File may be corrupt.");

            // The chromosome code becomes a name in chromosomeName, and start and stop are passed
            // as given.
            GenomicRange genRegion = findRegion(entry.getChr().toShort(),
                                                entry.getStartPosition().toLong(),
                                                entry.getStopPosition().toLong());
            // Segments whose coordinates GenomicRange rejects are skipped.
            if (null == genRegion)
                continue;
            // Only the first metric named type is used. An entry with no such metric adds no
            // region.
            for (ParameterNameValue metric : entry.getMetrics())
            {
                if (metric.getName().equals(type))
                {
                    // metricToInt throws for any parameter type other than UInt8 or Float, so one
                    // such metric ends the whole read.
                    int metricValue = metricToInt(metric);
                    // States above 4 become 4, e.g. 6 gives 4. Lower values are kept.
                    if (cap)
                        metricValue = Math.min(metricValue, 4);
                    addTo.add(RegionFactory.createIntegerRegion(genRegion, metricValue));
                    // The labelled continue stops the metric scan, so a later metric with the same
                    // name is ignored.
                    continue entries;
                }
            }
        }
    }

    // find GenomicRange for chromosome
    private GenomicRange findRegion(short chr,
                                    long startPos,
                                    long stopPos)
    {
        try
        {
            // Any InvalidCoordinateException is turned into a null result, which both callers
            // treat as skip this entry.
            return GenomicRange.create("chr" + chromosomeName(chr), startPos, stopPos);
        }
        catch (InvalidCoordinateException ex)
        {
            return null;
        }
    }

    // return a string representation of the chromosome
    private String chromosomeName(short chromosome)
    {
        // Codes 24, 25 and 26 become X, Y and MT. Any other code is printed as a number, so 7
        // gives "chr7".
        if (chromosome == 24)
            return "X";
        else if (chromosome == 25)
            return "Y";
        else if (chromosome == 26)
            return "MT";
        else
            return Short.toString(chromosome);
    }

    /**
     * Returns probe-set signals and, only for CytoScanHD_Array files, SCAR-based marker signals.
     * For other arrays the second value is null.
     */
    public Pair<RegionList<Double>, RegionList<Double>> readProbeSets(File file, String signalName, InputField progress)
    {
        // The progress text is set before the file is opened, so it shows even while a slow read
        // is running.
        progress.setText("Reading ProbeSet data from file " + file.getName());
        FusionCHPMultiDataData chp = readChpFile(file);
        RegionCollection<Double> probeSets = SegmentStats.newList();
        int nbrEntries = chp.getEntryCount(CHPMultiDataData.MultiDataType.CopyNumberMultiDataType);
        // Indexed by probe-set entry number so the marker pass below can reuse each resolved
        // position. Entries that were not resolved stay null.
        GenomicRange[] regions = new GenomicRange[nbrEntries];
        // Each loop pass either assigns entry or throws, so the null start value is never read as
        // an entry.
        ProbeSetMultiDataCopyNumberData entry = null;

        entries:
        for (int entryIx = 0; entryIx < nbrEntries; entryIx++)
        {
            double progressReport = (double) entryIx / ((double) nbrEntries);
            progress.setValue(progressReport);
            try
            {
                entry = chp.getCopyNumberEntry(CHPMultiDataData.MultiDataType.CopyNumberMultiDataType, entryIx);
            }
            catch (Exception ex)
            {
                throw new AppException(ex, "Error parsing file " + file.getName() + ".\n" +
                                       "File may be corrupt.");
            }

            if (null == entry)
                throw new AppException("Failed to get copy number entry at position " +
                                       entryIx + ", from \n" +
                                       "file " + file.getName() + " containing total of " +
                                       nbrEntries + " probesets.\n" +
                                       "File may be corrupt.");
            // With a name map, a probe set missing from the map gets a null position and is
            // skipped, whatever chromosome the file gives it.
            if (positionsByName != null)
            {
                regions[entryIx] = positionsByName.get(entry.getName());
            }
            else
            {
                // A probe set occupies a single position, so start and stop are equal.
                regions[entryIx] = findRegion((short) entry.getChr(), entry.getPosition(), entry.getPosition());
            }
            // An unresolved probe set adds no signal, and its slot stays null, so markers that
            // point at it are dropped later too.
            if (regions[entryIx] == null)
            {
                continue;
            }
            // A probe set with a position but no metric named signalName adds no signal. Its slot
            // is still filled, so markers can still use it.
            for (ParameterNameValue metric : entry.getMetrics())
            {
                if (!metric.getName().equals(signalName))
                    continue;
                double metricValue = metric.getValueFloat();
                probeSets.add(RegionFactory.createDoubleRegion(regions[entryIx], metricValue));
                continue entries;
            }
        }

        // Calling equalsIgnoreCase on the literal avoids a NullPointerException when the array
        // type is null.
        if (!"CytoScanHD_Array".equalsIgnoreCase(chp.getArrayType()))
            return Pair.of(probeSets.build(), null);

        RegionCollection<Double> snps = SegmentStats.newList();
        // nbrEntries is reused for the marker table, whose count can differ from the probe-set
        // count.
        nbrEntries = chp.getEntryCount(CHPMultiDataData.MultiDataType.MarkerABSignalsMultiDataType);
        MarkerABSignals markerEntry;

        for (int entryIx = 0; entryIx < nbrEntries; entryIx++)
        {
            try
            {
                markerEntry = chp.getMarkerABSignalsEntry(CHPMultiDataData.MultiDataType.MarkerABSignalsMultiDataType, entryIx);
            }
            catch (Exception ex)
            {
                throw new AppException(ex, "Error parsing file " + file.getName() + ".\n" +
                                       "File may be corrupt.");
            }

            if (null == markerEntry)
                throw new AppException("Failed to get copy number entry at position " +
                                       entryIx + ", from \n" +
                                       "file " + file.getName() + " containing total of " +
                                       nbrEntries + " probesets.\n" +
                                       "File may be corrupt.");
            // getMetrics is iterated through a raw List cast so its elements can be read as
            // ParameterNameValue. The marker pass sets no progress.
            for (ParameterNameValue metric : (List<ParameterNameValue>) (List) markerEntry.getMetrics())
            {
                if (!metric.getName().equals("SCAR"))
                    continue;
                double metricValue = metric.getValueFloat();
                // The marker's index selects a position resolved in the probe-set pass above.
                int index = Math.round(markerEntry.getIndex().toLong());
                // A marker whose probe set got no position is dropped.
                if (regions[index] == null)
                    break;
                // The SCAR value goes through toSignal, so stored marker values always lie in [0,
                // 1].
                snps.add(RegionFactory.createDoubleRegion(regions[index], toSignal(metricValue)));
                // Only the first SCAR metric of a marker is used.
                break;
            }
        }

        // Both lists are built only after both passes, so an exception in the marker pass discards
        // the probe-set results as well.
        return Pair.of(probeSets.build(), snps.build());
    }

    /**
     * Maps a SCAR value to 0.5 + v/2, clamped to [0, 1]. For example, 0.4 gives 0.7, 1.5 gives 1.0
     * and -1.2 gives 0.0.
     */
    private double toSignal(double const2SCAR)
    {
        // The value is narrowed to float before the arithmetic.
        double signal = (0.5 + ((float) const2SCAR / 2.0F));
        // The upper clamp catches SCAR above 1, e.g. 1.5 gives 1.25 before clamping.
        if (signal > 1.0)
            return 1.0;
        if (signal < 0)
            return 0.0;
        return signal;
    }

    /**
     * UInt8 values are returned as is. Floats are rounded half up, so 2.5 gives 3 and -2.5 gives
     * -2. Any other type falls through to the UnsupportedOperationException below.
     */
    private int metricToInt(ParameterNameValue metric)
    {
        try
        {
            // Only two parameter types return. Every other type leaves the switch and reaches the
            // throw after the try.
            switch (metric.getParameterType())
            {
                case UInt8Type:
                    // The unsigned byte is widened through short, so 0 to 255 come back unchanged.
                    return metric.getValueUInt8().toShort();
                case FloatType:
                    return Math.round(metric.getValueFloat());
            }
        }
        catch (UnsignedOutOfLimitsException ex)
        {
            // The unsigned-range exception is wrapped so callers see only AppException for bad
            // values.
            throw new AppException(ex);
        }
        throw new UnsupportedOperationException("Currently supported parameter" +
                                                "types for Affymetrix CYCHP files " +
                                                "are UInt8Type and FloatType.");

    }
}
