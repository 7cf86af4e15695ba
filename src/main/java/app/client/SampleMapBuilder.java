/*
 * Indexes each call's classification and notes by a location string. For example, a region on chr1
 * from 100.4 to 200.6 gives the key chr1:100-201 with the value [classification, notes]. A later
 * region with the same rounded key replaces the earlier one.
 */
package app.client;

import genome.valregs.GenomicRange;
import genome.valregs.Region;
import genome.model.RegionList;
import app.nexus.ui.sampledrilldown.CallInfo;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SampleMapBuilder {

  public static Map<String, List<String>> buildSampleMap(RegionList<CallInfo> samples) {
    Map<String, List<String>> map = new HashMap<String, List<String>>();
    for (Region region : samples) {
      CallInfo value = (CallInfo) region.getValue();
      GenomicRange range = region.getRange();
      String key = range.getChromosomeName() + ":" + Math.round(range.getStart()) +
      		"-" + Math.round(range.getEnd());
      map.put(key, Arrays.asList(new String[]{value.classification, value.notes}));
    }
    return map;
  }

}
