/*
 * Describes one array type, stored as a directory at ArrayTypes/<project settings
 * name>/<type>/<name> and looked up by a "type/name" key. forName parses the key and serves
 * instances from a static cache of soft references. It builds a new instance only when the
 * directory exists, and returns EMPTY otherwise. Each instance reads its controls, annotations, id
 * bases and properties from text files in that directory on first request and keeps them in
 * fields, so the same instance does not see later file edits. Static helpers merge annotations or
 * id bases across a set of types.
 */
package app.norvitia;

import app.io.TextTableReader;
import bd.bratetix.annotations.AnnotationFile;
import bd.bratetix.annotations.AnnotationSource;
import app.util.InvalidValueException;
import app.util.Pair;
import app.util.PropertyStore;
import app.util.TextUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class ArrayType {
    public static final String arrayTypesDir = "ArrayTypes";
    /**
     * Shared placeholder for blank or unresolved names; its directory is null, so isAvailable is
     * false and getControls returns an empty array.
     */
    public static final ArrayType EMPTY = new ArrayType("", "", null) {
        @Override
        public AnnotationFile getAnnotations() {
            return AnnotationFile.EMPTY;
        }
    };

    /**
     * Shared by all instances and loaded once from ArrayTypes/genebases.txt by getGeneBases.
     */
    private static Properties geneBaseProperties;

    private Properties idBaseProperties;
    private final String name;
    private final String type;
    private final File directory;
    private String[] controls;
    private AnnotationSource annotations;
    private Properties properties;

    /**
     * Keyed by the parsed (type, name) pair. Soft references let the garbage collector drop unused
     * types under memory pressure, after which forName rebuilds them from disk.
     */
    private static HashMap<Pair<String, String>, SoftReference<ArrayType>> cache =
            new HashMap<Pair<String, String>, SoftReference<ArrayType>>();

    ArrayType(String type, String name, File directory) {
        this.type = type;
        this.name = name;
        this.directory = directory;
    }

    /**
     * Blank input gives EMPTY without parsing. A cache miss or a cleared reference leads to a disk
     * check. Only existing directories are cached, so a name whose directory appears later is
     * found on a later call.
     */
    public static ArrayType forName(String name) throws InvalidValueException {
        if (name == null || "".equals(name.trim())) {
            return EMPTY;
        }
        Pair<String, String> nameType = parseKey(name);
        ArrayType arrayType = null;
        SoftReference<ArrayType> ref = cache.get(nameType);
        if (ref != null) {
            arrayType = ref.get();
        }
        if (arrayType != null) {
            return arrayType;
        }
        File file = resolveFile(nameType.first, nameType.second);
        if (file.exists()) {
            arrayType = new ArrayType(nameType.first, nameType.second, file);
            cache.put(nameType, new SoftReference<ArrayType>(arrayType));
            return arrayType;
        }
        return EMPTY;
    }

    private static Pair<String, String> parseKey(String name) throws InvalidValueException {
        // A forward slash is tried first, and a backslash only when there is none; the split is at
        // the first separator. Example: "cDNA/Set1/v2" gives type "cDNA" and name "Set1/v2".
        // "Set1", "/Set1" and "cDNA/" are rejected because the separator is missing, first or
        // last.
        int sepIndex = name.indexOf('/');
        if (sepIndex < 0) {
            sepIndex = name.indexOf('\\');
        }
        if (sepIndex < 1 || sepIndex + 1 == name.length()) {
            throw new InvalidValueException("Wrong array type (" + name + ")");
        }
        String type = name.substring(0, sepIndex);
        String realName = name.substring(sepIndex + 1);
        return Pair.of(type, realName);
    }

    private static File resolveFile(String type, String name) {
        // The path is relative, so it resolves against the process working directory, and it needs
        // a current Project to supply the settings name.
        return new File(arrayTypesDir + File.separator + Project.getInstance().getSettingsName() + File.separator + type + File.separator + name);
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public File getDirectory() { return directory; }

    public boolean isAvailable() {
        return directory != null && directory.exists();
    }

    /**
     * Read once and cached; a missing directory yields an empty array, which is cached too.
     */
    public String[] getControls() {
        if (controls == null) {
            if (directory != null && directory.exists()) {
                controls = readControls();
            } else {
                controls = new String[0];
            }
        }
        return controls;
    }

    /**
     * Takes the "Controls" column from each row of controls.txt, in file order; without that file
     * the result is empty.
     */
    private String[] readControls() {
        List<String> list = new ArrayList<String>();
        File file = new File(directory, "controls.txt");
        if (file.exists()) {
            Map<String, Integer> ids = new HashMap<String, Integer>();
            ids.put("Controls", 0);
            TextTableReader table = new TextTableReader(file, ids);
            while (table.iterator().hasNext()) {
                String cntr = (String) ((Map) table.iterator().next()).get("Controls");
                list.add(cntr);
            }
        }
        return list.toArray(new String[0]); 
    }

    /**
     * Collects the annotations of every type in the set, then merges them with
     * AnnotationFile.unique; an empty set passes an empty list.
     */
    public static AnnotationSource combineAnnotations(Set<ArrayType> expArrayTypes) {
        List<AnnotationSource> toCombine = new ArrayList<AnnotationSource>(expArrayTypes.size());
        for (ArrayType arrayType : expArrayTypes) {
            toCombine.add(arrayType.getAnnotations());
        }
        return AnnotationFile.unique(toCombine);
    }

    /**
     * Both an unavailable type and an available one without annotations.txt cache
     * AnnotationFile.EMPTY, so neither is checked again later.
     */
    public AnnotationSource getAnnotations() {
        if (annotations == null) {
            if (!isAvailable()){
                annotations = AnnotationFile.EMPTY;
            } else {
                annotations = loadAnnotations();
            }
        }
        return annotations;
    }

    private AnnotationFile loadAnnotations() {
        File file = new File(directory, "annotations.txt");
        if (!file.exists()) {
            return AnnotationFile.EMPTY;
        }
        return new AnnotationFile(TextUtil.readFile(file), "Probe");
    }

    /**
     * Loaded on first call and reused; the file sits directly under ArrayTypes, not under a
     * settings or type folder.
     */
    public static Properties getGeneBases() {
        if (geneBaseProperties == null) {
            geneBaseProperties = PropertyStore.loadCached(new File(arrayTypesDir + File.separator + "genebases.txt"));
        }
        return geneBaseProperties;
    }

    /**
     * Loads idbases.txt in java.util.Properties format on first call. A missing file, or an
     * IOException (printed, not thrown), leaves an empty or partly filled set that is still
     * cached.
     */
    private Properties getIdBases() {
        if (idBaseProperties == null) {
            idBaseProperties = new Properties();
            File file = new File(directory, "idbases.txt");
            if (file.exists()) {
                try {
                    FileInputStream fis = new FileInputStream(file);
                    idBaseProperties.load(fis);
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace(); 
                }
            }
        }
        return idBaseProperties;
    }

    @Override
    public String toString() {
        return "ExpArrayType[" + getType() + ", " + getName() + "]";
    }

    /**
     * Merges in the set's iteration order; when two types define the same key, the one visited
     * later wins.
     */
    public static Properties combineIdBases(Set<ArrayType> expArrayTypes) {
        Properties newProperties = new Properties();
        for (ArrayType arrayType : expArrayTypes) {
            newProperties.putAll(arrayType.getIdBases());
        }
        return newProperties;
    }

    /**
     * Returns null when properties.txt is absent or lacks an Organism entry.
     */
    public String getOrganism() {
        if (properties == null) {
            loadProperties();
        }
        return properties.getProperty("Organism");
    }

    private void loadProperties() {
        properties = new Properties();
        File file = new File(directory, "properties.txt");
        if (file.exists()) {
            try {
                FileInputStream fis = new FileInputStream(file);
                properties.load(fis);
                fis.close();
            } catch (IOException e) {
                e.printStackTrace(); 
            }
        }
    }

    /**
     * Checks the disk on each call, unlike getAnnotations, which keeps its first result.
     */
    public boolean hasAnnotationFile() {
        File annotationsFile = new File(directory, "annotations.txt");
        return annotationsFile.exists();
    }
}
