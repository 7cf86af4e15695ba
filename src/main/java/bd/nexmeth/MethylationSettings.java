/*
 * Settings registry that rebuilds its entries on each save by clearing them, adding defaults and
 * then registering an IlluminaSettings instance; the constructor runs this once.
 */
package bd.nexmeth;

import app.nexus.SettingsRegistry;
import bd.nexus.settings.illumina.IlluminaSettings;

public class MethylationSettings extends SettingsRegistry
{


    public MethylationSettings(){ save(); }


    @Override
    public void save() {
        clearSettings();
        addDefaults();
        register(new IlluminaSettings());
    }


}
