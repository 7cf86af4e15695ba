/*
 * Holds one region builder per index, all of the same kind and chunk size, and turns them into a
 * list of finished sequences in one pass. A static factory fills the package-visible list with
 * fresh builders of one type. Callers then fetch a builder by index with get, add regions to it,
 * and finally call sequences, which builds each builder in index order. Building empties a
 * builder's buffers, so sequences is meant to be called once, after all adding is done.
 */
package genome.compact;

import java.util.ArrayList;

public class ChromosomeList<B extends SequenceBuilder> {

    /**
     * Only the factories below fill this list. The constructor sets capacity alone, so a list made
     * directly stays empty and get throws until items are added.
     */
    ArrayList<B> items;

    public ChromosomeList(int size) {
        items = new ArrayList<B>(size);
    }

    public B get(int index) {
        return items.get(index);
    }

    public SequenceList sequences() {
        ArrayList<ChromosomeRegionSequence> chromSequences = new ArrayList<ChromosomeRegionSequence>(items.size());

        for (int i = 0; i < items.size(); i++) {
            // Dynamic dispatch picks the subclass build, so each entry is the typed sequence made
            // by that builder.
            chromSequences.add(items.get(i).build());
        }

        return new SequenceList(chromSequences);

    }

    public static ChromosomeList<IntRegionBuilder> ofIntBuilders(final int size, final int chunkSize) {
        ChromosomeList<IntRegionBuilder> list = new ChromosomeList<IntRegionBuilder>(size);
        for (int i = 0; i < size; i++) {
            list.items.add(new IntRegionBuilder(chunkSize));
        }

        return list;
    }

    public static ChromosomeList<FloatRegionBuilder> ofFloatBuilders(final int size, final int chunkSize) {
        ChromosomeList<FloatRegionBuilder> list = new ChromosomeList<FloatRegionBuilder>(size);
        for (int i = 0; i < size; i++) {
            list.items.add(new FloatRegionBuilder(chunkSize));
        }

        return list;
    }

    public static ChromosomeList<TwoFloatRegionBuilder> ofDualFloatBuilders(final int size, final int chunkSize) {
        ChromosomeList<TwoFloatRegionBuilder> list = new ChromosomeList<TwoFloatRegionBuilder>(size);
        for (int i = 0; i < size; i++) {
            list.items.add(new TwoFloatRegionBuilder(chunkSize));
        }

        return list;
    }

    public static <O extends Object> ChromosomeList<ObjectRegionBuilder<O>> ofObjectBuilders(final int size, final int chunkSize) {
        ChromosomeList<ObjectRegionBuilder<O>> list = new ChromosomeList<ObjectRegionBuilder<O>>(size);
        for (int i = 0; i < size; i++) {
            list.items.add(new ObjectRegionBuilder<O>(chunkSize));
        }

        return list;
    }

}
