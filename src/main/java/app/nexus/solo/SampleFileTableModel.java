package app.nexus.solo;

import app.bratetix.FileSpec;
import nexus.data.Sample;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.table.AbstractTableModel;

/**
 * The table model for sample files tab
 *
 */
public class SampleFileTableModel extends AbstractTableModel {

  /** The column names. */
  private String[] columnNames = new String[] { " ", "File", "Direction" };

  /** Custom labels to use for the rows. */
  static final String SAMPLE_LABEL = "Sample";
  static final String REPLICATE_LABEL = "Replicate";
  static final String REVERSE_LABEL = "Reverse";
  static final String FORWARD_LABEL = "Forward";

  /** The sample this model represents. */
  private Sample sample;

  /** The individual rows of the model. */
  private List<FileRow> rows;

  /** Whether the direction column can be edited. */
  private boolean editable;


  /**
   * Instantiates a new sample file table model.
   *
   * @param sample the sample
   * @param editable whether the direction column can be edited
   */
  SampleFileTableModel(Sample sample, boolean editable) {
    // Builds one row per file entry of the sample info; entries whose keys match none of the
    // patterns below are skipped.
    this.sample = sample;
    this.editable = editable;
    FileSpec info = sample.buildSampleInfo();
    rows = new ArrayList<FileRow>();
    for (Map.Entry<String, String> e : info.fileMap.entrySet()) {
      String param = e.getKey();
      // Keys containing "File Sample" never become rows.
      if (param.indexOf("File Sample") >= 0) {
        continue;
      }
      String direction = null;
      boolean matched = false;
      int j = param.indexOf("File");
      // "File" at index 0 or 1 (a leading "-") marks a plain file row, forward by default.
      if (j == 0 || j == 1) {
        direction = FORWARD_LABEL;
      } else {
        j = param.indexOf("Matched File");
        // A key that starts with "Matched File", or with a leading "-", sets the matched flag.
        if (j == 0 || j == 1) {
          direction = FORWARD_LABEL;
          matched = true;
        } else {
          continue;
        }
      }
      // k moves back over trailing digits: "File12" gives k = 4 and suffix "12"; "File" gives k =
      // length, so it is not a replicate and its suffix is "".
      int k = param.length();
      while (k > 0 && Character.isDigit(param.charAt(k - 1))) {
        k--;
      }
      // A leading "-" marks a reverse file and overrides the forward default.
      if (param.startsWith("-")) {
        direction = REVERSE_LABEL;
      }
      boolean isReplicate = true;
      if (k == param.length()) {
        isReplicate = false;
      }
      rows.add(new FileRow(isReplicate ? param.substring(k) : "", isReplicate, e
          .getValue(), direction, matched));
    }
    // Replicates are ordered by comparing suffixes as strings, so "10" sorts before "2".
    Collections.sort(rows);
  }

  /*
   * (non-Javadoc)
   * 
   * @see javax.swing.table.TableModel#getRowCount()
   */
  @Override
  public int getRowCount() {
    return rows.size();
  }

  /*
   * (non-Javadoc)
   * 
   * @see javax.swing.table.TableModel#getColumnCount()
   */
  @Override
  public int getColumnCount() {
    return columnNames.length;
  }

