/*
 * Lists the probes of a comparison result as table rows, with a selection checkbox, a significance
 * summary, regulation cells for each group, annotations, sample model values and columns delegated
 * to two sub-models. computeRowIndices picks the rows and fills the per-group counts.
 * buildRowStates then stores each row's significance bytes, and updateGroupHeaders turns the
 * counts into header text. The selection is a boolean array indexed by table row, and it is
 * rebuilt by reset. getColumnName, getColumnClass, getValueAt and compareCells all use the same
 * column offset arithmetic, so a change to the column layout has to be made in all four.
 */
package bd.norvitia.ui.results;

import bd.bratetix.annotations.AnnotationSource;
import app.bratetix.data.Comparison;
import app.norvitia.Project;
import bd.norvitia.data.ComparisonResult;
import bd.norvitia.data.ComparisonSettings;
import app.norvitia.model.ValueSetMap;
import app.ui.table.Selectable;
import ui.table.groupable.GroupCellComparator;
import ui.table.groupable.GroupableColumn;
import app.util.ArrayUtils;
import app.util.CollectionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;

/**
 * Table of comparison results. Columns, left to right: selection, probe, sets, one regulation
 * column per group, annotations, sample models, then the columns of extraModel and dataModel. A
 * table row is a position in rowIndices, and rowIndices maps it to a probe index in the result.
 */
