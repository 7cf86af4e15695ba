/*
 * Keeps a one-to-many link between lefts (X) and rights (Y) in which each Y belongs to at most one
 * X. The forward map holds each X's set of Ys and the backward map holds each Y's owner, and every
 * mutator updates both in step. link first detaches a Y from any earlier owner, which keeps the
 * at-most-one-owner rule. The Y side is offered two ways: inverseSets presents each owner of
 * backward as a one-element set, and InverseView swaps arguments and delegates every call back
 * here, so changes made through either side show in both.
 */
package app.util;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class BiMultiMap<X, Y> implements InverseBiMultimap<X, Y> {
    /**
     * Sets are made on first link by MapUtils.getOrCreateSet, and unlink does not drop a set it
     * empties, so a left can map to an empty set.
     */
    private final HashMap<X, Set<Y>> forward = new HashMap<X, Set<Y>>();
    /**
     * While changes go through link, unlink and the remove methods, each Y here sits in exactly
     * the forward set of the X it maps to.
     */
    private final HashMap<Y, X> backward = new HashMap<Y, X>();
    private final InverseView<Y, X> inverse = new InverseView<Y, X>(this);

    private final Map<Y, Set<X>> inverseSets = new ValueTransformingMap<Y, X, Set<X>>(backward) {

        @Override
        protected Set<X> transformValue(Object x) {
            // A Y with no owner gives null, so inverseSets.get behaves like a plain map lookup for
            // an unknown key.
            if (x == null) {
                return null;
            }
            try {
                @SuppressWarnings("unchecked")
                X castX = (X) x;
                return Collections.singleton(castX);
            } catch (ClassCastException e) {
                return null;
            }
        }
    };

    @Override
    public void link(X x, Y y) {
        X presumedOwner = backward.get(y);
        // For example, with a→{1}, link(b, 1) first unlinks (a, 1), leaving a→{} and then b→{1}
        // with 1→b.
        if (presumedOwner != null && presumedOwner != x) {
            // Move y away from its previous owner.
            unlink(presumedOwner, y);
        }
        MapUtils.getOrCreateSet(forward, x).add(y);
        backward.put(y, x);
    }

    @Override
    public Map<X, Set<Y>> getLeftToRight() {
        return forward;
    }

    @Override
    public Map<Y, Set<X>> getRightToLeft() {
        return inverseSets;

    }

    @Override
    public Map<Y, X> reversed() {
        return backward;
    }

    @Override
    public Set<Y> getRightsOf(X x) {
        // Null for an X never linked, but possibly an empty set after its Ys were unlinked;
        // isLinked copes with both.
        return forward.get(x);
    }

    @Override
    public Set<Pair<X, Y>> getPairs() {
        // Builds a new set on each call, so later links do not change a result already returned.
        Set<Pair<X, Y>> pairs = new HashSet<Pair<X, Y>>();
        for (X x : forward.keySet()) {
            for (Y y : forward.get(x)) {
                pairs.add(Pair.of(x, y));
            }
        }
        return pairs;
    }

    @Override
    public boolean isLinked(X x, Y y) {
        Set<Y> rights = getRightsOf(x);
        return rights != null && rights.contains(y);
    }

    @Override
    public Set<X> getLeftsOf(Y y) {
        return getRightToLeft().get(y);
    }

    @Override
    public X ownerOf(Y y) {
        return backward.get(y);
    }

    @Override
    public void unlink(X x, Y y) {
        // Acts only when x is y's current owner. With 1→b, unlink(a, 1) changes nothing, and a
        // null x is a no-op, which removeRight relies on for a Y that has no owner.
        if (x != null && x.equals(backward.get(y))) {
            backward.remove(y);
            Set<Y> rights = forward.get(x);
            if (rights != null && y != null) {
                rights.remove(y);
            }
        }
    }

    @Override
    public void removeLeft(X x) {
        // Clears each owned Y's backward entry before the set itself is dropped, so no Y is left
        // pointing at a removed left.
        Set<Y> rights = forward.get(x);
        if (rights != null) {
            for (Y y : rights) {
                backward.remove(y);
            }
        }
        forward.remove(x);
    }

    @Override
    public void removeRight(Y y) {
        unlink(backward.get(y), y);
    }

    @Override
    public void putAll(X x, Collection<Y> ys) {
        // Each link may take y from another owner; a y already owned by x is just added again to
        // its set.
        for (Y y : ys) {
            link(x, y);
        }
    }

    @Override
    public ManyToOneMap<Y, X> inverse() {
        return inverse;
    }

    /**
     * Swaps sides of an InverseBiMultimap, so each left here has a single right. Every call delegates,
     * and changes on either side appear in the other.
     */
    private static class InverseView<X, Y> implements ManyToOneMap<X, Y> {
        /**
         * All state lives in the target; the view holds none of its own.
         */
        private InverseBiMultimap<Y, X> target;

        public InverseView(InverseBiMultimap<Y, X> target) {
            this.target = target;
        }

        @Override
        public void link(X x, Y y) {
            target.link(y, x);
        }

        @Override
        public void unlink(X x, Y y) {
            target.unlink(y, x);
        }

        @Override
        public void removeLeft(X x) {
            target.removeRight(x);
        }

        @Override
        public void removeRight(Y y) {
            target.removeLeft(y);
        }

        @Override
        public void putAll(Collection<X> xs, Y y) {
            target.putAll(y, xs);
        }

        @Override
        public InverseBiMultimap<Y, X> inverse() {
            return target;
        }

        @Override
        public Map<X, Set<Y>> getLeftToRight() {
            // The target's inverseSets, which maps each Y to a one-element set of its owner.
            return target.getRightToLeft();
        }

        @Override
        public Map<X, Y> asMap() {
            return target.reversed();
        }

        @Override
        public Map<Y, Set<X>> getRightToLeft() {
            return target.getLeftToRight();
        }

        @Override
        public Set<Y> getRightsOf(X x) {
            return target.getLeftsOf(x);
        }

        /**
         * The owner of x in the target, or null when x is unlinked.
         */
        @Override
        public Y getSingle(X x) {
            return target.ownerOf(x);
        }

        @Override
        public Set<X> getLeftsOf(Y y) {
            return target.getRightsOf(y);
        }

        @Override
        public boolean isLinked(X x, Y y) {
            return target.isLinked(y, x);
        }

        @Override
        public Set<Pair<X, Y>> getPairs() {
            Set<Pair<X, Y>> pairs = new HashSet<Pair<X, Y>>();
            // Each target pair (x, y) becomes (y, x) here.
            for (Pair<Y, X> pair : target.getPairs()) {
                pairs.add(pair.swap());
            }
            return pairs;
        }

    }
}
