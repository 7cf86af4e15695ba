/*
 * Static factories for settings steps, each step wrapping a named group of OperationSettings
 * options. Background correction offers No Correction and Local, and Subgrid only in the NE
 * edition. Each flagged-spot step holds one option named like the step and built from
 * defaultSelection. One uses FlagsSettings and yields SpotFilter operations; the other uses
 * FlagListSettings and yields ControlFilter operations.
 */
package bratetix.settings;

import app.framework.ProductInfo;
import bd.bratetix.operations.ControlFilter;
import bd.bratetix.operations.Corrector;
import bd.bratetix.operations.SpotFilter;

import java.util.ArrayList;

public class SettingsCatalog {

    public static final String backgroundCorrection = "Background Correction";
    public static final String normalization = "Normalization";
    public static final String removeFlaggedSpots = "Remove Flagged Spots";

    public static SettingsStep<Corrector> backgroundCorrectionOptions() {
        String subgridType = "Subgrid";
        String localOption = "Local";
        String noCorrection = "No Correction";
        ArrayList<OperationSettings> group = new ArrayList<>();
        group.add(new NoCorrectionSetting(noCorrection));
        group.add(new LocalCorrectionSetting(localOption));
        // The subgrid option is only offered in the "NE" edition
        if ("NE".equals(ProductInfo.getEdition())) {
            group.add(new SubgridCorrectionSetting(subgridType));
        }
        // SettingsStep takes its options as an array, so the list is copied into one.
        return new SettingsStep<>(
            backgroundCorrection, group.toArray(new OperationSettings[0]));
    }

    public static SettingsStep<SpotFilter> removeFlaggedSpotsSetting(String defaultSelection) {
        ArrayList<OperationSettings> options = new ArrayList<OperationSettings>();
        options.add(new FlagsSettings(removeFlaggedSpots, defaultSelection));
        return new SettingsStep<SpotFilter>(removeFlaggedSpots,
            options.toArray(new OperationSettings[0]));
    }

    public static SettingsStep<ControlFilter> removeFlaggedSpotsOperations(String defaultSelection) {
        ArrayList<OperationSettings> options = new ArrayList<>();
        options.add(new FlagListSettings(removeFlaggedSpots, defaultSelection));
        return new SettingsStep<>(removeFlaggedSpots,
            options.toArray(new OperationSettings[0]));
    }
}
