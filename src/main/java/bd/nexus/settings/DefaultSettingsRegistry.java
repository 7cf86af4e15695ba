/*
 * Builds the set of data-type settings available for the current license, and maps data-type names
 * to family names. The constructor calls save, which clears the registered types and then
 * registers groups according to LicenseManager2 flags. mapToFamily is a separate static lookup
 * that reads no registry state.
 */
package bd.nexus.settings;

import app.framework.license.LicenseManager2;
import bd.nexus.settings.affy.AffyMipSettings;
import bd.nexus.settings.affy.CelSettings;
import bd.nexus.settings.affy.CnatCopyNumberSettings;
import bd.nexus.settings.affy.CnatLogRatioSettings;
import bd.nexus.settings.affy.CnchpCopyNumberSettings;
import bd.nexus.settings.affy.CnchpLogRatioSettings;
import bd.nexus.settings.affy.CychpSegmentedSettings;
import bd.nexus.settings.affy.OncoScanSettings;
import bd.nexus.settings.affy.OschpTuScanSettings;
import bd.nexus.settings.affy.SnpFasst2Settings;
import nexus.settings.bam.BamMultiscaleReference;
import nexus.settings.bam.BamNgCghMatchedSettings;
import nexus.settings.bam.PooledReferenceSettings;
import nexus.settings.bam.SelfReferenceSettings;
import bd.nexus.settings.bluefuse.BlueFuseSettings;
import bd.nexus.settings.custom.CustomDataType;
import bd.nexus.settings.custom.CustomDataTypes;
import bd.nexus.settings.fe.AgilentFeSettings;
import bd.nexus.settings.fe.AgilentSnpFeSettings;
import bd.nexus.settings.genepix.GenePixSettings;
import bd.nexus.settings.illumina.IlluminaAscatSettings;
import bd.nexus.settings.illumina.IlluminaSettings;
import bd.nexus.settings.imagene.ImaGeneSettings;
import bd.nexus.settings.nimbl.NimblegenSegtableSettings;
import bd.nexus.settings.nimbl.NimblegenSnpNormalizedSettings;
import bd.nexus.settings.nimbl.NormalizedSettings;
import bd.nexus.settings.nimbl.PairPmOnlySettings;
import bd.nexus.settings.nimbl.SnpSegtableSettings;

public class DefaultSettingsRegistry extends app.nexus.SettingsRegistry {
	
	public static final String IMAGENE = "ImaGene";
	public static final String AGILENT_FE = "Agilent FE";
	public static final String GENEPIX = "GenePix";
	public static final String NGS = "NGS";
	

	public DefaultSettingsRegistry() {
		// Filling the registry here means a new instance already holds the licensed types; each
		// later save call reads the license flags again.
		this.save();
	}

	@Override
	public void save() {
		// Clearing first makes each save start from an empty list rather than adding to what an
		// earlier call registered.
		clearTypes();
		// Example: for an NGS-only license this block and the vendor block are skipped, the BAM
		// types are added if isNgsEnabled is true, and the NGS custom type is added at the end.
		if (!LicenseManager2.isNgsOnly()) {
			registerAffy();
		}
		if (LicenseManager2.isNgsEnabled()) {
			registerBam();
		}
		if (LicenseManager2.isDbEnabled()) {
			register(new DatabaseProcessingSettings());
		}
		// The custom, Illumina, OncoSNP, PennCNV, ASCAT and other vendors' types need a license
		// that is neither Affymetrix-only nor NGS-only.
		if (!LicenseManager2.isAffymetrixOnly() && !LicenseManager2.isNgsOnly()) {
			addDefaults();
			registerIllumina();
			registerOtherVendors();
			register(new OncoSnpSettings());
			register(new PennCnvIlluminaSettings());
			register(new IlluminaAscatSettings());
			register(new GenericAscatSettings());
		}
		if (LicenseManager2.isNgsOnly()) {
			// The NGS custom type is looked up by name and registered only if a definition is
			// found; otherwise nothing is added and no error is raised.
			CustomDataType customDataType = CustomDataTypes.findCustomDataType(NGS);
			if(customDataType != null){
				register(customDataType);
			}			
		}
	}
	
