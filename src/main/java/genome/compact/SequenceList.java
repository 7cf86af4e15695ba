/*
 * Wrapper over a list of built sequences that offers only size and indexed access.
 */
package genome.compact;

import java.util.ArrayList;

public class SequenceList<T extends ChromosomeRegionSequence> {

    private ArrayList<T> items;

    public SequenceList(ArrayList<T> items) {
        // The given list is stored as is, so later changes to it show through.
        this.items = items;
    }

    public int size() {
        return items.size();
    }

    public final T get(int index) {
        return items.get(index);
    }

}
