package app.util;

import java.util.Map;
import java.util.Set;

/** Exposes mappings from X to a set of Ys and Y to a set of Xs in a linked way*/
public interface BiMultimap2<X,Y> {

    /**
     * Each link is meant to be visible from both sides, through getRightsOf(start) and through
     * getLeftsOf(end).
     */
    public void link(X start, Y end);
    
    public void unlink(X start, Y end);
    
    public boolean isLinked(X start, Y end);
    
    public void removeLeft(X start);
    
    public void removeRight(Y end);
    
    public Map<X, Set<Y>> getLeftToRight();
    
    public Map<Y, Set<X>> getRightToLeft();
    
    public Set<Y> getRightsOf(X start);
    
    public Set<X> getLeftsOf(Y end);
    
    public Set<Pair<X, Y>> getPairs();
    
}
