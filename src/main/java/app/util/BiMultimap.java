package app.util;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * A BiMultimapView that can also be written to and inverted.
 */
public interface BiMultimap<X, Y> extends BiMultimapView<X, Y>
{

    public void putAllFrom( Collection<X> ts, Y u );

    public InverseBiMultimap<Y, X> inverse();

    public Map<X, Y> asMap();

    @Override
    public Map<Y, Set<X>> getRightToLeft();

    public Y getSingle( X x );

    @Override
    public Set<X> getLeftsOf( Y get );
}
