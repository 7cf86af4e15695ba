/*
 * Holds the data types offered to the user, chosen by license state. The constructor registers
 * them, and the inherited load and loadNamed resolve a saved name to a type. save and
 * createSettingsFileIfMissing write the whole set to the store's file. The name "Affymetrix"
 * resolves to "Affymetrix CHP" through both the alias table and resolveAlias.
 */
package app.norvitia.settings;

import app.framework.license.LicenseManager2;
import bratetix.settings.SettingsIO;
import bratetix.settings.SettingsStore;
import bd.norvitia.settings.custom.CustomDataTypes;
import bd.norvitia.settings.fe.AgilentFeDualChannelSettings;
import bd.norvitia.settings.fe.AgilentFeSingleChannelSettings;
import bd.norvitia.settings.gp.GenePixDualChannelSettings;
import bd.norvitia.settings.gp.GenePixSingleChannelSettings;
import bd.norvitia.settings.imagene.ImaGeneMultiChannelSettings;
import bd.norvitia.settings.imagene.ImaGeneSingleChannelSettings;
import bd.norvitia.settings.imagene.ImaGeneSingleFileSettings;
import app.util.AppException;

import java.io.File;

public class DataTypeRegistry extends SettingsStore<DataType> {
    public DataTypeRegistry() {
        this.addAlias("Affymetrix", "Affymetrix CHP");
        
        registerTypes();
    }

    public void registerTypes() {
        // Clearing first lets this method run again without registering the same types twice.
        clearTypes();
        // If isIgOnly is true, only the three ImaGene types below are registered. If it is false
        // and isAnyEnabled is true, both blocks run. If both are false, the registry stays empty.
        if(!LicenseManager2.isIgOnly() && LicenseManager2.isAnyEnabled()) {
            // Custom types from CustomDataTypes are registered ahead of the built-in ones.
            for(DataType dataType :  CustomDataTypes.loadDataTypes()) {
                this.register(dataType);
            }
            register(new GenePixDualChannelSettings());
            register(new GenePixSingleChannelSettings());
            register(new AgilentFeDualChannelSettings());
            register(new AgilentFeSingleChannelSettings());
            register(new AffymetrixCelSettings());
            register(new AffymetrixChpSettings());
            register(new NimblegenSettings());
            register(new IlluminaProbeSettings());
            register(new IlluminaMethylationSettings());
            register(new TcgaRmaSettings());
            register(new RmaExpressSettings());
        }
        if(LicenseManager2.isIgOnly() || LicenseManager2.isAnyEnabled()) {
            register(new ImaGeneMultiChannelSettings());
            register(new ImaGeneSingleFileSettings());
            register(new ImaGeneSingleChannelSettings());
        }
    }

    /**
     * Builds a new registry on each call, loads its stored state and looks the name up. An unknown
     * name throws, and the message lists the valid keys.
     */
    public static DataType fromName(String name) {
        DataTypeRegistry registry = new DataTypeRegistry();
        registry.load();
        DataType result = registry.loadNamed(name);
        if(result == null) {
            throw new AppException("" + name
                    + " is not a valid Data Type specification.\n"
                    + "Valid values are:\n" + registry.getKeys());
        }
        return result;
    }

    /**
     * The new registry already holds the license-dependent types, so a missing file is created
     * with exactly those. An existing file is left untouched.
     */
    public static void createSettingsFileIfMissing() {
        DataTypeRegistry reg = new DataTypeRegistry();
        File file = reg.getFile();
        if(!file.exists()) {
            SettingsIO.saveSettings(reg,file);
        }
    }

    /**
     * Writes every registered type to the settings file.
     */
    @Override
    public void save() {
        SettingsIO.saveSettings(this, getFile());
    }

    @Override
    public String resolveAlias(String key) {
        // Applies the constructor's alias to every alias lookup as well.
        if("Affymetrix".equals(key)) {
            key = "Affymetrix CHP";
        }
        return super.resolveAlias(key);
    }
}
