/*
 * Turns segment log2 ratios into calls (2, 1, -1, -2 or 0). For each chromosome it builds a
 * Thresholds whose base values are shifted by log2 of the sample-to-reference copy ratio. A
 * CopyNumberRule first settles the reference sex. readTable then picks one of five cases by copy
 * numbers. callCopyNumber, callAll and tableFor all go through readTable, so calls and the
 * exported threshold table always agree. equals and hashCode cover every threshold and compare the
 * rule by identity.
 */
package app.nexus.process;

import app.ui.InputField;
import genome.model.RegionCollection;
import genome.model.RegionList;
import genome.model.SegmentStats;
import genome.model.Sex;
import genome.valregs.GenomicRange;
import genome.valregs.Region;
import genome.valregs.RegionFactory;
import nexus.data.BuildSource;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Calls gains and losses from segment log2 ratios with fixed thresholds. On the sex chromosomes
 * the thresholds follow the copy numbers the sample and reference sexes give there: a male
 * sample against a female reference sits one log2 unit below zero on chrX, a female sample
 * against a male reference one unit above it.
 *
 * @see CopyNumberCaller
 */
public class LogRatioCaller {

    /**
     * Decides which reference sex the thresholds assume, given the sample and reference sexes
     * recorded for a sample (either may be null when unknown).
     */
    public interface CopyNumberRule {
        Sex referenceSex(Sex sample, Sex reference);
    }

    /**
     * An unknown reference is taken to have the sample's sex.
     */
    public static final CopyNumberRule defaultRule = new CopyNumberRule() {
        @Override
        public Sex referenceSex(Sex sample, Sex reference) {
            return reference != null ? reference : sample;
        }
    };

    /**
     * An unknown reference is taken to be female, the sex with the most chrX copies.
     */
    public static final CopyNumberRule sexMaxRule = new CopyNumberRule() {
        @Override
        public Sex referenceSex(Sex sample, Sex reference) {
            return reference != null ? reference : Sex.Female;
        }
    };

    /**
     * The sample is its own reference, so both sexes are the sample's.
     */
    public static final CopyNumberRule SELF_REFERENCE_POLICY = new CopyNumberRule() {
        @Override
        public Sex referenceSex(Sex sample, Sex reference) {
            return sample;
        }
    };

    /**
     * These base thresholds apply unshifted where sample and reference have equal copies, and
     * shifted where the sample has fewer.
     */
    private final double highGain;
    private final double gain;
    private final double loss;
    private final double bigLoss;
    private final double maleBigLoss;
    private final double sex3to1Gain;
    private final double sex4to1Gain;
    private final double yChrGain;
    private final CopyNumberRule rule;

    public LogRatioCaller(double highGain, double gain, double loss, double bigLoss,
            double maleBigLoss, double sex3to1Gain, double sex4to1Gain) {
        // yChrGain is NaN here, so chrY against a female reference calls nothing. defaultRule
        // fills in an unknown reference sex.
        this(highGain, gain, loss, bigLoss, maleBigLoss, sex3to1Gain, sex4to1Gain, Double.NaN, defaultRule);
    }

    /**
     * @param maleBigLoss big loss threshold on chromosomes the sample has one copy of; NaN uses
     *                    bigLoss
     * @param sex3to1Gain gain threshold where the sample has twice the reference copies
     * @param sex4to1Gain high gain threshold where the sample has twice the reference copies
     * @param yChrGain    gain threshold on chrY against a reference without chrY; NaN calls nothing
     *                    there
     */
    public LogRatioCaller(double highGain, double gain, double loss, double bigLoss,
            double maleBigLoss, double sex3to1Gain, double sex4to1Gain, double yChrGain,
            CopyNumberRule rule) {
        this.highGain = highGain;
        this.gain = gain;
        this.loss = loss;
        this.bigLoss = bigLoss;
        this.maleBigLoss = maleBigLoss;
        this.sex3to1Gain = sex3to1Gain;
        this.sex4to1Gain = sex4to1Gain;
        this.yChrGain = yChrGain;
        this.rule = rule;
    }

