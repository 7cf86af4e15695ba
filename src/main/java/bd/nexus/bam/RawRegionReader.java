/*
 * Reads a raw packed regions file by memory-mapping it read-only and consuming the buffer in one
 * pass. First comes the format header, read through ByteBufferSource and the inherited header
 * logic, then a label string, then records of a chromosome name, an int count and that many ints
 * until the buffer is exhausted. The label and the name-to-ints map are handed to the inherited
 * target. I/O failures become AppException naming the file.
 */
package bd.nexus.bam;

import app.util.AppException;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.util.HashMap;

class RawRegionReader extends FormatHeaderReader {
	RawRegionReader(BprHeader info) {
		super(info);
	}
	
	
	void readFile(final Path file) {
		final String filename = file.getFileName().toString();
		try (FileInputStream fis = new FileInputStream(file.toFile());
		     FileChannel fc = fis.getChannel()) {
			final long sz = fc.size();
			// FileChannel.map cannot map more than Integer.MAX_VALUE bytes, so larger files are
			// rejected up front.
			if (sz > Integer.MAX_VALUE) {
				throw new AppException(
						"File is too large to map (" + sz + "): " + filename);
			}
			final MappedByteBuffer map =
					fc.map(FileChannel.MapMode.READ_ONLY, 0, sz);
			// The three reads share the buffer's position and must run in this order.
			readHeader(new ByteBufferSource(map, filename), filename);
			readSequenceName(map, filename);
			readChromosomes(map, filename);
		} catch (IOException ioe) {
			throw new AppException("Unable to read raw packed regions (" + file +
			                       "): " + ioe.getMessage());
		}
	}
	
	
	/**
	 * Decodes a string in DataInput's modified UTF-8 layout: a two-byte big-endian length followed
	 * by that many bytes.
	 */
	private String readUtfString(
			final ByteBuffer byteBuf, final String filename)
					throws IOException {
		if (!byteBuf.hasRemaining()) {
			throw new AppException(
					"End of file before first length byte of UTF" +
					" string (" + filename + ")");
		}
		final byte msb = byteBuf.get();
		if (!byteBuf.hasRemaining()) {
			throw new AppException(
					"End of file before second length byte of UTF" +
					" string (" + filename + ")");
		}
		final byte lsb = byteBuf.get();
		// Combines the two bytes into the length: bytes 0x01 and 0x02 give 258.
		final int sz = (0xff & msb) << 8 | (0xff & lsb);
		final byte[] buf = new byte[2 + sz];
		buf[0] = msb;
		buf[1] = lsb;
		// Rebuilds length plus payload so readUTF can parse them; if fewer bytes remain than the
		// length, ByteBuffer.get throws BufferUnderflowException.
		byteBuf.get(buf, 2, buf.length - 2);
		try (DataInputStream in =
				     new DataInputStream(new ByteArrayInputStream(buf))) {
			return in.readUTF();
		}
	}
	
	
	private void readSequenceName(
			final ByteBuffer buf, final String filename) throws IOException {
		target.setLabel(readUtfString(buf, filename));
	}
	
	
	private void readChromosomes(
			final ByteBuffer map, final String filename) throws IOException {
		final HashMap<String, int[]> placements = new HashMap<>(32);
		while (map.hasRemaining()) {
			final String chrName = readUtfString(map, filename);
			// The int view starts at the current byte position and uses the buffer's byte order,
			// which is big-endian unless changed.
			final IntBuffer intBuf = map.asIntBuffer();
			final int size = intBuf.get();
			final int[] posns = new int[size];
			intBuf.get(posns);
			// A repeated name is rejected rather than replacing the earlier array.
			if (placements.put(chrName, posns) != null) {
				throw new AppException("Duplicate chromosome name '" + chrName +
				                       "' (" + filename + ")");
			}
			// The int view does not advance the byte buffer: skip the count and the positions
			map.position(map.position() + 4 * (size + 1));
		}
		target.replaceRegions(placements);
	}
	
	
	/**
	 * Adapts the mapped buffer to ByteSource. Each read reports through a superclass error method
	 * when nothing remains, then returns the next byte sign-extended, so byte values above 127
	 * come back negative.
	 */
	private static class ByteBufferSource extends ByteSource {
		private final ByteBuffer byteBuf;
		
		private ByteBufferSource(
				final ByteBuffer buffer, final String filename) {
			super(filename);
			byteBuf = buffer;
		}
		
		@Override
		int readByte() {
			if (!byteBuf.hasRemaining()) emptyFileError();
			return byteBuf.get();
		}
		
		@Override
		int byteAt(int idx) {
			// idx only feeds the error message; the byte read is always the next one in the
			// buffer.
			if (!byteBuf.hasRemaining()) {
				truncatedIdentifierError(idx);
			}
			return byteBuf.get();
		}
		
		@Override
		int readVersionByte(final StringBuilder version) {
			if (!byteBuf.hasRemaining()) truncatedVersionError(version);
			return byteBuf.get();
		}
	}
}
