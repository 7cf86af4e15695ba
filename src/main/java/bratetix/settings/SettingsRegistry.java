package bratetix.settings;

import app.util.AppException;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Map;
import java.util.Set;

import org.xml.sax.SAXException;

/**
 * Interface for storing settings objects with their name.
 *
 *
 * @param <T> object type in the registry
 */
public interface SettingsRegistry<T extends Setting> {

    void clear();

    /**
     * Declares AppException, while getOrNull declares no checked exception.
     */
    T loadNamed(String name) throws AppException;

    T getOrNull(String name);

    void add(T t);

    String resolveAlias(String name);

    Map<String, String> getTypeNameMap();

    T remove(String object);

    String getSelectedType();

    String getRegistryName();

    String[] getNames();

    /**
     * Callers must handle FileNotFoundException and SAXException. The result is a String.
     */
    String loadFrom(File file) throws FileNotFoundException, SAXException;

    String load();

    void save();

    /**
     * Get keys set of all registry
     *
     * @return keys
     */
    Set<String> getKeys();

    File getFile();

    void validateAll();

	String getTitle();

}
