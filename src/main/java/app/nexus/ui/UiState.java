package app.nexus.ui;

import app.framework.ProductInfo;
import app.bratetix.ui.FactorEnrichment;
import app.nexus.collections.MutationEffect;
import app.nexus.collections.MutationType;
import nexus.data.Project;
import nexus.ui.options.FilterOptions;
import nexus.ui.options.OptionsManager;
import app.ui.StateRegistry;
import app.ui.table.ColumnStateTable;
import app.util.AppException;
import app.util.TextUtil;
import app.util.XmlUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Persistent state for the nexus user interface. This class will save and load
 * the  state to the supplied project folder. The state is stored in an XML format. 
 */
public class UiState {

	private static final String STATE_FILE_NAME = "uistate.xml";
	/**
	 * This tag is read back as spelled. Changing it would stop existing state files from loading
	 * their properties.
	 */
	private static final String PROPERTIES_TAG = "genereal-properties";
	private static final String VALUE_ATTR = "value";
	private static final String NAME_ATTR = "name";
	private static final String PROP_TAG = "prop";
	private static final String SAMPLE_SELECTION_TAG = "sample_selection";

	private Project project;
	private StateRegistry visibility;
	private String[] sampleSelection;
	private FactorEnrichment factorEnrichment;
	private String dataType;
	private String probeType;
	private String mutationDataType;
	private String selectedOption;
	private Properties generalProperties;
	private FilterOptions  optionsState;
	
	public UiState(Project project, StateRegistry visibility) {
		this.project = project;
		factorEnrichment = new FactorEnrichment();
		generalProperties = new Properties();
		optionsState  = new FilterOptions();
		// The shared OptionsManager is given this same FilterOptions instance, so both see each
		// other's changes.
		OptionsManager.getInstance().setMutationOptions(optionsState);
		
		this.visibility = visibility;
	

	}

	public void setVisibilityMode(String name, boolean constrained, ColumnStateTable.Visibility visibility) {
		// Only the enum ordinal is stored, so reordering the ColumnStateTable.Visibility constants
		// changes the meaning of saved files.
		this.visibility.setState(name, visibility.ordinal());
	}

	public void clearVisibility(String name) {
		visibility.removeState(name);
	}

	/**
	 * Saves the state to the project.
	 */
	public void saveState() {
		// save to a file in the project directory
		boolean success = false;
		FileOutputStream outputStream = null;
		File file = new File(project.getDirectory(), STATE_FILE_NAME);
		try {
			// Opening the stream truncates any existing state file before the new document is
			// built.
			outputStream = new FileOutputStream(file);
		} catch (FileNotFoundException e) {
			throw new AppException(e);
		}

		try {
			Document document = XmlUtils.createDocument("ui_state");
			Element element = document.getDocumentElement();

			// add sample selection
			element.appendChild(createSampleSelectionElement(document));
			// add visibility
			element.appendChild(createVisibilityElement(document));
			Element mutationPreferences = document.createElement("mutation_preferences");
			element.appendChild(mutationPreferences);
			mutationPreferences.appendChild(MutationType.toXml(document));
			mutationPreferences.appendChild(MutationEffect.toXml(document));			
			element.appendChild(optionsState.toXml(document));
			element.appendChild(factorEnrichment.toElement(document));	
			
			Element loaderDialog = document.createElement("FileLoaderDialog");
			loaderDialog.setAttribute("DataType", dataType);
			loaderDialog.setAttribute("ProbeType", probeType);
			loaderDialog.setAttribute("MutationDataType", mutationDataType);

			element.appendChild(loaderDialog);
			
			element.appendChild(createGeneralPropertiesElement(document));
			XmlUtils.writeXml(document, outputStream);
			success = true;
		} finally {
			try {
				outputStream.close();
			} catch (IOException e) {
			}
			if (!success) {
				// if we were not successful, delete the file so we don't use corrupt results
				if (file.exists()) {
					file.delete();
				}
			}
		}
	}

	public void setSampleSelection(String[] sampleSelection) {
		this.sampleSelection = sampleSelection;
	}

	public String[] getSampleSelection() {
		return sampleSelection;
	}

