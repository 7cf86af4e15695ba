/*
 * Indexes a tab-separated annotation text in memory. The constructor splits the header, fixes the
 * casing of four standard column names, locates the key column and scans each line once, storing
 * for every non-empty key the row's start and end offsets packed into one long in a
 * SortedArrayMap. Lookups then split only the row they need through splitRow, whose single-row
 * cache makes repeated reads of one gene cheap, while getValueSets scans every row without
 * touching that cache. EMPTY is a shared instance with no rows or columns, and unique picks the
 * single non-EMPTY source out of a list.
 */
package bd.bratetix.annotations;

import app.util.SortedArrayMap;
import app.util.MapUtils;
import app.util.Pair;
import app.util.AppException;
import app.util.TextUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The annotations of a tab-separated annotation file, kept as the file's text and split a row at a
 * time when asked.
 */
public class AnnotationFile extends AbstractAnnotationSource
{
   /**
    * Returns the only non-EMPTY source, or EMPTY when none remain. More than one non-EMPTY source
    * throws. The list is copied first, so the caller's list is left unchanged.
    */
   public static AnnotationSource unique(List<AnnotationSource> list)
   {
      // removeAll drops every entry equal to EMPTY, not just the first one.
      list = new ArrayList(list);
      list.removeAll(Collections.singleton(EMPTY));
      if (list.size() == 1)
      {
         return list.get(0);
      }
      if (list.isEmpty())
      {
         return EMPTY;
      }
      // Two or more non-EMPTY sources remain, and none of them is chosen.
      throw new UnsupportedOperationException();
   }

   /**
    * Built by the private no-argument constructor; unique strips it from lists and returns it when
    * nothing else is left.
    */
   public final static AnnotationFile EMPTY = new AnnotationFile();

   /** the file contents **/
   private String text;

   /** map of key to file offset (a row) **/
   private Map<String, Long> rowOffsets;

   /** map of column header to column index **/
   private Map<String, Integer> columnIndex;

   /** list of column headers **/
   private String[] headers;

   /**
    * The headers without the key column, in header order; getColumnNames hands out this array
    * itself.
    */
   private String[] dataHeaders;

   /** index of key column **/
   private int keyColumn;

   /** cached row (file offsets are packed into a single long) **/
   private Pair<Long, String[]> rowCache;

   /**
    * Used only for EMPTY. text stays null, but rowOffsets and columnIndex are empty, so every
    * lookup returns before any row is split.
    */
   private AnnotationFile()
   {
      rowOffsets = Collections.emptyMap();
      columnIndex = Collections.emptyMap();
      headers = new String[0];
      dataHeaders = new String[0];
      // The -1 is never used as an index: with no rows and no columns every lookup returns before
      // reading a cell.
      keyColumn = -1;
   }

