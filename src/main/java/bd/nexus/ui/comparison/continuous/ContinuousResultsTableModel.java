/*
 * Defines the columns of the rank-sum results table: twelve fixed columns at indices 0 to 11, then
 * one column per entry of datasets, then one per entry of selectedRows. getColumnCount,
 * getColumnName, getColumnClass and getValueAt all share this index layout, so a change to one
 * must be made in all four. Each row is a region from getRegion whose value is a RankSumResult.
 * getValue returns that result's p-value for the row. The constructor assigns controller, a
 * GeneMappingTableModel over this model, before calling refreshGenes.
 */
package bd.nexus.ui.comparison.continuous;

import app.nexus.ui.GeneMappingTableModel;
import genome.valregs.GenomicRange;
import genome.valregs.Region;

public class ContinuousResultsTableModel extends ContinuousComparisonTableModel<RankSumResult> {
   /**
    * Columns 0 (Region) and 1 (Event) are addressed by literal index in each switch.
    */
   private static final int LENGTH_COL = 2;
   private static final int GENES_COL = 3;
   private static final int IN_COL = 4;
   private static final int IN_MEDIAN_COL = 5;
   private static final int OUT_COL = 6;
   private static final int OUT_MEDIAN_COL = 7;
   private static final int DIFFERENCE_COL = 8;
   public static final int P_VALUE_COL = 9;
   public static final int PERM_P_VALUE_COL = 10;
   public static final int Q_BOUND_COL = 11;
   /**
    * Must stay one past Q_BOUND_COL, because factor and extra columns are numbered from it.
    */
   private static final int BASE_COLUMN_COUNT = 12;

   public ContinuousResultsTableModel(ContinuousComparison<RankSumResult> comparison) {
      super(comparison);
      controller = new GeneMappingTableModel(this, false);
      refreshGenes();
   }
   
   @Override
   public int getColumnCount() {
      // Fixed columns, then one per factor, then one per selectedRows entry, in that order.
      return BASE_COLUMN_COUNT + datasets.size() + selectedRows.length;
   }
   
   @Override
   public String getColumnName(int columnIndex) {
      switch(columnIndex) {
      case 0:
         return "Region"; 
      case 1:
         return "Event";
      case LENGTH_COL:
         return "Length";
      case GENES_COL:
         return "# Genes";
      case IN_COL:
         return "In";
      case IN_MEDIAN_COL:
         return "In Median";
      case OUT_COL:
         return "Out";
      case OUT_MEDIAN_COL:
         return "Out Median";
      case DIFFERENCE_COL:
         return "Difference";
       case P_VALUE_COL:
          return "P-Value";
       case PERM_P_VALUE_COL:
          return "Perm P-Value";
       case Q_BOUND_COL:
          return "Q-Bound";
      default:
         // Factor columns follow the fixed ones, then the extra gene columns
         int factor = columnIndex - BASE_COLUMN_COUNT;
         // With 2 datasets and selectedRows {0, 3}, columns 12 and 13 are factor columns, 14 is
         // "B/P Genes" and 15 takes controller column 2's name.
         if (factor < datasets.size()) {
            // The suffix follows isOptionSet: " Q-Bound" when it is set, " P Value" otherwise.
            return datasets.get(factor).getTabTitle() + (isOptionSet() ? " Q-Bound" : " P Value");
         }
         // An entry of 0 means the gene symbol column; any other entry n maps to controller column
         // n - 1.
         int extra = selectedRows[factor - datasets.size()];
         return extra == 0 ? "B/P Genes" : controller.getColumnName(extra - 1);
      }
   }
   
   @Override
   public Class<?> getColumnClass(int columnIndex) {
      switch(columnIndex) {
      case 0:
         return GenomicRange.class;
      case 1:
         return String.class;
      case LENGTH_COL:
         return Long.class;
      case GENES_COL:
         return Integer.class;
      case IN_COL:
         return Integer.class;
      case IN_MEDIAN_COL:
         return Double.class;
      case OUT_COL:
         return Integer.class;
      case OUT_MEDIAN_COL:
         return Double.class;
      case DIFFERENCE_COL:
         return Double.class;
       case P_VALUE_COL:
          return Double.class;
       case PERM_P_VALUE_COL:
          return Double.class;
       case Q_BOUND_COL:
          return Double.class;
      default:
         int factor = columnIndex - BASE_COLUMN_COUNT;
         if (factor < datasets.size()) {
            return Double.class;
         }
         int extra = selectedRows[factor - datasets.size()];
         // Gene symbol columns hold String[], which the panel renders with its array cell
         // renderer.
         return extra == 0 ? String[].class : controller.getColumnClass(extra - 1);
      }
   }

   @Override
   public Object getValueAt(int rowIndex, int columnIndex) {
      Region region = getRegion(rowIndex);

      switch(columnIndex) {
      case 0:
         return region.getLocation();
      case 1:
         return getSectionLabel(rowIndex);
      case LENGTH_COL:
         // Length counts both ends: a region from 100 to 199 has length 100.
         return (long) (region.getEnd() - region.getStart() + 1.0);
      case GENES_COL:
         return regionSections[rowIndex];
      case IN_COL:
         return ((RankSumResult) region.getValue()).inCount;
      case IN_MEDIAN_COL:
         return ((RankSumResult) region.getValue()).meanIn;
      case OUT_COL:
         return ((RankSumResult) region.getValue()).outCount;
      case OUT_MEDIAN_COL:
         return ((RankSumResult) region.getValue()).meanOut;
      case DIFFERENCE_COL:
         // Positive when the in-group value is larger: 3.5 in and 2.0 out give 1.5.
         return ((RankSumResult) region.getValue()).meanIn - ((RankSumResult) region.getValue()).meanOut;
       case P_VALUE_COL:
          return ((RankSumResult) region.getValue()).pValue();
       case PERM_P_VALUE_COL:
          return ((RankSumResult) region.getValue()).distPValue();
       case Q_BOUND_COL:
          return ((RankSumResult) region.getValue()).qValue();
      default:
         int factor = columnIndex - BASE_COLUMN_COUNT;
         if (factor < datasets.size()) {
            // Looks up this dataset's values for the region by its tab title and passes them to
            // minValue, with the opposite of isOptionSet as the second argument.
            return minValue(sampleSets.get(datasets.get(factor).getTabTitle()).get(region).values(), !isOptionSet());
         }
         int extra = selectedRows[factor - datasets.size()];
         return extra == 0 ? controller.getGeneSymbols(rowIndex) : controller.getValueAt(rowIndex, extra - 1);
      }
      
   }

   @Override
   public double getValue(int row) {
      // Returns the p-value of the row's region result, the same value shown in P_VALUE_COL.
      return getRegion(row).getValue().pValue();
   }
}
