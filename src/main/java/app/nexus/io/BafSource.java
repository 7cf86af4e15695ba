/*
 * Reads a BAM file with htsjdk and derives an allele frequency at each SNP position the genome
 * build supplies. It first checks the first record for base qualities, then loads per-chromosome
 * positions and turns them into single-base intervals named in the BAM header's style. A
 * SamLocusIterator walks those intervals, and per-base quality filters and two depth checks decide
 * which loci yield a double-valued region. Progress goes to p after every locus, and p becoming
 * editable aborts the run. The iterator and reader are closed on every exit.
 */
package app.nexus.io;

import genome.model.RegionCollection;
import genome.model.RegionList;
import genome.model.SegmentStats;
import genome.valregs.RegionFactory;
import nexus.data.BuildSource;
import app.ui.InputField;
import app.ui.UiException;
import app.util.AppException;
import app.util.DataException;
import app.util.MapUtils;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMRecordIterator;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;
import htsjdk.samtools.ValidationStringency;
import htsjdk.samtools.util.Interval;
import htsjdk.samtools.util.IntervalList;
import htsjdk.samtools.util.SamLocusIterator;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Allele frequency computation from a BAM file
 */
public class BafSource {

    /**
     * Prefix matched case-sensitively, so "Chr7" does not count as having it.
     */
    private static final String CHR_PREFIX = "chr";
    private static Logger logger;

    /**
     * Created on first use and then reused from the static field.
     */
    private static Logger getLogger() {
        if (logger == null) {
            logger = Logger.getLogger(BafSource.class.getName());
        }
        return logger;
    }

    /**
     * Adds or strips a leading "chr" so SNP contig names match the BAM header style. Example:
     * (true, "7") gives "chr7", (false, "chr7") gives "7", and names already in the requested form
     * come back unchanged.
     */
    private static String toggleChrPrefix(boolean addPrefix, String name) {
        if (addPrefix) {
            if (name.startsWith(CHR_PREFIX)) {
                return name;
            } else {
                return CHR_PREFIX + name;
            }
        } else {
            if (name.startsWith(CHR_PREFIX)) {
                return name.substring(CHR_PREFIX.length());
            } else {
                return name;
            }
        }
    }

