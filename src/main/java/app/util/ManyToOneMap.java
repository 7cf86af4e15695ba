/*
 * The many-to-one side of a pair of interfaces: inverse gives an InverseBiMultimap, whose own
 * inverse comes back as a ManyToOneMap, and the right-to-left view is narrowed to sets.
 */
package app.util;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * A BiMultimap2 in which each left value has at most one right value; it can also be written to
 * and inverted.
 */
public interface ManyToOneMap<X, Y> extends BiMultimap2<X, Y>
{

    public void putAll( Collection<X> ts, Y u );

    public InverseBiMultimap<Y, X> inverse();

    public Map<X, Y> asMap();

    @Override
    public Map<Y, Set<X>> getRightToLeft();

    public Y getSingle( X x );

    @Override
    public Set<X> getLeftsOf( Y get );
}
