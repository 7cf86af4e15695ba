/*
 * Declares the one-to-many side whose inverse is a ManyToOneMap, the reverse of
 * ManyToOneMap.inverse, and narrows the left-to-right and rights-of results to sets.
 */
package app.util;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Each left value owns a set of right values. ownerOf and reversed map a right value back to a
 * single left value.
 */
public interface InverseBiMultimap<X,Y> extends BiMultimap2<X,Y> {

    public void putAll( X owner, Collection<Y>propertyValues);
    
    public ManyToOneMap<Y,X> inverse();
    
    @Override
    public Map<X, Set<Y>> getLeftToRight();
    
    public Map<Y,X> reversed();

    @Override
    public Set<Y> getRightsOf( X owner );
    
    public X ownerOf( Y propertyValue );
}
