/*
 * Maps an array type name to the loader step panel that collects its input. Names are tested in a
 * fixed order and the first match wins, so a name containing "(matched)" is caught before the VCF,
 * custom, ASCAT and later checks, and any unmatched name falls back to a plain file-selection
 * panel. Most panels are anonymous subclasses whose setControlsEnabled ignores its argument and
 * asks the dialog to update its Done button. The three BAM panels are created as they are.
 */
package bd.nexus.ui.loader;

import nexus.settings.mutation.CustomMutationSetting;
import nexus.data.Project;
import nexus.settings.mutation.AffyMipMutationTrack;
import nexus.settings.mutation.BAlleleFrequencyVcfSetting;
import nexus.settings.mutation.MutationProcessing;
import nexus.settings.mutation.OncoScanSettings;
import nexus.settings.mutation.SomaticMutationSetting;
import nexus.settings.mutation.VcfMutationTrack;
import bd.nexus.settings.GenericAscatSettings;
import bd.nexus.settings.affy.OschpTuScanSettings;
import bd.nexus.settings.custom.CustomDataTypes;

import java.util.List;

public class LoaderPanelFactory {
    /**
     * arrayTypeName must not be null: the exact-name checks pass a null through, but the
     * "(matched)" test calls contains on it.
     */
    public static LoaderStepPanel create(final SampleDataDialog dialog, final String arrayTypeName,
                                         Project project) {
        final String typeName = arrayTypeName;
        if ("ImaGene".equals(typeName)) {
            return new ProbeTypePanel(project) {
                // The enabled flag is ignored; each state change only makes the dialog recompute
                // its Done button.
                protected void setControlsEnabled(boolean enabled) {
                    dialog.updateDoneButton();
                }
            };
        } else if ("Agilent SNP FE".equals(typeName)) {
            return new ReferenceDialogPanel(dialog, typeName, project) {
                protected void setControlsEnabled(boolean enabled) {
                    dialog.updateDoneButton();
                }
            };
        } else if ("Nimblegen SNP Normalized".equals(typeName)) {
            return new NimblegenSnpPanel(dialog, typeName, project) {
                protected void setControlsEnabled(boolean enabled) {
                    dialog.updateDoneButton();
                }
            };
        } else if ("NimbleGen PAIR PM Only".equals(typeName)) {
            return new ControlSetupDialog(dialog, typeName, project) {
                void setControlsEnabled(boolean enabled) {
                    dialog.updateDoneButton();
                }
            };
        } else if (AffyMipMutationTrack.displayName.equals(typeName)
                || OncoScanSettings.FORMAT_NAME.equals(typeName)) {
            // This type and the VCF and somatic types further down share the score-file panel but
            // are tested in separate branches, so their relative order against the "(matched)" and
            // custom checks matters.
            return new ScoreFileLoaderPanel(dialog, typeName, project) {
                void setControlsEnabled(boolean enabled) {
                    dialog.updateDoneButton();
                }
            };
        } else if (typeName.contains("(matched)")) {
            return new FilePairStepPanel(dialog, typeName, project) {
                void setControlsEnabled(boolean enabled) {
                    dialog.updateDoneButton();
                }
            };
        } else if (VcfMutationTrack.DEFAULT_NAME.equals(typeName)
                || BAlleleFrequencyVcfSetting.DISPLAY_NAME.equals(typeName)) {
            return new ScoreFileLoaderPanel(dialog, typeName, project) {
                void setControlsEnabled(boolean enabled) {
                    dialog.updateDoneButton();
                }
            };
        } else if (isCustomSettingsType(typeName)) {
            return new TextFileLoaderPanel(dialog, typeName, project) {
                @Override
                void setControlsEnabled(boolean enabled) {
                    dialog.updateDoneButton();
                }
            };
        } else if ("Illumina ASCAT".equals(typeName)
                || "Affymetrix CEL ASCAT".equals(typeName)
                || "Affymetrix MIP ASCAT".equals(typeName)
                || GenericAscatSettings.GENERIC_NAME.equals(typeName)) {
            return new AscatPlatformLoader(dialog, typeName, project) {
                void setControlsEnabled(boolean enabled) {
                    dialog.updateDoneButton();
                }
            };
        } else if (OschpTuScanSettings.oschpTuScanName.equals(typeName)
                || "Affymetrix OSCHP-SNP-FASST2".equals(typeName)) {
            return new LoaderOptionsPanel(dialog, typeName, project) {
                void setControlsEnabled(boolean enabled) {
                    dialog.updateDoneButton();
                }
            };
        } else if (SomaticMutationSetting.DISPLAY_NAME.equals(typeName)) {
            return new ScoreFileLoaderPanel(dialog, typeName, project) {
                void setControlsEnabled(boolean enabled) {
                    dialog.updateDoneButton();
                }
            };
        } else if ("BAM (pooled reference)".equals(typeName)) {
            // The BAM panels are returned without a setControlsEnabled override, so they are not
            // wired to the dialog's Done button here.
            return new PooledReferencePanel(dialog, typeName, project);
        } else if ("BAM (multiscale reference)".equals(typeName)) {
            return new MultiscaleSamplePanel(dialog, typeName, project);
        } else if ("BAM (self-reference)".equals(typeName) || "PG-Find BAM (self-reference)".equals(typeName)) {
            return new BamSamplePanel(dialog, typeName, project);
        } else {
            // Fallback for every remaining name, including unknown or empty ones.
            return new FileSelectionPanel(dialog, typeName, project) {
                protected void setControlsEnabled(boolean enabled) {
                    dialog.updateDoneButton();
                }
            };
        }
    }

    /**
     * Linear search with an exact, case-sensitive match on getTypeName; loadSeqVarDataTypes is
     * called on every invocation, and an empty list gives false.
     */
    private static boolean isCustomSettingsType(String typeName) {
        List<CustomMutationSetting> settings = CustomDataTypes.loadSeqVarDataTypes();
        for (CustomMutationSetting setting : settings) {
            if (setting.getTypeName().equals(typeName)) {
                return true;
            }
        }
        return false;
    }
}
