package app.util;

/**
 * Formats a D as a label R.
 */
public interface LabelFormatter<D, R> extends Mapper<D, R> {
}
