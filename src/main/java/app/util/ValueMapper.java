package app.util;

/**
 * Maps a value of one type to a value of another.
 */
public interface ValueMapper<D, R> extends Mapper<D, R> {
}
