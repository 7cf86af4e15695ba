package app.util;

/**
 * Formats a D into an R; usable wherever a LabelFormatter is expected.
 */
public interface Formatter<D, R> extends LabelFormatter<D, R> {
}
