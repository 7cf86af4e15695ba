/*
 * Groups transcripts under enclosing gene ranges kept as HashMap keys. Callers first register
 * ranges with addKey, then addRegion files each transcript under a key whose range contains the
 * transcript's location. findRegions and overlapsAny scan the keys one by one, so lookup cost
 * grows with the number of ranges.
 */
package bd.nexus.data.organsim;

import genome.valregs.GenomicRange;
import genome.valregs.Region;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GeneRegionIndex {
    /**
     * Every key added through addKey maps to a non-null list, while getRegions returns null for a
     * range that was never added.
     */
    private HashMap<GenomicRange,List<Transcript>> regionMap;

    public GeneRegionIndex(){
        regionMap = new HashMap<GenomicRange,List<Transcript>>();
    }

    /**
     * Adding a range that is already present keeps its current transcript list instead of
     * replacing it.
     */
    public void addKey(GenomicRange r){
        if(regionMap.get(r)==null){
            if(!regionMap.containsKey(r)){
                regionMap.put(r,new ArrayList<Transcript>());
            }

        }
    }

    /**
     * Keys must be registered before transcripts arrive. When ranges nest or overlap, the
     * transcript goes to whichever containing key the hash iteration reaches first, which is not
     * necessarily the smallest.
     */
    public void addRegion(Transcript tr){
        GenomicRange trloc = tr.getLocation();
        boolean contains = false;
        for(Map.Entry<GenomicRange,List<Transcript>> entry  : regionMap.entrySet()){
            if(entry.getKey().contains(trloc)){
                entry.getValue().add(tr);
                contains=true;
                break;
            }
        }
        if(!contains){
            throw new IllegalArgumentException("Unable to find gene chromosome region for transcript " + tr.transcriptId);
        }
    }

    public Set<GenomicRange> getKeys(){
        return regionMap.keySet();
    }

    public List<Transcript> getRegions(GenomicRange g){
        return regionMap.get(g);
    }

    /*
     * Returns the transcripts of the first gene region that contains the given range,
     * or an empty list if no region contains it.
     */
    public List<Transcript> findRegions(GenomicRange g){

        for(GenomicRange gr:getKeys()){
            if(gr.contains(g)){
                return getRegions(gr);
            }
        }
        return Collections.emptyList();
    }

    /**
     * Checks if specified genomic range overlaps any transcript exon
     * @param g GenomicRange query location
     * @return boolean flag
     */
    public boolean overlapsAny(GenomicRange g) {
        // The enclosing range is tested first, so exons are only scanned for ranges that overlap
        // the query.
        for (GenomicRange location: getKeys()) {
            if (location.overlaps(g)) {
                for (Transcript transcript : getRegions(location)) {
                    for (Region exon : transcript.exons) {
                        if (exon.getRange().overlaps(g)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }
}
