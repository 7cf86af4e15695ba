package bd.nexus.rhs;

import app.nexus.AbstractResultsModel;
import bd.nexus.settings.IntSettings;
import bd.nexus.settings.ProcessSettings;
import bd.nexus.settings.expresults.ExpResultsProvider;
import bd.nexus.settings.expresults.ExpressionResultsSettings;
import nexus.settings.mutation.MutationSettings;
import nexus.settings.mutation.MutationSettingsBase;
import app.nexus.ui.ColumnVisibility;
import nexus.ui.options.DefaultDisplaySettings;
import bd.nexus.ui.options.DisplayOptions;
import nexus.ui.options.FactorListSettings;

/**
 * Provides RHS-specific settings, data-provider hooks, and display policies to the shared result model.
 */
public class RhsResultsModel extends AbstractResultsModel
{
    /**
     * Never reassigned after construction. It must not be null, since createSettings calls indexOf
     * on it.
     */
    private String argumentText;

    /**
     * Stores startup argument content that affects RHS models.
     *
     * @param argumentText text returned by the framework launch
     */
    public RhsResultsModel(String argumentText)
    {
        this.argumentText = argumentText;
    }

    /**
     * Creates the settings, with validation disabled when the startup text asks for it.
     *
     * @return settings used by RHS operations
     */
    @Override
    public IntSettings createSettings()
    {
        // Only the first occurrence of the marker is used.
        int disablePos = argumentText.indexOf("disable_validation:");
        boolean disable = false;
        if(disablePos >= 0)
        {
            // The flag's value is the rest of the text after the marker.
            String disableStr = argumentText.substring(disablePos + "disable_validation:".length());
            // parseBoolean is true only when the whole remainder equals "true", ignoring case. So
            // "disable_validation:true" gives true, but "disable_validation:true x" gives false. A
            // missing marker also leaves the flag false.
            disable = Boolean.parseBoolean(disableStr);
        }

        return new DisableValidationSettings(disable);
    }

    /**
     * Provides a mutation settings container whose save clears its settings.
     *
     * @return mutation settings for this session
     */
    @Override
    public MutationSettings createMutationSettings()
    {
        return new MutationSettingsBase()
        {
            @Override
            public void save()
            {
                // Saving leaves this container with no settings instead of storing them.
                clearTypes();
            }
        };
    }

    /**
     * Provides an expression-result settings container whose save clears its settings.
     *
     * @return expression-result settings for this session
     */
    @Override
    public ExpResultsProvider createExpResultsSettings()
    {
        return new ExpressionResultsSettings()
        {
            @Override
            public void save()
            {
                // As with mutation settings, saving leaves this container empty.
                clearTypes();
            }
        };
    }

    /**
     * Looks up the settings registered under the given name.
     *
     * @param settingName settings name
     * @return the matching settings
     */
    @Override
    public ProcessSettings lookupIntSettings(String settingName)
    {
        // Names resolve through the static lookup on DisableValidationSettings.
        return DisableValidationSettings.lookupSetting(settingName);
    }

    /**
     * Replaces the factors with the default RHS sample annotation factors.
     *
     * @param factorSettings mutable settings for currently selected factors
     */
    @Override
    protected void applyOptions(FactorListSettings factorSettings)
    {
        // Existing factors are dropped first, so the result is exactly these nine, in this order,
        // each with an empty value.
        factorSettings.clearFactors();

        String[] factorNames = new String[]{
                "Subject ID",
                "Cycle ID",
                "Embryo ID",
                "First Name",
                "Last Name",
                "DOB",
                "Karyotype",
                "Referring Doctor",
                "NGS run date"
        };

        for(String factor : factorNames)
        {
            factorSettings.addFactor(factor, "");
        }
    }

    /**
     * Provides the default display settings.
     *
     * @return default display settings container
     */
    @Override
    protected DisplayOptions createColorOptions()
    {
        return new DefaultDisplaySettings();
    }

    /**
     * Provides the column visibility rules.
     *
     * @return visibility policy for RHS data
     */
    @Override
    protected ColumnVisibility.VisibilityPolicy createTemplateBuilder()
    {
        return new ColumnVisibility.SpecialVisibilityRules();
    }
}
