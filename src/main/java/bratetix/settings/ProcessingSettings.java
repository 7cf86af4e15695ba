package bratetix.settings;

import app.ui.table.EditableTableModel;
import app.ui.table.PropertyEntry;
import app.ui.table.PropertyModel;
import app.util.AppException;
import app.util.HtmlUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMException;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * parent class for settings for processing types Each processing type has its
 * own parameters and set of actions that can be applied.
 *
 *
 */
public abstract class ProcessingSettings implements Setting {

    /**
     * Tag for element that can contain processing settings
     */
    protected static final String TAG = "ProcessingType";
    /**
     * The list of parameters for the top level processing action
     */
    protected PropertyModel properties = new PropertyModel();

    /**
     * The type of processing
     */
    String name;

    /**
     * The names of available actions for this processing type
     */
    String[] stepNames;

    /**
     * The possible steps for the procesing actions
     */
    SettingsStep[] steps;

    /**
     * create setting for processing type with a name
     *
     * @param typeName
     */
    protected ProcessingSettings(String typeName) {
        name = typeName;
        // Empty arrays rather than null let getOption, hasOption, validate and the XML writers loop
        // over steps before setSteps is called.
        steps = new SettingsStep[0];
        stepNames = new String[0];
    }

    /**
     * Create with initial steps
     * @param typeName
     * @param steps
     */
    protected ProcessingSettings(String typeName, SettingsStep[] steps) {
        this(typeName);
        setSteps(steps);
    }

    /**
     * initialize settings with the given steps
     *
     * @param newSteps
     */
    protected void setSteps(SettingsStep[] newSteps) {
        steps = newSteps;
        // stepNames is rebuilt in the same order as steps, so index i names step i. A null entry
        // in newSteps fails here.
        stepNames = new String[steps.length];
        for (int i = 0; i < stepNames.length; i++) {
            stepNames[i] = steps[i].getName();
        }
    }

    @Override
    public String getTypeName() {
        return name;
    }

    /**
     * Set a step for the processing type
     *
     * @param i
     * @param step
     */
    public void setStep(int i, SettingsStep step) {
        steps[i] = step;
    }

    /**
     * Add a parameter that is handled directly
     *
     * @param paramName
     * @param value
     */
    public void setParameter(String paramName, Object value) {
        properties.addProperty(paramName, value);
    }

    /** A parameter that is type but not a value */
    public void setClassParameter(String name, Class c) {
        properties.addTypedProperty(name, c);
    }
    /**
     * get the value of a parameter
     *
     * @param propertyName
     * @return
     */
    @Override
    public Object getValue(String propertyName) {
        return properties.getValue(propertyName);
    }

    private void setTextParameter(String propertyName, String strval) {
        properties.setValue(propertyName, strval);
    }

    @Override
    public EditableTableModel setReadOnly(boolean readOnly) {
        // True makes the parameter table read-only. The returned model is the properties field
        // itself.
        properties.setReadOnly(readOnly);
        return properties;
    }

    @Override
    public String getDisplayName() {
        return "Parameters";
    }

    @Override
    public boolean isValid() {
        // Always false for this class.
        return false;
    }

    @Override
    public Set<String> getKeys() {
        // Always an empty set. Step names come from getOptionNames instead.
        return Collections.emptySet();
    }

    /**
     * write the settings under the processing type tag
     *
     * @param doc
     * @return extended doc
     */
    @Override
    public Document writeTo(Document doc) {
        return appendToXml(doc, TAG);
    }

