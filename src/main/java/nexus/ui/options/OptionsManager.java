/*
 * Keeps every persisted option group of the application in one object, mostly created with
 * defaults in the constructor, and reads and writes them through a single options.xml in the
 * platform folder. load dispatches each child of the file's root element to the group whose name
 * matches it, keeps the mutation preferences as a raw XML copy, and then loads the selection
 * store. saveOptions first saves the current project's settings, then rebuilds the whole file from
 * every group in a fixed order and notifies the selection store. One shared instance is published
 * through setInstance; getInstance fails until that call. The line and source accessors delegate
 * to the current results profile.
 */
package nexus.ui.options;

import app.framework.ProductInfo;
import bd.bratetix.annotations.SelectionStore;
import app.bratetix.ui.PlotListener;
import bd.bratetix.ui.options.ImageOptions;
import bd.nexmeth.ui.MethylationOptions;
import bd.nexus.cluster.ClusteringRegistry;
import nexus.data.Project;
import bd.nexus.data.organsim.LineSink;
import bd.nexus.significance.GaussianSignificance;
import bd.nexus.significance.SignificanceMethod;
import bd.nexus.ui.options.DisplayOptions;
import bd.nexus.ui.options.ResultsViewOptions;
import bd.nexus.ui.cghgsea.EnrichmentSettings;
import bd.nexus.ui.comparison.ComparisonSettings;
import app.nexus.ui.MarkSet;
import app.ui.PagedMenu;
import app.util.Pair;
import app.util.XmlReader;
import app.util.XmlUtils;

import java.awt.geom.Rectangle2D;
import java.io.File;
import java.util.ArrayList;

