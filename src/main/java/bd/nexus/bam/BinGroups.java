/*
 * Holds bins split into groups and counts the bins across all groups once, at construction.
 */
package bd.nexus.bam;

import java.util.ArrayList;

class BinGroups {

    BinGroups( ArrayList<ArrayList<Bin>> groups ) {
        this.groups = groups;
        // Summed into a long only here, so bins added to or removed from the lists later are not
        // reflected in total.
        long total = 0L;
        for( ArrayList<Bin> group : groups ) {
            total += group.size();
        }
        this.total = total;
    }

    ArrayList<ArrayList<Bin>> getGroups() {
        return groups;
    }

    ArrayList<Bin> getGroup( int groupIdx ) {
        return groups.get( groupIdx );
    }

    long getTotal() {
        return total;
    }


    // -- private

    private final ArrayList<ArrayList<Bin>> groups;
    private final long total;

}