  /*
   * (non-Javadoc)
   * 
   * @see javax.swing.table.AbstractTableModel#getColumnName(int)
   */
  @Override
  public String getColumnName(int column) {
    return columnNames[column];
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * javax.swing.table.AbstractTableModel#isCellEditable(int, int)
   */
  @Override
  public boolean isCellEditable(int row, int col) {
    // When editable, only the direction column can be changed.
    if (editable == false) {
      return false;
    }
    return (col == 2);
  }

  /*
   * (non-Javadoc)
   * 
   * @see javax.swing.table.TableModel#getValueAt(int , int)
   */
  @Override
  public Object getValueAt(int row, int col) {
    // Out-of-range cells return null instead of throwing.
    if (row < 0 || row >= rows.size() || col < 0 || col >= getColumnCount()) {
      return null;
    }
    FileRow r = rows.get(row);
    switch (col) {
      case 0:
        if (r.replicate) {
          // Replicate rows show their label plus suffix, e.g. "Replicate2" or "Matched File2"; the
          // base file shows "Sample".
          return (r.matched ? "Matched File" : REPLICATE_LABEL) + r.suffix;
        }
        return SAMPLE_LABEL;
      case 1:
        return r.path;
      case 2:
        return r.direction;
      default:
        return null;
    }
  }

  /*
   * @see javax.swing.table.AbstractTableModel#setValueAt(java.lang.Object,
   * int, int)
   */
  @Override
  public void setValueAt(Object value, int row, int col) {
    // Edits to any column other than direction are ignored.
    if (row < 0 || row >= rows.size() || col != 2) {
      return;
    }
    FileRow r = rows.get(row);
    // The same direction, ignoring case, writes nothing.
    if (r.direction.equalsIgnoreCase(value.toString())) {
      return;
    }
    // The direction is kept in the settings key itself: changing suffix "2" from forward to
    // reverse removes "File2" and puts "-File2". The old key is removed first so only one key
    // remains.
    String newPrefix = REVERSE_LABEL.equals(value.toString()) ? "-" : "";
    String oldPrefix = REVERSE_LABEL.equals(r.direction) ? "-" : "";
    String base = r.matched ? "Matched File" : "File";
    sample.getFileMap().remove(oldPrefix + base + r.suffix);
    r.direction = value.toString();
    sample.getFileMap().put(newPrefix + base + r.suffix, r.path);
    // Each change is written to the descriptor and clears unprotected files before the table is
    // refreshed.
    sample.writeDescriptor("Update file direction");
    sample.clearUnprotectedFiles();
    fireTableDataChanged();
  }

  /**
   * Adds the replicate.
   *
   * @param filePath the full path of the added replicate
   */
  public void addReplicate(String filePath) {
    // The suffix is the current row count, so with 3 rows the new key is "File3". The row is
    // appended unsorted, as a forward replicate.
    FileRow row = new FileRow(Integer.toString(getRowCount()), true, filePath, FORWARD_LABEL);
    rows.add(row);
    sample.getFileMap().put("File" + row.suffix, row.path);
    sample.writeDescriptor("Add replicate");
    sample.clearUnprotectedFiles();
    fireTableDataChanged();
  }

  /**
   * This is the internal representation of a Sample File's information.
   */
  private class FileRow implements Comparable<FileRow> {

    /** The suffix. */
    String suffix;

    /** The is replicate. */
    boolean replicate;

    /** The path. */
    String path;

    /** The direction. */
    String direction;

    /**
     * Set only for keys that start with "Matched File"; it changes the label in column 0.
     */
    boolean matched;

    /**
     * Instantiates a new file row.
     *
     * @param suffix the suffix
     * @param isReplicate the is replicate
     * @param path the path
     * @param direction the direction
     */
    FileRow(String suffix, boolean isReplicate, String path, String direction) {
      this(suffix, isReplicate, path, direction, false);
    }

    /**
     * Instantiates a new file row.
     *
     * @param matched whether the row is a matched file
     */
    FileRow(String suffix, boolean isReplicate, String path, String direction, boolean matched) {
      this.suffix = suffix;
      this.replicate = isReplicate;
      this.path = path;
      this.direction = direction;
      this.matched = matched;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    @Override
    public int compareTo(FileRow row) {
      // Replicates compare by suffix; a non-replicate returns 0 against a replicate and 1 against
      // another non-replicate.
      if (replicate) {
        return suffix.compareTo(row.suffix);
      } else if (row.replicate) {
        return 0;
      } else {
        return 1;
      }
    }
  }
}
