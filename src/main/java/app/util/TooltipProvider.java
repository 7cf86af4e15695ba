package app.util;

/**
 * Gives the tooltip for a D, or null for none.
 */
public interface TooltipProvider<D, R> extends Mapper<D, R> {
}
