/*
 * Matches each parameter type that has a parent and is listed in neighborSysCorrs with the single
 * position of that parent in paramTypes. findNeighbors scans child positions in order, so the
 * pairs come out in child order. A parent that appears twice, or not at all, stops the scan with
 * an AppException.
 */
package bd.nexus.bam;

import app.util.AppException;

import java.util.ArrayList;
import java.util.EnumSet;

class NeighborPair {
	private static final NeighborPair[] EMPTY = new NeighborPair[0];
	
	/**
	 * Position of the parent type in paramTypes.
	 */
	final int paramIndex;
	/**
	 * Position of the child type in paramTypes.
	 */
	final int neighborIndex;
	
	
	private NeighborPair(final int paramIndex, final int neighborIndex) {
		this.paramIndex = paramIndex;
		this.neighborIndex = neighborIndex;
	}
	
	
	static NeighborPair[] findNeighbors(
			final Word[] paramTypes, final EnumSet<Word> neighborSysCorrs) {
		final ArrayList<NeighborPair> neighborPairs = new ArrayList<>();
		for (int nbrIndex = 0; nbrIndex < paramTypes.length; ++nbrIndex) {
			final Word childParmType = paramTypes[nbrIndex];
			if (childParmType.hasParent() &&
			    neighborSysCorrs.contains(childParmType)) {
				final Word parentParmType = childParmType.getParent();
				NeighborPair nbrPair = null;
				for (int parIndex = 0; parIndex < paramTypes.length; ++parIndex) {
					if (parentParmType.equals(paramTypes[parIndex])) {
						if (nbrPair != null) {
							throw new AppException(
									"Duplicate sys-corr param types (" +
									parentParmType + ")");
						}
						nbrPair = new NeighborPair(parIndex, nbrIndex);
					}
				}
				if (nbrPair == null) {
					throw new AppException("Neighbor sys-corr param" +
							                       " type not found (" + childParmType + ")");
				}
				neighborPairs.add(nbrPair);
			}
		}
		return neighborPairs.toArray(EMPTY);
	}
}
