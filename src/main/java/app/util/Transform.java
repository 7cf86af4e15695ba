package app.util;

/**
 * A function from a D to an R, used to map or filter table rows.
 */
public interface Transform<D, R> extends Mapper<D, R> {
}