import javax.swing.JMenu;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class OptionsManager implements PlotListener, LineSink {

	/**
	 * Resolved against ProductInfo.getPlatformStatic() in both load and saveOptions, so both
	 * methods use the same file.
	 */
	private final static String OPTIONS_FILE = "options.xml";
	/**
	 * No options object owns this element, so load matches the tag directly and saveOptions writes
	 * it back only as a copied element.
	 */
	public static final String mutationPreferencesTag = "mutation_preferences";
	/**
	 * Set only through setInstance; getInstance throws while it is still null.
	 */
	private static OptionsManager instance;
	public static boolean loaded = false;
	private ComparisonSettings comparisonOptions = new ComparisonSettings();
	private ResultsViewOptions currentProfile = new ResultsViewOptions();
	private FilterOptions mutationOptions;
	private MethylationOptions methylationOptions = new MethylationOptions();
	/**
	 * Holds the object returned by ClusteringRegistry.getInstance when this manager is built, so
	 * load and saveOptions act on that object.
	 */
	private ClusteringRegistry clusteringRegistry = ClusteringRegistry.getInstance();
	private EnrichmentSettings cghgseaOptions;
	private AggregateDefaults generalOptions;
	private ImageOptions layoutOptions;
	private RegionContentsOptions stringOptions;
	private SampleFilterOptions sampleFilterOptions;
	private FactorListSettings factorListSettings;
	private ProjectFolderOptions pathOptions;
	private DisplayOptions dataOptions;
	private SelectionStore persistenceHandler;
	private ProjectDefaultsOptions displayOptions;

	/**
	 * The public fields below are UI state; neither load nor saveOptions reads or writes them.
	 */
	public Rectangle2D windowBounds;
	public boolean featureEnabled;
	public JMenu exportMenu;
	public JMenu analysisMenu;
	public PagedMenu statusBar;
	public JMenu factorMenu;
	public JMenu aggregateMenu;
	public PagedMenu factorPanel;
	public MarkSet currentWindow;
	public boolean modified;
	public boolean showMutationTab;

	/**
	 * Root of a standalone document built by readMutationPreferences, or whatever setMutationXml
	 * was given; null until then, and saveOptions skips it while null.
	 */
	private Element mutationXml;

	/**
	 * The comparison, profile, methylation and clustering groups come from the field initialisers,
	 * which run before this body.
	 */
	public OptionsManager() {
		mutationOptions = new FilterOptions();
		cghgseaOptions = new EnrichmentSettings();
		generalOptions = new AggregateDefaults();
		layoutOptions = new ImageOptions();
		stringOptions = new RegionContentsOptions();
		sampleFilterOptions = new SampleFilterOptions();
		factorListSettings = new FactorListSettings();
		dataOptions = new DisplayOptions();
		pathOptions = new ProjectFolderOptions();
		persistenceHandler = new SelectionStore();
		displayOptions = new ProjectDefaultsOptions();
	}

	/**
	 * The default constructor runs first, so the DisplayOptions it created is replaced and the
	 * given object is the one load reads into and saveOptions writes.
	 */
	public OptionsManager(DisplayOptions dataOptions) {
		this();
		this.dataOptions = dataOptions;
	}

	public void clearCurrentWindow() {
		this.currentWindow = null;
	}

	/**
	 * The status bar and factor panel are left as they are.
	 */
	public void clearMenus() {
		this.exportMenu = null;
		this.factorMenu = null;
		this.analysisMenu = null;
		this.aggregateMenu = null;
	}

	/**
	 * getLine copes with a null profile, but the other delegating methods, load and saveOptions
	 * call the profile directly.
	 */
	public void setCurrentProfile(ResultsViewOptions profile) {
		this.currentProfile = profile;
	}

	public static void setInstance(OptionsManager optionsManager) {
		instance = optionsManager;
	}

	/**
	 * Throws IllegalStateException, without a message, until setInstance has been given a non-null
	 * manager.
	 */
	public static OptionsManager getInstance() {
		if (instance == null)
			throw new IllegalStateException();
		return instance;
	}

	public ComparisonSettings getComparisonOptions() {
		return comparisonOptions;
	}

	public ClusteringRegistry getClusteringRegistry() {
		return clusteringRegistry;
	}

	public EnrichmentSettings getCghgseaOptions() {
		return cghgseaOptions;
	}

	public AggregateDefaults getGeneralOptions() {
		return generalOptions;
	}

	public ImageOptions getLayoutOptions() {
		return layoutOptions;
	}

	public RegionContentsOptions getStringOptions() {
		return stringOptions;
	}

	public DisplayOptions getDataOptions() {
		return dataOptions;
	}

	/**
	 * Replaces the data options, as the constructor taking them does; the group is read and
	 * written with the options file like the one it replaces.
	 */
	public void setDataOptions(DisplayOptions dataOptions) {
		this.dataOptions = dataOptions;
	}

	public ResultsViewOptions getCurrentProfile() {
		return currentProfile;
	}

	public SampleFilterOptions getSampleFilterOptions() {
		return sampleFilterOptions;
	}

	public MethylationOptions getMethylationOptions() {
		// Only the "NM" product sees the methylation options; every other product gets null. They
		// are still read and written with the file in all products.
		if (ProductInfo.isProductCode("NM"))
			return methylationOptions;
		return null;
	}

	@Override
	public String[] getColumns() {
		// The interface methods below read and write the current profile: columns are its probe
		// types and the source is its CNV database.
		return currentProfile.getProbeTypes();
	}

	@Override
	public String getSource() {
		return currentProfile.getCnvDatabase();
	}

	@Override
	public void setSource(String cnvDatabase) {
		currentProfile.setCnvDatabase(cnvDatabase);
	}

	public FilterOptions getMutationOptions() {
		return mutationOptions;
	}

	public void setMutationOptions(FilterOptions mutationOptions) {
		this.mutationOptions = mutationOptions;
	}

	public void resetMutationOptions() {
		// Restores defaults inside the same FilterOptions object, so anyone already holding
		// getMutationOptions sees the change.
		this.mutationOptions.loadDefaultFilters();
	}

	public void setSessionOptions(ArrayList<Pair<String, String>> sessionOptions) {
		// The pairs go to the factor list settings, the object getSessionOptions returns and
		// saveOptions writes.
		this.factorListSettings.setFactors(sessionOptions);
	}

	public FactorListSettings getSessionOptions() {
		return this.factorListSettings;
	}

	public ProjectFolderOptions getPathOptions() {
		return this.pathOptions;
	}

	public void addPath(String path) {
		// Hands the path to the folder options' setFolder.
		this.pathOptions.setFolder(path);
	}

	public SelectionStore getPersistenceHandler() {
		return persistenceHandler;
	}

	/**
	 * Returns the name of the line
	 */
	@Override
	public String getLine() {

		// A null profile yields null; otherwise the line is the profile's gene file name.
		if (currentProfile == null)
			return null;
		return currentProfile.getGeneFileName();
	}

	@Override
	public void setLine(String line) {
		currentProfile.setGeneFileName(line);
	}

	public ProjectDefaultsOptions getDisplayOptions() {
		return displayOptions;
	}

	/**
	 * Load all options
	 */
	@Override
	public void load() {
		String fileName = ProductInfo.getPlatformStatic() + File.separator + OPTIONS_FILE;
		// Without the file every group keeps its current values, and the selection store is not
		// loaded either.
		if (!new File(fileName).exists())
			return;
		XmlReader reader = new XmlReader();
		Document document = reader.readDocument(fileName, null);
		// The document's first child is taken as the options root whatever its name; saveOptions
		// names it NexusOptions.
		Node firstChild = document.getFirstChild();
		NodeList children = firstChild.getChildNodes();
		Node child = null;
		for (int i = 0; i < children.getLength(); i++) {

			child = children.item(i);
			String name = child.getNodeName();
			// The first group whose name equals the element name takes it; children matching no
			// group, such as whitespace text nodes, are ignored, and groups missing from the file
			// keep their values.
			if (name.equals(comparisonOptions.getName()))
				comparisonOptions.readXml(child);
			else if (name.equals(clusteringRegistry.getName()))
				clusteringRegistry.readXml(child);
			else if (name.equals(cghgseaOptions.getName())) {
				cghgseaOptions.readXml(child);
			} else if (name.equals(generalOptions.getName())) {
				generalOptions.readXml(child);
			} else if (name.equals(layoutOptions.getName())) {
				layoutOptions.readXml(child);
			} else if (name.equals(stringOptions.getName())) {
				stringOptions.readXml(child);
			} else if (name.equals(sampleFilterOptions.getName())) {
				sampleFilterOptions.readXml(child);
			} else if (name.equals(factorListSettings.getName())) {
				factorListSettings.readXml(child);
			} else if (name.equals(pathOptions.getName())) {
				pathOptions.readXml(child);
			} else if (name.equals(methylationOptions.getName())) {
				methylationOptions.readXml(child);
			} else if (name.equals(dataOptions.getName())) {
				dataOptions.readXml(child);
			} else if (name.equals(displayOptions.getName())) {
				displayOptions.readXml(child);
			} else if (name.equals(currentProfile.getName())) {
				currentProfile.readXml(child);
			} else if (name.equals(mutationPreferencesTag)) {
				readMutationPreferences(child);
			}
		}
		// Runs only after every group has been read, and only when the file exists.
		persistenceHandler.load();
	}

	/**
	 * importNode makes a deep copy owned by the new document, so the kept element no longer
	 * depends on the reader's document.
	 */
	private void readMutationPreferences(Node child) {
		Document newDocument = null;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			newDocument = factory.newDocumentBuilder().newDocument();
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException(e);
		}
		Node node = newDocument.importNode(child, true);
		newDocument.appendChild(node);

		mutationXml = newDocument.getDocumentElement();

	}

	public Element getMutationXml() {
		return mutationXml;
	}

	public void setMutationXml(Element mutationXml) {
		this.mutationXml = mutationXml;
	}

	@Override
	public void notifyUpdate() {
		// Passing true saves the current project's settings before the options file is written.
		saveOptions(true);
	}

	/**
	 * Save all the options
	 *
	 * @param saveProject
	 *            - whether the current project's settings are saved first
	 */
	public void saveOptions(boolean saveProject) {
		// Skipped when no project is current; the options file is still written.
		if (saveProject) {
			// update settings in project
			Project project = Project.getCurrent();
			if (project != null) {
				project.getSettings().saveState();
			}
		}

		Document doc = null;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			doc = builder.newDocument();
		} catch (ParserConfigurationException pce) {
			throw new IllegalStateException(pce);
		}
		Element options = doc.createElement("NexusOptions");
		doc.appendChild(options);
		// Groups are written in the order load checks them, and the whole file is rebuilt on each
		// save.
		options.appendChild(comparisonOptions.toXml(doc));
		options.appendChild(clusteringRegistry.toXml(doc));
		options.appendChild(cghgseaOptions.toXml(doc));
		options.appendChild(generalOptions.toXml(doc));
		options.appendChild(layoutOptions.toXml(doc));
		options.appendChild(stringOptions.toXml(doc));
		options.appendChild(sampleFilterOptions.toXml(doc));
		options.appendChild(factorListSettings.toXml(doc));
		options.appendChild(pathOptions.toXml(doc));
		options.appendChild(methylationOptions.toXml(doc));
		options.appendChild(dataOptions.toXml(doc));
		options.appendChild(displayOptions.toXml(doc));
		options.appendChild(currentProfile.toXml(doc));
		if (mutationXml != null)
			options.appendChild(doc.importNode(mutationXml, true));
		Source source = new DOMSource(doc);
		XmlUtils.writeXml(doc, new File(ProductInfo.getPlatformStatic() + File.separator + OPTIONS_FILE));
		// Called only after the file has been written.
		persistenceHandler.notifyUpdate();
	}

	public SignificanceMethod createSignificance() {
		// Each call returns a new GaussianSignificance.
		return new GaussianSignificance();
	}

	public boolean isMutationEnabled() {
		// Mutation counts as enabled exactly when the mutation filter options hold any filter.
		return this.mutationOptions.hasAnyFilter();
	}
}
