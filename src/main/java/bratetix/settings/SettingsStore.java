/*
 * Case-insensitive registry of named settings that reads their saved values from one XML settings
 * file. Subclasses fill it with register and addAlias. load parses the file through loadFrom and
 * parseSettings, hands each matching element to its setting's readValue, and wraps the combined
 * messages in an HTML notice. Name lookups go through resolveAlias, which maps aliases and
 * registered names to their canonical names and passes unknown keys through unchanged.
 */
package bratetix.settings;

import app.framework.ProductInfo;
import app.util.AppException;
import app.util.HtmlUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public abstract class SettingsStore<T extends Setting> implements SettingsRegistry<T>
  { private static final String PROCESSING_TYPE_TAG = "ProcessingType";

        /** Maps type names to Setting objects.
          */
    private Map<String,T> types;
    
        /** Maps alias names to their preferred names, ignoring case.
          */   
    private Map<String,String> aliases;

        /** The type recorded as last selected in the settings file.
          */   
    private String selectedType;

    /**
     * Both maps ignore case, so "Smooth" and "smooth" are one type. Registering a second type with
     * the same name in any case replaces the first.
     */
    protected SettingsStore()
      { types   = new TreeMap<String,T>(String.CASE_INSENSITIVE_ORDER);
        aliases = new TreeMap<String,String>(String.CASE_INSENSITIVE_ORDER);
      }

    protected void addAlias(String oldName, String preferredName)
    /** Causes references to oldName to be resolved to references to preferredName.
      */
      { aliases.put(oldName, preferredName);
      }

    protected void clearTypes()
      { types.clear();
      }

    protected void register(T type)
      { types.put(type.getTypeName(), type);
      }

    @Override
    public void validateAll()
      { for (Setting type : types.values())
            type.validate();
      }

    @Override
    public String loadFrom(File settingsFile) throws FileNotFoundException, SAXException
      { return parseSettings(settingsFile, PROCESSING_TYPE_TAG, "Last_Selected");
      }

    /**
     * With no registry name, the two tags are used as given; with key "X" the title becomes
     * otherTitle + "_X" and the element tag becomes "X" + lastSelectedSuffix. loadFrom passes
     * ProcessingType as lastSelectedSuffix and Last_Selected as otherTitle. So, by default, one
     * Last_Selected element names the selected type and the ProcessingType elements carry the
     * values.
     */
    public String parseSettings(File settingsFile, String lastSelectedSuffix, String otherTitle)
                    throws FileNotFoundException, SAXException
      { String key = getRegistryName();
        String suffix;
        String title;
     
        if (key == null)
          { title = otherTitle;
            suffix = lastSelectedSuffix;
          }
        else
          { title = otherTitle + "_" + key;
            suffix = key + lastSelectedSuffix;
          }
       
                   
        Document document;
     
        try
          { document = SettingsIO.readXml(new BufferedInputStream(new FileInputStream(settingsFile)));
          }
        catch (FileNotFoundException e)
          { // No file, just return;
            // A missing file is not an error: nothing is read, selectedType keeps its value, and
            // the empty message means nothing changed.
            return "";
          }

        String message = "";
        Element docElem = document.getDocumentElement();

        NodeList lastTypeList = docElem.getElementsByTagName(title);
        // selectedType is taken only when exactly one title element exists; none or several leave
        // the previous value.
        if (lastTypeList.getLength() == 1)
          { Element tag = (Element)lastTypeList.item(0);
            selectedType = tag.getAttribute("type");
          }
     
        NodeList processingTypeList = docElem.getElementsByTagName(suffix);

        for (int k = 0; k < processingTypeList.getLength(); k++)
          { Element elem = (Element)processingTypeList.item(k);
            String typeName = elem.getAttribute("name");
     
            // Elements whose name is not a registered type, in any case, are skipped; aliases are
            // not applied here.
            T type = types.get(typeName);
            if (type != null)
              { String newMessage = type.readValue(elem);
    
                // Non-empty messages are joined with <BR>, so "a" and "b" give "a<BR>b".
                if ((newMessage != null) && (newMessage.length() > 0))
                  { if (message.length() > 0)
                      message = message + "<BR>";
                    message = message + newMessage;
                  }
              }
          }
     
        return message;
      }

    @Override
    public String load()
      { try
          { String whatHappened = "";
            String msg = loadFrom(getFile());
            // Only a non-empty message gets the H3 header; an empty result means nothing changed.
            if (msg.length() > 0)
                whatHappened = "<H3>" + "Parameter sets of some operations have been changed<BR>"
                                       + "in current version of software product" + "</H3>" + msg;
            return whatHappened;
          }
        catch (FileNotFoundException e)
          { throw new AppException(e);
          }
        catch (SAXException e)
          { e.printStackTrace();
            // A malformed file stops the load with a message naming the file and the support
            // address, after the stack trace is printed.
            throw new AppException(e, "Parsing of file " + getFile().getPath()
                                      + " failed.\nDelete the file to restore default settings or contact\n" +
                                        ProductInfo.getSupportEmailAddress() + " for assistance");
          }
      }

    @Override
    public String [] getNames()
      { return types.keySet().toArray(new String[0]);
      }

    @Override
    public T loadNamed(String key) throws AppException
    /** Returns the setting for key, resolving an alias if any. An undefined
        type is reported on System.err and null is returned.
      */
      { String type = resolveAlias(key);// Resolve an alias if any.
        T setting = types.get(type);
     
        if (setting == null)
          { System.err.println("Processing type '" + key + "' is not defined for the current Nexus installation.");
          }

        return setting;
      }

    @Override
    public T getOrNull(String key)
      { String type = resolveAlias(key);// Resolve an alias if any.
        return types.get(type);
      }

    @Override
    public void add(T type)
      { register(type);
      }

    @Override
    public T remove(String key)
      { String type = resolveAlias(key);
        return types.get(type);
      }

    @Override
    public String getSelectedType()
      { return selectedType;
      }

    @Override
    public String getRegistryName()
      { return null;
      }

    @Override
    public File getFile()
      { return new File(ProductInfo.getPlatformStatic(), "settings.xml");
      }

    @Override
    public String resolveAlias(String key)
      { Map<String,String> map = getTypeNameMap();
        return lookup(map, key);
      }

    @Override
    public Map<String,String> getTypeNameMap()
      { Map<String,String> ans = new TreeMap<String,String>(String.CASE_INSENSITIVE_ORDER);
        ans.putAll(aliases);
        for (String key : types.keySet())
            ans.put(key, key);
        return ans;
      }

    /**
     * Unknown keys come back unchanged: with "Foo" absent, lookup returns "Foo". Callers then get
     * null from types.get rather than an exception.
     */
    public static String lookup(Map<String,String> map, String key)
      { String ans = map.get(key);
        if (ans != null)
          return ans;
        else
          return key;
      }

    @Override
    public Set<String> getKeys()
      { return new TreeSet<String>(types.keySet());
      }

    @Override
    public void clear()
      { for (Setting setting : types.values())
            setting.clearSettings();
      }

    @Override
    public String getTitle()
      { return null;
      }
  }