   /**
    * Creates a new annotation table.
    * 
    * @param text
    *           the file contents
    * @param keyName
    *           the name of the key column (must be in the header)
    */
   public AnnotationFile(String text, String keyName)
   {
      // The header is later split with the int p as the packed value; its high 32 bits are zero,
      // so the span runs from offset 0 to p.
      this.text = text;
      // p is the offset just past the header's line break, so the first data row starts at p.
      int p = lineEnd(0);

      // parse the header
      headers = splitRow(p);

      // attempt to fix the case of all the official headers
      String names[] = {"Gene Symbol", "Biological Process", "Cellular Component", "Molecular Function"};
      // Casing is fixed before columnIndex is built, so lookups by these exact names succeed. Only
      // the first case-insensitive match of each name is renamed.
      for (String proper : names)
      {
         // For example, a header cell "gene symbol" becomes "Gene Symbol".
         for (int i = 0; i < headers.length; i++)
         {
            if (proper.equalsIgnoreCase(headers[i]))
            {
               headers[i] = proper;
               break;
            }
         }
      }

      columnIndex = MapUtils.arrayToIndexMap(headers);
      if (!columnIndex.containsKey(keyName))
      {
          // Without the key column no row could be indexed, so construction stops here.
          throw new AppException("Missing key column " + keyName);
      }
      
      // A position in headers, used to pick the key cell out of every split row.
      keyColumn = columnIndex.get(keyName);
      List<String> temp = new ArrayList<String>(Arrays.asList(headers));
      // keyColumn is a primitive int, so this calls remove(int) and drops the key column by
      // position, not by value.
      temp.remove(keyColumn);
      // For example, headers [ID, Gene Symbol, GO] with key ID give [Gene Symbol, GO].
      dataHeaders = temp.toArray(new String[] {});

      // scan the rows
      List<String> keys = new ArrayList<String>();
      List<Long> locations = new ArrayList<Long>();
      // Each row is stored as its packed start/end offsets rather than as split cells. Rows whose
      // key cell is missing or empty are left out of the index.
      while (p < text.length())
      {
         int rowstart = p;
         // The span runs from the row start to just past its line break, and p moves there, so the
         // next pass starts on the next line.
         int rowend = p = lineEnd(p);

         // extract the key column
         long packed = pack(rowstart, rowend);
         // getCell goes through splitRow, so the scan refills rowCache with each row in turn; when
         // the constructor ends it holds the last row scanned.
         String key = getCell(packed, keyColumn);
         if (key != null && !key.equals(""))
         {
            keys.add(key);
            locations.add(packed);
         }
      }

      // keys and locations are parallel: entry i of each comes from the same row.
      rowOffsets = new SortedArrayMap<String, Long>(keys.toArray(new String[keys.size()]), locations.toArray(new Long[locations
            .size()]));
   }

   @Override
   public Set<String> getAllGenes()
   {
      // Exactly the non-empty keys kept by the constructor's scan.
      return rowOffsets.keySet();
   }

   @Override
   public Map<String, String> getAnnotations(String gene)
   {
      // Genes not in the index get an empty map. Rows shorter than the header yield a map without
      // their trailing columns. The key column is never included.
      Long fileloc = rowOffsets.get(gene);
      if (fileloc != null)
      {
         // This may be the cached array, so it is only read here.
         String[] row = splitRow(fileloc);
         Map<String, String> values = new HashMap<String, String>();
         
         // A row with more cells than the header has no header name for the extra cells, so it is
         // rejected.
         if (row.length > headers.length)
         {
            throw new AppException("The header of the annotation file indicates that it has " + headers.length
                  + " columns,\n" + "while row containing probe " + gene + " has " + row.length + " columns.\n"
                  + "Please ensure that all the rows in the annotation file have\n"
                  + "the same number of columns as indicated by the header.");
         }
         
         // Cells are already unquoted by splitRow. For example, header [ID, Sym, GO] with key ID
         // and row [p1, ABC] gives {Sym=ABC}.
         for (int i = 0; i < row.length; i++)
         {
            if (i != keyColumn)
            {
               values.put(headers[i], row[i]);
            }
         }

         return values;
      }
      else
      {
         // A new empty map for each unknown gene.
         return new SortedArrayMap<String, String>(new String[0], new String[0]);
      }
   }

   @Override
   public String[] getColumnNames()
   {
      return dataHeaders;
   }

   @Override
   public String getRawValue(String gene, String columnName)
   {
      // Null comes back for an unknown gene, an unknown column, or a row too short for the column;
      // unlike getAnnotations, the key column itself can be asked for.
      Long fileloc = rowOffsets.get(gene);
      Integer col = columnIndex.get(columnName);
      if (fileloc == null || col == null)
      {
         return null;
      }
      else
      {
         return getCell(fileloc, col);
      }
   }

   /**
    * Null when the row has fewer than col + 1 cells; otherwise the unquoted cell from splitRow.
    */
   private String getCell(long packed, int col)
   {
      String[] row = splitRow(packed);
      if (col < row.length)
      {
         return row[col];
      }
      else
      {
         return null;
      }
   }

   /**
    * Start offset is the high 32 bits. For pack(10, 25) the start is 10 and the end is 25.
    */
   private static final int getRowStart(long rowfile)
   {
      return (int) (rowfile >> 32);
   }

   /**
    * Shifting left and then arithmetically right keeps the low 32 bits with sign extension.
    * Offsets are never negative, so the end offset comes back unchanged.
    */
   private static final int getRowEnd(long rowfile)
   {
      return ((int) ((rowfile << 32) >> 32));
   }