	/**
	 * Creates a sample selection XML element.
	 * 
	 * @param document
	 *            the document in which to create the element
	 * @return the created element
	 */
	private Element createSampleSelectionElement(Document document) {
		Element e = document.createElement(SAMPLE_SELECTION_TAG);
		StringBuilder buffer = new StringBuilder();
		if (sampleSelection != null) {
			// the selected samples are encoded as a comma seperated list of values.
			for (String element : sampleSelection) {
				// Each name is preceded by a comma, so {"A", "B"} is stored as ",A,B". A null or
				// empty selection is stored as "".
				buffer.append(",");
				buffer.append(element);
			}
		}
		e.setAttribute(VALUE_ATTR, buffer.toString());
		return e;
	}

	/**
	 * Restores the sample selection state. <code>element</code> must be the
	 * root element of the state file.
	 * 
	 * @param element
	 *            the root element
	 */
	private void restoreSampleSelection(Element element) {
		NodeList sampleSelectionEntries = element.getElementsByTagName(SAMPLE_SELECTION_TAG);
		// The stored selection is used only if there is exactly one entry and its value is not
		// blank; otherwise the current selection is kept.
		if (sampleSelectionEntries.getLength() == 1) {
			Element e = (Element) sampleSelectionEntries.item(0);
			String sampleNames = e.getAttribute(VALUE_ATTR);
			if (sampleNames != null && !"".equals(sampleNames.trim())) {
				// The stored list starts with its separator (",A,B"), which gives no name.
				String[] names = TextUtil.split(sampleNames.startsWith(",") ? sampleNames.substring(1) : sampleNames, ',');
				sampleSelection = names;
			}
		}
	}

	/**
	 * Creates a Visibility preferences element with the current preferences
	 * encoded in it.
	 * 
	 * @param document
	 *            the document to create the element in
	 * @return the element
	 */
	private Element createVisibilityElement(Document document) {
		Element element = document.createElement("VisibilityPreferences");
		for (String name : visibility.getStates().keySet()) {
			Element preference = document.createElement("preference");
			preference.setAttribute(NAME_ATTR, name);
			preference.setAttribute(VALUE_ATTR, Integer.toString(visibility.getState(name)));
			element.appendChild(preference);
		}
		return element;
	}

	/**
	 * Restores visibility preferences from the root element of the state file.
	 * 
	 * @param element
	 *            the root element
	 */
	private void restoreVisibility(Element element) {
		NodeList list = element.getElementsByTagName("VisibilityPreferences");
		if (list == null || list.getLength() == 0) {
			return;
		}
		NodeList children = list.item(0).getChildNodes();
		if (visibility == null) {
			visibility = new StateRegistry();
		}
		for (int i = 0; i < children.getLength(); ++i) {
			// Every child of VisibilityPreferences must be an element, because each child is cast
			// directly.
			Element preference = (Element) children.item(i);
			String name = preference.getAttribute(NAME_ATTR);
			// A value that is not an integer throws NumberFormatException.
			int state = Integer.parseInt(preference.getAttribute(VALUE_ATTR));
			visibility.setState(name, state);
			visibility.removeExcluded(name);
		}
	}

	/**
	 * Sets state for Column visibility.
	 * 
	 * @param registry
	 *            the visibility state
	 */
	public void setVisibility(StateRegistry registry) {
		visibility = registry;
	}

