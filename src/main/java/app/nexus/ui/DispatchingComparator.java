/*
 * Forwards sample comparisons to one of several named CachedScoreComparator instances, chosen by
 * key. configure switches the active key and passes the remaining settings to that comparator, so
 * later compare calls use it.
 */
package app.nexus.ui;

import genome.valregs.GenomicRange;
import nexus.data.Sample;
import app.util.ConfigurationException;

import java.util.Comparator;
import java.util.Map;

public class DispatchingComparator implements Comparator<Sample>
{
    Map<String, CachedScoreComparator> comparators ;
    String key ;
    
    public DispatchingComparator(Map<String, CachedScoreComparator> comparators)
    {
        this.comparators = comparators ;
        // Starts on the map's first key in its iteration order; an empty map throws
        // NoSuchElementException here.
        this.key = comparators.keySet().iterator().next() ;
    }
    
    public void configure(String comparatorKey, String displayKey, double threshold, 
                          boolean direction, GenomicRange valueRange, String key) 
            throws ConfigurationException
    {
        // The active key changes before the settings are passed on, so the comparator configured
        // here is the one compare uses next.
        this.key = comparatorKey ;
        comparators.get(this.key).configure(displayKey, threshold, direction, valueRange, key) ;
    }
    
    @Override
    public int compare(Sample o1, Sample o2)
    {
        return comparators.get(key).compare(o1, o2) ;
    }

}
