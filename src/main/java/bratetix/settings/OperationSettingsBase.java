/*
 * Holds an operation's parameters in a PropertyModel that also serves as its editable table, and
 * builds the operation through the subclass's createOperation. Values are read and written by
 * parameter name. applyXml loads saved param elements, mapping old names through the renames table
 * first, and reports which parameters were new or obsolete. validate reports the first parameter
 * left without a value.
 */
package bratetix.settings;

import app.ui.table.EditableTableModel;
import app.ui.table.PropertyEntry;
import app.ui.table.PropertyModel;
import app.util.AppException;
import app.util.HtmlUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** @param <Op> The type of operation built from these settings.
  */

public abstract class OperationSettingsBase<Op> implements OperationSettings<Op>
  {
        /** The name to use to refer to the operation in error messages and so forth.
          */
    protected String name;

        /** The parameters of the operation.
          */
    protected PropertyModel params;
 
        /** The table assigned through setTable().
          */
    protected PropertyModel table;

        /** Maps parameter names read from XML to the names they are stored under.
          */
    protected Map<String,String> renames;

    /**
     * Starts with an empty parameter model and no renames; subclasses add parameters with
     * createParam or addTypedProperty, and renames with addRename.
     */
    public OperationSettingsBase(String name)
      { this.name   = name;
        params = new PropertyModel();
        renames = new HashMap<String,String>();
      }

    @Override
    public void setReadOnly(boolean newValue)
      { params.setReadOnly(newValue);
      }

    @Override
    public String getName()
      { return name;
      }

    @Override
    public void setTable(PropertyModel table)
      { this.table = table;
      }

    public PropertyEntry createParam(String name, Object value)
      { return params.addProperty(name, value);
      }
 
    @Override
    public void addTypedProperty(String paramName, Class typeDesignator)
      { params.addTypedProperty(paramName, typeDesignator);
      }

    @Override
    public void insertTypedProperty(String paramName, Class typeDesignator, int index)
      { params.insertTypedProperty(paramName, typeDesignator, index);
      }

    @Override
    public int  indexOf(String paramName)
      { return params.indexOf(paramName);
      }

    @Override
    public void removeProperty(String propertyName)
      { params.removeProperty(propertyName);
      }

    /**
     * Builds a new operation from the current parameter values.
     */
    @Override
    public Op getOperation()
      { return createOperation();
      }

    public abstract Op createOperation();

    @Override
    public Object getValue(String paramName)
      {        return params.getValue(paramName);
      }

    @Override
    public void setValue(String paramName, Object value)
      {  params.setValue(paramName, value);
      }

    /**
     * Casts the stored value to Number, so it throws ClassCastException for a value of any other
     * type and NullPointerException for an unset one.
     */
    public double getDouble(String paramName)
      { return ((Number)getValue(paramName)).doubleValue();
      }

    public int getInt(String paramName)
      { return ((Number) getValue(paramName)).intValue();
      }

    public Class getParamClass(String paramName)
      { return params.getType(paramName);
      }

    @Override
    public String[] getNames()
      {
        return params.getNames();
      }

    public boolean isParamEnabled(String paramName)
      { return params.hasProperty(paramName);
      }
 
    @Override
    public Object[] getChoices(String paramName)
      { return params.getChoices(paramName);
      }
 
    @Override
    public EditableTableModel getTableModel()
      { return params;
      }

    /**
     * Scans in table order and stops at the first null value. For example, operation "Smooth" with
     * "width" unset gives "Smooth->Undefined width". A null result means every value is set.
     */
    @Override
    public String validate()
      { int count = params.getPropertyCount();

        for (int k = 0; k < count; k++)
          { PropertyEntry entry = params.getPropertyAt(k);

            if (entry.getValue() == null)
                return getName() + ARROW + "Undefined " + entry.getName();
          }
        return null;
      }
 
    @Override
    public void clearValues()
      { params.clearValues();
      } 

    protected void addRename(String from, String to)
      { renames.put(from, to);
      }

    @Override
    public String applyXml(Element data)
      { params.clearAllModified();
        List<String> obsolete = new ArrayList<String>();
        // getElementsByTagName searches all descendants in document order, not just direct
        // children. A name repeated in the XML is set twice, and the later value is set last.
        NodeList paramList = data.getElementsByTagName(PARAM_TAG);
        for (int index = 0, length = paramList.getLength(); index < length; index++)
          { Element elem = (Element) paramList.item(index);

            if (! elem.getTagName().equals(PARAM_TAG))
              throw new AppException("Wrong tag - " + elem.getTagName());

            String paramName = elem.getAttribute(NAME_ATTR);
            String valueString = elem.getAttribute(VALUE_ATTR);

            if ((paramName == null) || (valueString == null))
              throw new AppException("Wrong param tag");

            // Renaming happens before the lookup, so an old saved name reaches its current
            // parameter. For example, after addRename("sigma", "width"), a param named sigma sets
            // width.
            if (renames.containsKey(paramName))
              { paramName = renames.get(paramName);
              }

            // Names the model does not know are not an error; they are collected as name=value
            // strings and reported as obsolete.
            if (params.hasProperty(paramName))
                setValue(paramName, valueString);
            else
                obsolete.add(paramName + "=" + valueString);
          }

        // Notifies table listeners once, after all values are set.
        params.fireTableStructureChanged();
 
        String added[] = params.getUnmodifiedNames();
        
        // Returns an HTML fragment only when something differs: the bold operation name, then the
        // Added and Obsolete lists. Null means the saved parameters matched the model.
        if ((added.length > 0) || (obsolete.size() > 0))
          { String ans = "Operation " + HtmlUtil.bold(name) + "<BR>";
    
            if (added.length > 0)
              ans = ans + "Added:" + HtmlUtil.toHtmlList(added);

            if (obsolete.size() > 0)
              ans = ans + "Obsolete:" + HtmlUtil.toHtmlList(obsolete.toArray(new String[0]));

            return ans;
          }
        else
          return null;
     }
 
     /**
      * True if any param element under settings, at any depth, has the given name attribute; the
      * loop stops at the first match. Renames are not applied here.
      */
     protected boolean hasParam(Element settings, String paramName)
       { NodeList paramList = settings.getElementsByTagName(PARAM_TAG);
         boolean found = false;
     
         for (int index = 0, length = paramList.getLength(); (! found) && (index < length); index++)
           { Element elem = (Element) paramList.item(index);
     
             if (elem.getTagName().equals(PARAM_TAG) && elem.getAttribute(NAME_ATTR).equals(paramName))
                 found = true;
           }
     
         return found;
       }
  }
