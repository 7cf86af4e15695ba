package app.stream;

import java.io.IOException;
import java.io.OutputStream;

//Writes bits to a stream and automatically flushes
class BitOutputStream {
  /**
   * Bits go into each byte from the lowest free position upward, and each full or partial block is
   * written to out preceded by a single length byte.
   */
  OutputStream out = null;
  byte[] buffer;

  // bytePos represents the index which will be written at
  // bitsLeft is the number of bits remaining within the current byte
  int bytePos, bitsLeft;

  public BitOutputStream(OutputStream out) {
    this.out = out;
    buffer = new byte[256];
    bytePos = 0;
    bitsLeft = 8;
  }

  public void flush() throws IOException {
    // A partly filled byte counts as one more byte, so bytePos 2 with bitsLeft 3 writes length 3
    // and then 3 bytes.
    int bytesToFlush = bytePos + (bitsLeft == 8 ? 0 : 1);
    if (bytesToFlush > 0) {
      out.write(bytesToFlush);
      out.write(buffer, 0, bytesToFlush);
      // Writes OR into the buffer, so the first byte is cleared before reuse.
      buffer[0] = 0;
      bytePos = 0;
      bitsLeft = 8;
    }
  }

  public void writeBits(int bits, int size) throws IOException {
    int bitsWritten = 0;
    int nextFlushSize = 255;
    do {
      // Once 255 bytes are full, they go out as one block with length 255.
      if ((bytePos == 254 && bitsLeft == 0) || bytePos > 254) {
        out.write(nextFlushSize);
        out.write(buffer, 0, nextFlushSize);
        buffer[0] = 0;
        bytePos = 0;
        bitsLeft = 8;
      }

      if (size <= bitsLeft) {
        // shift up bits from bottom of variable
        buffer[bytePos] |= ((bits & (((1 << size) - 1))) << (8 - bitsLeft));

        bitsWritten += size;
        bitsLeft -= size;
        size = 0;
      } else {
        buffer[bytePos] |= ((bits & (((1 << bitsLeft) - 1))) << (8 - bitsLeft));
        bitsWritten += bitsLeft;
        bits = bits >> bitsLeft;
        size -= bitsLeft;
        // The next byte is cleared first because later bits are ORed into it.
        buffer[++bytePos] = 0;
        bitsLeft = 8;
      }
    } while (size != 0);
  }

}
