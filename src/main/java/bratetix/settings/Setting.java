package bratetix.settings;

import app.bratetix.FileSpec;
import app.ui.table.EditableTableModel;

import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A named setting that exposes options and values, can be validated or cleared, and can be read from
 * or written to XML.
 */
public interface Setting {
    String getTypeName();

    String[] getOptionNames();
    SettingsStep getOption(String optionName);

    Object get(String key);

    boolean hasOption(String s);

    Object getValue(String key);

    EditableTableModel setReadOnly(boolean newValue);

    String getDisplayName();

    boolean isValid();

    Set<String> getKeys();

    String readValue(Element lastChild);

    void validate();

    Document writeTo(Document dom);

    void clearSettings();

    void validateSpec(FileSpec spec);
}
