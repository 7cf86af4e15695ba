/*
 * Supplies the vendor name and key material that the licensing library requests through its
 * VendorInfo callbacks, each returning fixed values. getPublicKey builds one of three public keys
 * according to the requested key type and returns null for any type it does not know.
 */
package app.framework.license;

import com.macrovision.flexlm.FlexlmConstants;
import com.macrovision.flexlm.FlexlmException;
import com.macrovision.flexlm.VendorInfo;
import com.macrovision.flexlm.misc.FlexlmPublicKey;

import java.security.PublicKey;

/**
 * Vendor information for the FlexLM license management toolkit.
 */
public class LicenseVendorInfo extends VendorInfo implements FlexlmConstants {

	public LicenseVendorInfo() throws FlexlmException {
		super();
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.macrovision.flexlm.VendorInfo#getVendorName()
	 */
	@Override
	public String getVendorName() {
		// This name is also passed into every public key that getPublicKey builds.
		return "biod";
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.macrovision.flexlm.VendorInfo#getPublicKey(int)
	 */
	@Override
	public PublicKey getPublicKey(int keyType) {
		// Only key types 2, 3 and 4 have a key; each is built from the vendor name and its own key
		// string, and any other type falls through to null.
		switch (keyType) {
		case 2:
			return new FlexlmPublicKey(getVendorName(),
					"64986498AFF191C7AE8FA2FB81098661");
		case 3:
			return new FlexlmPublicKey(getVendorName(),
					"659AB6FA47AA8DD01AC2994F3AD7762DD280836E986C");
		case 4:
			return new FlexlmPublicKey(getVendorName(),
					"64F7F3267CA54019DDEE9749093DC8D13DD52B024C087BDDC5AC9D2FE17BF6");
		}
		return null;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.macrovision.flexlm.VendorInfo#getEncryptionSeeds()
	 */
	@Override
	public int[] getEncryptionSeeds() {
		// vendor-specific encryption seeds
		int[] seed = { 0, 0 };
		return seed;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.macrovision.flexlm.VendorInfo#getVendorKeys()
	 */
	@Override
	public int[] getVendorKeys() {
		// vendor-specific keys
		int[] vkeys = { 0, 0, 0, 0 };
		return vkeys;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.macrovision.flexlm.VendorInfo#getCroKeys()
	 */
	@Override
	public int[] getCroKeys() {
		// vendor-specific CRO keys
		int[] crokeys = { 0, 0 };
		return crokeys;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.macrovision.flexlm.VendorInfo#getDefaultStrength()
	 */
	@Override
	public int getDefaultStrength() {
		// The default strength is a fixed value of 2.
		return 2;
	}

}
