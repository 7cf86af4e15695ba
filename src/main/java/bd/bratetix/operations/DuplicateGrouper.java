package bd.bratetix.operations;

import java.util.ArrayList;
import java.util.List;

public class DuplicateGrouper {

	/**
	 * Groups consecutive spots with equal plate name, row and column.
	 * 
	 * @param spots the spots to group
	 * @return one list per group, holding the indices of its spots
	 */
	public static List<List<Integer>> groupDuplicates(Spot[] spots) {
		List<List<Integer>> allIndices = new ArrayList<List<Integer>>();
		List<Integer> indices = new ArrayList<Integer>();
		// Only adjacent equal spots merge, and the lists cover 0..n-1 in order. Empty input gives
		// an empty list. The last spot is added before the check so its group is always closed.
		for (int i = 0; i < spots.length; i++) {
			Spot curr = spots[i];
			Spot next = null;
			if (i == spots.length - 1) {
				indices.add(i);
			} else {
				next = spots[i + 1];
			}
			if (next == null || !curr.plateName.equals(next.plateName) || curr.row != next.row || curr.column != next.column) {
				if (next != null) {
					indices.add(i);
				}
				allIndices.add(indices);
				indices = new ArrayList<Integer>();
			} else {
				indices.add(i);
			}
		}
		return allIndices;
	}
	
}
