/*
 * Imports OSCHP TuScan results. The static helpers export HDF datasets for one column into text
 * files in a temp folder, with names built from a base name plus ".txt", and copy QC key/value
 * rows onto a sample. The settings hold a ratio-column choice and an integer high-copy gain
 * threshold, and createProcess hands both to an OschpProcessor along with the robust-variance
 * transform. When the processor runs, it reads the exported segment and LOH files back by those
 * base names, derives integer copy-number calls from TotalCN, and saves calls, segments, tooltips
 * and zygosity on the sample. It then loads probe and SNP values and may set a quality score.
 * Because of this, the export helpers must run before the processor.
 */
package bd.nexus.settings.affy;

import genome.valregs.GenomicRange;
import genome.valregs.RegionFactory;
import genome.valregs.RegionMap;
import genome.io.RegionMapper;
import genome.model.RegionCollection;
import genome.model.SegmentStats;
import genome.model.Sex;
import app.framework.ProductInfo;
import app.io.TabDelimitedReader;
import bratetix.settings.SettingsStep;
import nexus.data.BuildSource;
import nexus.data.Sample;
import nexus.data.SampleQcMetrics;
import nexus.io.probeloader.SnpSegmentLoader;
import bd.nexus.operations.ValueTransform;
import app.nexus.process.ResultSeries;
import app.nexus.process.AnalysisProcess;
import app.nexus.process.AbstractProcessStep;
import bd.nexus.settings.AnalysisPipelines;
import bd.nexus.settings.HdfColumnReader;
import bd.nexus.settings.ImportSettingsBase;
import app.ui.InputField;
import app.util.AppException;
import app.util.TextUtil;

import java.io.File;
import java.io.IOException;
import java.util.Map;

public class OschpTuScanSettings extends ImportSettingsBase {

    public static String COPY_NUMBER_NAME = "Affymetrix OSCHP-Copy Number";

    public static String oschpTuScanName = "Affymetrix OSCHP-TuScan";

    public static final String RATIO_COLUMN = "Ratio Column";
    public static String tuScanLabel = "TuScan";
    public static final String LOG2_RATIO = "Log2Ratio";
    public static final String WEIGHTED_LOG2_RATIO = "WeightedLog2Ratio";
    private static final String HIGH_COPY_GAIN_KEY = "High copy gain threshold";

    /**
     * Each name here must match what a Sample later looks up with getTxtFile, for example
     * "raw-oschp-LOH" becomes "raw-oschp-LOH.txt".
     */
    private static File sampleFile(File temp, String base) {
        return new File(temp, base + ".txt");
    }

    /**
     * Exports five datasets; their return values are ignored here.
     */
    private static void storeSegmentFiles(HdfColumnReader reader, String column, File temp) {
        reader.exportDataset(column, "/Segments/TuscanCN", sampleFile(temp, "raw-oschp-AscatCN"));
        reader.exportDataset(column, "/Segments/LOH", sampleFile(temp, "raw-oschp-LOH"));
        reader.exportDataset(column, "/ProbeSets/CopyNumber", sampleFile(temp, "raw"));
        reader.exportDataset(column, "/ProbeSets/AllelicData", sampleFile(temp, "raw_snps"));
        reader.exportDataset(column, "/Dset_IO_HDF5_Gdh/_&keyvals", sampleFile(temp, "raw-oschp-keyvals"));
    }

    private static boolean storeMutationFile(HdfColumnReader reader, String column, File temp) {
        return reader.exportDataset(column, "/SomaticMutation/SomCall", sampleFile(temp, "raw-oschp-mutation"));
    }

    /**
     * With isSegment set, the method returns true whatever the five exports report; otherwise it
     * returns the result of the single mutation export.
     */
    public static boolean storeFiles(String column, File temp, boolean isSegment) {
        HdfColumnReader reader = new HdfColumnReader();
        if (isSegment) {
            storeSegmentFiles(reader, column, temp);
            return true;
        }
        return storeMutationFile(reader, column, temp);
    }

    /**
     * Writes the copy-number and allelic datasets under the "matched_" names, keeping them apart
     * from the sample's own "raw" files.
     */
    public static void storeMatchedFiles(String column, File temp) {
        HdfColumnReader reader = new HdfColumnReader();
        reader.exportDataset(column, "/ProbeSets/CopyNumber", sampleFile(temp, "matched_raw"));
        reader.exportDataset(column, "/ProbeSets/AllelicData", sampleFile(temp, "matched_raw_snps"));
    }

