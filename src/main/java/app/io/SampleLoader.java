/*
 * Splits the rows of a RowSource into per-sample delimited files. Each row's key column selects a
 * sample id, and the writers for that id's files are opened on first sight and cached. The mapped
 * columns are copied out in a fixed order, optionally passed through per-column transformers, and
 * written to every writer for the id. After the source is exhausted, all writers are closed and
 * close failures are returned as messages. Any sample id that never appeared in the source then
 * raises an AppException.
 */
package app.io;

import app.ui.InputField;
import app.util.AppException;
import app.util.Mapper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Maps samples to particular rows. Keeps files open until all rows are loaded.
 *
 */
public class SampleLoader {

    private String keyColumn;
    private Map<String, List<File>> sampleFiles;
    private String[] columnKeys;
    private String[] columnValues;
    private HashMap<String, List<DelimitedWriter>> cache;

    /**
     * columnKeys and columnValues are parallel arrays in the key-set order of the mapping: entry i
     * names the row field that is read and the header written for it.
     */
    public SampleLoader(String keyColumn, Map<String, List<File>> sampleFiles, Map<String, String> mapping) {
        this.keyColumn = keyColumn;
        this.sampleFiles = sampleFiles;
        this.columnKeys = mapping.keySet().toArray(new String[0]);
        columnValues = new String[columnKeys.length];
        for (int i = 0; i < columnKeys.length; i++) {
            columnValues[i] = mapping.get(columnKeys[i]);
        }
        cache = new HashMap<String, List<DelimitedWriter>>();
    }
    private  Mapper<String, String>[] transformers;
    /**
     * Null turns transformation off; otherwise there must be one mapper per column, applied in the
     * same order as columnKeys.
     */
    public void setTransformers( Mapper<String, String>[] transformers) {
        if (transformers != null) {
            if (transformers.length != columnValues.length) {
                throw new IllegalStateException();
            }
        }
        this.transformers = transformers;
    }

    public List<String> loadSamples( RowSource source, InputField progressField) {
        Iterator<Map<String, String>> it = source.iterator();

        String[] values = new String[columnKeys.length];
        while (it.hasNext()) {
            boolean insert = true;
            Map<String, String> row = it.next();
            if ( progressField != null ) {
               progressField.setValue( source.getProgress() );
            }
            String id = row.get(keyColumn);
            List<DelimitedWriter> out;

            out = cache.get(id);
            if (out == null) {
                List<File> sps = sampleFiles.get(id);
                // An id with no files still gets an empty list in the cache, so it counts as seen
                // and its rows are read but written nowhere.
                out = new ArrayList<DelimitedWriter>(sps != null ? sps.size() : 0);
                cache.put(id, out);
                if( sps != null){
                    for (File b:sps) {
                        DelimitedWriter w = new DelimitedWriter(b);
                        w.writeHeader( columnValues );
                        out.add( w );
                    }

                }
            }

            for (int i = 0; i < columnKeys.length; i++) {
                values[i] = row.get(columnKeys[i]);
            }
            if ( transformers != null) {
                for (int i = 0; i < values.length; i++) {
                    values[i] = transformers[i].apply(values[i]);
                    // A null from any transformer drops the whole row, and the remaining columns
                    // are left untransformed.
                    if( values[i] == null){
                        insert = false;
                        break;
                    }
                }
            }
            if ( insert ) {
                for (DelimitedWriter writer : out) {
                    writer.writeLine(values);
                }
            }
            if ( progressField != null ) {
                progressField.setValue( source.getProgress() );
            }
        }
        // Writers are closed before the missing-sample check, so they are released even when that
        // check throws.
        List<String> errors = new ArrayList<String>();
        // Close all open writers
        Set<String> ids = cache.keySet();
        for (String id : ids) {
            List<DelimitedWriter> out = cache.get(id);
            for (DelimitedWriter w:out) {
                if(!w.close()){
                    errors.add("Faied to close "+id);
                }
            }

        }

        Set<String> files = sampleFiles.keySet();
        for (String file : files) {
            // A key of sampleFiles that is absent from the cache had no matching row; for files
            // for A and B with rows only for A, the call fails on B.
            if (!cache.keySet().contains(file)) {
                throw new AppException("Sample " + file + " could not be found in \n" + source.getSource() );
            }
        }
        return errors;
    }


}
