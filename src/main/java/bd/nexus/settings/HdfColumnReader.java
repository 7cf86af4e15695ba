/*
 * Reads a compound HDF5 data set one row at a time and can export it as a tab-separated table.
 * openDataset must come first: it finds the data set by full name, records column names and types,
 * computes the row count from the dimensions, and loads the first block of up to 10000 rows. The
 * typed getters read the current row of one column from that cached block. nextRow advances and
 * loads the next block when the current one is used up. writeFilteredTable runs this loop until
 * moreRows is false, and close releases the file afterwards.
 */
package bd.nexus.settings;

import app.util.AppException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;

import ncsa.hdf.hdf5lib.HDF5Constants;
import ncsa.hdf.hdf5lib.exceptions.HDF5Exception;
import ncsa.hdf.object.Datatype;
import ncsa.hdf.object.h5.H5CompoundDS;
import ncsa.hdf.object.h5.H5File;

/**
 * Column-based reading of HDF5 data sets. Requires that the HDF5 data set
 * contains "struct" entries.  
 */
public class HdfColumnReader {
  
  /**
   * File handle opened by openDataset and released by close.
   */
  private H5File _h5file;
  
  /**
   * The data set that matched the requested name, or null when none did.
   */
  private H5CompoundDS _dataset;
  
  // Types for each column
  private Datatype[] _memberTypes;
  
  // Names for each column
  private String[] _memberNames;
  
  // number of columns
  private int _numMembers;
  
  /**
   * Row count: the product of all dimensions. For example, dims {3, 4} gives 12.
   */
  private int _totalNumElems;
    
  // index of the current row
  private int _rowIndex;
  
  // number of rows loaded
  private int _blockStart;
  
  // number of rows in the current block
  private int _numElements;
  
  // cache of current block
  private Vector _contents;
  
  List<Object> _records;
  
  // Open the HDF5 file (incl. index and root group)
  // open data set  
  // check struct columns & get names
  public boolean openDataset(String hdfFilename,
                             String dataSetName) throws HDF5Exception {
      
      // Opened read-only.
      _h5file = new H5File(hdfFilename, HDF5Constants.H5F_ACC_RDONLY);
      
      // Runtime exceptions pass through unchanged, while checked ones are wrapped in an
      // AppException that names the file.
      try {
          _h5file.open();
      } catch (Exception xcp) {
        if (xcp instanceof RuntimeException)
          throw (RuntimeException) xcp;
        else
          throw new AppException("Opening of " + hdfFilename + " as a HDF5 file failed");
      }

      // Resets state so the same reader can open another data set. A null _memberNames is what
      // writeTable uses to detect that no data set was found.
      _dataset = null;
      _numMembers = 0;
      _memberNames = null;
      _totalNumElems = 0;
      _rowIndex = 0;
      _blockStart = 0;
      
      DefaultMutableTreeNode root = (DefaultMutableTreeNode)_h5file.getRootNode();

      if (null == root)
          throw new AppException("file corrupted: " + hdfFilename);
      
      root.depthFirstEnumeration();
      // Walks the tree depth-first and stops at the first compound data set whose full name equals
      // dataSetName.
      Enumeration numer = root.depthFirstEnumeration();
      while (numer.hasMoreElements()) {
          DefaultMutableTreeNode objectNode = (DefaultMutableTreeNode)numer.nextElement();

          Object userObject = objectNode.getUserObject();
          if (userObject instanceof H5CompoundDS) {
              H5CompoundDS cDS = (H5CompoundDS)userObject;
              if (cDS.getFullName().equals(dataSetName)) {
                  _dataset = cDS;
                  break;
              }
          }
      }      
      
      if (null != _dataset) {
        // init is called only when the rank is not yet known after reading metadata, so the
        // dimensions used below are available.
        _dataset.getMetadata();
        if (_dataset.getRank() <= 0) {
            _dataset.init();
        }
        _numMembers = _dataset.getMemberCount();
        
        _memberTypes = _dataset.getMemberTypes();
        _memberNames = _dataset.getMemberNames();

        // Example: dims {25000} gives 25000 rows, read as blocks of 10000, 10000 and 5000.
        _totalNumElems = 1;
        long[] dims = _dataset.getDims();
        for (int i=0; i<dims.length; i++) {
            _totalNumElems *= dims[i];
        }
        // The first block is loaded before returning, so moreRows and the getters work right away.
        loadNextBlock();
        return true;
      } 
      // No match leaves _dataset and _memberNames null.
      return false;
  }
  
  // true if more rows available
  public boolean moreRows() {
    // After the last block, loadNextBlock sets _numElements to 0 and _rowIndex to 0, so this
    // becomes false.
    return _rowIndex < _numElements;
  }
  
  // advance by one row
  public void nextRow() throws HDF5Exception {
    _rowIndex++;
    if (_numElements == _rowIndex) 
      loadNextBlock();
  }
  
  /**
   * Each getter casts the cached column to one array type, so it must match the column's actual
   * type or a ClassCastException follows.
   */
  public short getShort(int columnIndex) {
    short[] column = (short[]) _contents.get(columnIndex);
    return column[_rowIndex];
  }
   
  public int getInt(int columnIndex) {
    int[] column = (int[]) _contents.get(columnIndex);
    return column[_rowIndex];
  }
  
  public long getLong(int columnIndex) {
    long[] column = (long[]) _contents.get(columnIndex);
    return column[_rowIndex];
  }
  
  public float getFloat(int columnIndex) {
    float[] column = (float[]) _contents.get(columnIndex);
    return column[_rowIndex];
  }

  public String getString(int columnIndex) {
    String[] column = (String[]) _contents.get(columnIndex);
    return column[_rowIndex];
  }
  