   /**
    * p2 is sign-extended by the cast. Because offsets are non-negative, the OR never touches p1's
    * high bits.
    */
   private final long pack(int p1, int p2)
   {
      return ((long) p1 << 32) | (long) p2;
   }

   /**
    * Splits the line at the given offset.
    */
   private String[] splitRow(long rowfile)
   {
      // Single-entry cache keyed by packed offsets, which avoids splitting the same row twice in a
      // row. The returned array is the cached one, so callers must not change it.
      if (rowCache == null || rowCache.first != rowfile)
      {
         int a = getRowStart(rowfile);
         int b = getRowEnd(rowfile);

         String[] row;
         // An empty span, such as the header of empty text, gives zero cells.
         if (a == b)
         {
            row = new String[0];
         }
         else
         {
            // Each cell split on tabs is passed through TextUtil.unquote before caching.
            row = TextUtil.splitOn(text.substring(a, b), '\t', true);
            for (int i = 0; i < row.length; i++)
            {
               row[i] = TextUtil.unquote(row[i]);
            }
         }

         // The previous entry is replaced, so only the most recently split row is held.
         rowCache = Pair.of(rowfile, row);
      }

      return rowCache.second;
   }

   /**
    * Finds the offset just past the end of the line starting at p.
    */
   private int lineEnd(int p)
   {
      // Handles \n, \r\n and a lone \r. At the end of text it returns text.length(), which ends
      // the row scan.
      while (p < text.length() && text.charAt(p) != '\n' && text.charAt(p) != '\r')
      {
         p++;
      }
      
      // ignore \r for \r\n newlines
      if (p < text.length() && text.charAt(p) == '\r')
      {
         p++;
      }
      
      // ignore \n for \r\n newlines
      if (p < text.length() && text.charAt(p) == '\n')
      {
         p++;
      }
      
      return p;
   }

   /**
    * Maps each row's key to the parsed values of the named column. An unknown column gives
    * an empty map. Rows too short for the column are skipped, and a repeated key overwrites
    * the earlier entry.
    */
   public Map<String, Set<String>> getValueSets(String columnName)
   {
      // Every indexed row, taken from the values of rowOffsets.
      Collection<Long> rows = rowOffsets.values();

      Integer col = columnIndex.get(columnName);
      if (col == null)
      {
         return Collections.emptyMap();
      }

      // map each row's key to the parsed values of the column,
      // splitting rows directly rather than through the row cache

      int colIndex = col.intValue();
      // Capacity is twice the row count, so one entry per row fits without rehashing.
      Map<String, Set<String>> result = new HashMap<String, Set<String>>(2 * rows.size());
      for (Long rowfile : rows)
      {
         int a = getRowStart(rowfile);
         int b = getRowEnd(rowfile);

         // Splits directly so a full scan does not keep replacing rowCache. Only the requested
         // cell is unquoted.
         String row[] = TextUtil.splitOn(text.substring(a, b), '\t', true);
         if (row.length >= colIndex + 1)
         {
            if (row[colIndex] != null)
            {
               String key = row[keyColumn];
               String val = TextUtil.unquote(row[colIndex]);
               // parseValues is inherited, not defined here; each key maps to whatever set it
               // returns for the cell.
               result.put(key, parseValues(val));
            }
         }
      }

      return result;
   }

   /**
    * Collects the keys of rows whose unquoted cell equals value exactly and case-sensitively, in
    * the iteration order of rowOffsets.values(). Each row goes through splitRow, so rowCache ends
    * on the last row examined.
    */
   @Override
   public List<String> getGenesMatching(String columnName, String value)
   {
      List<String> result = new ArrayList<String>();
      Integer col = columnIndex.get(columnName);
      if (col != null)
      {
         int colIndex = col.intValue();
         for (Long rowfile : rowOffsets.values())
         {
            String[] row = splitRow(rowfile);
            // The length check comes first, so rows too short for the column are skipped before
            // their cell is read.
            if (colIndex < row.length && row[colIndex].equals(value))
            {
               result.add(row[keyColumn]);
            }
         }
      }

      return result;
   }
}
