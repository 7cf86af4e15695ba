package app.util;

/**
 * Turns a D into the record R written for it, such as a map of column values.
 */
public interface RecordSource<D, R> extends Mapper<D, R> {
}