    /**
     * Reads the keyvals file written by storeSegmentFiles; keys that findLabel does not recognise
     * are skipped, and recognised ones are stored as chip summary values.
     */
    public static void applyKeyValues(Sample sample) {
        File keyvals = sample.getTxtFile("raw-oschp-keyvals");
        TabDelimitedReader loader = new TabDelimitedReader(keyvals);
        for (Map fields : loader) {
            String label = SampleQcMetrics.findLabel((String) fields.get("key"));
            if (label != null) {
                sample.getQcMetrics().setChipSummaryValue(label, (String) fields.get("val"));
            }
        }
        loader.reset();
    }

    public OschpTuScanSettings() {
        super(oschpTuScanName, new SettingsStep[] { AnalysisPipelines.robustVarianceQc() });
        properties.addChoiceProperty(RATIO_COLUMN, new String[] { LOG2_RATIO, WEIGHTED_LOG2_RATIO }, LOG2_RATIO);
        // The default is stored as an Integer, which createProcess relies on when it casts with
        // (Integer).
        properties.addProperty(HIGH_COPY_GAIN_KEY, 4);
    }

    @Override
    public AnalysisProcess createProcess(BuildSource source) {
        OschpProcessor process = new OschpProcessor();
        process.setRatioColumn(getValue(RATIO_COLUMN).toString());
        process.setHighCopyThreshold((Integer) getValue(HIGH_COPY_GAIN_KEY));
        process.setRobustVariance((ValueTransform) getOption("Robust Variance Sample QC Calculation").createOperation());
        return process;
    }

    /**
     * This is a non-static inner class, so each processor is tied to the settings instance that
     * created it.
     */
    public class OschpProcessor extends AbstractProcessStep {

        private String ratioColumn;
        private int highCopyThreshold;
        private ValueTransform robustVariance;

        public void setRatioColumn(String ratioColumn) {
            this.ratioColumn = ratioColumn;
        }

        public void setHighCopyThreshold(int highCopyThreshold) {
            this.highCopyThreshold = highCopyThreshold;
        }

        public void setRobustVariance(ValueTransform robustVariance) {
            this.robustVariance = robustVariance;
        }

        /**
         * For example, a totalCn of 3.0 with an aberration value of 45 gives "TotalCN = 3.0,%
         * Aberr. Cells = 45"; the second part is omitted when that QC value is null.
         */
        private String describeTotalCn(double totalCn, Sample sample) {
            String tooltip = "TotalCN = " + Double.toString(totalCn);
            Object aberrations = sample.getQcMetrics().getChipSummaryValueByKey("OS-% Aberr. Cells");
            if (aberrations != null) {
                tooltip += ",% Aberr. Cells = " + aberrations.toString();
            }
            return tooltip;
        }

