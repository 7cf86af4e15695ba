/*
 * Fills AbstractResultsModel's three creation hooks with concrete classes: DefaultSettingsRegistry
 * for processing settings, MutationSettingsCatalog for sequence variation and
 * ExpressionResultsSettings for expression results.
 */
package app.nexus;

import bd.nexus.settings.DefaultSettingsRegistry;
import bd.nexus.settings.IntSettings;
import bd.nexus.settings.expresults.ExpResultsProvider;
import bd.nexus.settings.expresults.ExpressionResultsSettings;
import nexus.settings.mutation.MutationSettings;
import nexus.settings.mutation.MutationSettingsCatalog;

/**
 * The settings provider of the copy-number product: every data type the license allows, the
 * sequence variation and expression results settings, and the shared copy-number defaults.
 */
public class NexusSettingsFactory extends AbstractResultsModel {

    @Override
    public IntSettings createSettings() {
        // A new registry on every call; nothing here caches it, so repeated calls give separate
        // instances.
        return new DefaultSettingsRegistry();
    }

    @Override
    public MutationSettings createMutationSettings() {
        return new MutationSettingsCatalog();
    }

    @Override
    public ExpResultsProvider createExpResultsSettings() {
        return new ExpressionResultsSettings();
    }
}
