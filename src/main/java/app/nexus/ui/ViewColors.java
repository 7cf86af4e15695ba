/*
 * Adapts a ChartData holder to ChartSource by reading its fields on each call, so every getter
 * returns what the holder references at that moment. getColors instead builds a new map from
 * ColorScheme defaults.
 */
package app.nexus.ui;

import genome.valregs.RegionMap;
import nexus.data.BuildSource;

import java.awt.Color;
import java.util.EnumMap;

public class ViewColors implements ChartSource {
   private ChartData source;

   public ViewColors(ChartData source) {
      this.source = source;
   }

   @Override
   public RegionMap<Integer> getHighUpStarts() {
      return this.source.highUpStarts;
   }

   @Override
   public RegionMap<Integer> getUpStarts() {
      return this.source.upStarts;
   }

   @Override
   public RegionMap<Integer> getHighUpEnds() {
      return this.source.highUpEnds;
   }

   @Override
   public RegionMap<Integer> getUpEnds() {
      return this.source.upEnds;
   }

   @Override
   public EnumMap<ChartSource.Threshold, Color> getColors() {
      // A new map is filled on each call from the current ColorScheme, so color changes show up
      // on the next call.
      ColorScheme colors = ColorScheme.defaults();
      // Four entries pair each threshold with a loss or gain color, e.g. LOW_DOWN with
      // bigLossColor and HIGH_UP with highGainColor.
      EnumMap map = new EnumMap(ChartSource.Threshold.class);
      map.put(ChartSource.Threshold.LOW_DOWN, colors.bigLossColor);
      map.put(ChartSource.Threshold.DOWN, colors.lossColor);
      map.put(ChartSource.Threshold.UP, colors.gainColor);
      map.put(ChartSource.Threshold.HIGH_UP, colors.highGainColor);
      return map;
   }

   @Override
   public BuildSource getRegions() {
      return this.source.regions;
   }

   @Override
   public int getCount() {
      return this.source.count;
   }
}
