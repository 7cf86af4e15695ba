/*
 * Supplies what a threshold chart draws: region maps of where up and high-up runs start and end, a
 * colour per threshold level, the build's regions and a count that scales bar heights.
 */
package app.nexus.ui;

import genome.valregs.RegionMap;
import nexus.data.BuildSource;

import java.awt.Color;
import java.util.EnumMap;

public interface ChartSource
{
    public enum Threshold {LOW_DOWN, DOWN, UP, HIGH_UP}
    
    public RegionMap<Integer> getHighUpStarts() ;
    
    public RegionMap<Integer> getUpStarts() ;
    
    public RegionMap<Integer> getHighUpEnds() ;
    
    public RegionMap<Integer> getUpEnds() ;
    
    public EnumMap<Threshold, Color> getColors() ;
    
    public BuildSource getRegions() ;
    
    public int getCount() ;
    
}
