/*
 * Reduces region values to their median, sorting the list in place first; all instances are equal.
 */
package bd.nexus.operations;

import cern.colt.list.DoubleArrayList;
import cern.jet.stat.Descriptive;

public class Median extends RegionAveraging
{
	@Override protected double reduce(DoubleArrayList list)
	{ list.sort(); return Descriptive.median(list); }
	
	@Override public boolean equals(Object o) { return o instanceof Median; }
	@Override public int hashCode() { return 0; }
}
