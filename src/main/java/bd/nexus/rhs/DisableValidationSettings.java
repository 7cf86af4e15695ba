package bd.nexus.rhs;

import app.nexus.SettingsRegistry;
import nexus.settings.bam.BamSelfReferenceSettings;

/**
 * Registers RHS-specific settings that control whether certain validation steps are disabled.
 *
 */
public class DisableValidationSettings extends SettingsRegistry
{
    private boolean disableValidation;

    /**
     * Creates settings with the current disable-validation flag.
     *
     * @param disableValidation whether validation should be disabled
     */
    DisableValidationSettings(boolean disableValidation)
    {
        // Must be set before save runs, because save builds its one setting from this field.
        this.disableValidation = disableValidation;
        // Saving here fills the registry at construction, so a new instance already holds its
        // setting.
        this.save();
    }

    /**
     * Rebuilds the RHS settings registry from the current validation options.
     */
    @Override
    public void save()
    {
        // Clearing first keeps repeated saves from stacking duplicate settings.
        clearSettings();

        addSetting(new BamSelfReferenceSettings(disableValidation));
    }

    /**
     * Returns the title shown in settings UI.
     *
     * @return user-facing settings title
     */
    @Override
    public String getTitle()
    {
        return "PG-Find BAM (self-reference)";
    }

}
