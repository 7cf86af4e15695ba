/*
 * Maps a value of type D to a result of type R.
 */
package app.util;

public interface Mapper<D, R> {
  public R apply(D d);
}
