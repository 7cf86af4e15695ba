/*
 * Holds a named file entry with case-insensitive attributes, a folder, a version, a tag, option
 * and file maps, and a mutable extra map. The constructor replaces path-like characters in the
 * name and copies each incoming map, so the caller's maps are not kept. Copies go through
 * copyWith, which copies every map again before calling the full constructor. Three comparisons
 * differ: equals checks name, attributes, folder, version, tag, options and files; isSameFile
 * checks name, folder and the "File" entry; matchesIdentity checks name, version and tag.
 */
package app.bratetix;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FileSpec
{

    /**
     * Each of these characters is replaced with '_' by sanitizeName.
     */
    private static final HashSet<Character> INVALID_CHARS = new HashSet<>(Arrays.asList('/', '\\', ':'));

    public final String name;
    public final TreeMap<String, String> attributes;

    public final String folder;

    public final String version;
    public final String tag;

    public final Map<String, String> options;
    public final Map<String, String> fileMap;
    public Map<String, String> extra;

    public FileSpec(String name, Map<String, String> attributes, String folder,
                    Map<String, String> options, Map<String, String> files, Map<String, String> extra,
                    String version, String tag) {
        this.name = sanitizeName(name);
        // With case-insensitive ordering, keys that differ only in case collapse into a single
        // entry.
        this.attributes = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        this.attributes.putAll(attributes);
        this.folder = folder;
        this.version = version;
        this.tag = tag;
        // copy the maps
        this.fileMap = new HashMap<>(files);
        // Options are read-only here; copyWith builds a fresh mutable HashMap from them before
        // construction.
        this.options = Collections.unmodifiableMap(new HashMap<>(options));
        this.extra = new HashMap<>();
        // Unlike the other map arguments, extra may be null, and it then yields an empty map.
        if(extra != null) {
            this.extra.putAll(extra);
        }
    }

    public FileSpec(String name, Map<String, String> attributes, String folder,
                    Map<String, String> options, Map<String, String> files, Map<String, String> extra) {
        // The version defaults to an empty string and the tag to null.
        this(name, attributes, folder, options, files, extra, "", null);
    }

    public FileSpec(String name, String folder, Map<String, String> options, Map<String, String> files){
        this(name, new HashMap<>(), folder, options, files, new HashMap<>());
    }

    /**
     * Returns the same instance when nothing changed, so "a/b:c" becomes "a_b_c" while "abc" is
     * returned as given; a null name throws.
     */
    public static String sanitizeName(String name) {
        StringBuilder buffy = new StringBuilder(name.length());
        boolean changed = false;
        for(int i = 0; i < name.length(); ++i) {
            char ch = name.charAt(i);
            if(INVALID_CHARS.contains(ch)) {
                buffy.append('_');
                changed = true;
            } else {
                buffy.append(ch);
            }
        }
        return changed ? buffy.toString() : name;
    }

    @Override
    public int hashCode() {
        // Only the name is hashed, which stays consistent with equals because equal specs always
        // share a name.
        return name.hashCode();
    }

    /**
     * Returns true when both strings are null or both are equal, and false when only one is null.
     */
    private static boolean equalsNullSafe(String s1, String s2) {
        if(s1 == null && s2 == null) {
            return true;
        }
        return s1 != null && s1.equals(s2);
    }

    public boolean isSameFile(FileSpec other) {
        return equalsNullSafe(name, other.name)
                && equalsNullSafe(folder, other.folder)
                && equalsNullSafe(fileMap.get("File"), other.fileMap.get("File"));
    }

    public boolean matchesIdentity(FileSpec other) {
        return equalsNullSafe(name, other.name)
                && equalsNullSafe(version, other.version)
                && equalsNullSafe(tag, other.tag);
    }

    @Override
    public boolean equals(Object obj) {
        if(obj instanceof FileSpec) {
            FileSpec other = (FileSpec)obj;
            return name.equals(other.name)
                    && attributes.equals(other.attributes)
                    && folder.equals(other.folder)
                    && equalsNullSafe(version, other.version)
                    && equalsNullSafe(tag, other.tag)
                    && options.equals(other.options)
                    && fileMap.equals(other.fileMap);
        }
        return false;
    }

    @Override
    public FileSpec clone() {
        return copyWith(name, folder, version, tag);
    }
    public FileSpec withName(String name) {
        return copyWith(name, folder, version, tag);
    }

    /**
     * The cloned TreeMap keeps its case-insensitive comparator, and the constructor then copies
     * every map again.
     */
    public FileSpec copyWith(String name, String folder, String version, String tag) {
        return new FileSpec(name, (TreeMap<String,String>)attributes.clone(), folder,
                new HashMap<>(options), new HashMap<>(fileMap), new HashMap<>(extra), version, tag);
    }

    /**
     * Returns the index of the first exact name match, or -1 if there is none; stored names are
     * sanitized, so a raw name containing '/' never matches.
     */
    public static int indexOfName(List<FileSpec> files, String name) {
        for(int i = 0; i < files.size(); ++i) {
            if(files.get(i).name.equals(name)) {
                return i;
            }
        }
        return -1;
    }
}