  /**
   * Dispatches on the column's array type. Columns of any other type print nothing.
   */
  public void writeCell(PrintWriter out, int columnIndex) {
    Object column = _contents.get(columnIndex);
    if (column instanceof short[])
      out.print(getShort(columnIndex));
    else if (column instanceof int[])
      out.print(getInt(columnIndex));
    else if (column instanceof long[])
      out.print(getLong(columnIndex));
    else if (column instanceof float[])
      out.print(getFloat(columnIndex));
    else if (column instanceof String[])
      out.print(getString(columnIndex));
  }
  
  /**
   * Does nothing while _memberNames is null, which means the last open found no data set.
   */
  public void writeTable(File outFile) 
  throws HDF5Exception, IOException {
    if (null != _memberNames) {
        writeFilteredTable(outFile, _memberNames, _memberNames, null);
    }
  }
  
  /**
   * Write the data set to a flat file, 
   * including all and only the columns in tsvColumns.
   * @param outFile      destination file for table
   * @param colNames     names of columns to be written
   * @param tsvColumns   column names in tsv file
   * @param cellFormatter cell writing algorithm
   */
  public void writeFilteredTable(File outFile,
                                 String[] colNames,
                                 String[] tsvColumns,
                                 CellFormatter cellFormatter) 
  throws HDF5Exception, IOException {
    // Both arrays are required, because they are indexed in parallel below.
    if (null == colNames || null == tsvColumns) {
        throw new AppException(outFile.getName() + " can not be created.");
    }
    // The formatter is initialised before any row is written, so it can resolve its column indices
    // against this reader.
    if (null != cellFormatter)
        cellFormatter.init(this, colNames, tsvColumns);

    // The first line written is the header, built from tsvColumns.
    PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(outFile)));
    for (int i=0; i<tsvColumns.length; i++) {
      if (i>0)
        out.print("\t");
      out.print(tsvColumns[i]);
    }
    out.println();
    // Indices are resolved once. colNames must be at least as long as tsvColumns, and a name
    // absent from the data set gives -1, which leaves that cell empty.
    int[] columnIndices = columnIndices(colNames);
    while (moreRows()) {
      for (int i=0; i<tsvColumns.length; i++) {
        if (i>0)
          out.print("\t");
        // When a formatter is given, it writes every cell and the resolved indices are not used.
        if (null != cellFormatter) 
          cellFormatter.writeValue(out, i);
        else if (-1 != columnIndices[i])
          writeCell(out, columnIndices[i]);
      }
      out.println();
      nextRow();
    }
    // Output is closed only when the loop finishes normally.
    out.close();
  }
  
  /**
   * Linear search that returns the first match, or -1 when absent. It needs a successfully opened
   * data set, because _memberNames must be non-null.
   */
  public int columnIndex(String name) {
    for (int i=0; i<_memberNames.length; i++) {
      if (_memberNames[i].equals(name))
        return i;
    }
    return -1;
  }
  
  public int[] columnIndices(String[] names) {
    int[] indices = new int[names.length];
    for (int i=0; i<names.length; i++) {
      indices[i] = columnIndex(names[i]);
    }
    return indices;
  }
  
  private void prepareColumns(File tsvFile, String[] colNames) {
    int[] columnIndices = columnIndices(colNames);
  }
  
  /**
   * Rows read per dataset read call.
   */
  private final static int MAX_BLOCK_SIZE = 10000;
  
  // read next block of rows from HDF5 file (followed by resetting rowIndex)
  private void loadNextBlock() 
  throws HDF5Exception {
     // The selection is set by writing into the start and selected arrays returned by the data
     // set, so the read covers rows _blockStart onward along the first dimension.
     long[] start = _dataset.getStartDims(); 
     long[] selected = _dataset.getSelectedDims();

     _numElements = MAX_BLOCK_SIZE;

     // last block
     if (_blockStart + _numElements > _totalNumElems) {
       // Example: with 25000 rows and _blockStart 20000, a full block would overrun, so 5000 rows
       // are read.
       _numElements = _totalNumElems - _blockStart;
     }
     // With zero rows left nothing is read, and moreRows turns false.
     if (_numElements > 0) {
       start[0] = _blockStart;
       selected[0] = _numElements;
       _contents = (Vector)_dataset.read();
     }
     _blockStart += _numElements;
     _rowIndex = 0; 
  }

  /**
   * HDF5 errors on close are rethrown as unchecked AppException.
   */
  public void close() {
      try {
          _h5file.close();
      } catch (HDF5Exception xcp) {
          throw new AppException(xcp);
      }
  }
  
  /**
   * Opens, writes and closes in one call, returning whether the data set was found. When it was
   * not found, no table is written.
   */
  public boolean exportDataset(String filename, 
                               String datasetName, File destination) {
    try {
      boolean existsDataset = this.openDataset(filename, datasetName);
      this.writeTable(destination); 
      this.close();
      return existsDataset;
    } catch (HDF5Exception xcp) {
      throw new AppException("HDF5 error while reading file " + filename +
        ". Dataset: " + datasetName);
    } catch (IOException xcp) {
      throw new AppException(xcp);
    }
  }

    
  /**
   * Hook for custom cell output. The base writeValue writes nothing, so subclasses override it and
   * read the reader's current row through the stored column indices.
   */
  public static class CellFormatter {
    
    protected HdfColumnReader reader;
    protected String[] columns;
    protected String[] headers;
    protected int[] indices;
    
    public void init(HdfColumnReader reader, String[] columns, String[] headers) {
      this.reader = reader;
      this.columns = columns;
      this.headers = headers;
      indices = reader.columnIndices(columns);
    }
    
    /**
     * columnIndex here is the position in the TSV column list, not in the data set.
     */
    public void writeValue(PrintWriter out, int columnIndex) {
    }
    
  }
  
}
