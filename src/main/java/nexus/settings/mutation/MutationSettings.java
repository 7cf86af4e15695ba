/*
 * A registry type whose entries are mutation processing settings.
 */
package nexus.settings.mutation;

import bratetix.settings.SettingsRegistry;

public interface MutationSettings extends SettingsRegistry<MutationProcessing>
{
}