        private void processSegments(Sample sample, InputField progress) throws IOException {

            boolean sexIsMale = (sample.getSex() == Sex.Male);
            boolean sexIsFemale = (sample.getSex() == Sex.Female);

            // Calls are only stored for non-zero states, but every segment row adds one log-ratio
            // region and one tooltip region.
            RegionCollection calls = SegmentStats.newListWithCapacity(10000);
            RegionCollection segments = SegmentStats.newList();
            RegionCollection tooltips = SegmentStats.newList();

            // The column labels are passed explicitly, in this order, to the reader of the AscatCN
            // export.
            String[] labels = "Chromosome/StartPosition/StopPosition/TotalCN/MedianLog2Ratio".split("/");
            TabDelimitedReader loader = new TabDelimitedReader(sample.getTxtFile("raw-oschp-AscatCN"),
                                                                        labels);

            int chrX = GenomicRange.indexOfChromosome("chrX");
            int chrY = GenomicRange.indexOfChromosome("chrY");

            for (Map regionData : loader) {
                int chromosome = TextUtil.toInt((String) regionData.get("Chromosome"));
                // Chromosome numbers below 24 drop by one and the rest drop by two, so chromosome
                // 1 becomes index 0 and 25 becomes index 23; these indexes are compared with chrX
                // and chrY.
                int chromosomeIndex = chromosome < 24 ? chromosome - 1 : chromosome - 2;
                long start = TextUtil.toLong((String) regionData.get("StartPosition"));
                long stop = TextUtil.toLong((String) regionData.get("StopPosition"));
                double totalCn = TextUtil.toDouble((String) regionData.get("TotalCN"));
                double log2Ratio = TextUtil.toDouble((String) regionData.get("MedianLog2Ratio"));
                int call = 0;
                // male X and Y have a single normal copy, so the thresholds shift down by one
                if (sexIsMale && (chromosomeIndex == chrX || chromosomeIndex == chrY)) {
                    // With the default threshold of 4 on male X or Y: a totalCn of 3 gives 2, 1.5
                    // gives 1, 0.5 gives -2, and exactly 1 gives no call.
                    if (totalCn >= highCopyThreshold - 1) {
                        call = 2;
                    } else if (totalCn > 1) {
                        call = 1;
                    } else if (totalCn < 1) {
                        call = -2;
                    }
                } else if (chromosomeIndex != chrY || !sexIsFemale) {
                    // With a threshold of 4: 4 gives 2, 3 gives 1, 0.5 gives -2, 1.5 gives -1, and
                    // exactly 2 gives no call.
                    if (totalCn >= highCopyThreshold) {
                        call = 2;
                    } else if (totalCn > 2) {
                        call = 1;
                    } else if (totalCn < 1) {
                        call = -2;
                    } else if (totalCn < 2) {
                        call = -1;
                    }
                }
                if (call != 0) {
                    calls.add(RegionFactory.createIntegerRegion(chromosomeIndex, start, stop, call));
                }
                segments.add(RegionFactory.createDoubleRegion(chromosomeIndex, start, stop, log2Ratio));
                tooltips.add(RegionFactory.createRegion(chromosomeIndex, start, stop, describeTotalCn(totalCn, sample)));
            }
            loader.reset();

            // These record names ("calls", "segments", "segments-tooltip") are how the saved
            // results are stored on the sample.
            sample.saveRecords("calls", calls.build(), RegionMapper.INTEGER_VALUE_TYPE);
            sample.writeDoubles(new RegionMap<Double>(segments.build()), "segments");
            sample.saveRecords("segments-tooltip", tooltips.build(), RegionMapper.STRING_VALUE_TYPE);

            RegionCollection zygosity = SegmentStats.newListWithCapacity(10000);

            String[] labels2 = "Chromosome/StartPosition/StopPosition/LOH".split("/");
            loader = new TabDelimitedReader(sample.getTxtFile("raw-oschp-LOH"), labels2);

            for (Map regionData : loader) {
                int chromosome = TextUtil.toInt((String) regionData.get("Chromosome"));
                int chromosomeIndex = chromosome < 24 ? chromosome - 1 : chromosome - 2;
                long start = TextUtil.toLong((String) regionData.get("StartPosition"));
                long stop = TextUtil.toLong((String) regionData.get("StopPosition"));
                // The LOH column value is used as the zygosity state itself, and rows with zero
                // are dropped.
                int call = TextUtil.toInt((String) regionData.get("LOH"));
                if (call != 0) {
                    zygosity.add(RegionFactory.createIntegerRegion(chromosomeIndex, start, stop, call));
                }
            }
            loader.reset();

            sample.saveRecords("zygosity", zygosity.build(), RegionMapper.INTEGER_VALUE_TYPE);

            // Series 0 supplies the probe values as first and the SNP values as second; series 1
            // is optional and only its second part, the allele peaks, is written.
            ResultSeries series = new SnpSegmentLoader(ratioColumn).load(sample, progress);

            sample.writeDoubles(new RegionMap<Double>(series.get(0).first), "probes");
            sample.writeDoubles(new RegionMap<Double>(series.get(0).second), "snps");

            if (series.get(1) != null) {
                sample.writeDoubles(new RegionMap<Double>(series.get(1).second), "snps_allele_peaks");
            }

            // For product code "NM" the quality step is skipped and no quality is set; otherwise
            // the robust variance of the probe values becomes the sample quality.
            if (!"NM".equals(ProductInfo.getProductCodeStatic())) {

                double quality = robustVariance.apply(series.get(0).first);
                sample.getQcMetrics().setQuality(quality);
            }
        }

        @Override
        public void run(Sample sample, InputField progress) {
            try {
                processSegments(sample, progress);
                return;
            } catch (IOException io) {
                // run has no throws clause, so IOException is wrapped in the unchecked
                // AppException.
                throw new AppException(io);
            }
        }
    }

}
