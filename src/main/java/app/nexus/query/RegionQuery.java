package app.nexus.query;

import genome.valregs.GenomicRange;
import nexus.data.BuildSource;
import nexus.data.Project;
import app.nexus.ui.RegionParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Query strategy that parses text tokens into genomic ranges for the organism of the current project.
 */
public class RegionQuery implements QueryStrategy<String>
{
    /**
     * Parses each token or block into one or more genomic ranges.
     *
     * @param tokens text blocks to parse
     * @return ranges keyed by their text form, plus the tokens that gave no range
     */
    @Override
    public QueryResult<String> run(List<String> tokens)
    {
        // The organism is read once, so every token in this call is parsed against the same
        // project organism.
        BuildSource organism = Project.getCurrent().getOrganism();
        List<String> invalid = new ArrayList<>();
        Map<String, GenomicRange> results = new LinkedHashMap<>();

        for(String token : tokens)
        {
            RegionParser parser = new RegionParser(organism, false);
            GenomicRange[] ranges = parser.parseRegions(null, token);
            // A null or empty result marks the whole token invalid; a token is never split into
            // valid and invalid parts.
            if(ranges != null && ranges.length > 0)
            {
                for(GenomicRange range : ranges)
                {
                    // Ranges with the same text form collapse into one entry. The later range
                    // replaces the value but keeps the first one's place in insertion order.
                    results.put(range.toString(), range);
                }
            } else
            {
                invalid.add(token);
            }
        }
        // An empty token list gives an empty map and an empty invalid list.
        return new QueryResult<String>(results, invalid);
    }

    /**
     * Returns a short type name used in user-facing messages.
     *
     * @return display name for region queries
     */
    @Override
    public String toString()
    {
        return "Region";
    }
}
