/*
 * Wires the application's factory hooks: createSettings yields a SoloStartup registry, mutation
 * and expression-results settings get stock catalog types, name lookups go through SoloStartup's
 * static lookupSetting, and factor options gain "Gender" and "Control Gender", each defaulting to
 * "Female".
 */
package app.nexus.solo;

import app.nexus.AbstractResultsModel;
import bd.nexus.settings.IntSettings;
import bd.nexus.settings.ProcessSettings;
import bd.nexus.settings.expresults.ExpResultsProvider;
import bd.nexus.settings.expresults.ExpressionResultsSettings;
import nexus.settings.mutation.MutationSettingsCatalog;
import nexus.ui.options.FactorListSettings;

/**
 * Top level application model for Nexus application.
 */

public class SoloApplication extends AbstractResultsModel {

	/**
	 * {@inheritDoc}.
	 */
	@Override
	public IntSettings createSettings() {
		return new SoloStartup();
	}

	/**
	 * {@inheritDoc}.
	 */
	@Override
	public MutationSettingsCatalog createMutationSettings() {
		return new MutationSettingsCatalog();
	}

	/**
	 * {@inheritDoc}.
	 */
	@Override
	public ExpResultsProvider createExpResultsSettings() {
		return new ExpressionResultsSettings();
	}

	@Override
	public ProcessSettings lookupIntSettings(String name) {
		// Uses the static lookup rather than the registry instance that createSettings returns.
		return SoloStartup.lookupSetting(name);
	}

	@Override
	protected void applyOptions(FactorListSettings fs) {
		fs.addFactor("Gender", "Female");
		fs.addFactor("Control Gender", "Female");
	}

}
