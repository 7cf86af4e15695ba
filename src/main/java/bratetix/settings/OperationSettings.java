/*
 * Contract for the editable, named parameter set of one operation, whose values are exposed as a
 * table model and restored from XML. The constants name the operation and param elements, and the
 * name and value attributes that applyXml reads. ARROW joins the operation name to the message in
 * validation errors.
 */
package bratetix.settings;

import app.ui.table.EditableTableModel;
import app.ui.table.PropertyModel;

import org.w3c.dom.Element;

public interface OperationSettings<Op>
  {   public static final String OPERATION_TAG = "operation";
      public static final String PARAM_TAG     = "param";
      public static final String NAME_ATTR     = "name";
      public static final String VALUE_ATTR    = "value";
      public static final String ARROW         = "->";
 
          /** Returns an array of param names.
          */
    public String[] getNames();
 
    public Object[] getChoices(String paramName);
    public Object getValue(String paramName);
    public void setValue(String paramName, Object value);

        /** Return the name of the operation whose parameters are in this class.
          */
    public String getName();

    public void setReadOnly(boolean newValue);
    /**
     * Op is the type of operation built from these parameters.
     */
    public Op getOperation();

    public EditableTableModel getTableModel();
    public String validate();
    public String applyXml(Element settings);

    public void setTable(PropertyModel newTable);
    public void clearValues();

    public void addTypedProperty(String paramName, Class typeDesignator);
    public int  indexOf(String paramName);

      /** Inserts the given paramName at the given index.
      */
    public void insertTypedProperty(String paramName, Class typeDesignator, int index);

    public void removeProperty(String propertyName);
  }
