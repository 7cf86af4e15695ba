/*
 * Reduces region values to their arithmetic mean; all instances are equal and share hash code
 * zero.
 */
package bd.nexus.operations;

import cern.colt.list.DoubleArrayList;
import cern.jet.stat.Descriptive;

public class Mean extends RegionAveraging
{
	@Override protected double reduce(DoubleArrayList list) { return Descriptive.mean(list); }
	@Override public boolean equals(Object o) { return o instanceof Mean; }
	@Override public int hashCode() { return 0; }
}
