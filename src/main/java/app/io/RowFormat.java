package app.io;

import app.util.RecordSource;

import java.util.Map;

/** A RowFormat provides <i>columns</i> of Strings */
public interface RowFormat<T> extends RecordSource<T, Map<String,String>> {

    /** An array of column names.
     */
    public String[] getColumns();

}
