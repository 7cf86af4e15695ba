package app.util;

/**
 * Index sorting of boxed values by a comparator, as in Argsorts.
 */
public class BoxedSorting extends Argsorts {
}
