package app.nexus.solo;

import app.framework.license.LicenseManager2;
import bd.nexus.settings.DefaultSettingsRegistry;
import bd.nexus.settings.imagene.ImaGeneSettings;

/**
 * 
 * Registers data types at startup time according to the license.
 */

public class SoloStartup extends DefaultSettingsRegistry {

	@Override
	public void save() {

		// Full registration needs an enabled license that is not IG-only. IG-only registers just
		// NGS and ImaGene, and no license registers nothing.
		if (!LicenseManager2.isIgOnly() && LicenseManager2.isAnyEnabled()) {
			super.save();
		}
		else if (LicenseManager2.isIgOnly()) {
			registerBam();
			register(new ImaGeneSettings());
		}
	}
}
