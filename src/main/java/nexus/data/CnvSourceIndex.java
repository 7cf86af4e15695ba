/*
 * Indexes the CNV annotation sources found under an annotation directory, mapping each display
 * label to a file path relative to that directory. The directory is scanned once, in the
 * constructor reached through fromDirectory, and the map is only read after that. getSourceNames
 * returns the labels sorted, with the None choice appended last, and containsSource accepts that
 * choice even though it has no path.
 */
package nexus.data;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import app.ui.FileDialogs;

public class CnvSourceIndex {
    private static final String CUSTOM_CNVS_DIR = "customcnvs";
    public static final String NONE_LABEL = "None";
    public static final String DGV_LABEL = "Database of Genomic Variants (Toronto)";

    private HashMap<String,String> sources = new HashMap<>();

    private CnvSourceIndex(File annotationDir) {
        if(new File(annotationDir, "DGV_variants.txt").exists()) {
            sources.put(DGV_LABEL, "DGV_variants.txt");
        }
        File customDir = new File(annotationDir, CUSTOM_CNVS_DIR);
        // A missing custom directory, or one that cannot be listed (listFiles returns null),
        // leaves only the DGV entry, if there is one.
        if(!customDir.exists()) return;
        File[] listFiles = customDir.listFiles();
        if(listFiles == null) return;
        for(File f: listFiles) {
            // Two files with the same display name collide, and the one listed later replaces the
            // earlier.
            sources.put(FileDialogs.toDisplayName(f.getName()),
                    CUSTOM_CNVS_DIR+File.separator+f.getName());
        }
    }

    public static CnvSourceIndex fromDirectory(File annotationDir) {
        return new CnvSourceIndex(annotationDir);
    }

    public List<String> getSourceNames() {
        List<String> keys = new ArrayList<>(sources.size()+1);
        keys.addAll(sources.keySet());
        Collections.sort(keys);
        keys.add(NONE_LABEL);
        return keys;
    }

    public boolean hasSingleSource() {
        return sources.size() == 1;
    }

    public boolean hasMultipleSources() {
        return sources.size() > 1;
    }

    public String getSourcePath(String source) {
        return sources.get(source);
    }

    public boolean containsSource(String source) {
        return sources.keySet().contains(source) || NONE_LABEL.equals(source);
    }

}
