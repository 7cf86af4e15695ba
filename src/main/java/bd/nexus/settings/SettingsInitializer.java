/*
 * Loads each of the current provider's three settings registries in turn and joins the text each
 * load returns into one message, shown once at the end.
 */
package bd.nexus.settings;

import app.nexus.NexusSettingsProvider;
import app.nexus.ProviderRegistry;
import app.ui.ApplicationUi;
import bratetix.settings.SettingsRegistry;

/**
 * Reads the user's saved settings into the current provider's registries when the program
 * starts.
 */
public class SettingsInitializer {

    /**
     * Private, so the class is used only through its static method.
     */
    private SettingsInitializer() {
    }

    /**
     * Loads the saved processing, mutation and expression-result settings. When a saved setting
     * differs from what this version defines, the registries report it and the report is shown.
     */
    public static void initialize() {
        NexusSettingsProvider provider = ProviderRegistry.getProvider();
        SettingsRegistry<?>[] registries = {
                provider.getSettingsRegistry(), provider.getMutationSettings(), provider.getExpResultsProvider()
        };
        StringBuilder changes = new StringBuilder();
        for (SettingsRegistry<?> registry : registries) {
            // A null registry is skipped and the others still load.
            if (registry != null) {
                // The reports are joined with no separator, so any line breaks have to come from
                // the reports themselves.
                changes.append(registry.load());
            }
        }
        // No message appears when no load returns any text.
        if (changes.length() > 0) {
            // The reports are wrapped in one html element, which Swing components render as HTML.
            ApplicationUi.getInstance().showMessage("<html>" + changes + "</html>");
        }
    }
}
