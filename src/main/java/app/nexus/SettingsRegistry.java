/*
 * Specializes a settings store to ProcessSettings. Subclasses rebuild their set of types in save()
 * through clearSettings, addSetting and addDefaults, which forward to the store's clearTypes and
 * register. lookupSetting resolves a name against whichever provider is current.
 */
package app.nexus;

import bratetix.settings.SettingsStore;
import bd.nexus.settings.IntSettings;
import bd.nexus.settings.ProcessSettings;
import bd.nexus.settings.custom.CustomDataType;
import bd.nexus.settings.custom.CustomDataTypes;

/**
 * The registry of processing settings (data types) a product offers. Each product fills it in
 * save(), which its constructor calls, so a new registry already holds its types.
 */
public abstract class SettingsRegistry extends SettingsStore<ProcessSettings> implements IntSettings {

    /**
     * Rebuilds the registered types.
     */
    @Override
    public abstract void save();

    /**
     * Removes every registered type.
     */
    protected void clearSettings() {
        clearTypes();
    }

    protected void addSetting(ProcessSettings setting) {
        register(setting);
    }

    /**
     * Registers the custom data types defined in the installation's custom types file. A missing
     * file adds nothing.
     */
    protected void addDefaults() {
        // Custom types are registered after anything the subclass has already added, in the order
        // the loader returns them.
        for (CustomDataType type : CustomDataTypes.loadCustomDataTypes()) {
            register(type);
        }
    }

    /**
     * Looks a type up by name (or alias) in the registry of the current settings provider, or null
     * when no such type is registered.
     */
    public static ProcessSettings lookupSetting(String name) {
        // The provider is fetched on every call, so a provider change takes effect at the next
        // lookup.
        return ProviderRegistry.getProvider().getSettingsRegistry().getOrNull(name);
    }
}
