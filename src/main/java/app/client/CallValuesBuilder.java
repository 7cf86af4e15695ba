package app.client;

import genome.valregs.RegionMap;
import genome.valregs.GenomicRange;
import genome.valregs.Region;
import bd.net.CallValues;
import app.util.CollectionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CallValuesBuilder {

  public static CallValues toCallValues(RegionMap<Integer> values) {
    return new CallValues(collectValues(values));
  }

  private static Map<Integer, Map<String, double[]>> collectValues(RegionMap<Integer> values) {
    Map<Integer, Map<String, List<Double>>> sortedValues = new HashMap<Integer, Map<String,List<Double>>>();
    for (Integer chromId : values.chromosomeIds()) {
      for (Region<Integer> region : values.regionsOf(chromId)) {
        addValue(sortedValues, region);
      }
    }
    return toDoubleArrays(sortedValues);
  }

  /**
   * Appends the region's start and then its end, so each bucket alternates start and end in the
   * order the regions were visited. For example, call 2 on chr1 at 10–20 and then 30–40 gives {2:
   * {chr1: [10, 20, 30, 40]}}.
   */
  private static void addValue(Map<Integer, Map<String, List<Double>>> sortedValues,
      Region<Integer> region) {
    Map<String, List<Double>> v = sortedValues.get(region.getValue());
    if (v == null) {
      v = new HashMap<String, List<Double>>();
      sortedValues.put(region.getValue(), v);
    }
    GenomicRange range = region.getRange();
    List<Double> list = v.get(range.getChromosomeName());
    if (list == null) {
      list = new ArrayList<Double>();
      v.put(range.getChromosomeName(), list);
    }
    list.add(range.getStart());
    list.add(range.getEnd());
  }

  private static Map<Integer, Map<String, double[]>> toDoubleArrays(
       Map<Integer, Map<String, List<Double>>> sortedValues) {
    Map<Integer, Map<String, double[]>> callValues = new HashMap<Integer, Map<String,double[]>>();
    // Builds a fresh inner map per call and converts each chromosome's list, so the keys match the
    // input's keys exactly.
    for (Integer call : sortedValues.keySet()) {
      Map<String, double[]> map = new HashMap<String, double[]>();
      callValues.put(call, map);
      Map<String, List<Double>> v = sortedValues.get(call);
      for (String chrom : v.keySet()) {
        map.put(chrom, CollectionUtils.toDoubles(v.get(chrom)));
      }
    }
    return callValues;
  }

}
