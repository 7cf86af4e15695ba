/*
 * Resolves each typed gene name to genomic ranges through a RegionParser built on the current
 * project's build, collecting hits in input order and misses in a separate list.
 */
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
 * Query strategy that looks up gene names in the build of the current project.
 */
public class GeneQuery implements QueryStrategy<String>
{
    /**
     * Looks up each token as a gene name; a gene found at several places gives one entry per place.
     *
     * @param tokens gene names
     * @return ranges keyed by the gene name, plus the names that were not found
     */
    @Override
    public QueryResult<String> run(List<String> tokens)
    {
        // The build is read once per run, so all tokens resolve against the same organism.
        BuildSource organism = Project.getCurrent().getOrganism();
        List<String> invalid = new ArrayList<>();
        Map<String, GenomicRange> results = new LinkedHashMap<>();

        for(String token : tokens)
        {
            GenomicRange[] ranges = new RegionParser(organism, true).parseRegions(null, token);
            if(ranges != null && ranges.length > 0)
            {
                for(int i = 0; i < ranges.length; i++)
                {
                    // The first range keeps the bare token as its key and later ones add the range
                    // text, so a gene at two places yields "ABC" and "ABC (<second range>)".
                    // Repeating a token overwrites its earlier keys.
                    results.put(i == 0 ? token : token + " (" + ranges[i] + ")", ranges[i]);
                }
            } else
            {
                invalid.add(token);
            }
        }
        return new QueryResult<String>(results, invalid);
    }

    @Override
    public String toString()
    {
        return "Genes";
    }
}
