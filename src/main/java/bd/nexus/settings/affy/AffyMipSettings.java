/*
 * Defines the settings for the Affymetrix MIP import: the constructor builds three pipeline steps
 * (combining replicates within an array, systematic correction and probe recentering), then sets
 * defaults for the call-rate and RSD filters, the gain/loss thresholds and the homozygous
 * frequency threshold. The static parse methods read a tab-delimited header and turn each
 * "_CopyNumber" column into one sample spec. Later, createProbeLoader passes the two filter values
 * to MipRawProbeLoader. analysisTask keeps the parent's analysis step but switches its call policy
 * to the sex-max rule.
 */
package bd.nexus.settings.affy;

import app.io.TabDelimitedReader;
import app.bratetix.FileSpec;
import bratetix.settings.SettingsStep;
import nexus.data.BuildSource;
import nexus.io.probeloader.ProbeLoader;
import nexus.io.probeloader.MipRawProbeLoader;
import app.nexus.process.LogRatioCaller;
import app.nexus.process.Stage;
import bd.nexus.settings.AnalysisPipelines;
import bd.nexus.settings.BaseAnalysisSettings;
import bd.nexus.settings.CopyNumberSettingsBase;
import app.util.TextUtil;

import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AffyMipSettings extends BaseAnalysisSettings {

    public static final String MIP_NAME = "Affymetrix MIP";

    public static final String CALL_RATE_KEY = "Call rate greater than";
    public static final String RSD_KEY = "Relative standard deviation less than";

    public AffyMipSettings() {
        super(MIP_NAME,
                new SettingsStep[] { AnalysisPipelines.combineReplicates("Combine Replicates Within Array"),
                                     AnalysisPipelines.systematicCorrection(MIP_NAME), AnalysisPipelines.recenterProbes() },
                   5e-7, true);
        // createProbeLoader reads both defaults back with getDouble and passes them to
        // MipRawProbeLoader in this order: call rate first, then RSD.
        properties.addProperty(CALL_RATE_KEY, 90.0);
        properties.addProperty(RSD_KEY, 0.3);
        applyGainLossThresholds(1.20, 0.30, -0.30, -1.20);
        // Only operations under the "Analysis" option that already have a non-null Homozygous
        // Frequency Threshold are changed, and they are set to 0.85.
        HomozygousFrequencyDefaults.applyHomozygousThreshold(
            getOption("Analysis"));
    }

    public static List<FileSpec> parseFile(File file) {
        TabDelimitedReader loader = new TabDelimitedReader(file);
        return collectCopyNumberSamples(loader, file.getPath(), MIP_NAME);
    }

    /**
     * fileBuild is passed on as the spec type, whereas parseFile always uses MIP_NAME.
     */
    public static List<FileSpec> parseReader(InputStreamReader reader, String name, long size, String fileBuild) {
        TabDelimitedReader loader = new TabDelimitedReader(reader, name, size);
        return collectCopyNumberSamples(loader, name, fileBuild);
    }

    /**
     * Produces one FileSpec per chip column, and every spec points at the same file; a header with
     * no "_CopyNumber" column gives an empty list.
     */
    public static List<FileSpec> collectCopyNumberSamples(TabDelimitedReader loader, String file, String type) {
        Set<String> headers = loader.getHeaders();
        System.out.println(TextUtil.joinObjects(headers, ", "));
        List<FileSpec> samples = new ArrayList<FileSpec>();
        ArrayList<String> chipnames = new ArrayList<String>();
        // each sample contributes a "<chip>_CopyNumber" column
        for (String header : headers) {
            if (header.endsWith("_CopyNumber")) {
                // The chip name is the text before the first "_CopyNumber", so "ChipA_CopyNumber"
                // gives "ChipA".
                chipnames.add(header.substring(0, header.indexOf("_CopyNumber")));
            }
        }
        loader.reset();
        // Sorting makes the sample order independent of the iteration order of the header set.
        Collections.sort(chipnames);
        for (String chipname : chipnames) {
            Map<String, String> fields = new HashMap<String, String>();
            fields.put("File", file);
            // Only the "File" field is filled in; the other three maps are passed in empty.
            samples.add(new FileSpec(chipname, new HashMap<String, String>(), type, new HashMap<String, String>(),
                                     fields, new HashMap<String, String>()));
        }
        return samples;
    }

    @Override
    protected ProbeLoader createProbeLoader(BuildSource source) {
        return new MipRawProbeLoader(properties.getDouble(CALL_RATE_KEY),
                                   properties.getDouble(RSD_KEY));
    }

    @Override
    protected SettingsStep<Stage> analysisTask() {
        SettingsStep<Stage> step = super.analysisTask();
        ((CopyNumberSettingsBase) step.getSettings()).setPolicy(LogRatioCaller.sexMaxRule);
        return step;
    }

}
