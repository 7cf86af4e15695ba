/*
 * Swing table model for one enrichment table: column 0 shows each term, column 1 its gene count,
 * and every further Double column is appended by addColumn, with each array indexed by row in the
 * same order as terms.
 */
package bd.nexus.ui.cghgsea;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

public class EnrichmentTableModel
   extends AbstractTableModel
{
   public static final String    TERM_HEADER = "Term";

   public static final String    SIZE_HEADER = "Size";

   private String                name;

   private String[]              terms;

   private int[]                 sizes;                //int values gte 0

   private ArrayList <String>    columnNames;

   private ArrayList <double[]>  columnValues;


   public EnrichmentTableModel(String name,
                               String[] terms,
                               int[] sizes,
                               int numColumns)
   {
      this.name = name;
      this.terms = terms;
      this.sizes=sizes;
      columnNames = new ArrayList <String> (numColumns);
      columnValues = new ArrayList <double[]> (numColumns);
   }


   /**
    * values needs one entry per term, since getValueAt reads it by row index; columns appear in
    * the order they were added.
    */
   void addColumn(String name,
                  double[] values)
   {
      columnNames.add (name);
      columnValues.add (values);
   }


   public String getName()
   {
      return name;
   }


   @Override
   public int getRowCount()
   {
      return terms.length;
   }


   @Override
   public int getColumnCount()
   {
      return 2 + columnValues.size ();
   }


   /**
    * Columns past the first two map to columnValues at col - 2, so column 2 is the first array
    * added.
    */
   @Override
   public Object getValueAt(int row,
                            int col)
   {
      if (col == 0)
         return terms[row];
      if (col == 1)
         return sizes[row];
      return columnValues.get (col - 2)[row];
   }


   @Override
   public String getColumnName(int col)
   {
      if (col == 0)
         return TERM_HEADER;
      if (col == 1)
         return SIZE_HEADER;
      return columnNames.get (col - 2);
   }

   @Override
   public Class getColumnClass(int col)
   {
      if(col == 0)
         return String.class;
      if(col == 1)
         return Integer.class;
      return Double.class;
   }
}
