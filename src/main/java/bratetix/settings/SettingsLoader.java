/*
 * Loads one named setting from the provider's registry. saveSettings writes that registry together
 * with the mutation settings, and needs loadType called first, since settings starts null.
 */
package bratetix.settings;

import app.nexus.ProviderRegistry;

public class SettingsLoader
  { private SettingsRegistry settings;

    public Setting loadType(String type)
      { settings = ProviderRegistry.getProvider().getSettingsRegistry();
        settings.load();

        return settings.loadNamed(type);
      }

    public void saveSettings()
      { SettingsRegistry to = ProviderRegistry.getProvider().getMutationSettings();
        to.load();
        SettingsIO.savePair(settings, to, settings.getFile());
      }
  }
