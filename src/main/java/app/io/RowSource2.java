package app.io;

import app.util.RecordSource;

import java.util.Map;

/** A RowSource2 provides <i>columns</i> of Strings */
public interface RowSource2<T> extends RecordSource<T, Map<String,String>> {

    /** An array of column names.
     */
    public String[] getColumns();

}
