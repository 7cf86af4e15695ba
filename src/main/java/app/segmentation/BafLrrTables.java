/*
 * Defines the column layout of a per-probe table and helpers that read it. chromosomeStarts turns
 * the chromosome column into boundary indexes, which splitByChromosome hands to the table's
 * splitAt. foldedBaf and selectBafRange read only the BAF column: the first derives a new column
 * and the second returns a subset of rows.
 */
package app.segmentation;

import app.util.IntArrayList2;
import app.util.dtable.Column;
import app.util.dtable.IntColumn;
import app.util.dtable.NumericColumn;
import app.util.dtable.Table;

import java.util.HashSet;
import java.util.List;

public class BafLrrTables {
  public static final String BAF = "BAF";

  public static final String FOLDED_BAF = "Folded BAF";

  public static final String LRR = "LRR";

  public static final String SEGMENT_LRR = "Segment LRR";

  public static final String SEGMENT_BAF = "Segment BAF";

  public static final String CHROMOSOME = "Chromosome";

  public static final String START = "Start";

  public static final String END = "End";

  public static Table newTable() {
    return new Table(
      new IntColumn(CHROMOSOME),
      new NumericColumn(START),
      new NumericColumn(END),
      new NumericColumn(LRR),
      new NumericColumn(BAF)
    );
  }

  /**
   * Returns 0, then each row where the chromosome changes, then rowCount. Chromosomes 1,1,2,2,2
   * give 0,2,5, so chromosome k spans [starts[k], starts[k+1]). An empty table gives an empty list
   * with no trailing rowCount.
   */
  public static IntArrayList2 chromosomeStarts(Table table) {
    
    if (table.rowCount() == 0)
      return new IntArrayList2(0);
    
    HashSet<Integer> seenChromosomes = new HashSet<>();
    IntArrayList2 chromosomeStarts = new IntArrayList2();
    
    int rowCount = table.rowCount();
    Column chromosomeColumn = table.getColumn(CHROMOSOME);
    
    int previousChromosome = chromosomeColumn.getInt(0);
    seenChromosomes.add(previousChromosome);
    
    chromosomeStarts.append(0);
    
    for (int i = 1; i < rowCount; i++) {
      int chromosome = chromosomeColumn.getInt(i);
      if (chromosome != previousChromosome) {
        // A chromosome seen earlier means its rows are interrupted by another one, as in 1,2,1.
        if (seenChromosomes.contains(chromosome)) {
          throw new IllegalArgumentException("Non-contiguous chromosome rows");
        }
        chromosomeStarts.append(i);
        previousChromosome = chromosome;
        seenChromosomes.add(previousChromosome);
      }
    }
    chromosomeStarts.append(rowCount);
    return chromosomeStarts;
  }

  public static Column foldedBaf(Table table) {
    NumericColumn foldedBaf = new NumericColumn(FOLDED_BAF);
    Column baf = table.getColumn(BAF);
    for (int i = 0; i < baf.size(); i++) {
      // Mirrors values above 0.5 onto the lower half: 0.8 becomes 0.2 and 0.3 stays 0.3.
      foldedBaf.fill(0.5 - Math.abs(baf.getDouble(i) - 0.5));
    }
    return foldedBaf;
  }

  public static Table selectBafRange(Table table, double bafIndicator) {
    // Builds an open band symmetric about 0.5 from either side: 0.7 and 0.3 both give (0.3, 0.7).
    // At exactly 0.5 the band is empty and no rows are kept.
    double min, max;
    if (bafIndicator > 0.5) {
      min = 1 - bafIndicator;
      max = bafIndicator;
    } else {
      min = bafIndicator;
      max = 1 - bafIndicator;
    }
    Column baf = table.getColumn(BAF);
    IntArrayList2 heteroRows = new IntArrayList2();
    for (int i = 0; i < baf.size(); i++) {
      double bafV = baf.getDouble(i);
      if (min < bafV && bafV < max) {
        heteroRows.append(i);
      }
    }
    return table.selectRows(heteroRows.toIntArray());
  }

  public static List<Table> splitByChromosome(Table table) {
    return table.splitAt(chromosomeStarts(table));
  }
}