    /**
     * write the type name, parameters and steps under the given tag; a new
     * document is created if doc is null
     *
     * @param doc
     * @return extended doc
     */
    public Document appendToXml(Document doc, String tagName) {
        try {
            Element root = null;
            Element node = null;
            Document xmlDoc = null;
            // validate throws AppException if any step reports an error, so nothing is written in
            // that case.
            validate();
            // With no document, tagName becomes the document element of a new document. Otherwise
            // doc must already have a document element, and the new element is appended as its
            // last child.
            if (doc == null) {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                DocumentBuilder builder = factory.newDocumentBuilder();
                DOMImplementation impl = builder.getDOMImplementation();
                xmlDoc = impl.createDocument(null, tagName, null);
                root = xmlDoc.getDocumentElement();
            } else {
                xmlDoc = doc;
                root = xmlDoc.createElement(tagName);
                doc.getDocumentElement().appendChild(root);
            }
            root.setAttribute("name", getTypeName());

            // append parameters
            for (int i = 0; i < properties.getPropertyCount(); i++) {
                PropertyEntry p = properties.getPropertyAt(i);
                node = xmlDoc.createElement("procParam");
                node.setAttribute("name", p.getName());
                
                // A null value is written as an empty string, so after readValue it comes back as
                // "" rather than null.
                if (p.getValue() != null) {
                    // value may be null
                    node.setAttribute("value", p.getValue().toString());
                } else {
                    node.setAttribute("value", "");
                }
                root.appendChild(node);
            }

            // add all actions into the document
            for (SettingsStep action : steps) {
                // Steps follow all parameters, in array order.
                root.appendChild(action.toXml(xmlDoc));
            }
            return xmlDoc;
        } catch (DOMException e) {
            // Both checked failures are rethrown unchecked, so callers of writeTo only see
            // RuntimeException.
            throw new RuntimeException(e);
        } catch (ParserConfigurationException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Apply a set of processing settings to these settings. Any parameter that
     * is not of the same type as a parameter in these settings is ignored.
     *
     * @param elem containing the settings
     * @return description of any differences
     */
    @Override
    public String readValue(Element elem) {
        String checkedParams = HtmlUtil.tag("H4", "Processing type: " + name);
        // getElementsByTagName matches descendants at any depth, not only direct children of elem.
        String results = readParameters(elem.getElementsByTagName("procParam"));
        // The header is only added when there is something to report. An empty result means no
        // differences.
        if (results.length() > 0) {
            results = checkedParams + "<BR>" + "Parameters <BR> " + results;
        }
        // This local hides the steps field for the rest of the method.
        NodeList steps = elem.getElementsByTagName("step");
        int c = steps.getLength();
        // Copy of the known step names. Any that remain after the loop had no step element in the
        // XML, and they are cleared below.
        ArrayList<String> names = new ArrayList<>(stepNames.length);
        for (String name : stepNames) {
            names.add(name);
        }

        for (int i = 0; i < c; i++) {
            Element step = (Element) steps.item(i);
            String stepName = step.getAttribute("name");
            // remove the name from the "to be cleared" list
            names.remove(stepName);

            // find the corresponding option
            SettingsStep opt = getOption(stepName);
            // Step elements whose name matches no known step are skipped and not reported.
            if (opt != null) {
                // If this parameter has no setting for this type, ignore it
                // Apply the changes to this step's parameters
                String paramResults = opt.loadFromXml(step);
                if (paramResults != null && paramResults.length() > 0) {
                    if (results.length() == 0) {
                        // With no parameter differences, the header is followed directly by the
                        // step results, with no <BR> between them.
                        results = checkedParams + paramResults;
                    } else {
                        results = results + "<BR>" + paramResults;
                    }
                }
            }
        }
        for (String n : names) {
            // clear the steps not set in the XML
            getOption(n).reset();
        }

        return results;
    }

    /**
     * Process an element with parameters for a type
     *
     * @param propertyList
     * @return
     */
    protected String readParameters(NodeList propertyList) {
        String results = "";
        // Clearing the modified marks first makes getUnmodifiedNames list exactly the properties
        // that had no procParam element.
        properties.clearAllModified();

        ArrayList<String> obsoleteProperties = new ArrayList<>();
        int nParams = propertyList.getLength();

        for (int i = 0; i < nParams; i++) {
            Element param = (Element) propertyList.item(i);
            String pName = param.getAttribute("name");
            // getAttribute returns an empty string when the attribute is missing, so absent values
            // are stored as "".
            String value = param.getAttribute("value");
            if (properties.hasProperty(pName)) {
                setTextParameter(pName, value);
            } else {
                // Unknown names are kept as "name=value" for the report only. They are not added
                // to properties.
                obsoleteProperties.add(pName + "=" + value);
            }
        }
        // Example: the known properties are A and B, and the XML has A and C=1. "Added:" lists B
        // and "Obselete:" lists C=1.
        String[] untouched = properties.getUnmodifiedNames();
        if (untouched.length > 0 || obsoleteProperties.size() > 0) {
            if (untouched.length > 0) {
                results = results + "Added:" + HtmlUtil.toHtmlList(untouched);
            }
            if (obsoleteProperties.size() > 0) {
                results = results + "Obselete:" + HtmlUtil.toHtmlList(obsoleteProperties.toArray(new String[0]));
            }
        }
        return results;
    }

    /**
     * Check if this step is of the same type as another object with the
     * same step name
     */
    public boolean isSameStepType(ProcessingSettings other, String stepName) {

        // Only the exact same runtime class is accepted. A subclass and its parent count as
        // different.
        if (this.getClass() != other.getClass()) {
            // this is an error
            throw new IllegalArgumentException("Type " + this.getClass() + " differs " + other.getClass());
        }
        SettingsStep option = getOption(stepName);
        SettingsStep otherOption = other.getOption(stepName);
        // An unknown step name is an error, not a false result.
        if (option == null) {
            throw new IllegalArgumentException("Wrong step " + stepName + " for processing type " + this.getClass());
        }
        return option.getSettings().getName().equals(otherOption.getSettings().getName());
    }

    @Override
    public final String[] getOptionNames() {
        // The field itself is returned, not a copy.
        return stepNames;
    }

    /**
     * get a step settings
     *
     * @param name
     * @return
     */
    @Override
    public SettingsStep getOption(String name) {
        // Linear search. The first step with a matching type name wins, and null is returned if
        // none matches.
        for (SettingsStep step : steps) {
            if (step.getName().equals(name)) {
                return step;
            }
        }
        return null;
    }

    @Override
    public Object get(String optionName) {
        SettingsStep step = getOption(optionName);
        return (step == null) ? null : step.createOperation();
    }

    @Override
    public boolean hasOption(String optionName) {
        for (SettingsStep s : steps) {
            if (s.getName().equals(optionName)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void validate() {
        for (SettingsStep step : steps) {
            // Nothing is cleared here. The first step error found aborts with an AppException
            // naming this type and that error. With no errors, nothing changes.
            String selected = step.getError();
            if (selected != null) {
                throw new AppException(this.getTypeName() + "->" + selected);
            }
        }
    }

    @Override
    public void clearSettings() {
        // Clears the parameter values and each step's value. The steps themselves stay in place.
        properties.clearValues();
        for (SettingsStep step : steps) {
            step.reset();
        }
    }

}