	/**
	 * The AxiomCNV custom type follows the fixed Affymetrix settings, and it is registered only
	 * when CustomDataTypes finds a definition for that name.
	 */
	private void registerAffy(){
		register(new OncoScanSettings());
		register(new OschpTuScanSettings());
		register(new SnpFasst2Settings());
		register(new CelSettings());
		register(new AffyAscatSettings());
		register(new CnchpCopyNumberSettings());
		register(new CnchpLogRatioSettings());
		register(new AffymetrixMipAscat());
		register(new CnatCopyNumberSettings());
		register(new CnatLogRatioSettings());
		register(new CychpSegmentedSettings());
		register(new AffyMipSettings());
		CustomDataType customDataType = CustomDataTypes.findCustomDataType("AxiomCNV");
		if(customDataType != null){
			register(customDataType);
		}
		
	}
	private void registerIllumina(){
		register(new IlluminaSettings());
	}
	private void registerOtherVendors(){
		register(new AgilentFeSettings());
		register(new AgilentSnpFeSettings());
		register(new GenePixSettings());
		register(new ImaGeneSettings());
		register(new BlueFuseSettings());
		register(new NormalizedSettings());
		register(new NimblegenSnpNormalizedSettings());
		register(new PairPmOnlySettings());
		register(new NimblegenSegtableSettings());
		register(new SnpSegtableSettings());
		register(new GffLogRatioSettings());
	}
	/**
	 * Unlike the other register helpers, this one is protected, so a subclass can override it to
	 * change the BAM types that save registers.
	 */
	protected void registerBam(){
		register(new BamNgCghMatchedSettings());
		register(new PooledReferenceSettings());
		register(new BamMultiscaleReference());
		register(new SelfReferenceSettings());
	}

	/**
	 * Maps a data type name to its family name, or null if none matches.
	 */
	public static String mapToFamily(String name) {
		// A null name falls through to null without an exception, because each test calls equals
		// on a constant. Example: "BAM (pooled reference)" and "BAM (multiscale reference)" both
		// give "NGS", while "BAM (self-reference)" gives its own family. The literal "Affymetrix
		// MIP ASCAT" has to stay equal to AffymetrixMipAscat.AFFY_MIP_ASCAT.
		String toReturn = null;

		if (AGILENT_FE.equals(name)) {
			toReturn = "Agilent";
		} else if ("Agilent SNP FE".equals(name)) {
			toReturn = "Agilent SNP";
		} else if (CelSettings.celLabel.equals(name)
				|| "Affymetrix CNCHP Log Ratio".equals(name)
				|| "Affymetrix CEL ASCAT".equals(name)) {
			toReturn = "Affymetrix";
		} else if ("Affymetrix MIP".equals(name)
				|| "Affymetrix MIP ASCAT".equals(name)
				|| "Affymetrix OncoScan CBZIP".equals(name)
				|| OschpTuScanSettings.oschpTuScanName.equals(name)) {
			toReturn = "Affymetrix MIP";
		} else if ("BAM (pooled reference)".equals(name)) {
			toReturn = "NGS";
		} else if ("BAM (multiscale reference)".equals(name)) {
			toReturn = "NGS";
		} else if ("Illumina".equals(name) || "Illumina ASCAT".equals(name)) {
			toReturn = "Illumina";
		} else if ("Nimblegen Normalized".equals(name)) {
			toReturn = "NimbleGen";
		} else if ("Nimblegen SNP Normalized".equals(name)) {
			toReturn = "NimbleGen SNP";
		} else if ("BAM (self-reference)".equals(name)) {
			toReturn = "BioDiscoverySrBam";
		}
		return toReturn;
	}

}
