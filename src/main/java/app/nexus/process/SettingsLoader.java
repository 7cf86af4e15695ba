/*
 * Reads a sample's settings file and its mutation settings file, each through SettingsIO with a
 * registry from the provider, and removes the file after a successful read. A missing file yields
 * null; an I/O failure becomes a RuntimeException and an XML parse failure becomes an AppException
 * naming the file path.
 */
package app.nexus.process;

import app.nexus.ProviderRegistry;
import bd.nexus.settings.ProcessSettings;
import nexus.settings.mutation.MutationProcessing;
import app.util.AppException;
import bratetix.settings.SettingsIO;
import nexus.data.Sample;

import java.io.File;
import java.io.IOException;

import org.xml.sax.SAXException;

/**
 * Loads legacy settings files of a sample, deleting each file once read.
 */
public class SettingsLoader
{
    public static ProcessSettings loadSettings(Sample sample)
    {
        File oldSettings = sample.getSettingsFile();
        if (oldSettings.exists()) {
            try {
                final ProcessSettings settings= SettingsIO.load(
                        ProviderRegistry.getProvider().getSettingsRegistry(), oldSettings
                );
                // Deletion comes after the load, so a file that fails to parse stays on disk.
                oldSettings.delete();
                return settings;
            }
            catch (IOException ex) {
                throw new RuntimeException(ex);
            }
            catch (SAXException sax) {
                throw new AppException(sax, "Corrupted XML file\n"+ oldSettings.getPath());
            }
        }
        return  null;
    }

    public static void discardSettings(Sample sample)
    {
    }

    public static MutationProcessing loadMutationSettings(Sample sample)
    {
        File oldSettings = sample.getMutationSettingsFile();
        // Same flow as loadSettings, using the mutation settings file and the provider's mutation
        // settings.
        if (oldSettings.exists()) {
            try {
                final MutationProcessing settings= SettingsIO.load(
                        ProviderRegistry.getProvider().getMutationSettings(), oldSettings
                );
                oldSettings.delete();
                return settings;
            }
            catch (IOException ex) {
                throw new RuntimeException(ex);
            }
            catch (SAXException sax) {
                throw new AppException(sax, "Corrupted XML file\n"+ oldSettings.getPath());
            }
        }
        return null;
    }
}
