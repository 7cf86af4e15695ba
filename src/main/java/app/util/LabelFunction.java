package app.util;

/**
 * Gives the label for a D, such as the text shown for a mouse position.
 */
public interface LabelFunction<D, R> extends Mapper<D, R> {
}