	/**
	 * Returns the vibility state object.
	 * 
	 * @return state
	 */
	public StateRegistry getVisibility() {
		return visibility;
	}

	
	private void setDefaultProperties() {
		
		String clusterLoc = "Gene Symbols";
		String gemi= "gemi-";
		// '0' + 4 is the character '4', so the default value is "4".
		char defvalue = (char) ('0' + 4);
		String value = new String()+defvalue;
		// The "Gene Symbols" default is skipped for product code "NR"; the mutation defaults below
		// are always set.
		if (!ProductInfo.isProductCode("NR")) {
			generalProperties.setProperty("show-" + gemi + clusterLoc, value);
		}
		generalProperties.setProperty("show-mutation-" + gemi + clusterLoc, value);
		generalProperties.setProperty("show-mutation-MutCall", "1");
		generalProperties.setProperty("show-mutation-CommonName", "1");
		generalProperties.setProperty("show-mutation-MutScore", "1");
		// Mutation colours come from the options XML held by OptionsManager when it has one.
		Element rootElement = OptionsManager.getInstance().getMutationXml();
		if (rootElement != null) {
			MutationType.fromXml(rootElement);
			MutationEffect.loadColors(rootElement);
		} else {
			// no stored mutation preferences, use the defaults
			MutationType.resetColors();
			MutationEffect.resetColors();
		}
	
	}
	
	
	/**
	 * Loads the state from the project.
	 */
	public void loadState() {
		File file = new File(project.getDirectory(), STATE_FILE_NAME);
		if (!file.exists()) {
			// With no state file, only defaults are applied; sample selection and visibility keep
			// their current values.
			setDefaultProperties();
			return;
		}

		try {
			Document document = XmlUtils.readXml(new FileInputStream(file));
			Element  element = document.getDocumentElement();
			restoreSampleSelection(element);
			restoreVisibility(element);
			// Restore mutation type colors
			Element rootElement = element;
			MutationType.fromXml(rootElement);
			MutationEffect.loadColors(rootElement);
			
			NodeList enrichmentList = rootElement.getElementsByTagName("FactorEnrichment");
			factorEnrichment.fromElement((Element)enrichmentList.item(0));
			
			NodeList loaderList = rootElement.getElementsByTagName("FileLoaderDialog");
			if (loaderList != null)  {
				if (loaderList.getLength() == 1) {
					Element loaderDialog = (Element) loaderList.item(0);
					dataType = loaderDialog.getAttribute("DataType");
					probeType = loaderDialog.getAttribute("ProbeType");
					mutationDataType = loaderDialog.getAttribute("MutationDataType");
				}
			}
			
			// get the general properties
			Element propEntry = (Element) rootElement.getElementsByTagName(PROPERTIES_TAG).item(0);
			if (propEntry != null) {
				restoreGeneralProperties(propEntry);
			}
			
			// Restore Mutation options
			NodeList options = rootElement.getElementsByTagName(optionsState.getName());
			// Options are read only when exactly one matching element exists.
			if (options.getLength() == 1) {
				Element mutation = (Element) options.item(0);
				optionsState.readXml(mutation);
			} 
			
		} catch (FileNotFoundException e) {
			// fine
		} catch (SAXException e) {
			throw new AppException(e, "Corrupted file\n" + file.getPath());
		}
	}

	private void restoreGeneralProperties(Element parent) {
		NodeList properties = parent.getElementsByTagName(PROP_TAG);
		for (int i = 0; i < properties.getLength(); i++) {
			Element e = (Element) properties.item(i);
			generalProperties.put(e.getAttribute(NAME_ATTR), e.getAttribute(VALUE_ATTR));
		}
	}

	/**
	 * Builds the general properties element
	 * 
	 * @param document
	 *            the document to create the element in
	 * @return the properties element
	 */
	private Element createGeneralPropertiesElement(Document document) {
		Element prop = document.createElement(PROPERTIES_TAG);

		// Properties is a hash table, so the written order of entries is not defined.
		for (Object o : generalProperties.keySet()) {
			Element e = document.createElement(PROP_TAG);
			e.setAttribute(NAME_ATTR, o.toString());
			e.setAttribute(VALUE_ATTR, generalProperties.getProperty(o.toString()));
			prop.appendChild(e);
		}
		return prop;
	}

	public FactorEnrichment getEnrichmentState() {
		return factorEnrichment;
	}

	public void setDataType(String type) {
		dataType = type;
	}
	
	public void setProbeType(String type) {
		probeType = type;
	}
	
	public void setMutationDataType(String type) {
		mutationDataType = type;
	}

	public void setSelectedOption(String option) {
		this.selectedOption = option;
	}
	
	public String getDataType() {
		return dataType;
	}

	public String getProbeType() {
		return probeType;
	}
	
	public String getMutationDataType() {
		return mutationDataType;
	}
	
	public String getSelectedOption() {
		return selectedOption;
	}
	
	public Properties getGeneralProperties() {
		return generalProperties;
	}
}
