/*
 * Reads and writes settings as XML through SettingsRegistry objects. Saving builds a NexusSettings
 * document that records which setting type each registry last selected. It then appends every
 * named setting of each registry through writeTo and writes the file. saveSingle, saveSettings and
 * savePair all go through saveAll. Loading parses a document, uses the root name attribute to pick
 * a setting from the registry, and lets that setting read its values from the root.
 */
package bratetix.settings;

import app.util.AppException;
import app.util.XmlUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class SettingsIO extends XmlUtils {

    public static final String lastSelected = "Last_Selected";
    public static final String lastSelectedMutation = "Last_Selected_Mutation";

    public static String getName(Document dom) {
        return dom.getDocumentElement().getAttribute("name");
    }

    public static <T extends Setting> T load(SettingsRegistry<T> registry, File source) throws SAXException, IOException {
        return read(registry, new BufferedInputStream(new FileInputStream(source)));
    }

    /**
     * Which setting is returned depends only on the root name attribute; readValue then fills that
     * instance in place.
     */
    public static <T extends Setting> T read(SettingsRegistry<T> registry, InputStream sourceStream) throws SAXException {
        Document dom = readXml(sourceStream);
        Element root = dom.getDocumentElement();
        String name = root.getAttribute("name");
        T setting = registry.loadNamed(name);
        setting.readValue(root);
        return setting;
    }

    public static Document buildDocument(String[] names, SettingsRegistry[] registries) {
        Document dom = createDocument("NexusSettings");
        Element root = dom.getDocumentElement();
        for (int i = 0; i < registries.length; i++) {
            // Names match registries by position. A null array, a shorter array or a null entry
            // skips the marker for that registry.
            String usedName = names == null? null : names.length <= i? null : names[i];
            if (usedName != null) {
                String mutation = registries[i].getRegistryName();
                // A registry without a name writes Last_Selected; a named registry writes
                // Last_Selected_ followed by its name, which keeps the markers of several
                // registries apart.
                Element selectedNode = dom.createElement(mutation == null? lastSelected : lastSelected+"_"+mutation);
                selectedNode.setAttribute("type", usedName);
                root.appendChild(selectedNode);
            }
        }
        return dom;
    }


    public static <T extends Setting> void writeSetting(Document dom, SettingsRegistry<T> registry) {
        String[] names = registry.getNames();
        for (String n: names) {
            registry.loadNamed(n).writeTo(dom);
        }
    }

    public static <T extends Setting> void saveAll(
        String[] usedNames, SettingsRegistry<T>[] registries, File targetFile
    ) throws FileNotFoundException {
        Document dom = buildDocument(usedNames, registries);
        for (SettingsRegistry<T> r: registries) {
            writeSetting(dom, r);
        }
        writeXml(dom, new BufferedOutputStream(new FileOutputStream(targetFile)));
    }

    public static <T extends Setting> void saveSingle(
        String name, SettingsRegistry<T> registry, File targetFile
    ) throws FileNotFoundException {
        saveAll(new String[]{name}, new SettingsRegistry[]{registry}, targetFile);
    }

    /**
     * Wraps FileNotFoundException in the unchecked AppException so callers need no throws clause.
     */
    public static  <T extends Setting> void saveSettings(SettingsRegistry<T> registry, File targetFile) {
        try {
            saveSingle(registry.getSelectedType(), registry, targetFile);
        } catch (FileNotFoundException e) {
            throw new AppException(e);
        }
    }

    /**
     * Writes both registries into one file with each one's selected type, main first.
     */
    public static  <T extends Setting> void savePair(
        SettingsRegistry<T> main, SettingsRegistry<T> mutation, File targetFile
    ) {
        try {
            saveAll(
                new String[]{main.getSelectedType(), mutation.getSelectedType()},
                new SettingsRegistry[]{main, mutation},
                targetFile
            );
        } catch (FileNotFoundException e) {
            throw new AppException(e);
        }
    }

}
