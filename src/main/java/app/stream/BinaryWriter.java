package app.stream;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Helper class used to write specific types of data. Writes values in little endian.
 */
class BinaryWriter {
	/** 
	 * Calculates bits needed to store the range of integers requested. e.g. bitsNeeded(2) = 1, bitsNeeded(4) = 2, bitsNeeded(8) = 3. Rounds up.
	 */
	public static byte bitsNeeded(int values) {
		// Expects values >= 0.
		byte out=1;
		// values-- makes this count the bits of values-1. bitsNeeded(5) checks 4 and returns 3,
		// and bitsNeeded(1) returns 1.
		if(values--==0) return 0;
		while((values>>=1)!=0) out++;
		return out;
	}
	
	public static void writeShort(OutputStream out, short value) throws IOException {
		// Low byte first, so 0x1234 is written as 0x34 then 0x12.
		out.write(value & 0xFF);
		out.write((value >> 8) & 0xFF);
	}
	
	static void writeString(OutputStream out, String value) throws IOException {
		// Only the low 8 bits of each char are written, one byte per char.
		for (int i=0; i<value.length(); i++) out.write((byte)value.charAt(i));
	}
}
