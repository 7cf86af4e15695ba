/*
 * Holds six region-keyed tables for one annotated profile: integer maps for chromosome index,
 * annotations, variant source and depth, a map of region keys, and a list of annotated effects,
 * all final and set once.
 */
package nexus.data;

import genome.valregs.RegionKey;
import genome.valregs.RegionMap;
import genome.model.RegionList;
import nexus.settings.mutation.MutationProcessing;

public class AnnotatedProfile
{
    public final RegionMap<Integer> chromosomeIndex;

    public final RegionMap<Integer> annotations;

    public final RegionMap<Integer> variantSource;

    public final RegionMap<RegionKey> regionKeys;

    public final RegionMap<Integer> depth;

    public final RegionList<MutationProcessing.AnnotatedEffect> effects;

    /**
     * Parameter names differ from the fields: chrIds fills chromosomeIndex, sources fills
     * variantSource and dictionary fills regionKeys.
     */
    public AnnotatedProfile(final RegionMap<Integer> chrIds,
                            final RegionMap<Integer> annotations,
                            final RegionMap<Integer> sources,
                            final RegionMap<RegionKey> dictionary,
                            final RegionMap<Integer> depth,
                            final RegionList<MutationProcessing.AnnotatedEffect> effects)
    {
        this.chromosomeIndex = chrIds;
        this.annotations = annotations;
        this.variantSource = sources;
        this.regionKeys = dictionary;
        this.depth = depth;
        this.effects = effects;
    }
}
