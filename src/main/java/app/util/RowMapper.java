package app.util;

/**
 * Maps a table row to a value.
 */
public interface RowMapper<D, R> extends Mapper<D, R> {
}
