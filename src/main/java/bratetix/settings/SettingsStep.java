/*
 * Holds the settings of one processing step: a fixed array of uniquely named operation choices, of
 * which one is current, plus an optional table of common parameters shared by all of them. toXml
 * writes a step element with a name, an operation attribute, common_param children and the current
 * operation's param children. loadFromXml reads these back: it matches common parameters against
 * the table and reports added or obsolete ones in an HTML dialog, then selects the operation
 * through case-insensitive aliases and lets it apply its own params. In read-only mode an
 * unrecognized operation name is kept in an UnknownOperationSettings placeholder so its params can
 * still be shown.
 */
package bratetix.settings;

import app.ui.ApplicationUi;
import app.ui.table.EditableTableModel;
import app.ui.table.PropertyModel;
import app.util.AppException;
import app.util.HtmlUtil;
import bd.nexus.operations.IdentityTransform;
import bd.nexus.operations.Transform;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A Settings step abstraction.
 * It represents a document xml of the following format:
 * Root
 * step{0..n}
 *  - name, operation (optional)
 *  - common_param{0..n}^
 *    - name, value
 *  - param^
 *    - name, value
 */
public class SettingsStep<T> {
  public static final String STEP_TAG = "step";
  public static final String OPERATION_ATTR = "operation";
  private static final String COMMON_PARAM_TAG = "common_param";

  private String stepName;
  private ArrayList<String> operationNames;
  /**
   * Either an element of operations or a placeholder for an unknown name; it stays null only when
   * operations is empty.
   */
  private OperationSettings<T> currentOperation;
  private OperationSettings<T>[] operations;
  /**
   * Created on first use by getPropertyModel or loadCommonParams, so toXml, reset and isHidden
   * must cope with null.
   */
  private PropertyModel commonParams;
  private boolean readOnly;
  private String defaultOperation;
  /**
   * Keys compare case-insensitively, but the resolved name must match an entry of operationNames
   * exactly.
   */
  private Map<String,String> aliases;

  private String message = "";
  private String description = "";
  private boolean applied;

  @SuppressWarnings("unchecked")
  public SettingsStep(String name, OperationSettings<T>[] operations, String defaultOperation) {
    this(name, operations);
    this.defaultOperation = defaultOperation;
  }

  @SuppressWarnings("unchecked")
  public SettingsStep(String name, OperationSettings<T>[] operations) {
    super();
    stepName = name;
    this.operations = operations;
    this.aliases = new TreeMap<String,String>(String.CASE_INSENSITIVE_ORDER);
    operationNames = new ArrayList<String>(operations.length);
    // A repeated name, e.g. two operations both named "None", throws IllegalArgumentException; an
    // empty array is accepted and leaves no current operation.
    for (OperationSettings operation : this.operations) {
      String operationName = operation.getName();
      if (operationNames.contains(operationName)) {
        throw new IllegalArgumentException();
      }
      operationNames.add(operationName);
    }

    // This ensures that the current operation is defined. The first one is selected
    // as a default.
    if (this.operations.length > 0) {
      // readOnly is still false here, so a known name is always found and no placeholder can be
      // created.
      setOperation(this.operations[0].getName());
    }
  }

  /**
   * Provides an opportunity to read out operator names which are not included in
   * the list of operations undertaken. This makes the operation classes to be
   * flexible and still supportive of the read operation.
   */
  public void addAlias(String alias, String resolution) {
    // A second alias that differs only in case replaces the first.
    aliases.put(alias, resolution);
  }

  public String getName() {
    return stepName;
  }

