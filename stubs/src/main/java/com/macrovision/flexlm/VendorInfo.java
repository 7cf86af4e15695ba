// Stands in for the FlexNet (FLEXlm) Java licence client library: the vendor's description.
package com.macrovision.flexlm;

import java.security.PublicKey;

/**
 * What a vendor supplies to the licence client: its name and keys.
 */
public abstract class VendorInfo {

    public VendorInfo() throws FlexlmException {
    }

    public abstract String getVendorName();

    public abstract PublicKey getPublicKey(int keyType);

    public abstract int[] getEncryptionSeeds();

    public abstract int[] getVendorKeys();

    public abstract int[] getCroKeys();

    public abstract int getDefaultStrength();
}
