/*
 * Maps each capability asked about onto one LicenseManager2 check: either a named-feature lookup
 * through hasFeature or one of its broader switches. No state is held here, so every answer
 * changes as soon as the checked-out features or the writer override change.
 */
package app.framework.license;

/**
 * What the sample table and the project controller may offer, answered from the features
 * that were checked out with the license (see LicenseManager2).
 */
public class License {

	/**
	 * Looked up by exact name in the checked-out feature set.
	 */
	public static final String FACTOR_ENRICHMENT = "Factor_Enrichment_Tool";
	public static final String PREDICTIVE_POWER = "Predictive_Power_Tool";
	public static final String KAPLAN_MEIER = "KM_plots_generator";

	/**
	 * A full license processes samples; a reader license only views them.
	 */
	public static boolean isFullLicense() {
		// Unlike canEdit, this ignores whether the project was opened read-only.
		return LicenseManager2.isWriterLicensed();
	}

	public static boolean canEdit() {
		// Also false while a read-only project has cleared the writer override.
		return LicenseManager2.isWriterEnabled();
	}

	public static boolean hasEnrichment() {
		return LicenseManager2.isEnrichmentEnabled();
	}

	public static boolean hasFactorEnrichment() {
		return LicenseManager2.hasFeature(FACTOR_ENRICHMENT);
	}

	public static boolean hasPredictivePower() {
		return LicenseManager2.hasFeature(PREDICTIVE_POWER);
	}

	public static boolean hasKaplanMeier() {
		return LicenseManager2.hasFeature(KAPLAN_MEIER);
	}

	/**
	 * Factor ordering, profiles and concordance belong to the discovery tools.
	 */
	public static boolean hasFactorOrdering() {
		return LicenseManager2.isDiscoveryEnabled();
	}

	public static boolean hasProfiles() {
		return LicenseManager2.isDiscoveryEnabled();
	}

	public static boolean hasConcordance() {
		return LicenseManager2.isDiscoveryEnabled();
	}

	/**
	 * Trio analysis works on allelic data.
	 */
	public static boolean hasTrioAnalysis() {
		return LicenseManager2.isSnpLicensed();
	}
}
