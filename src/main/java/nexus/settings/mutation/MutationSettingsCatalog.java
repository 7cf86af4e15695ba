/*
 * Rebuilds the list of mutation import settings from scratch each time it is saved, and the
 * constructor fills it right away. The list is left empty unless the sequence-variant license
 * check passes.
 */
package nexus.settings.mutation;

import app.framework.license.LicenseManager2;
import bd.nexus.settings.custom.CustomDataTypes;

public class MutationSettingsCatalog extends MutationSettingsBase
{

	public MutationSettingsCatalog()
	{
		save();
	}

	@Override
	public void save()
	{
		// Clearing first lets repeated saves rebuild the list without leaving duplicate entries.
		clearTypes();

		if (LicenseManager2.isSeqVarEnabled())
		{
			MutationProcessing setting;
			setting = new AffyMipMutationTrack(AffyMipMutationTrack.displayName);
			register(setting);
			
			setting = new SomaticMutationSetting(); // Affy OSCHP File
			register(setting);
			
			setting = new OncoScanSettings();
			register(setting);
			
			setting = new VcfMutationTrack();
			register(setting);

			// Custom data types are registered after the four built-in types.
			for (CustomMutationSetting custom : CustomDataTypes.loadSeqVarDataTypes())
				register(custom);
		}
	}

}
