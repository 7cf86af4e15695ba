/*
 * Mirrors CountingDataInput for writing. Each DataOutput call goes through a DataOutputStream over
 * a Commons IO CountingOutputStream. getPosition adds the bytes written so far to a base offset,
 * so a writer can record the absolute offsets of what it emits.
 */
package bd.nexus.io.indexed;

import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;

import org.apache.commons.io.output.CountingOutputStream;

public class CountingDataOutput extends OutputStream implements DataOutput {
  private CountingOutputStream countingOut;
  private DataOutputStream dataOut;
  private long baseOffset;

  /**
   * base is the absolute offset that the first written byte will have; getPosition starts from it.
   */
  public CountingDataOutput(OutputStream out, long base) {
    countingOut = new CountingOutputStream(out);
    dataOut = new DataOutputStream(countingOut);
    baseOffset = base;
  }

  /**
   * Array writes are not overridden, so OutputStream's default passes them through here one byte
   * at a time, and they are counted the same way.
   */
  @Override
  public void write(int b) throws IOException {
    dataOut.write(b);
  }

  @Override
  public void writeBoolean(boolean v) throws IOException {
    dataOut.writeBoolean(v);
  }

  @Override
  public void writeByte(int v) throws IOException {
    dataOut.writeByte(v);
  }

  @Override
  public void writeShort(int v) throws IOException {
    dataOut.writeShort(v);
  }

  @Override
  public void writeChar(int v) throws IOException {
    dataOut.writeChar(v);
  }

  @Override
  public void writeInt(int v) throws IOException {
    dataOut.writeInt(v);
  }

  @Override
  public void writeLong(long v) throws IOException {
    dataOut.writeLong(v);
  }

  @Override
  public void writeFloat(float v) throws IOException {
    dataOut.writeFloat(v);
  }

  @Override
  public void writeDouble(double v) throws IOException {
    dataOut.writeDouble(v);
  }

  @Override
  public void writeBytes(String s) throws IOException {
    dataOut.writeBytes(s);
  }

  @Override
  public void writeChars(String s) throws IOException {
    dataOut.writeChars(s);
  }

  @Override
  public void writeUTF(String s) throws IOException {
    dataOut.writeUTF(s);
  }

  /**
   * DataOutputStream passes bytes straight down to the counting layer, so the value already
   * includes every byte written, even before a flush.
   */
  public long getPosition() {
    return baseOffset + countingOut.getByteCount();
  }

  public void flush() throws IOException {
    dataOut.flush();
  }

  /**
   * Errors are printed and rethrown as UncheckedIOException, so callers see a failed close.
   */
  public void close() {
    try {
      dataOut.close();
      countingOut.close();
    } catch (IOException x) {
      System.err.println("Pos Out");
      x.printStackTrace();
      throw new UncheckedIOException(x);
    }
  }
}
