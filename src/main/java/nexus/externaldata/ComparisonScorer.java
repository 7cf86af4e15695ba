/*
 * Turns a dataset's up and down regulation calls into a score track over the regions of a
 * sample-name map, plus a name index for looking positions up. computeScores fills both maps and
 * must run before findNearestName, which reads the index; a second call replaces both maps. For
 * each region it looks up the region's value in the dataset and drops entries whose direction is
 * deselected. It then stores a weight and the regulation name over the same span.
 */
package nexus.externaldata;

import genome.valregs.GenericRegion;
import genome.valregs.Region;
import genome.valregs.RegionFactory;
import genome.valregs.RegionMap;
import genome.model.RegionCollection;
import genome.model.RegionList;
import genome.model.SegmentStats;
import nexus.data.BuildSource;

public class ComparisonScorer {
    private BuildSource source;
    private RegionMap<String> comparisonIndex;
    private RegionMap<Double> scores;
    private RegionMap<String> sampleNames;

    public ComparisonScorer(BuildSource source,
            RegionMap<String> sampleNames) {
        this.source = source;
        this.sampleNames = sampleNames;
    }

    public RegionMap<Double> computeScores(ExternalDataSet dataSet) {
        RegionCollection scoreRegions = SegmentStats.newList();
        RegionCollection nameRegions = SegmentStats.newList();
        for (Region region : sampleNames.allRegions()) {
            // Regions whose value has no entry in the dataset get neither a score nor a name.
            GeneRegulation regulation = dataSet.getEntry((String) region.getValue());
            if (regulation == null)
                continue;
            // An entry whose regulation is neither "up" nor "down" passes both filters whatever
            // the selection, and ends up with weight 0.0.
            if (!dataSet.isUpSelected()) {
                if (regulation.getRegulation().equalsIgnoreCase("up"))
                    continue;
            }
            if (!dataSet.isDownSelected()) {
                if (regulation.getRegulation().equalsIgnoreCase("down"))
                    continue;
            }
            // The match ignores case, so "UP" gives 0.75, "Down" gives -0.75, and anything else
            // gives 0.0.
            double weight = "up".equalsIgnoreCase(regulation.getRegulation()) ? 0.75 : ("down".equalsIgnoreCase(regulation
                    .getRegulation()) ? -0.75 : 0.0);
            scoreRegions.add(RegionFactory.createDoubleRegion(region.getRegion(), weight));
            nameRegions.add(new GenericRegion(region.getRegion(), regulation.getName()));
        }
        // Both maps hold only the kept regions, so a name lookup can only succeed where a score
        // was also written.
        comparisonIndex = new RegionMap<>(nameRegions.build());
        scores = new RegionMap<>(scoreRegions.build());
        return scores;
    }

    /**
     * Takes the nearest region and accepts it only if it overlaps the window centre plus or minus
     * tolerance. For a region 100–200 with centre 210: tolerance 15 gives 100 ≤ 225 and 200 ≥ 195,
     * so it matches; tolerance 5 fails because 200 < 205, giving null.
     */
    public String findNearestName(String chromosome, double centre, double tolerance) {
        // Without a chromosome the position is genome-wide: resolve the chromosome and make the position local to it
        if (chromosome == null) {
            chromosome = source.chromosomeAt(centre).name;
            centre = centre - source.getLengthOf(chromosome);
        }
        RegionList regions = comparisonIndex.regionsOf(chromosome);
        // A chromosome with no named regions returns null without running the nearest-index
        // search.
        if (regions.isEmpty())
            return null;
        Region region = regions.get(SegmentStats.nearestIndex(regions, chromosome, centre));
        if ((region.getStart() <= centre + tolerance) && (region.getEnd() >= centre - tolerance))
            return (String) region.getValue();
        return null;
    }
}
