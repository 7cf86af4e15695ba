package app.util;

/**
 * A test applied to each element, as by ListUtil.findFirst and ListUtil.filter; the result is
 * usually Boolean.
 */
public interface Check<D, R> extends Mapper<D, R> {
}
