/*
 * Fixes the SettingsRegistry type to ProcessSettings and adds no members.
 */
package bd.nexus.settings;

import bratetix.settings.SettingsRegistry;

public interface IntSettings extends SettingsRegistry<ProcessSettings> {

}
