/*
 * Row iterator yielding String arrays, with column selection by name.
 */
package app.io;

import java.util.Iterator;
import java.util.List;

/** Interface common to all TableReaders */

public interface TableReader extends Iterator<String[]> {
    public List<String> setColumns(String[] columns);
    public boolean hasColumn(String column);
    public void close();
}