    /**
     * Thresholds on the named chromosome. With the sample sex unknown the sample is taken to match
     * the reference.
     */
    public Thresholds readTable(String chromosome, Sex sampleSex, Sex referenceSex) {
        Sex reference = rule.referenceSex(sampleSex, referenceSex);
        // The rule can return null, e.g. defaultRule with both sexes unknown. Both sides then
        // count as 2 copies, so the plain thresholds apply.
        int referenceCopies = reference == null ? 2 : reference.valueForChromosome(chromosome);
        int sampleCopies = sampleSex == null ? referenceCopies : sampleSex.valueForChromosome(chromosome);

        if (referenceCopies == 0) {
            // chrY against a female reference: only a gain can be told apart from noise
            return new Thresholds(Double.NaN, yChrGain, Double.NaN, Double.NaN);
        }
        if (sampleCopies == 0) {
            // no copies are expected, so nothing is called
            return new Thresholds(Double.NaN, Double.NaN, Double.NaN, Double.NaN);
        }
        // log2 of the copy ratio, e.g. 1 sample copy against 2 gives -1, and 2 against 1 gives +1.
        double shift = Math.log((double) sampleCopies / referenceCopies) / Math.log(2.0);
        // A NaN maleBigLoss falls back to bigLoss for single-copy chromosomes.
        double singleCopyBigLoss = Double.isNaN(maleBigLoss) ? bigLoss : maleBigLoss;
        if (sampleCopies == referenceCopies) {
            // Equal copies use the base values unshifted. When both sides have one copy, e.g. male
            // against male on chrX, the single-copy big loss is used.
            return new Thresholds(highGain, gain, loss, sampleCopies == 1 ? singleCopyBigLoss : bigLoss);
        }
        if (sampleCopies < referenceCopies) {
            // a single copy is normal here; losing it is a big loss
            return new Thresholds(highGain + shift, gain + shift, Double.NaN, singleCopyBigLoss + shift);
        }
        // The sample has more copies, e.g. female on chrX against male. Gains take the dedicated
        // thresholds unshifted, while loss and big loss move up by the shift.
        return new Thresholds(sex4to1Gain, sex3to1Gain, loss + shift, bigLoss + shift);
    }

    /**
     * 2 for high gain, 1 for gain, -1 for loss, -2 for big loss, 0 for no change.
     */
    public int callCopyNumber(double value, String chromosome, Sex sampleSex, Sex referenceSex) {
        return readTable(chromosome, sampleSex, referenceSex).call(value);
    }

    /**
     * Calls each segment; segments called 0 are left out.
     */
    public RegionList<Integer> callAll(Iterable<? extends Region<Double>> segments, Sex sampleSex,
            Sex referenceSex, InputField progress) {
        RegionCollection<Integer> calls = SegmentStats.newList();
        for (Region<Double> segment : segments) {
            GenomicRange range = segment.getRange();
            // The chromosome name is taken from each segment's own range, so segments of any
            // chromosome can be mixed in one list.
            int call = callCopyNumber(segment.getValue(), range.getChromosomeName(), sampleSex, referenceSex);
            if (call != 0) {
                calls.add(RegionFactory.createIntegerRegion(range, call));
            }
        }
        // Progress is set only once, after all segments are called.
        progress.setValue(1.0);
        return calls.build();
    }

    /**
     * One row per chromosome of the build, with the columns of ResultLabels.labelNames. Turned
     * off thresholds are written as NaN.
     */
    public List<Map<String, String>> tableFor(BuildSource source, Sex sampleSex, Sex referenceSex) {
        List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        for (String chromosome : source.getNames()) {
            // The values array holds high gain, gain, loss and big loss in that order, the order
            // used to build Thresholds above.
            double[] values = readTable(chromosome, sampleSex, referenceSex).values;
            Map<String, String> row = new LinkedHashMap<String, String>();
            row.put(ResultLabels.chromosomeLabel, chromosome);
            row.put(ResultLabels.highGainLabel, Double.toString(values[0]));
            row.put(ResultLabels.normalLabel, Double.toString(values[1]));
            row.put(ResultLabels.tertiaryLabel, Double.toString(values[2]));
            row.put(ResultLabels.bigLossLabel, Double.toString(values[3]));
            rows.add(row);
        }
        return rows;
    }

    /**
     * Doubles are compared as bits, so NaN thresholds in the same places are equal.
     */
    @Override
    public boolean equals(Object other) {
        if (!(other instanceof LogRatioCaller)) {
            return false;
        }
        LogRatioCaller o = (LogRatioCaller) other;
        // The rule is compared by identity, so two callers with separate rule objects that behave
        // alike are still unequal.
        return Double.compare(highGain, o.highGain) == 0
                && Double.compare(gain, o.gain) == 0
                && Double.compare(loss, o.loss) == 0
                && Double.compare(bigLoss, o.bigLoss) == 0
                && Double.compare(maleBigLoss, o.maleBigLoss) == 0
                && Double.compare(sex3to1Gain, o.sex3to1Gain) == 0
                && Double.compare(sex4to1Gain, o.sex4to1Gain) == 0
                && Double.compare(yChrGain, o.yChrGain) == 0
                && rule == o.rule;
    }

    @Override
    public int hashCode() {
        int hash = Double.hashCode(highGain);
        hash = 31 * hash + Double.hashCode(gain);
        hash = 31 * hash + Double.hashCode(loss);
        hash = 31 * hash + Double.hashCode(bigLoss);
        hash = 31 * hash + Double.hashCode(maleBigLoss);
        hash = 31 * hash + Double.hashCode(sex3to1Gain);
        hash = 31 * hash + Double.hashCode(sex4to1Gain);
        hash = 31 * hash + Double.hashCode(yChrGain);
        // The rule's identity hash matches the identity comparison in equals.
        return 31 * hash + rule.hashCode();
    }
}
