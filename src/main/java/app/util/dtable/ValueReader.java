/*
 * Column extends this interface, so every Column is also a ValueReader.
 */
package app.util.dtable;

/**
 * Cell access by row index, the part of a Column needed to read or replace its values.
 */
public interface ValueReader {
  int size();

  String getString(int row);

  Object getObject(int row);

  void setObject(int row, Object value);
}
