/*
 * Keeps a many-to-many relation between left values X and right values Y as two hash maps of sets,
 * forward and backward. Every change goes through both maps so that each view mirrors the other.
 * The single InverseView instance presents the same relation with the sides swapped. It keeps no
 * data of its own and forwards each call to the owner with the arguments reversed, so changes made
 * through either view show up in both.
 */
package app.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * An invertible multimap between two sets of entities: each left value may be
 * linked to several right values and vice versa, and links are tracked in both
 * directions.
 */
public class BiHashMultimap<X, Y> implements BiConverter<X, Y>
{

    /**
     * Maps each left value to the set of right values linked to it.
     */
    private final HashMap<X, Set<Y>> forward;
    /**
     * Maps each right value to the set of left values linked to it. It mirrors forward.
     */
    private final HashMap<Y, Set<X>> backward;
    /**
     * Created once in the constructor, so reverse() always returns the same view.
     */
    private final InverseView<Y, X> inverse;

    public BiHashMultimap()
    {
        forward = new HashMap<X, Set<Y>>();
        backward = new HashMap<Y, Set<X>>();
        inverse = new InverseView<Y, X>( this );
    }

    @Override
    public BiConverter<Y, X> reverse()
    {
        return inverse;
    }

    /**
     * Map an entry in a bi-directional relation
     */
    @Override
    public void link( X x, Y y )
    {
        // getOrCreateSet supplies the set for a key seen for the first time. Adding a pair that is
        // already present changes neither set, because both are sets.
        MapUtils.getOrCreateSet( forward, x ).add( y );
        MapUtils.getOrCreateSet( backward, y ).add( x );
    }

    /**
     * @return a set of X-Y pair objects
     */
    @Override
    public Set<Pair<X, Y>> getPairs()
    {
        // Builds a fresh set on each call, so adding to or removing from the result does not touch
        // the multimap.
        Set<Pair<X, Y>> pairs = new HashSet<Pair<X, Y>>();

        for( X x : forward.keySet() )
            for( Y y : forward.get( x ) )
                pairs.add( Pair.of( x, y ) );

        return pairs;
    }

    /**
     * Get the relationship in the forward direction
     *
     * @return mappings from X to the linked Y values
     */
    @Override
    public Map<X, Set<Y>> getLeftToRight()
    {
        // Returns the internal forward map itself, so changes made through it reach this multimap
        // without updating backward.
        return forward;
    }

    /**
     * Get the relationship in the backward direction
     *
     * @return mappings from Y to the linked X values
     */
    @Override
    public Map<Y, Set<X>> getRightToLeft()
    {
        return backward;
    }

    /**
     * Remove a right-hand entry
     */
    @Override
    public void removeRight( Y oldEntry )
    {
        removeFromBoth( oldEntry, backward, forward );
    }

    /**
     * Remove a left-hand entry
     */
    @Override
    public void removeLeft( X oldEntry )
    {
        removeFromBoth( oldEntry, forward, backward );
    }

    @Override
    public void addEach( Collection<X> oldKeys, Y additionalEntry )
    {
        for( X oldKey : oldKeys )
        {
            link( oldKey, additionalEntry );
        }
    }

    @Override
    public void addToEach( X oldKey, Collection<Y> additionalEntries )
    {
        for( Y additionalEntry : additionalEntries )
        {
            link( oldKey, additionalEntry );
        }
    }

    @Override
    public Set<Y> getRightsOf( X x )
    {
        // Returns null for a value that was never linked or was removed with removeLeft. Unlinking
        // a value's last partner leaves an empty set in place.
        return getLeftToRight().get( x );
    }

    @Override
    public boolean isLinked( X x, Y y )
    {
        final Set<Y> rights = forward.get( x );
        return rights != null && rights.contains( y );
    }

    @Override
    public Set<X> getLeftsOf( Y y )
    {
        return getRightToLeft().get( y );
    }

    @Override
    public void unlink( X x, Y y )
    {

        // Removes the pair from both sides. The key stays in each map even when its set becomes
        // empty.
        Set<Y> rights = getRightsOf( x );
        if( rights != null )
            rights.remove( y );

        Set<X> lefts = getLeftsOf( y );
        if( lefts != null )
            lefts.remove( x );
    }

    /**
     * Takes the map keyed by the removed item's side first. For each value linked to the item, it
     * drops the item from that value's set in the opposite map, then removes the item's own key.
     * This relies on every linked value having an entry in y_xs, which link maintains.
     */
    protected static <A, B> void removeFromBoth( A item, Map<A, Set<B>> x_ys, Map<B, Set<A>> y_xs )
    {
        final Set<B> oldEntry = x_ys.get( item );
        if( oldEntry != null )
        {
            for( B linked : oldEntry )
                y_xs.get( linked ).remove( item );

        }
        x_ys.remove( item );
    }

    /**
     * Type parameters are swapped relative to the owner. This view's X is the owner's Y, so every
     * method calls the owner's mirror-image method.
     */
    private static class InverseView<X, Y> implements BiConverter<X, Y>
    {

        private final BiHashMultimap<Y, X> owner;

        InverseView( BiHashMultimap<Y, X> owner )
        {
            this.owner = owner;
        }

        @Override
        public void link( X x, Y y )
        {
            owner.link( y, x );
        }

        @Override
        public void addEach( Collection<X> xs, Y y )
        {
            // Adding each of several xs to one y here is, from the owner's side, adding several
            // rights to the single left y.
            owner.addToEach( y, xs );
        }

        @Override
        public void addToEach( X x, Collection<Y> ys )
        {
            owner.addEach( ys, x );
        }

        @Override
        public Map<X, Set<Y>> getLeftToRight()
        {
            return owner.getRightToLeft();
        }

        @Override
        public Set<Pair<X, Y>> getPairs()
        {
            Set<Pair<X, Y>> result = new HashSet<Pair<X, Y>>();
            // Swaps each owner pair, so (x, y) in the owner appears as (y, x) here.
            for( Pair<Y, X> pair : owner.getPairs() )
                result.add( pair.swap() );

            return result;
        }

        @Override
        public Map<Y, Set<X>> getRightToLeft()
        {
            return owner.getLeftToRight();
        }

        @Override
        public void removeRight( Y oldY )
        {
            // This view's right side is the owner's left side, so removing a right here removes a
            // left there.
            owner.removeLeft( oldY );
        }

        @Override
        public BiConverter<Y, X> reverse()
        {
            return owner;
        }

        @Override
        public Set<Y> getRightsOf( X x )
        {
            return owner.getLeftsOf( x );
        }

        @Override
        public Set<X> getLeftsOf( Y y )
        {
            return owner.getRightsOf( y );
        }

        @Override
        public void removeLeft( X oldX )
        {
            owner.removeRight( oldX );
        }

        @Override
        public void unlink( X x, Y y )
        {
            owner.unlink( y, x );
        }

        @Override
        public boolean isLinked( X x, Y y )
        {
            return owner.isLinked( y, x );
        }
    }
}
