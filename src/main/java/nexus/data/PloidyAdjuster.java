/*
 * Converts copy-number values to an absolute scale using the ploidy expected for each chromosome:
 * 2 for autosomes, and 1 or 2 for chrX and chrY depending on the sex settings. Chromosome indices
 * become names through the Genome. The instance's scaleFactor multiplies log ratios before
 * exponentiation in the series, map and split paths. transform and toSeries delegate to
 * SegmentStats with the factor and ploidy. splitAt, adjustForChromosome and normalizeRows compute
 * ploidy times a power of two directly, while scale multiplies linearly.
 */
package nexus.data;

import genome.valregs.ArrayRegion;
import genome.valregs.ArrayValue;
import genome.valregs.RegionMap;
import genome.model.Genome;
import genome.model.SegmentStats;
import genome.model.Sex;
import genome.model.RegionList;
import bd.nexus.settings.affy.CelSettings;
import app.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PloidyAdjuster implements RegionTransform {

  private static final double AFFY_SCALE = 1.7921146953405016;
  private static final double ILLUMINA_SCALE = 2.237136465324385;

  /**
   * Any other platform label, including null, gets a multiplier of 1.
   */
  public static double platformScale(String platform) {
    if (CelSettings.celLabel.equals(platform))
      return AFFY_SCALE;
    if ("Illumina".equals(platform) || "Illumina ASCAT".equals(platform))
      return ILLUMINA_SCALE;
    return 1;
  }

  /**
   * Provides data needed to scale illumina values by a factor pertaining a chromosome (playing with sex chromosomes)
   */
  private final Genome chromosomes;
  private final boolean useAssignedGender;
  private final boolean allFemale;
  private final Sex assignedGender;
  private final double scaleFactor;

  public PloidyAdjuster(Genome chromosomes, boolean useAssignedGender, boolean allFemale, Sex assignedGender, double scaleFactor) {
    this.chromosomes = chromosomes;
    this.useAssignedGender = useAssignedGender;
    this.allFemale = allFemale;
    this.assignedGender = assignedGender;
    this.scaleFactor = scaleFactor;
  }

  /**
   * Only "chrX" and "chrY" in any case count as sex chromosomes, so a name such as "X" is treated
   * as autosomal.
   */
  private boolean isAutosomal(String chromosomeName) {
    return !"chrX".equalsIgnoreCase(chromosomeName) && !"chrY".equalsIgnoreCase(chromosomeName);
  }

  /**
   * allFemale overrides everything. Otherwise an assigned gender is used when useAssignedGender is
   * false. Failing both, chrX means Female and chrY means Male.
   */
  private Sex genderForChromosome(String chromosomeName) {
    Sex adjustedGender;

    if (allFemale)
      return Sex.Female;

    if (!useAssignedGender && assignedGender != null)
      adjustedGender = assignedGender;
    else if ("chrX".equalsIgnoreCase(chromosomeName))
      adjustedGender = Sex.Female;
    else if ("chrY".equalsIgnoreCase(chromosomeName))
      adjustedGender = Sex.Male;
    else
      throw new IllegalArgumentException("Expected Chromosome X or Y. Actual: " + chromosomeName);
    return adjustedGender;
  }

  private double ploidyForIndex(int chromIdx) {
    return ploidyOf(chromosomes.getName(chromIdx));
  }

  /**
   * For example, chrY gives 1 by default but 2 when allFemale is set. Any Sex other than Male or
   * Female throws.
   */
  private double ploidyOf(String chromosomeName) {
    if (isAutosomal(chromosomeName))
      return 2;

    Sex gender = genderForChromosome(chromosomeName);
    if (gender == Sex.Male) return 1;
    if (gender == Sex.Female) return 2;
    throw new IllegalArgumentException("adjustedGender could not be null");
  }

  @Override
  public RegionMap<Double> transform(RegionMap<Double> stats) {
    Map chromMap = new HashMap();
    for (Integer chromIdx : stats.chromosomeIds()) {
      chromMap.put(chromIdx,  SegmentStats.scaleDoubles(stats.regionsOf(chromIdx), this.scaleFactor, ploidyForIndex(chromIdx)));
    }
    return new RegionMap<Double>(chromMap);
  }

  @Override
  public RegionList<ArrayValue> toSeries(RegionList<ArrayValue> series) {
    if (series.isEmpty())
      return series;

    // Assumes the series lies on one chromosome, because ploidy comes from the first element only.
    return SegmentStats.scaleExponential(series, this.scaleFactor, ploidyForIndex(series.get(0).getChromosome()));
  }

  @Override
  public Pair<float[], Boolean> splitAt(int chromIdx, RegionList<ArrayValue> series) {
    // Ploidy comes from the chromIdx argument, not from the elements, and each element is cast to
    // ArrayRegion. someMasked becomes true if any element has a non-zero arrayIndex.
    boolean someMasked = false;
    float[] origVals = new float[series.size()];
    double ploidy = ploidyForIndex(chromIdx);
    for (int i = 0; i < series.size(); i++) {
      ArrayRegion r = (ArrayRegion) series.get(i);
      origVals[i] = (float) scaleByPloidy(r.value, ploidy);
      if (r.arrayIndex != 0)
        someMasked = true;
    }
    return Pair.of(origVals, someMasked);
  }

  /**
   * scaleFactor is not applied here. For example, "-1" on chrX with a Female result gives 2 times
   * 0.5 = 1.0.
   */
  private double scaleValue(String chromName, String originalValue) {
    double ratio = Double.parseDouble(originalValue);
    double ploidy = ploidyOf(chromName);
    return ploidy * Math.pow(2, ratio);
  }

  @Override
  public List<Map<String, String>> normalizeRows(List<Map<String, String>> illuminaRows) {
    String chromosomeKey = "Chromosome";
    List<Map<String, String>> result = new ArrayList<Map<String, String>>(illuminaRows.size());

    // Every value other than the chromosome must parse as a double. New maps are built, so the
    // input rows are left unchanged.
    for (Map<String, String> row : illuminaRows) {
      Map<String, String> newRow = new HashMap<String, String>(2 * row.size());

      String chromosome = row.get(chromosomeKey);
      newRow.put(chromosomeKey, chromosome);

      for (String key : row.keySet()) {
        if (!chromosomeKey.equals(key))
          newRow.put(key, Double.toString(scaleValue(chromosome, row.get(key))));
      }
      result.add(newRow);
    }
    return result;
  }

  @Override
  public double scale(double originalValue, int chromIdx) {
    // Linear, with no exponent: 1.5 on a chromosome of ploidy 1 stays 1.5.
    return originalValue * ploidyForIndex(chromIdx);
  }


  /**
   * For example, logRatio 0.5 with scaleFactor 2 and ploidy 2 gives 2 times 2^1 = 4.
   */
  private double scaleByPloidy(double logRatio, double ploidy) {
    return ploidy * Math.pow(2.0d, logRatio * this.scaleFactor);
  }

  public double adjustForChromosome(double value, int chromIdx) {
    return scaleByPloidy(value, ploidyForIndex(chromIdx));
  }


}
