/*
 * Checks the leading format identifier of a binary regions file, reads its decimal version line
 * and stores the version in the target BprHeader. readHeader reads the first byte with readByte,
 * then fetches the remaining HEADER_BYTES by offset through byteAt. It then takes characters from
 * readVersionByte until a newline. A ByteSource subclass decides how bytes are fetched, and it can
 * call the shared helpers to fail on empty or truncated input.
 */
package bd.nexus.bam;

import app.util.AppException;

import java.io.IOException;
import java.util.Arrays;

class FormatHeaderReader {
    final BprHeader target;

    FormatHeaderReader (BprHeader target) {
        this.target = target;
    }
    void readHeader (ByteSource source, String identifierByteSource)
        throws IOException
    {
        // Read first byte
        int b = source.readByte();
        if (b != BprHeader.HEADER_BYTES[0]) {
            throw new AppException ("Mismatch in first byte of file format identifier: "
                + (char) b + "' != '" + (char) BprHeader.HEADER_BYTES[0]
                + "' (" + identifierByteSource + ")");
        }
        // Read the rest of the header bytes, failing at the first mismatch.
        for (int i=1; i < BprHeader.HEADER_BYTES.length; ++i) {
            // byteAt takes an absolute offset, starting at 1 because offset 0 was already checked
            // above.
            b = source.byteAt (i);
            if (b != BprHeader.HEADER_BYTES[i]) {
                throw new AppException ("Unexpected file format identifier: "
                    + "mismatch ('" + (char) b + "' != '" + (char) BprHeader.HEADER_BYTES[i] + "')"
                    + " at '" + new String (Arrays.copyOf(BprHeader.HEADER_BYTES, i+1), BprHeader.ASCII)
                    + "' (" + identifierByteSource + ")");
            }
        }
        StringBuilder builder = new StringBuilder();
        // The builder goes to readVersionByte so a source can hand the digits read so far to
        // truncatedVersionError. The newline ends the version and is not appended.
        while ((b = source.readVersionByte(builder)) != '\n')
            builder.append((char) b);
        int vers;
        try {
            // parseInt accepts a leading sign or zeros, so '00' or '+0' still reads as 0, while an
            // empty line fails.
            vers = Integer.parseInt (builder.toString());
        } catch (NumberFormatException nfe) {
            throw new AppException ("Unable to parse file format version as integer '"
                + builder.toString() + "' (" + identifierByteSource + ")");
        }
        // Only format version 0 is supported.
        if (vers != 0) {
            throw new AppException ("Unsupported file format version: " + vers
                + " != " + 0 + " (" + identifierByteSource + ")");
        }
        target.setVersion (vers);
    }

    abstract static class ByteSource {
        final String identifierByteSource;

        ByteSource (String identifierByteSource) {
            this.identifierByteSource = identifierByteSource;
        }
        abstract int readByte() throws IOException;
        abstract int byteAt (int offset) throws IOException;
        abstract int readVersionByte (StringBuilder builder) throws IOException;

        void emptyFileError() {
            throw new AppException ("Empty file (" + identifierByteSource + ")");
        }
        void truncatedIdentifierError (int lastByteIndex) {
            throw new AppException ("File ends within file format identifier"
                + " at '" + new String (Arrays.copyOf(BprHeader.HEADER_BYTES, lastByteIndex+1), BprHeader.ASCII)
                + "' (" + identifierByteSource + ")");
        }
        void truncatedVersionError (StringBuilder versionBytes) {
            throw new AppException ("File ends within file format version"
                + " at '#BinaryPlainRegions-" + versionBytes + "' (" + identifierByteSource + ")");
        }
    }
}
