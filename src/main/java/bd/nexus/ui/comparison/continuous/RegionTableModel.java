/*
 * Presents each region of a continuous comparison as a table row: twelve fixed columns drawn from
 * the region's result, then one column per dataset, then one per entry in selectedRows.
 * getColumnName, getColumnClass and getValueAt share the same index arithmetic for the columns
 * past the fixed block, so any change to the layout must be made in all three. The constructor
 * builds the gene-mapping controller before calling refreshGenes.
 */
package bd.nexus.ui.comparison.continuous;

import app.nexus.ui.GeneMappingTableModel;
import genome.valregs.GenomicRange;
import genome.valregs.Region;

/**
 * The regions of a predictive-power comparison: the mean of the numeric factor in and out of the
 * samples carrying each segment, with the pooled deviation and the permutation p-value.
 */
public class RegionTableModel extends ContinuousComparisonTableModel<ContinuousResultImpl> {
   private static final int LENGTH_COL = 2;
   private static final int GENES_COL = 3;
   private static final int IN_COL = 4;
   private static final int IN_MEAN_COL = 5;
   private static final int OUT_COL = 6;
   private static final int OUT_MEAN_COL = 7;
   private static final int DIFFERENCE_COL = 8;
   private static final int STD_DEV_COL = 9;
   public static final int P_VALUE_COL = 10;
   public static final int Q_BOUND_COL = 11;
   /**
    * One past Q_BOUND_COL; the dataset and extra columns are numbered from here.
    */
   private static final int BASE_COLUMN_COUNT = 12;

   public RegionTableModel(ContinuousComparison<ContinuousResultImpl> comparison) {
      super(comparison);
      controller = new GeneMappingTableModel(this, false);
      refreshGenes();
   }

   @Override
   public int getColumnCount() {
      // For example, two datasets and one selected row give 12 + 2 + 1 = 15 columns.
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
      case IN_MEAN_COL:
         return "In Mean";
      case OUT_COL:
         return "Out";
      case OUT_MEAN_COL:
         return "Out Mean";
      case DIFFERENCE_COL:
         return "Difference";
      case STD_DEV_COL:
         return "Std Dev";
      case P_VALUE_COL:
         return "P-Value";
      case Q_BOUND_COL:
         return "Q-Bound";
      default:
         // With two datasets, column 13 gives factor 1, the second dataset, while column 14 gives
         // factor 2 and so reads selectedRows[0].
         int factor = columnIndex - BASE_COLUMN_COUNT;
         if (factor < datasets.size()) {
            // The header follows isOptionSet, the same flag whose negation is passed to minValue
            // in getValueAt.
            return datasets.get(factor).getTabTitle() + (isOptionSet() ? " Q-Bound" : " P Value");
         }
         int extra = selectedRows[factor - datasets.size()];
         // An entry of 0 stands for the gene-symbol column; any other entry k maps to the
         // controller's column k - 1.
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
      case IN_COL:
      case OUT_COL:
         return Integer.class;
      case IN_MEAN_COL:
      case OUT_MEAN_COL:
      case DIFFERENCE_COL:
      case STD_DEV_COL:
      case P_VALUE_COL:
      case Q_BOUND_COL:
         return Double.class;
      default:
         int factor = columnIndex - BASE_COLUMN_COUNT;
         if (factor < datasets.size()) {
            return Double.class;
         }
         int extra = selectedRows[factor - datasets.size()];
         // Keep these types in step with getValueAt: gene symbols are returned as String[].
         return extra == 0 ? String[].class : controller.getColumnClass(extra - 1);
      }
   }

   @Override
   public Object getValueAt(int rowIndex, int columnIndex) {
      Region<ContinuousResultImpl> region = getRegion(rowIndex);
      ContinuousResultImpl result = region.getValue();

      switch(columnIndex) {
      case 0:
         return region.getLocation();
      case 1:
         return getSectionLabel(rowIndex);
      case LENGTH_COL:
         // Coordinates are inclusive, so start 100 and end 199 give a length of 100; adding 1.0
         // makes the sum a double, which is then cast back to long.
         return (long) (region.getEnd() - region.getStart() + 1.0);
      case GENES_COL:
         return regionSections[rowIndex];
      case IN_COL:
         return result.inCount();
      case IN_MEAN_COL:
         return result.meanIn();
      case OUT_COL:
         return result.outCount();
      case OUT_MEAN_COL:
         return result.meanOut();
      case DIFFERENCE_COL:
         return result.meanIn() - result.meanOut();
      case STD_DEV_COL:
         return result.stdDev();
      case P_VALUE_COL:
         return result.pValue();
      case Q_BOUND_COL:
         return result.qValue();
      default:
         int factor = columnIndex - BASE_COLUMN_COUNT;
         if (factor < datasets.size()) {
            // Looks up this dataset's per-region map by tab title, then takes the minimum of that
            // region's values.
            return minValue(sampleSets.get(datasets.get(factor).getTabTitle()).get(region).values(), !isOptionSet());
         }
         int extra = selectedRows[factor - datasets.size()];
         return extra == 0 ? controller.getGeneSymbols(rowIndex) : controller.getValueAt(rowIndex, extra - 1);
      }
   }

   @Override
   public double getValue(int row) {
      // The single value reported per row is the p-value, even when isOptionSet switches the
      // dataset headers to Q-Bound.
      return getRegion(row).getValue().pValue();
   }
}
