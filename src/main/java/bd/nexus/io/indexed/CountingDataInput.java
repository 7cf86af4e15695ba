/*
 * Lets callers mix typed DataInput reads and plain InputStream reads and still know the absolute
 * position reached. Every read goes through one DataInputStream layered on a Commons IO
 * CountingInputStream. getPosition adds the bytes counted so far to a base offset, so a reader
 * opened partway into a larger source reports offsets in that source. Because typed and raw reads
 * share the same layers, interleaving them keeps the count consistent.
 */
package bd.nexus.io.indexed;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.input.CountingInputStream;

public class CountingDataInput extends InputStream implements DataInput {
  DataInputStream dataIn;
  CountingInputStream countingIn;
  long baseOffset;

  /**
   * basePosition is the offset of the wrapped stream's first byte in the larger source. The
   * counting layer sits below the data layer so that it counts every byte the data layer takes.
   */
  public CountingDataInput(InputStream in, long basePosition) {
    countingIn = new CountingInputStream(in);
    dataIn = new DataInputStream(countingIn);
    baseOffset = basePosition;
  }

  public int available() throws IOException {
    return dataIn.available();
  }

  public void close() {
    // Failures are printed to standard error and swallowed, so a caller never sees a failed close.
    try {
      dataIn.close();
      countingIn.close();
    } catch (IOException x) {
      System.err.println("Pos In");
      x.printStackTrace();
    }
  }

  public void mark(int readlimit) {
    dataIn.mark(readlimit);
  }

  public int read() throws IOException {
    return dataIn.read();
  }

  public int read(byte[] b) throws IOException {
    return dataIn.read(b);
  }

  public int read(byte[] b, int off, int len) throws IOException {
    return dataIn.read(b, off, len);
  }

  public void reset() throws IOException {
    dataIn.reset();
  }

  public long skip(long n) throws IOException {
    return dataIn.skip(n);
  }

  public void readFully(byte[] b) throws IOException {
    dataIn.readFully(b);
  }

  public void readFully(byte[] b, int off, int len) throws IOException {
    dataIn.readFully(b, off, len);
  }

  public int skipBytes(int n) throws IOException {
    return dataIn.skipBytes(n);
  }

  public boolean readBoolean() throws IOException {
    return dataIn.readBoolean();
  }

  public byte readByte() throws IOException {
    return dataIn.readByte();
  }

  public int readUnsignedByte() throws IOException {
    return dataIn.readUnsignedByte();
  }

  public short readShort() throws IOException {
    return dataIn.readShort();
  }

  public int readUnsignedShort() throws IOException {
    return dataIn.readUnsignedShort();
  }

  public char readChar() throws IOException {
    return dataIn.readChar();
  }

  public int readInt() throws IOException {
    return dataIn.readInt();
  }

  public long readLong() throws IOException {
    return dataIn.readLong();
  }

  public float readFloat() throws IOException {
    return dataIn.readFloat();
  }

  public double readDouble() throws IOException {
    return dataIn.readDouble();
  }

  @Deprecated
  public String readLine() throws IOException {
    return dataIn.readLine();
  }

  public String readUTF() throws IOException {
    return dataIn.readUTF();
  }

  /**
   * Example: with base 4096, after a readInt and a readShort the count is 6, so the result is
   * 4102.
   */
  public long getPosition() {
    return baseOffset + countingIn.getByteCount();
  }
}
