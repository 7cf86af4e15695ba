/*
 * Describes one miRNA-to-target mapping file and loads it into a ValueSetMap named after the
 * database. load reuses a serialized copy kept beside the source with a .tm extension when that
 * copy is newer than the source. Otherwise, or when the copy cannot be read, readAndCache parses
 * the tab-separated source and writes a fresh copy.
 */
package app.norvitia;

import app.ui.FileDialogs;
import app.util.AppException;
import app.util.TextUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import app.norvitia.model.ValueSetMap;

public class MirnaTargetSource {
    
    private String databaseName;
    private String filePath; 
    /**
     * Column numbers are 1-based; readAndCache subtracts one before indexing the split fields.
     */
    private int mirnaColumn;
    private int targetColumn;
    private int idColumn;
    
    public MirnaTargetSource(String databaseName, String filePath, int mirnaColumn, int targetColumn, int idColumn) {
        this.databaseName = databaseName;
        this.filePath = filePath;
        this.mirnaColumn = mirnaColumn;
        this.targetColumn = targetColumn;
        this.idColumn = idColumn;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public String getFilePath() {
        return filePath;
    }

    public int getMirnaColumn() {
        return mirnaColumn;
    }

    public int getTargetColumn() {
        return targetColumn;
    }

    public int getIdColumn() {
        return idColumn;
    }
    
    public ValueSetMap load() {
        File fileObj = new File(filePath);
        File cacheFile = new File(FileDialogs.withoutExtension(filePath) + ".tm");
        ValueSetMap vsm = new ValueSetMap(databaseName);
        
        //if we can load from cache file, do 
        if (cacheFile.exists() && cacheFile.lastModified() > fileObj.lastModified()) {
            ObjectInputStream in = null;
            try {
                in = new ObjectInputStream(new FileInputStream(cacheFile));
                vsm = (ValueSetMap) in.readObject();
            } catch (Exception e) {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException ex) {}
                }
                cacheFile.delete();
                readAndCache(fileObj, cacheFile, vsm);
            }
            return vsm;
            //otherwise, read from file and cache
        } else {
            readAndCache(fileObj, cacheFile, vsm);
            return vsm;
        }
        
    }
    
    private void readAndCache(File file, File cacheFile, ValueSetMap vsm) {
        //populate vsm
        if (!file.exists()) {
            // A missing source is an error even when a cache file exists, since this path runs
            // only when the cache is absent, stale or unreadable.
            throw new AppException("Failed to read miRNA Target mapping for database " + databaseName + "\n"
                + "File " + filePath + " does not exist.");
        }
        
        BufferedReader in = null;
        try {
            in = new BufferedReader(new FileReader(file));
            String line = null;
            while ((line = in.readLine()) != null) {
                String[] fields = TextUtil.split(line, '\t');
                // For example, mirnaColumn 1 and targetColumn 3 read fields[0] and fields[2]. Each
                // line must have at least as many fields as the larger of the two, and every line,
                // a header included, is added as data.
                vsm.addValue(fields[mirnaColumn-1], fields[targetColumn-1]);
            }
        } catch (IOException ex) {
            throw new AppException(ex);
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException ex) {}
        }
        
        //cache vsm
        ObjectOutputStream out = null;
        // Set only after writeObject returns, so the finally block can tell a partial write from a
        // full one.
        boolean complete = false;
        try {
            out = new ObjectOutputStream(new FileOutputStream(cacheFile));
            out.writeObject(vsm);
            complete = true;
        } catch (IOException ex) {
            throw new AppException(ex);
        } finally {
            if (out != null) {
                try {
                    out.close();
                    if (!complete) {
                        // Removing a half-written cache keeps load from trying it first next time.
                        cacheFile.delete();
                    }
                } catch (IOException ex) {
                    throw new RuntimeException(ex);
                }
            }
        }
    }
    
    
}
