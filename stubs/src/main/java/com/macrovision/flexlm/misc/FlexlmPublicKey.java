// Stands in for the FlexNet (FLEXlm) Java licence client library: a vendor public key holder.
package com.macrovision.flexlm.misc;

import java.security.PublicKey;

/**
 * A vendor's public key as the hex text the vendor gives; it only carries the text.
 */
public class FlexlmPublicKey implements PublicKey {

    private static final long serialVersionUID = 1L;

    private final String vendorName;
    private final String hexKey;

    public FlexlmPublicKey(String vendorName, String hexKey) {
        this.vendorName = vendorName;
        this.hexKey = hexKey;
    }

    @Override
    public String getAlgorithm() {
        return "FLEXlm/" + vendorName;
    }

    @Override
    public String getFormat() {
        return "hex";
    }

    @Override
    public byte[] getEncoded() {
        return hexKey.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
    }
}
