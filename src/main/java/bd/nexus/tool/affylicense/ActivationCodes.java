/*
 * Defines the fields a verified activation code yields, plus two static helpers: parseKey checks a
 * code for a product and toHex formats hardware addresses. parseKey returns null quietly for null
 * or blank input. For any other code it writes a line to standard error before returning null, so
 * the two refusals differ only by that log line.
 */
package bd.nexus.tool.affylicense;

import java.util.Date;

/**
 * Activation codes of the activation-code products ("affy" and "rhs"). A code is only accepted
 * once it has been verified against the issuer's signature; this build holds no verification
 * key, so every code is refused and no computer counts as activated by a code.
 */
public class ActivationCodes {

	/**
	 * Digit table indexed by a four-bit value from 0 to 15.
	 */
	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	/**
	 * What a verified activation code grants.
	 */
	public static class DecodedKey {
		/** Date the code was issued; it runs for a year from then. */
		public final Date date;
		/** Hardware address of the computer the code was issued for, or null. */
		public final byte[] macAddress;
		/** Serial number of the computer the code was issued for, or null. */
		public final String serialText;
		/** Serial number of the license. */
		public final String serialNumber;
		/** Startup options carried by the code. */
		public final String features;

		/**
		 * Private, so only this class can create a grant.
		 */
		private DecodedKey(Date date, byte[] macAddress, String serialText, String serialNumber, String features) {
			this.date = date;
			this.macAddress = macAddress;
			this.serialText = serialText;
			this.serialNumber = serialNumber;
			this.features = features;
		}
	}

	/**
	 * Returns the grant of a verified code for the product, or null when the code cannot be
	 * verified. Without the issuer's verification key no code is verified, so this returns
	 * null for every code.
	 */
	public static DecodedKey parseKey(String productName, String codeText) {
		if (productName == null || codeText == null) {
			return null;
		}
		// Whitespace around the code is dropped first, so a code made only of spaces counts as
		// blank.
		String code = codeText.trim();
		if (code.isEmpty()) {
			return null;
		}
		System.err.println("Activation code for " + productName + " cannot be verified");
		return null;
	}

	/**
	 * Upper-case hex, two digits a byte, separated by '-' as hardware addresses are shown.
	 */
	public static String toHex(byte[] bytes) {
		if (bytes == null) {
			return "";
		}
		// Three characters per byte is enough: 6 bytes need 17 characters, since no dash follows
		// the last byte.
		StringBuilder sb = new StringBuilder(bytes.length * 3);
		for (int i = 0; i < bytes.length; i++) {
			if (i > 0) {
				sb.append('-');
			}
			// The & 0xF masks undo sign extension of negative bytes, so byte -1 (0xFF) prints as
			// FF. For example, {0x0A, 0xFF} gives 0A-FF.
			sb.append(HEX[(bytes[i] >> 4) & 0xF]).append(HEX[bytes[i] & 0xF]);
		}
		return sb.toString();
	}
}
