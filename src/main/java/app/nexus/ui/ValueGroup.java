/*
 * Pairs a key with a region list; two groups are equal when their keys match and they hold the
 * same regions.
 */
package app.nexus.ui;

import genome.valregs.Region;
import genome.model.RegionList;
import app.util.Pair;

public class ValueGroup extends Pair<String, RegionList<String>> {

	public ValueGroup(String key, RegionList<String> values) {
		super(key, values);
	}

	public String getKey() {
		return first;
	}

	public RegionList<String> getValues() {
		return second;
	}
	
	@Override
	public boolean equals(Object obj) {
		if(obj instanceof ValueGroup) {
			ValueGroup other = (ValueGroup)obj;
			if(getKey().equals(other.getKey())) {
				if(second.size() != other.getValues().size()) {
					return false;
				}
				for(Region t : other.getValues()) {
					// binarySearch requires this list to be sorted; combined with the size check,
					// every region of the other group must be found here and be equal.
					int index = second.binarySearch(t);
					if(index >= 0) {
						if(t.equals(second.get(index))) {
							continue;
						}
					}
					return false;
				}
				
				return true;
			}
			return false;
		}
		return false;
	}
	
	@Override
	public int hashCode() {
		// A constant hash stays consistent with equals whatever the order of the regions, although
		// every instance then falls into one hash bucket.
		return 3820836;
	}
}