public class ResultsDataModel
      extends AbstractTableModel
      implements GroupCellComparator, Selectable
{
   public static final String PROBE_HEADER = "Probe";
   public static final String SETS_HEADER = "Sets";

   public static final int SELECT_COLUMN = 0;
   public static final int PROBE_COLUMN = 1;

   /**
    * Each column of the result is one probe. A probe index is a position in
    * result.getColumnNames(), and it is the value that rowIndices stores.
    */
   private ComparisonResult result;
   private AnnotationSource annotations;

   /**
    * Holds the project's target models under the miRNA settings and an empty list otherwise, so
    * the sample model column block can have zero width.
    */
   private List<ValueSetMap> sampleModels;

   // per group counts
   private int[] hitCounts;
   /**
    * Number of distinct non-empty symbols among the significant probes of each group. It is filled
    * in by computeRowIndices alongside hitCounts.
    */
   private int[] uniqueCounts;
   /**
    * Taken from the result once at construction. Every group-sized array and every column offset
    * depends on it.
    */
   private final int groupCount;

   private ComparisonSettings settings;
   /**
    * When true and there is no probe filter, probes that are not significant in any group are also
    * listed.
    */
   private boolean showAll;

   /**
    * Built by appending probe indices in a forward loop, so it is ascending and has no duplicates.
    */
   int[] rowIndices;
   /**
    * Parallel to rowIndices: rowStates[r] holds the significance bytes of the probe at
    * rowIndices[r].
    */
   ResultsRow[] rowStates;
   String[] groupHeaders;
   RegulationValue regulation;

   /**
    * A null filter lists every probe that is significant somewhere, or every probe when showAll is
    * set. A non-null filter lists every matching probe, hit or not.
    */
   Set<String> probeFilter;

   /**
    * Both arrays are indexed by table row. pendingSelected is non-null only between setSelecting
    * and commitSelection.
    */
   private boolean[] selected, pendingSelected;

   /**
    * Set by reset, by selectRows and by every checkbox edit. Only setDirty clears it.
    */
   private boolean dirty;

   // model that handles extra columns
   private ExpressionTableModel extraModel;

   // separate model for data
   private ComputedColumnsTableModel dataModel;
   
   // do we need to create new objects for table values?
   private boolean freshValues;
   /**
    * Starts as the annotation source's column list, which may be trimmed by the constructor. Its
    * length sets the width of the annotation column block.
    */
   private String[] annotationColumns;

   public ResultsDataModel(ComparisonResult result, Set<String> probeFilter)
   {
      this(result, probeFilter, new ComparisonSettings());
   }

   public ResultsDataModel(ComparisonResult result, Set<String> probeFilter, ComparisonSettings settings)
   {
      this.result = result;
      this.settings = settings;
      // The result is given the settings before any significance is read, so the first row
      // computation uses these cutoffs.
      this.result.updateSettings(settings);
      groupCount = result.getGroupCount();
      annotations = Project.getInstance().getAnnotationSource();
      annotationColumns = annotations.getColumnNames();
      // Only the miRNA settings get sample model columns. Other settings drop the "Target
      // Description" annotation column and have none.
      if ("miRNA".equals(Project.getInstance().getSettingsName()))
      {
         sampleModels = Project.getInstance().getTargetModels();
      }
      else
      {
         // A copy is made, because the list from listOfArray is edited and then turned back into a
         // new array.
         List list = new ArrayList(CollectionUtils.listOfArray(annotationColumns));
         list.remove("Target Description");
         annotationColumns = (String[])list.toArray(new String[0]);
         sampleModels = Collections.emptyList();
      }
      regulation = new RegulationValue();
      // groupInfo is static, so the most recently built model sets the group info seen by every
      // ResultsRow.
      ResultsRow.initGroupInfo(result);
      this.probeFilter = probeFilter;
      // computeRowIndices fills hitCounts and uniqueCounts, so it must run before buildRowStates
      // and updateGroupHeaders.
      rowIndices = computeRowIndices(settings);
      rowStates = buildRowStates(rowIndices, settings);
      // Passes every change event from the two sub-models on to this model's listeners unchanged.
      TableModelListener listener = new TableModelListener()
      {
         public void tableChanged(TableModelEvent e)
         {
            fireTableChanged(e);
         }
      };
      // The sub-models must exist before reset runs, because the table event it fires leads to
      // getColumnCount, which reads their column counts.
      extraModel = new ExpressionTableModel(result.getColumnNames());
      extraModel.addTableModelListener(listener);
      dataModel = new ComputedColumnsTableModel(result.getColumnNames());
      dataModel.addTableModelListener(listener);
      // Uses the hitCounts and uniqueCounts left by the computeRowIndices call above.
      updateGroupHeaders();
      reset();
   }

   public void reset()
   {
      // selected is indexed by table row, so its length is rowIndices.length at the time of this
      // call. Every row starts selected.
      selected = new boolean[rowIndices.length];
      Arrays.fill(selected, true);
      setDirty(true);
      fireTableDataChanged();
   }

   /**
    * Unboxes each element in order. A null element would throw a NullPointerException.
    */
   private int[] toIntArray(List<Integer> inds)
   {
      int[] n = new int[inds.size()];
      for (int i = 0; i < n.length; i++)
      {
         n[i] = inds.get(i);;
      }
      return n;
   }

   public int[] getRowIndices()
   {
      // Returns the internal array itself, so writing to it changes this model's row mapping.
      return rowIndices;
   }

   /**
    * Converts the given sequence of row indices in this table model to indices in the
    * comparison result.
    */
   public int[] toRowIndices(List<Integer> list)
   {
      int[] n = new int[list.size()];
      for (int i = 0; i < list.size(); i++)
      {
         // Every entry of list must be a valid table row, or the array lookup throws.
         n[i] = rowIndices[list.get(i)];
      }
      return n;
   }

   /**
    * The comparison result indices of the selected rows, in table order.
    */
   public int[] getSelectedRows()
   {
      List<Integer> list = new ArrayList<Integer>();
      // Walks table rows in order, so the result follows table order. toRowIndices then maps each
      // row to its probe index.
      for (int row = 0; row < selected.length; row++)
      {
         if (selected[row])
         {
            list.add(row);
         }
      }
      return toRowIndices(list);
   }

   /**
    * Replaces the probe white-list (null shows every probe) and rebuilds the rows, all selected.
    */
   public void applyFilter(Set<String> probes)
   {
      // Unlike applySettings, this always recomputes the rows and always resizes the selection
      // through reset.
      probeFilter = probes;
      rowIndices = computeRowIndices(settings);
      rowStates = buildRowStates(rowIndices, settings);
      updateGroupHeaders();
      reset();
   }

   /**
    * Recomputes hitCounts and uniqueCounts as a side effect. Only probes that pass probeFilter are
    * counted. A probe counts as a hit in a group when its significance there is non-zero.
    */
   private int[] computeRowIndices(ComparisonSettings c)
   {
      List<Integer> list = new ArrayList<Integer>();
      hitCounts = new int[groupCount];
      uniqueCounts = new int[groupCount];
      // The generic array is created as a raw HashSet array, because Java cannot create arrays of
      // a parameterized type.
      HashSet<String> [] unique = new HashSet[groupCount];
      for (int i = 0; i < groupCount; i++)
      {
         unique[i] = new HashSet<String>();
      }
      // Picks the same column name that symbolColumnName returns.
      String symbolColumn = "miRNA".equals(Project.getInstance().getSettingsName()) ?
            "miRNA" : "Gene Symbol";
      for (int i = 0; i < result.getColumnCount(); i++)
      {
         boolean hit = false;
         String probe = result.getColumnNames().get(i);
         // if this element of the result matches one of our probes
         if (probeFilter == null || probeFilter.contains(probe))
         {
            // Looked up by probe name. A null symbol still lets the probe count toward hitCounts.
            String symbol = annotations.getRawValue(result.getColumnNames().get(i), symbolColumn);
            // An empty symbol counts as missing, so it is never added to the unique sets.
            if (symbol != null && symbol.length()==0)
               symbol = null;
            for (int group = 0; group < groupCount; group++)
            {
               // Example: a probe with symbol X that is significant in groups 0 and 2 adds 1 to
               // hitCounts[0] and hitCounts[2] and puts X in both sets. A second probe with symbol
               // X raises the hit counts again but not the unique counts.
               if (0 != result.getSignificance(group, i,
                     c.getFoldChangeCutoff(), c.getPValueCutoff()))
               {
                  hit = true;
                  hitCounts[group]++;
                  if (symbol != null)
                  {
                     unique[group].add(symbol);
                  }
               }
            }
            // if we're showing all probes or if this selected probe appears in at least one hit, show it
            if (showAll || probeFilter != null || hit)
            {
               list.add(i);
            }
         }
      }
      // The set sizes become the unique counts only after every probe has been seen.
      for (int i = 0; i < groupCount; i++)
      {
         uniqueCounts[i] = unique[i].size();
      }
      return toIntArray(list);
   }

   public boolean applySettings(ComparisonSettings c)
   {
      // The settings are stored for later rebuilds by setShowAll and applyFilter, and the result
      // is given them right away.
      settings = c;
      result.updateSettings(c);
      // With a probe filter the row set stays fixed, and hitCounts and uniqueCounts keep their
      // earlier values. Only row states and headers are rebuilt. Always returns true.
      if (probeFilter == null)
      {
         rowIndices = computeRowIndices(c);
      }
      // This runs even when the row set was kept, because the significance bytes depend on the new
      // cutoffs. It does not call reset or fire a table event.
      rowStates = buildRowStates(rowIndices, c);
      updateGroupHeaders();
      return true;
   }

   public boolean setShowAll(boolean t)
   {
      if (t != showAll)
      {
         showAll = t;
      }
      else
      {
         // Returns false when the value is unchanged, and nothing is recomputed.
         return false;
      }
      // As in applySettings, the selection is not reset and no table event fires here.
      rowIndices = computeRowIndices(settings);
      rowStates = buildRowStates(rowIndices, settings);
      updateGroupHeaders();
      return true;
   }

   private void updateGroupHeaders()
   {
      // Has one header per group. result.getGroups() must hold at least hitCounts.length entries.
      groupHeaders = new String[hitCounts.length];
      for (int i = 0; i < hitCounts.length; i++)
      {
         // Example: 12 significant probes covering 9 distinct symbols give "Name (12:9)".
         groupHeaders[i] = result.getGroups().get(i).getName() +
               " (" + hitCounts[i] + ":" + uniqueCounts[i] + ")";
      }
   }

   /**
    * row is a probe index in the result, not a table row. column is an index into
    * annotationColumns. Returns null when the probe has no annotations.
    */
   private String getAnnotation(int row, int column)
   {
      List list = result.getColumnNames();
      // Looks up the probe's full annotation map by name, whereas computeRowIndices reads a single
      // raw value.
      Map map = annotations.getAnnotations((String)list.get(row));
      return map==null ? null : (String)map.get(annotationColumns[column]);
   }

   private String symbolColumnName()
   {
      // Gives the same choice as the symbolColumn local in computeRowIndices.
      return "miRNA".equals(Project.getInstance().getSettingsName()) ?
            "miRNA" : "Gene Symbol";
   }


   /**
    * row is a table row. Looks up the symbol column's value in this row and joins the sample
    * model's values for it. Example: groupCount 2 with the symbol at annotation index 1 gives idx
    * = 2 + 3 + 1 = 6.
    */
   private String getModelValue(int row, int column)
   {
      int idx = groupCount + 3 + Arrays.asList(annotationColumns).indexOf(symbolColumnName());
      // The block offset picks the sample model. Example: with groupCount 2 and 4 annotation
      // columns, column 9 gives model 9-3-2-4 = 0. The symbol comes from getValueAt, so row here
      // is a table row.
      return sampleModels.get(column-3-groupCount-annotationColumns.length).joinValues((String)getValueAt(row, idx));
   }

   private ResultsRow[] buildRowStates(int[] inds, ComparisonSettings c)
   {
      // Has one entry per table row, in the same order as inds.
      ResultsRow [] rows = new ResultsRow[inds.length];
      double pCut = c.getPValueCutoff();
      double fcCut = c.getFoldChangeCutoff();
      for (int i = 0; i < rows.length; i++)
      {
         // One significance byte per group, which column 2 and the direction of each group cell
         // use.
         byte [] vals = new byte[groupCount];
         for (int j = 0; j < vals.length; j++)
         {
            // inds[i] is a probe index, so significance is read per probe and per group using the
            // given cutoffs.
            vals[j] = result.getSignificance(j, inds[i], fcCut, pCut);
         }
         rows[i] = new ResultsRow(vals);
      }
      return rows;
   }


   public int getRowCount()
   {
      return rowIndices.length;
   }

   // columns: selection, probe, sets, one per group, annotations, sample models, extra model, data model
   public int getColumnCount()
   {
      // Example: groupCount 2, 5 annotations, 1 sample model, 3 extra and 4 data columns give
      // 3+2+5+1+3+4 = 18.
      return 3+groupCount+annotationColumns.length+sampleModels.size()+extraModel.getColumnCount()+dataModel.getColumnCount();
   }

   /**
    * Each branch tests against the running total of the earlier blocks and subtracts it to get an
    * index inside its own block.
    */
   public String getColumnName(int column)
   {
      if (column == SELECT_COLUMN)
      {
         return "";
      }
      if (column == PROBE_COLUMN)
      {
         return PROBE_HEADER;
      }
      if (column == 2)
      {
         return SETS_HEADER;
      }
      else if (column < groupCount+3)
      {
         // Group headers start at column 3, so column 3 shows groupHeaders[0].
         return groupHeaders[column-3];
      }
      else if (column < groupCount + 3 + annotationColumns.length)
      {
         return annotationColumns[column-3-groupCount];
      }
      else if (column < groupCount + 3 + annotationColumns.length + sampleModels.size())
      {
         return sampleModels.get(column-3-groupCount-annotationColumns.length).getName();
      }
      else if (column < groupCount + 3 + annotationColumns.length + sampleModels.size() + extraModel.getColumnCount())
      {
         return extraModel.getColumnName(column-3-groupCount-annotationColumns.length-sampleModels.size());
      }
      else
      {
         return dataModel.getColumnName(column-3-groupCount-annotationColumns.length-sampleModels.size()-extraModel.getColumnCount());
      }
   }

   @Override
   public Class getColumnClass(int column)
   {
      // Column 1 falls through to String.class along with annotations, sample models and extra
      // columns.
      if (column == SELECT_COLUMN)
         return Boolean.class;
      if (column == 2)
         return ResultsRow.class;
      else if (column > 2 && column < groupCount + 3)
         return RegulationValue.class;
      else if (column < groupCount + 3 + annotationColumns.length + sampleModels.size() + extraModel.getColumnCount())
         return String.class;
      else
         return dataModel.getColumnClass(column-3-groupCount-annotationColumns.length-sampleModels.size()-extraModel.getColumnCount());
   }

   public boolean isCellEditable(int row, int column)
   {
      // Only the checkbox column is editable, which is why setValueAt handles no other column.
      return (column == SELECT_COLUMN);
   }

   public void setFreshValues(boolean t)
   {
      // Set this when group cell values are kept past the next getValueAt call, for example when
      // they are collected or cached.
      freshValues = t;
   }

   public Object getValueAt(int row, int column)
   {
      // row is a table row, and source is the probe index used for every result, annotation, extra
      // and data lookup.
      int source = rowIndices[row];
      if (column == SELECT_COLUMN)
      {
         return selected[row];
      }
      if (column == PROBE_COLUMN)
      {
         return result.getColumnNames().get(source);
      }
      if (column == 2)
      {
         return rowStates[row];
      }
      if (column < groupCount+3)
      {
         // After this, column is the group index, from 0 to groupCount-1.
         column -= 3;
         double fc = result.getFoldChange(column, source);
         double p = result.getPValue(column, source);
         // Unless freshValues is set, every group cell returns the same shared RegulationValue,
         // overwritten on each call. A caller has to use it before the next call or enable
         // freshValues.
         if (freshValues)
         {
            RegulationValue h = new RegulationValue((float)fc, (float)p);
            // The direction comes from the row's stored significance byte, which matches the
            // cutoffs of the last rebuild.
            h.setDirection(rowStates[row].getGroupValue(column));
            return h;
         }
         else
         {
            regulation.logRatio = (float)fc;
            regulation.pValue = (float)p;
            regulation.setDirection(rowStates[row].getGroupValue(column));
            return regulation;
         }
      }
      else if (column < groupCount+3+annotationColumns.length)
      {
         return getAnnotation(source, column-3-groupCount);
      }
      else if (column < groupCount + 3 + annotationColumns.length + sampleModels.size())
      {
         // Gets the full table column and table row, because getModelValue works out its own
         // offsets and reads the symbol through getValueAt.
         return getModelValue(row, column);
      }
      else if (column < groupCount + 3 + annotationColumns.length + sampleModels.size() + extraModel.getColumnCount())
      {
         // The extra and data models are indexed by probe index, not by table row.
         return extraModel.getValueAt(source, column-3-groupCount-annotationColumns.length-sampleModels.size());
      }
      else
      {
         return dataModel.getValueAt(source, column-3-groupCount-annotationColumns.length-sampleModels.size()-extraModel.getColumnCount());
      }
   }

   public void setValueAt(Object value, int row, int column)
   {
      if (column == SELECT_COLUMN)
      {
         // value must be a non-null Boolean, or the cast or the unboxing throws.
         boolean b = (Boolean)value;

         // While a pending selection is active, edits go to pendingSelected and no event fires
         // until commitSelection.
         if (pendingSelected == null)
         {
            selected[row] = b;
            fireTableCellUpdated(row, column);
         }
         else
         {
            pendingSelected[row] = b;
         }
         // The model is marked dirty whether the edit went to the live or the pending selection.
         dirty = true;
      }
   }

   /**
    * This ignores any pending selection started by setSelecting(...).  We assume that
    * when you call this on a new model where you already know the selection, that
    * you want to cancel previous selections and use this one.
    */
   public void selectRows(int[] delta)
   {
      // delta holds table row indices. An index outside 0..getRowCount()-1 throws.
      Arrays.fill(selected, false);
      for (int x : delta)
         selected[x] = true;
      // A single data-changed event covers the change in place of one event per cell.
      fireTableDataChanged();
      dirty = true;
   }

   /**
    * Matches on probe name. An empty set deselects every row.
    */
   public void selectProbes(Set<String> probes)
   {
      List<Integer> list = new ArrayList<Integer>();
      for (int row = 0; row < getRowCount(); row++)
      {
         // The probe name from column 1 is looked up in probes. Rows are visited in table order,
         // so the selected indices come out ascending.
         if (probes.contains((String)getValueAt(row, PROBE_COLUMN)))
         {
            list.add(row);
         }
      }
      selectRows(ArrayUtils.unboxInts(list.toArray(new Integer[0])));
   }

   public void setDirty(boolean d)
   {
      dirty = d;
   }

   public boolean isDirty()
   {
      return dirty;
   }

   @Override
   public void setSelecting(boolean selecting)
   {
      // selecting = true starts the pending selection with all rows cleared. false starts it from
      // a copy of the current selection.
      pendingSelected = new boolean[selected.length];
      if (!selecting)
         System.arraycopy(selected, 0, pendingSelected, 0, pendingSelected.length);
   }

   @Override
   public void commitSelection()
   {
      // Expects setSelecting to have been called first, since pendingSelected replaces selected
      // wholesale.
      selected = pendingSelected;
      // Clearing pendingSelected sends later checkbox edits back to the live selection with
      // events.
      pendingSelected = null;
      fireTableDataChanged();
   }

   @Override
   public int compareCells(int column, int colSub, int row1, int row2)
   {
      // row1 and row2 are table rows. r1 and r2 are their probe indices, used for lookups by
      // probe.
      int r1 = rowIndices[row1];
      int r2 = rowIndices[row2];
      if (column == SELECT_COLUMN)
      {
         // Compares "false" and "true" as strings, so unselected rows sort first.
         return Boolean.toString(selected[row1]).compareTo(Boolean.toString(selected[row2]));
      }
      if (column == PROBE_COLUMN)
      {
         // Plain String.compareTo, so the order is case-sensitive by character code.
         return result.getColumnNames().get(r1).compareTo(result.getColumnNames().get(r2));
      }
      if (column == 2)
      {
         // colSub picks the group whose direction is compared.
         return rowStates[row1].getGroupValue(colSub) - rowStates[row2].getGroupValue(colSub);
      }
      if (column < groupCount+3)
      {
         // After this, column is the group index, and colSub picks which attribute of that group
         // is compared.
         column -= 3;
         // Sub-columns: 0 is direction, 1 is absolute fold change, 2 is p-value. Any other value
         // throws.
         switch (colSub)
         {
            // Significance bytes are small, so the difference cannot overflow and its sign gives
            // the order.
            case 0: return rowStates[row1].getGroupValue(column) - rowStates[row2].getGroupValue(column);
            case 1: {
               double d1 = result.getFoldChange(column, r1);
               double d2 = result.getFoldChange(column, r2);
               // Comparing absolute values treats up and down regulation alike. Example: fold
               // changes -2.5 and 1.0 compare as 2.5 against 1.0, so the first row sorts after the
               // second.
               return Double.compare(Math.abs(d1), Math.abs(d2));
            }
            case 2: {
               double d1 = result.getPValue(column, r1);
               double d2 = result.getPValue(column, r2);
               // Double.compare puts NaN after every number and orders -0.0 before 0.0.
               return Double.compare(d1,d2);
            }
            default: throw new IllegalArgumentException(""+colSub);
         }
      }
      else if (column < groupCount+3+annotationColumns.length)
      {
         column -= 3;
         // After subtracting 3, column - groupCount is the index into annotationColumns.
         return compareNullable(getAnnotation(r1, column-groupCount), getAnnotation(r2, column-groupCount));
      }
      else if (column < groupCount + 3 + annotationColumns.length + sampleModels.size())
      {
         // Gets table rows and the full column, as in getValueAt, since getModelValue maps them
         // itself.
         return compareNullable(getModelValue(row1, column), getModelValue(row2, column));
      }
      else if (column < groupCount+3+annotationColumns.length+sampleModels.size()+extraModel.getColumnCount())
      {
         column -= 3;
         int extraColumn = column-groupCount-annotationColumns.length-sampleModels.size();
         // Extra model values are compared through their string form, so numbers sort as text.
         return compareNullable(extraModel.getValueAt(r1, extraColumn).toString(),
               extraModel.getValueAt(r2, extraColumn).toString());
      }
      else
      {
         column -= 3;
         column -= groupCount+annotationColumns.length+sampleModels.size()+extraModel.getColumnCount();
         // After the two subtractions, column is the data model's own column index, and the
         // comparison is left to dataModel using probe indices.
         return dataModel.compareRows(column, r1, r2);
      }
   }

   /**
    * null sorts before any string, and two nulls are equal.
    */
   private int compareNullable(String s1, String s2)
   {
      if (s1 == null && s2 == null)
         return 0;
      if (s1 == null)
         return -1;
      if (s2 == null)
         return 1;
      return s1.compareTo(s2);
   }

   public int getGroupCount()
   {
      return groupCount;
   }

   public ComparisonResult getResult()
   {
      return result;
   }

   public GroupableColumn.GroupInfo getGroupInfo()
   {
      // Returns the static instance, so every model shares the group info of the most recently
      // built one.
      return ResultsRow.groupInfo;
   }

   /**
    * A TriStateRow whose group info is a static shared by every instance, not stored per row.
    */
   static public class ResultsRow extends TriStateRow
   {
      /**
       * Replaced each time a ResultsDataModel is constructed.
       */
      private static GroupableColumn.GroupInfo groupInfo;

      public ResultsRow()
      {
      }

      public ResultsRow(byte[] vals)
      {
         super(vals);
      }

      @Override
      public GroupableColumn.GroupInfo getGroupInfo()
      {
         return groupInfo;
      }

      /**
       * Adds one subtitle per comparison, taken from its name, in result order.
       */
      private static void initGroupInfo(ComparisonResult result)
      {
         // The group info is created from the group count alone, and the loop below then fills its
         // subtitles.
         groupInfo = createGroupInfo(result.getGroupCount());
         groupInfo.subtitles = new String[result.getGroupCount()];
         List list = result.getGroups();
         for (int i = 0; i < groupInfo.subtitles.length; i++)
         {
            groupInfo.subtitles[i] = ((Comparison)list.get(i)).getName();
         }
      }
   }
}
