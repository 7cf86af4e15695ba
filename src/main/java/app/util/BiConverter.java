/*
 * Extends BiMultimap2 with pairing a collection against one item, plus reverse().
 */
package app.util;

import java.util.Collection;

public interface BiConverter<X,Y> extends BiMultimap2<X,Y> {

	public void addEach(Collection<X> xs, Y y);
	
	public void addToEach(X x, Collection<Y> ys);

	abstract public BiConverter<Y,X> reverse();

}
