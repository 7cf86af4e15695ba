package bd.cgh.segment;

import genome.model.ChromosomeInfo;
import genome.model.Genome;
import genome.model.RegionList;
import app.util.Numbers;
import app.util.Pair;
import app.util.Triple;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * <p>
 * Partitioner splits a chromosome's data at the centromere and at large gaps
 * into multiple sequences, dropping those that are too short.
 * </p>
 *
 */
public class Partitioner {
  double penalty;
  int minLength;
  Genome genome;

  /**
   * <p>
   * Create a new Partitioner with the given genome, penalty, and min length.
   * </p>
   *
   * @param p a genome
   * @param penalty the gap size above which a sequence is split
   * @param minLength the minimum number of entries a kept sequence has
   */
  public Partitioner(Genome p, double penalty, int minLength) {
    this.genome = p;
    this.penalty = penalty;
    this.minLength = minLength;
  }

  /**
   * <p>
   * partition
   * </p>
   *
   * @param data the data of one chromosome
   * @param ideogram the chromosome's information
   * @return the sequences of each arm with the arm's start and end
   */
  public <T> List<Triple<List<RegionList<T>>,Double,Double>>  partition(RegionList<T> data, ChromosomeInfo ideogram) {
    List<Triple<RegionList<T>,Double,Double>> bisected = bisect(data, ideogram);
    List<Triple<List<RegionList<T>>,Double,Double>> result =
      new ArrayList<Triple<List<RegionList<T>>, Double, Double>>();
    for (Triple<RegionList<T>, Double, Double> t : bisected) {
      List<RegionList<T>> partition = findChangePoints(t.first);
      partition = filterByMinLength(partition);
      result.add(Triple.of(partition, t.second, t.third));
    }
    return result;
  }

  // split each sequence again at large gaps
  @SuppressWarnings("unused")
  private <T> List<RegionList<T>> expandAll(List<RegionList<T>> partition) {
    List<RegionList<T>> result = new ArrayList<RegionList<T>>();
    for (RegionList<T> sequence : partition) {
      List<RegionList<T>> smaller = findChangePoints(sequence);
      result.addAll(smaller);
    }
    return result;
  }

  // split at the centromere, if known
  private <T> List<Triple<RegionList<T>,Double,Double>>  bisect(RegionList<T> line, ChromosomeInfo h) {
    double centromere = h.getCentromereEnd();
    // Without a finite centromere the whole chromosome is one piece spanning 0 to size.
    if (Numbers.isFinite(centromere)) {
      Pair<RegionList<T>, RegionList<T>> split = line.splitAt(centromere);
      List<Triple<RegionList<T>, Double, Double>> result =
        new ArrayList<Triple<RegionList<T>, Double, Double>>(2);
      result.add(Triple.<RegionList<T>,Double,Double>of(split.first, 0.0, centromere));
      // The second arm starts exactly at the centromere, so together the arms cover 0 to size.
      result.add(Triple.<RegionList<T>,Double,Double>of(split.second, centromere, (double) h.size));
      return result;
    } else {
      return Collections.<Triple<RegionList<T>,Double,Double>>singletonList(
          Triple.<RegionList<T>,Double,Double>of(line, 0.0, (double) h.size));
    }
  }

  // split at further points by gap size
  private <T> List<RegionList<T>> findChangePoints(RegionList<T> line) {
    List<RegionList<T>> result = new ArrayList<RegionList<T>>();
    int current = 0;
    for (int i = 1; i < line.size(); i++) {
      double delta = line.get(i).getStart() - line.get(i-1).getEnd();
      if (delta > penalty) {
        result.add(line.subList(current, i));
        current = i;
      }
    }
    // Adds the trailing piece; an empty line adds nothing.
    if (current < line.size()) {
      result.add(line.subList(current, line.size()));
    }
    return result;
  }

  private <T> List<RegionList<T>> filterByMinLength(List<RegionList<T>> partition) {
    List<RegionList<T>> result = new ArrayList<RegionList<T>>();
    for (RegionList<T> each : partition) {
      // Pieces with exactly minLength entries are kept.
      if (each.size() >= minLength) {
        result.add(each);
      }
    }
    return result;
  }

}