  public void setName(String name) {
    stepName = name;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public String getMessage() {
    return message;
  }

  public void setMessage( String message) {
     this.message = message;
  }

  public void setReadOnly(boolean readOnly) {
    this.readOnly = readOnly;
  }

  public boolean isReadOnly() {
    return readOnly;
  }

  /**
   * A step with neither operations nor common parameters has nothing to show.
   */
  public boolean isHidden() {
    return operations.length == 0 && (commonParams == null || commonParams.getRowCount() == 0);
  }

  public PropertyModel getPropertyModel() {
    if (commonParams == null) {
      commonParams = new PropertyModel();
    }
    // Re-applied on every call, so a later setReadOnly reaches the table the next time it is
    // fetched.
    commonParams.setReadOnly(readOnly);
    return commonParams;
  }

  public int getOperationIndex() {
    // Matches by name, so a placeholder for an unknown operation is not found and ends in the
    // IllegalStateException below.
    for (int i = 0; i < operations.length; ++i) {
      if (operations[i].getName().equals(currentOperation.getName())) {
        return i;
      }
    }
    throw new IllegalStateException(currentOperation.getName());
  }

  public String[] getOperationNames() {
    return operationNames.toArray(new String[0]);
  }

  public OperationSettings<T> getSettings() {
    return currentOperation;
  }

  public T createOperation() {
    // Hands the common parameters to the operation before it is built; commonParams is null if the
    // model was never created.
    currentOperation.setTable(commonParams);
    return currentOperation.getOperation();
  }

  public OperationSettings<T>[] getOperations() {
    return operations;
  }

  /**
   * Returns null when there is nothing to check, otherwise delegates to the current operation's
   * validate.
   */
  public String getError() {
    if (currentOperation == null) {
      if (operations.length > 0) {
        return getName() + "->" + "No operation is defined for " + stepName;
      }
    } else {
      return currentOperation.validate();
    }
    return null;
  }

  /**
   * Sets the current step operation of the given name (aliases are resolved).
   * If it is unknown, then
   * - when selectable: the first operation is selected
   * - when read-only: a placeholder for the unknown operation is used
   */
  public void setOperation(String operator) {
    // A null or empty name leaves the selection unchanged, which is why markApplied does nothing
    // when no default operation was given.
    if (operator != null && operator.length() > 0) {
      // The check uses the raw name, so an alias of the current operation is resolved again and
      // reselects the same entry.
      if (currentOperation == null || !currentOperation.getName().equals(operator)) {
        int index = operationNames.indexOf(resolveAlias(operator));
        if (index >= 0) {
          currentOperation = operations[index];
        } else { // not found
          if (readOnly) {
            currentOperation = new UnknownOperationSettings(operator);
          } else {
            currentOperation = operations[0];
          }
        }
        // Each newly selected operation receives the step's current read-only flag.
        currentOperation.setReadOnly(readOnly);
      }
    }
  }

  private String resolveAlias(String operator) {
    // For example, after addAlias("Old", "New"), resolveAlias("old") returns "New"; an unmapped
    // name comes back unchanged.
    String alias = aliases.get(operator);
    if (alias != null) {
      return alias;
    }
    return operator;
  }

  /**
   * Keeps the current selection; a read-only placeholder is not in operations, so its throwing
   * clearValues is never reached here.
   */
  public void reset() {
    if (commonParams != null) {
      commonParams.clearValues();
    }
    for (OperationSettings operation : operations) {
      operation.clearValues();
    }
  }

  public Element toXml(Document document) {
    Element step = document.createElement(STEP_TAG);
    step.setAttribute("name", stepName);

    // common params
    if (commonParams != null) {
      for (String name : commonParams.getNames()) {
        Element parameter = document.createElement(COMMON_PARAM_TAG);
        parameter.setAttribute("name", name);
        parameter.setAttribute("value", commonParams.getValue(name).toString());
        step.appendChild(parameter);
      }
    }

    // A step without a current operation is written with no operation attribute and no param
    // children.
    if (currentOperation != null) {
      // operation
      step.setAttribute(OPERATION_ATTR, currentOperation.getName());
      // operation params
      String[] names = currentOperation.getNames();
      for (String name : names) {
        Element parameter = document.createElement("param");
        parameter.setAttribute("name", name);
        parameter.setAttribute("value", currentOperation.getValue(name).toString());
        step.appendChild(parameter);
      }
    }

    return step;
  }

  public String loadFromXml(Element step) {
    // An operation message is appended after a "<BR>" even when the common message is empty,
    // giving e.g. "<BR>text".
    String message = loadCommonParams(step);
    if (operations.length > 0) {
      // DOM getAttribute returns an empty string for a missing attribute, which setOperation
      // ignores, keeping the current operation.
      setOperation(step.getAttribute(OPERATION_ATTR));
      String m = currentOperation.applyXml(step);
      if (m != null) {
        message += "<BR>" + m;
      }
    }
    return message;
  }

  private String loadCommonParams(Element step) {
    String message = "";
    ArrayList<String> obsoleteProperties = new ArrayList<String>();

    // getElementsByTagName matches descendants at any depth, not only direct children.
    NodeList children = step.getElementsByTagName(COMMON_PARAM_TAG);
    int n = children.getLength();
    if (commonParams != null) {
      // Clearing the modified flags first lets getUnmodifiedNames below list exactly the
      // properties the XML did not set.
      commonParams.clearAllModified();
    }
    for (int i = 0; i < n; ++i) {
      Element parameter = (Element) children.item(i);
      if (!parameter.getTagName().equals(COMMON_PARAM_TAG)) { // redundant check
        throw new AppException("Wrong tag - " + parameter.getTagName());
      }
      String name = parameter.getAttribute("name");
      String value = parameter.getAttribute("value");
      if (name == null || value == null) {
        throw new AppException("Wrong param tag");
      }
      // the model is created on first use; unknown properties are reported as obsolete
      if (commonParams == null) {
        commonParams = new PropertyModel();
      }
      // For example, XML with a=1 and b=2 against a model with a and c sets a, lists "b=2" as
      // obsolete and reports c as added.
      if (commonParams.hasProperty(name)) {
        commonParams.setValue(name, value);
      } else {
        obsoleteProperties.add(name + "=" + value);
      }
    }
    if (commonParams != null) {
      String[] newProperties = commonParams.getUnmodifiedNames();
      if (newProperties.length > 0 || obsoleteProperties.size() > 0) {
        message = "The common parameter set of step " + HtmlUtil.bold(stepName) + "<BR>";
        if (newProperties.length > 0) {
          message += "Added:" + HtmlUtil.toHtmlList(newProperties);
        }
        if (obsoleteProperties.size() > 0) {
          message += "Obselete:" + HtmlUtil.toHtmlList(obsoleteProperties.toArray(new String[0]));
        }
        ApplicationUi.getInstance().showHtmlDialog(HtmlUtil.wrapHtml(message), "Modified", false);
      }
      // Fired even when nothing is reported, so views pick up any values set above.
      commonParams.fireTableStructureChanged(); // this covers all cases, even when no message is shown
    }

    return message;
  }

  public void markApplied() {
    applied = true;

    // in read-only mode, select the default operation name (if any)
    if (readOnly) {
      // An unknown default name here yields a placeholder, since readOnly is true.
      setOperation(defaultOperation);
    }
  }

  public boolean isApplied() {
    return applied;
  }

  /**
   * Stores the params read from XML as a plain property table for display; most mutating and
   * building methods throw UnsupportedOperationException.
   */
  private static class UnknownOperationSettings implements OperationSettings {

    String operationName;
    PropertyModel properties;

    UnknownOperationSettings(String operationName) {
      this.operationName = operationName;
      properties = new PropertyModel();
    }

    @Override
    public String[] getNames() {
      return properties.getNames();
    }

    @Override
    public Object[] getChoices(String name) {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Object getValue(String name) {
      return properties.getValue(name);
    }

    @Override
    public void setValue(String name, Object value) {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getName() {
      return operationName;
    }

    @Override
    public void setReadOnly(boolean b) {
      // no-op
    }

    @Override
    public Object getOperation() {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public EditableTableModel getTableModel() {
      return properties;
    }

    @Override
    public String validate() {
      return null;
    }

    @Override
    public String applyXml(Element step) {
      NodeList children = step.getElementsByTagName("param");
      int n = children.getLength();
      for (int i = 0; i < n; ++i) {
        Element parameter = (Element) children.item(i);
        if (!parameter.getTagName().equals("param")) { // redundant check
          throw new AppException("Wrong tag - " + parameter.getTagName());
        }
        String name = parameter.getAttribute("name");
        String value = parameter.getAttribute("value");
        if (name == null || value == null) {
          throw new AppException("Wrong param tag");
        }
        // Each value is converted by parseValue before it is added, so numbers appear as typed
        // properties.
        properties.addProperty(name, parseValue(value));
      }
      properties.fireTableStructureChanged();
      return null;
    }

    private Object parseValue(String value) {
      // There is a single implicit convention: an integer is preferred over a double,
      // which is preferred over a string
      try {
        // For example "3" becomes Integer 3, "3.5" fails here and becomes Double 3.5, and "abc"
        // stays a String.
        return Integer.parseInt(value);
      } catch (NumberFormatException nfe) {
      }
      try {
        return Double.parseDouble(value);
      } catch (NumberFormatException nfe) {
      }
      return value;
    }

    @Override
    public void setTable(PropertyModel params) {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void clearValues() {
      // Never called by SettingsStep.reset, because a placeholder is only ever held in
      // currentOperation.
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void addTypedProperty(String name, Class klass) {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void insertTypedProperty(String name, Class klass, int index) {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public int indexOf(String name) {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void removeProperty(String name) {
      throw new UnsupportedOperationException("Not supported yet.");
    }
  }

  /**
   * The "None" choice of a transform step: every instance is named NONE and builds a new
   * IdentityTransform on each call.
   */
  public static class NoneTransformSettings extends OperationSettingsBase<Transform> {
    public static final String NONE = "None";

    public NoneTransformSettings() {
      super(NONE);
    }

    @Override
    public Transform createOperation() {
      return new IdentityTransform();
    }
  }
}
