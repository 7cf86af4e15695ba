/*
 * Shows each table of an EnrichmentAnalysis in its own tab, then applies the saved options: only
 * the selected score and p-value columns stay visible, and the primary and secondary sorts are
 * applied when their columns are selected. The term column is drawn in blue, and clicking a term
 * opens a gene table for that term and the tab's category. setupFrame sizes the columns, and it
 * can be called only once because fitColumnWidths throws on any later call.
 */
package bd.nexus.ui.cghgsea;

import app.nexus.ui.GeneTablePanel;
import nexus.ui.options.OptionsManager;
import app.ui.ButtonBar;
import app.ui.TabbedTableView;
import app.ui.table.TableSorter;
import app.util.Pair;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.Action;
import javax.swing.JFrame;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.ColorHighlighter;
import org.jdesktop.swingx.decorator.HighlightPredicate;
import org.jdesktop.swingx.decorator.Highlighter;
import org.jdesktop.swingx.decorator.HighlighterFactory;
import org.jdesktop.swingx.table.TableColumnExt;

public class GoEnrichmentWindow
   extends TabbedTableView
{
   /**
    * Analysis whose data set feeds the gene table opened by a term click.
    */
   EnrichmentAnalysis data;


   public GoEnrichmentWindow(EnrichmentAnalysis data)
   {
      super ("CGH GO Enrichment");
      this.data = data;
      for (final EnrichmentTableModel model : data.getTables ())
      {
         int tableIdx = addTable (model.getName (), model);
         final JXTable table = tables.get (tableIdx);
         table.setAutoResizeMode (JXTable.AUTO_RESIZE_OFF);
         // Model index of the Term column, used for its preferred width and as the column the blue
         // highlighter matches.
         int termIndex = table.getColumn (EnrichmentTableModel.TERM_HEADER).getModelIndex ();
         table.getColumnExt (termIndex).setPreferredWidth (100);
         EnrichmentSettings settings = OptionsManager.getInstance ().getCghgseaOptions ();
         List <String> selectedCols = settings.getSelectedColumns ();
         // Column names are rebuilt as mode plus label, the same way EnrichmentAnalysis builds
         // them; a null column means the table has no column of that name, and that column is
         // skipped.
         for (String mode : EnrichmentAnalysis.modeNames)
         {
            TableColumnExt pValueCol =
                                       table.getColumnExt (mode + " "
                                                           + EnrichmentAnalysis.pValueLabel);
            if (pValueCol != null)
               pValueCol.setVisible (selectedCols.indexOf (mode + " "
                                                           + EnrichmentAnalysis.pValueLabel) >= 0);
            TableColumnExt scoreCol =
                                      table.getColumnExt (mode + " "
                                                          + EnrichmentAnalysis.scoreLabel);
            if (scoreCol != null)
               scoreCol.setVisible (selectedCols.indexOf (mode + " "
                                                          + EnrichmentAnalysis.scoreLabel) >= 0);
         }

         Pair <String, Integer> primarySort = settings.getPrimarySort ();
         Pair <String, Integer> secondarySort = settings.getSecondarySort ();
         boolean sortTable = false;
         // A sort column is used only if it is among the selected columns. A second value of 0
         // sorts with direction 1, and any other value sorts with -1. The casts rely on the table
         // model being a TableSorter that wraps the added model.
         if (primarySort != null && selectedCols.indexOf (primarySort.first) >= 0)
         {
            int colIndex = table.getColumn (primarySort.first).getModelIndex ();
            ((TableSorter) table.getModel ()).sortColumn (colIndex,
                                                                 (primarySort.second == 0) ? 1
                                                                                           : -1);
            sortTable = true;
         }
         if (secondarySort != null && selectedCols.indexOf (secondarySort.first) >= 0)
         {
            int colIndex = table.getColumn (secondarySort.first).getModelIndex ();
            ((TableSorter) table.getModel ()).sortColumn (colIndex,
                                                                 (secondarySort.second == 0) ? 1
                                                                                            : -1);
            sortTable = true;
         }
         // Fired once after both sorts, and only if at least one was applied.
         if (sortTable)
            ((TableSorter) table.getModel ()).fireTableDataChanged ();

         ColorHighlighter termStyle =
                                      new ColorHighlighter (new HighlightPredicate.ColumnHighlightPredicate (new int[]
                                                                                                             {termIndex}),
                                                            null, Color.BLUE);
         table.setHighlighters (new Highlighter[]
         {
          HighlighterFactory.createSimpleStriping (HighlighterFactory.QUICKSILVER),
          termStyle});

         // model is final so the listener can pass this tab's category name when a cell is
         // clicked.
         table.addMouseListener (new MouseAdapter ()
            {
               @Override
               public void mouseClicked(MouseEvent e)
               {
                  openTermDetail (table, e.getPoint (), model.getName ());
               }
            });

      }
   }


   /**
    * Replaces the second entry of the inherited actions with gseaAction, builds the button bar
    * along the bottom, then spreads the current frame width over the columns.
    */
   public void setupFrame(JFrame frame,
                          Action gseaAction)
   {
      this.frame = frame;
      frame.setTitle (title);
      Action[] actions = getActions ();
      actions[1] = gseaAction;
      frame.add (ButtonBar.createBar (actions, true, 15), BorderLayout.SOUTH);

      fitColumnWidths (frame.getSize ().width);
   }


   private boolean columnsSized;


   /**
    * Throws on a second call. The width left after 3.5 scroll bar widths goes to the term column
    * of any narrower table: in a 1000 pixel window with scrollBarWidth 15, the compound assignment
    * truncates 1000 - 52.5 to 947, so a 700 pixel table's term column grows by 247.
    */
   @Override
   protected void fitColumnWidths(int windowWidth)
   {

      if (columnsSized)
         throw new IllegalStateException ("ONCE!");
      windowWidth -= 3.5 * scrollBarWidth;
      for (JXTable table : tables)
      {
         int tableWidth = table.getColumnModel ().getTotalColumnWidth ();

         // give any spare window width to the term column
         if (windowWidth > tableWidth)
         {
            int extra = windowWidth - tableWidth;
            TableColumnExt termColumn = table.getColumnExt (0);
            termColumn.setPreferredWidth (termColumn.getPreferredWidth () + extra);
         }

      }
      columnsSized = true;
   }


   /**
    * Acts only when the clicked view column maps to model column 0, the term, and returns on
    * clicks outside the rows. The view row is mapped back through the sorter, so sorting does not
    * change which term is read, and the term is then taken from the base model.
    */
   private void openTermDetail(JXTable table,
                               Point point,
                               String category)
   {
      int pointCol = table.columnAtPoint (point);
      int col = table.getColumnModel ().getColumn (pointCol).getModelIndex ();
      if (col == 0)
      {
         int pointRow = table.rowAtPoint (point);
         if (pointRow < 0 || pointRow >= table.getRowCount ())
            return;

         int row = ((TableSorter) table.getModel ()).toModelRow (pointRow);


         String term =
                       ((EnrichmentTableModel) ((TableSorter) table.getModel ()).getBaseModel ()).getValueAt (row,
                                                                                                                     col)
                                                                                                         .toString ();
         new GeneTablePanel (data.getDataSet ()).show (category, term, frame);
      }

   }

}