    /**
     * Computes frequencies at SNP positions from a BAM file.
     * Every second reported SNP gets the mirrored frequency (1 - f).
     * @param source genome build
     * @param bamFile BAM file to read
     * @param positionsPath resource with the SNP positions
     * @param p progress indicator
     * @param minDepth minimum read depth
     * @param minMappingQuality minimum mapping quality
     * @param minBaseQuality minimum base quality
     * @return a list of regions with double values
     * @throws IOException thrown on I/O errors
     */
    public static RegionList<Double> readAlleleFrequencies(
            BuildSource source,
            File bamFile,
            String positionsPath,
            InputField p,
            int minDepth,
            int minMappingQuality,
            int minBaseQuality) throws IOException {

        // Regions are collected here and turned into the returned list by build() only after the
        // reader is closed.
        RegionCollection regions = SegmentStats.newList();
        // SILENT stringency lets malformed records through instead of failing the read.
        SamReader reader = SamReaderFactory.makeDefault()
                .validationStringency(ValidationStringency.SILENT)
                .open(bamFile);

        SamLocusIterator sli =  null;

        try {
            // check for base quality scores
            boolean hasQuals = false;
            // Only the first record is inspected; its base qualities decide for the whole file.
            SAMRecordIterator iter = reader.iterator();
            SAMRecord r = iter.next();
            if (r.getBaseQualities().length != 0) {
                hasQuals = true;
            }
            iter.close();
            // A threshold of 0 lets files without base qualities through, since every base passes
            // the check.
            if (!hasQuals && minBaseQuality > 0) {
                throw new AppException("BAM file '" + bamFile.getName() + "' does not have base qualities.\n" +
                        "Please set base quality threshold setting to 0 and reprocess.");
            }

            // Each int[] holds the positions of one chromosome. A read failure is rethrown as
            // AppException carrying the path and the cause's message.
            List<int[]> snps;
            try {
                snps = source.getPositions(positionsPath);
            } catch (IOException e1) {
                String errorMessage = "Unable to read SNP positions file (" + positionsPath + "): " +
                        e1.getMessage();
                throw new AppException(errorMessage);
            }

            // check whether reference names have "chr" prefix
            SAMFileHeader fileHeader = reader.getFileHeader();
            // Prefix style is taken from the first header sequence only and applied to every SNP
            // contig.
            boolean hasChrPrefix = fileHeader.getSequence(0).getSequenceName().startsWith(CHR_PREFIX);

            // The list is bound to the BAM header, so only contigs named in that header can be
            // added. That is why each SNP contig is checked against the header first.
            IntervalList intervalList = new IntervalList(fileHeader);
            // The i-th position list in snps belongs to chromosome source.getName(i), so
            // the list order must follow the build's chromosome order.
            int chrIndex = 0;
            for (int[] positions : snps) {
                String chrName = source.getName(chrIndex);
                for (int pos : positions) {
                    // Start and end are both pos, so each interval covers one base. Example:
                    // chromosome "7" at position 1000 in a header using chr names becomes
                    // chr7:1000-1000.
                    Interval interval = new Interval(toggleChrPrefix(hasChrPrefix, chrName),
                                             pos, pos);
                    // All positions of one chromosome share a contig, so a single miss means none
                    // of them can match; the break skips the rest of that chromosome.
                    if (fileHeader.getSequence(interval.getContig()) == null) {
                        getLogger().warning(String.format("%s missing from BAM file %s",
                                             interval.getContig(), bamFile.getName()));
                        // skip the remaining positions of this chromosome
                        break;
                    }
                    intervalList.add(interval);
                }
                chrIndex++;
            }
            // The logged count leaves out every chromosome skipped above.
            getLogger().log(Level.INFO, "snp region count: {0}", intervalList.size());
            // The third argument is useIndex; false reads the file sequentially instead of seeking
            // through an index.
            sli = new SamLocusIterator(reader, intervalList, false);
            // Cutoffs are 0 so the iterator keeps every base; quality filtering happens below,
            // after the raw depth check.
            sli.setQualityScoreCutoff(0);
            sli.setMappingQualityScoreCutoff(0);

            // snpCount counts only the loci that are reported, and it drives the alternating
            // mirror. intervalsProcessed counts every locus the iterator yields, and it drives
            // progress.
            int snpCount = 0;
            int intervalsProcessed = 0;
            // Held as a double so the progress division gives a fraction, e.g. 250 / 1000.0 =
            // 0.25.
            double intervalCount = intervalList.size();

            for (Iterator<SamLocusIterator.LocusInfo> locusIterator = sli.iterator();
                 locusIterator.hasNext();) {

                // Checked once per locus, so processing stops with a UiException within one locus
                // of p becoming editable.
                if (p.isEditable()) {
                    // Thrown inside the try, so the finally block still closes the iterator and
                    // the reader.
                    throw new UiException();
                }
                SamLocusIterator.LocusInfo locusInfo = locusIterator.next();

                List<SamLocusIterator.RecordAndOffset> currentBases = locusInfo.getRecordAndPositions();
                // Raw depth gates first; depth after quality filtering is checked again below, so
                // both must reach minDepth.
                if (currentBases.size() >= minDepth) {
                    // Keys are read bytes cast to char, so each distinct byte value keeps its own
                    // count.
                    Map<Character,Integer> calledBases = new HashMap<>();
                    int calledDepth = 0;

                    for (SamLocusIterator.RecordAndOffset recordOffset : currentBases) {
                        // filter by base quality and mapping quality
                        if (recordOffset.getBaseQuality() >= minBaseQuality &&
                            recordOffset.getRecord().getMappingQuality() >= minMappingQuality) {

                            byte readBase = recordOffset.getReadBase();
                            Integer count = calledBases.get((char) readBase);
                            if (count == null) {
                                count = 0;
                            }
                            // The pre-increment stores 1 on the first sighting of a base and adds
                            // one on each later one.
                            calledBases.put((char) readBase, ++count);
                            calledDepth++;
                        }
                    }
                    // calledDepth > 0 also matters when minDepth is 0 or less. Collections.max
                    // throws on an empty collection, and the division needs a non-zero depth.
                    if (calledDepth >= minDepth && calledDepth > 0) {
                        // Count of the most frequent base. Example: A=7, G=3 gives calledDepth 10
                        // and maxLabelCount 7.
                        int maxLabelCount = java.util.Collections.max(calledBases.values());
                        // Share of all non-majority bases combined; with A=7, G=3 this is 1 - 7/10
                        // = 0.3.
                        double alleleFreq = 1.0 - (double)maxLabelCount / calledDepth;
                        // The region takes its contig name from the BAM. With alleleFreq 0.3 on
                        // every locus, the first, second and third reported SNPs store 0.3, 0.7
                        // and 0.3.
                        regions.add(RegionFactory.createDoubleRegion(locusInfo.getSequenceName(),
                                locusInfo.getPosition(), locusInfo.getPosition(),
                                snpCount % 2 == 0 ? alleleFreq : 1.0 - alleleFreq));
                        snpCount++;
                    }
                }
                // Progress advances for every locus, including ones dropped for low depth.
                p.setValue(++intervalsProcessed / intervalCount);
            }

        } catch (DataException ex) {
            // Only the message of the DataException is carried over into the AppException.
            throw new AppException(ex.getMessage());
        } finally {
            // sli is still null if an exception occurs before it is created; the reader is closed
            // on every exit, including a UiException.
            if (sli != null) {
                sli.close();
            }
            reader.close();
        }

        // Reached only after the whole locus loop has finished and both resources are closed.
        return regions.build();
    }
}
