/*
 * A Pair subtype for a column and its samples; of calls the constructor with the type arguments
 * inferred.
 */
package app.util;

/**
 * A column name paired with the samples found in it.
 */
public class ColumnAndSamples<U, V> extends Pair<U, V> {

    public ColumnAndSamples(U column, V samples) {
        super(column, samples);
    }

    public static <U, V> ColumnAndSamples<U, V> of(U column, V samples) {
        return new ColumnAndSamples<U, V>(column, samples);
    }
}
