/*
 * Carries a strategy's matches and misses, plus the coverage flag that QueryPanel sets and
 * buildResult reads.
 */
package app.nexus.query;

import genome.valregs.GenomicRange;

import java.util.List;
import java.util.Map;

/**
 * The outcome of a query: the genomic range of each matched term, keyed by the term, and the
 * terms that matched nothing.
 */
public class QueryResult<T>
{
    /**
     * Keeps the order in which the strategy found the terms.
     */
    public final Map<T, GenomicRange> results;

    /**
     * Terms that gave no range, which QueryDialog lists in its status bar.
     */
    public final List<String> invalid;

    /**
     * When set, a sample counts for a range only if its data cover the whole range.
     */
    public boolean completeOnly;

    public QueryResult(Map<T, GenomicRange> results, List<String> invalid)
    {
        this.results = results;
        this.invalid = invalid;
    }
}
