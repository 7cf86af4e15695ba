/*
 * Wraps one SampleResults data source for a results view. The constructor works out which data
 * kinds the samples carry, builds the significance and sample-group models and a comparator keyed
 * by analysis label, then refreshes a region table model on the Swing event thread. The sample
 * list is exposed as a live ListModel: addEntry configures the shared comparator and returns a
 * task that sorts the list in place and sends listeners a contents-changed event. The inner
 * MenuFactory builds the analysis-type menu and keeps its radio and toggle button models in maps,
 * so later menus reuse the same selection state. The MarkSet lives in OptionsManager and is shared
 * across instances.
 */
package app.nexus.ui;

import genome.valregs.GenomicRange;
import genome.valregs.RegionMap;
import genome.model.RegionList;
import genome.model.ChromosomeInfo;
import app.framework.license.LicenseManager2;
import nexus.data.BuildSource;
import nexus.data.SampleDetail;
import bd.nexus.ui.ProfileAggregate;
import nexus.data.Sample;
import nexus.data.Project;
import nexus.data.SampleResults;
import nexus.data.KeyedValue;
import bd.nexus.io.indexed.ZoomSummaryReader;
import nexus.settings.mutation.MutationProcessing;
import bd.nexus.significance.SiteSignificance;
import nexus.ui.options.OptionsManager;
import app.ui.BoundedDoubleModel;
import app.ui.ButtonBar;
import app.ui.DialogUtils;
import app.ui.InputField;
import bd.ui.UiInvoker;
import app.ui.table.ColumnSpec;
import app.util.AppException;
import app.util.ValidationException;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JToggleButton;
import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * Controller behind a results view. It exposes the sample list as a Swing ListModel, sorts that
 * list with DispatchingComparator, and builds the analysis-type menu. The most recently constructed
 * instance can be reached through getInstance while something else still holds it strongly.
 */
public class ResultsViewController {

	/**
	 * These labels serve as radio item action commands and scorer keys. updateEnabledState
	 * compares commands against the first two, and toggle model commands are built as
	 * MUTATION_LABEL plus "_" plus a type label.
	 */
	public static final String COPY_NUMBER_LABEL = "Copy Number";
	public static final String ALLELIC_RATIO_LABEL = "Allelic Ratio";
	public static final String MUTATION_LABEL = "Mutation";

	public static final String EXPRESSION_RESULTS_LABEL = "Expression Results";
	public static final String SEQ_VARIANT_REGIONS_LABEL = "Seq. Variant Regions";
	public static final String SEQ_VARIANT_GENE_LABEL = "Seq. Variant Entire Gene";

	/**
	 * Used as indexes into MenuFactory.menuIndices through getMenuIndex. For example,
	 * getMenuIndex(COPY_NUMBER_TYPE) gives the position createMenu gave the copy-number item, or
	 * -1 if that item was not added.
	 */
	public static final int COPY_NUMBER_TYPE = 0;
	public static final int ALLELIC_RATIO_TYPE = 1;
	public static final int MUTATION_TYPE = 2;
	public static final int EXPRESSION_TYPE = 3;

	private final SampleResults		dataSource;
	/**
	 * Stored and handed back by getResultsByType; nothing else in this class reads it.
	 */
	private final Map<Sample, ZoomSummaryReader> resultsByType;
	/**
	 * Holds the list returned by dataSource.getSamples(). The task from addEntry sorts this list
	 * in place, and the list model, getEntries and loadSeries all see the new order.
	 */
	private final List<Sample>				entries;
	/**
	 * These three flags are computed once in the constructor, so later changes to the samples are
	 * not picked up.
	 */
	private final boolean				zygosityAvailable;
	private final boolean				callsMutationAvailable;
	private final boolean seqVariantAvailable;
	private final SignificanceModel		displayModel;
	private final SampleGroupModel	selectionTracker;

	/**
	 * Set only through setButtonModels; null until that is called.
	 */
	private List<ButtonModel>		buttonModels;

	/**
	 * Read from OptionsManager; the first controller to find nothing there creates it.
	 */
	private MarkSet				stateHolder;
	private List<KeyedValue<String>> categories;

	/**
	 * Filled through listModel. Because this is a HashSet, the notification order is unspecified
	 * and a listener added twice is notified once.
	 */
	private Set<ListDataListener>	listeners			= new HashSet<ListDataListener>();
	/**
	 * A single factory per controller, so menuIndices and the button model maps carry over between
	 * createMenu calls.
	 */
	private MenuFactory				menuFactory			= new MenuFactory();

	/**
	 * Live view over entries with no copy. It never fires events on its own; only the task from
	 * addEntry notifies the listeners, through fireListDataEvent. getElementAt fails on an
	 * out-of-range index, as List.get does.
	 */
	private ListModel				listModel			= new ListModel()
														{
														@Override
														public void addListDataListener(ListDataListener listener) {
															listeners.add(listener);
														}
							
														@Override
														public void removeListDataListener(ListDataListener listener) {
															listeners.remove(listener);
														}
							
														@Override
														public Object getElementAt(int i) {
															return entries.get(i);
														}
							
														@Override
														public int getSize() {
															return entries.size();
														}
														};
							
														/**
														 * Chooses its scorer by category label from the map
														 * built in the constructor. addEntry reconfigures it
														 * for each new sort.
														 */
														private final DispatchingComparator rowComparator;
							
														private RegionMap<String>		lookupSource;
							
														/**
														 * Weak, so getInstance returns null once the latest
														 * controller has been garbage collected. Building a
														 * new controller replaces the reference even while
														 * older ones are still alive.
														 */
														private static WeakReference<ResultsViewController> instance;
														private RegionTableModel		regionTableModel;
							
														private Set<String>		selectedGenes;
													
														/**
														 * If there is a last view made which has not been discarded then return it otherwise null.
														 * 
														 * @return The current instance if it has not been discarded
														 */
														public static ResultsViewController getInstance() {
															return instance != null ? instance.get() : null;
														}
							
														/**
														 * The MarkSet lives in OptionsManager, so every
														 * controller built after the first one stores it
														 * shares the same state.
														 */
														private MarkSet readStateHolder() {
															return OptionsManager.getInstance().currentWindow;
														}
							
														/**
														 * Called only from the constructor, when
														 * OptionsManager has no MarkSet yet.
														 */
														private void writeStateHolder(MarkSet viewState) {
															OptionsManager.getInstance().currentWindow = viewState;
														}
							
														public ResultsViewController(SampleResults dataSource, Map<Sample, ZoomSummaryReader> resultsByType, List<KeyedValue<String>> categories) {
															this.categories = categories;
															// From here on getInstance returns this controller
															// in place of any earlier one.
															instance = new WeakReference<ResultsViewController>(this);
							
															this.dataSource = dataSource;
															this.resultsByType = resultsByType;
															entries = dataSource.getSamples();
							
															BuildSource genome = dataSource.getSource();
															lookupSource = genome.getSymbols();
							
															// Reusing a stored MarkSet means marks made in an
															// earlier results view carry over into this one.
															stateHolder = readStateHolder();
															if (stateHolder == null)
															{
																stateHolder = new MarkSet();
																writeStateHolder(stateHolder);
															}
							
															// Each scan stops at the first matching sample, and
															// an empty sample list gives false for all three.
															zygosityAvailable = containsZygosity(entries);
															callsMutationAvailable = containsCallsMutation(entries);
															seqVariantAvailable = containsSeqVariant(entries);
													
															selectionTracker = new SampleGroupModel(genome, dataSource.sampleDetails);
													
															// Both cutoffs are read once from the general
															// options and passed to SignificanceModel. Changing
															// the options later does not affect this controller.
															double pValueCutoff = OptionsManager.getInstance().getGeneralOptions().getPValueCutoff().getValue();
															double thresholdPercent = OptionsManager.getInstance().getGeneralOptions().getPercentCutoff().getValue();
							
															displayModel = new SignificanceModel(genome, dataSource, thresholdPercent, pValueCutoff);
															
															// Keys are the same strings as the label constants.
															// Copy Number always gets a scorer; Allelic Ratio
															// needs zygosity data, and both seq-variant labels
															// need calls-mutation data.
															Map scorers = new HashMap();
															scorers.put("Copy Number", new SegmentScorer(dataSource));
							
															if (zygosityAvailable)
															{
																scorers.put("Allelic Ratio", new RegionScoreFunction(dataSource));
															}
															
															if (callsMutationAvailable) {
																// Both seq-variant labels are scored by
																// ScoreCalculator, each through its own instance.
																scorers.put("Seq. Variant Regions",new ScoreCalculator(dataSource));
																scorers.put("Seq. Variant Entire Gene",new ScoreCalculator(dataSource));
															}
															
															rowComparator = new DispatchingComparator(
																	scorers);
												
															// The table model gets this controller, so it can
															// read the entries, data source and selection from
															// here.
															regionTableModel = new RegionTableModel(this);
															// Column settings come from project general
															// properties, selected with the "show-" prefix.
															regionTableModel.bind(new ColumnSpec("show-", Project.getCurrent().getSettings().getGeneralProperties()));
												
															// refresh runs on the Swing event thread and the
															// constructor waits for it, so release below
															// runs only after the load has been requested.
															UiInvoker.invokeAndWait(new Runnable() {
																@Override
																public void run() {
																	regionTableModel.refresh();
																}
															});
															// Runs on the calling thread after invokeAndWait has
															// returned, so it always comes after refresh.
															regionTableModel.release();
														}
							
														public Map<Sample, ZoomSummaryReader> getResultsByType() {
															return resultsByType;
														}
							
														/**
														 * Checks for data under the "zygosity" key; the
														 * result becomes isZygosityAvailable and decides
														 * whether the Allelic Ratio scorer is registered.
														 */
														private static boolean containsZygosity(List<Sample> entries) {
															for (Sample entry : entries) {
																if (entry.hasData("zygosity"))
																	return true;
															}
															return false;
														}
							
														/**
														 * Returns if there is zygosity data available for any Sample contained within the results
														 * 
														 * @return True if a Sample contains zygosity data
														 */
														public boolean isZygosityAvailable() {
															return zygosityAvailable;
														}
							
														/**
														 * Checks for the "calls-mutation" key. The result
														 * also controls the seq-variant scorers and whether
														 * getSelectedMutations reports anything.
														 */
														private boolean containsCallsMutation(List<Sample> entries) {
															for (Sample entry : entries) {
																if (entry.hasData("calls-mutation"))
																	return true;
															}
															return false;
														}
							
														/**
														 * Returns if there is Calls Mutation data available for any Sample contain within the results
														 * 
														 * @return True if the Sample contain Calls Mutation data
														 */
														public boolean hasCallsMutationData() {
															return callsMutationAvailable;
														}
													
														/**
														 * Uses Sample.hasMutationData rather than a keyed
														 * hasData lookup.
														 */
														private boolean containsSeqVariant(List<Sample> entries) {
															for (Sample entry : entries) {
																if (entry.hasMutationData())
																	return true;
															}
															return false;
														}
													
														/**
														 * Returns if there is Seq variant data available for any Sample contained within the results
														 * 
														 * @return True if a Sample contains Seq variant data
														 */
														public boolean hasSeqVariantData() {
															return seqVariantAvailable;
														}
													
														/**
														 * Gets the lookup source.
														 * 
														 * @return The lookup source
														 */
														public RegionMap<String> getLookupSource() {
															return lookupSource;
														}
							
														/**
														 * Gets the source.
														 * 
														 * @return the source
														 */
														public BuildSource getSource() {
															// Asked of the data source on each call, whereas
															// lookupSource is cached in the constructor.
															return dataSource.getSource();
														}
							
														/**
														 * Gets the current categories
														 * 
														 * @return the categories
														 */
														public List<KeyedValue<String>> getCategories() {
															return categories;
														}
							
														/**
														 * Accesses a Sample's probe values.
														 * 
														 * @param data
														 *            the Sample to lookup
														 * 
														 * @return the probe values
														 */
														public RegionMap<Integer> getProbeValues(Sample data) {
															return dataSource.getProbeValues(data);
														}
							
														/**
														 * Gets a Sample's probe values for the specified channel.
														 * 
														 * @param data
														 *            the Sample to lookup
														 * @param channelIndex
														 *            the index of the required channel
														 * 
														 * @return the probe values for the specified channel.
														 */
														public RegionList<Integer> getCopyNumberValue(Sample data, int channelIndex) {
															// Same data as getProbeValues, narrowed to one
															// channel with regionsOf.
															return dataSource.getProbeValues(data).regionsOf(channelIndex);
														}
							
														/**
														 * Accesses a Sample's segment values.
														 * 
														 * @param data
														 *            the Sample to lookup
														 * 
														 * @return the segment values
														 */
														public RegionMap<Integer> getAllelicRatioCounts(Sample data) {
															return dataSource.getSegmentValues(data);
														}
							
														/**
														 * Gets a Sample's segment values for the specified channel.
														 * 
														 * @param data
														 *            the Sample to lookup
														 * @param channelIndex
														 *            the index of the required channel
														 * 
														 * @return the segment values map for the specified channel.
														 */
														public RegionList<Integer> getAllelicRatioValue(Sample data, int channelIndex) {
															// Same data as getAllelicRatioCounts (segment
															// values), narrowed to one channel.
															return dataSource.getSegmentValues(data).regionsOf(channelIndex);
														}
							
														/**
														 * Accesses a Sample's snp values.
														 * 
														 * @param data
														 *            the Sample to lookup
														 * 
														 * @return the snp values
														 */
														public RegionMap<Integer> getMutationCounts(Sample data) {
															return dataSource.getSnpValues(data);
														}
							
														/**
														 * Gets a Sample's snp values for the specified channel.
														 * 
														 * @param data
														 *            the Sample to lookup
														 * @param channelIndex
														 *            the index of the required channel
														 * 
														 * @return the snp values map for the specified channel.
														 */
														public RegionList<Integer> getMutationValue(Sample data, int channelIndex) {
															// Same data as getMutationCounts (snp values),
															// narrowed to one channel.
															return dataSource.getSnpValues(data).regionsOf(channelIndex);
														}
											
														/**
														 * Configures the sort order of the entries and returns a task that re-sorts them and
														 * notifies the list listeners.
														 * 
														 * @param category
														 *            the category to use to sort
														 */
														public Runnable addEntry(String category, String chromosome, double location, boolean base, GenomicRange gene, String chromosomes)
																		throws ValidationException {
															// A null chromosome means location is a genome-wide
															// coordinate. The chromosome is looked up from it
															// and the location is rebased; for example, location
															// 250 with getLengthOf returning 200 passes 50 to
															// configure. If no chromosome is found, both values
															// go through unchanged.
															if (chromosome == null) {
																ChromosomeInfo chr = getSource().chromosomeAt(location);
							
																if (chr != null) {
																	chromosome = chr.name;
							
																	// Offset to intra chromosomal position
																	location -= getSource().getLengthOf(chromosome);
																}
															}
							
															// The comparator is reconfigured now, not when the
															// task runs. A second addEntry before the first task
															// runs means both tasks sort with the second
															// configuration.
															rowComparator.configure(category, chromosome, location, base, gene, chromosomes);
							
															// Returning a task lets the caller choose the thread
															// for the sort and the listener callbacks.
															return new Runnable() {
																@Override
																public void run() {
																	Collections.sort(entries, rowComparator);
							
																	// Type 0 is CONTENTS_CHANGED and the range runs from
																	// 0 to entries.size(). With 5 entries that is 0..5,
																	// and listeners get contentsChanged.
																	fireListDataEvent(new ListDataEvent(listModel, 0, 0, entries.size()));
																}
															};
														}
							
														/**
														 * Sends each listener the callback that matches the
														 * event type; every type other than added or removed
														 * goes to contentsChanged.
														 */
														private void fireListDataEvent(ListDataEvent event) {
															for (ListDataListener listener : listeners)
															{
																switch (event.getType())
																{
																case (ListDataEvent.INTERVAL_ADDED):
																	listener.intervalAdded(event);
																	break;
																case (ListDataEvent.INTERVAL_REMOVED):
																	listener.intervalRemoved(event);
																	break;
																default:
																	listener.contentsChanged(event);
																	break;
																}
															}
														}
							
														/**
														 * Gets the entries in the current view.
														 * 
														 * @return the entries in the current view
														 */
														public List<Sample> getEntries() {
															return entries;
														}
							
														public int getEntryCount() {
															return entries.size();
														}
							
														public ListModel getListModel() {
															return listModel;
														}
							
														/**
														 * Primary is the threshold percent model and
														 * secondary is the p-value cutoff model. Both were
														 * seeded from the general options in the
														 * constructor.
														 */
														public BoundedDoubleModel getPrimaryView() {
															return displayModel.getThresholdPercent();
														}
							
														public BoundedDoubleModel getSecondaryView() {
															return displayModel.getPValueCutoff();
														}
							
														public ProfileAggregate getRenderSettings() {
															return displayModel.getRenderSettings();
														}
							
														public SignificanceModel getDisplayModel() {
															return displayModel;
														}
							
														public Map<Sample, SampleDetail> getSampleDetails() {
															return dataSource.sampleDetails;
														}
							
														/**
														 * @return the selectionTracker
														 */
														public SampleGroupModel getSelectionTracker() {
															return selectionTracker;
														}
							
														/**
														 * @return the buttonModels
														 */
														public List<ButtonModel> getButtonModels() {
															return buttonModels;
														}
							
														/**
														 * @param buttonModels
														 *            the buttonModels to set
														 */
														public void setButtonModels(List<ButtonModel> buttonModels) {
															this.buttonModels = buttonModels;
														}
													
														/**
														 * Creates a GSEA view for the data source
														 *
														 * @return the GSEA view
														 */
														public bd.nexus.ui.cghgsea.EnrichmentAnalysis getGseaView()
														{
															return new bd.nexus.ui.cghgsea.EnrichmentAnalysis(dataSource);
														}
													
														/**
														 * Get the SampleResults that this view is based on.
														 * @return the SampleResults
														 */
														public SampleResults getDataSource() {
															return dataSource;
														}
													
														public SiteSignificance getSignificance() {
															// Returns the p-values the display model already
															// holds. getSignificanceFor has them computed again,
															// reporting progress through the given field.
															return displayModel.getPValues();
														}
							
														public SiteSignificance getSignificanceFor(InputField progress) {
															return displayModel.computePValues(progress);
														}
							
														/**
														 * Uses the current entry order. IOException is
														 * wrapped in the unchecked AppException, so callers
														 * do not declare it.
														 */
														public SampleResults.DetailsBundle loadSeries(InputField progress, boolean getSegmentsCount) {
															try {
																return dataSource.buildDetails(progress, entries, getSegmentsCount);
															} catch (IOException ex) {
																throw new AppException(ex);
															}
														}
							
														public MarkSet getStateHolder() {
															return stateHolder;
														}
													
														public RegionTableModel getRegionTableModel() {
															return regionTableModel;
														}
											
														/**
														 * The same set is kept here for getSelectedGenes and
														 * passed on to the selection tracker.
														 */
														public void setSelectedGenes(Set<String> selectedGenes) {
															this.selectedGenes = selectedGenes;
															selectionTracker.setSelection(selectedGenes);
														}
											
														public Set<String> getSelectedGenes() {
															return selectedGenes;
														}
													
														/**
														 * Before any createMenu call this returns 0, because
														 * menuIndices starts zero-filled. After one, it
														 * returns -1 for items that were not added. An
														 * analysisType outside 0..4 throws
														 * ArrayIndexOutOfBoundsException.
														 */
														public int getMenuIndex(int analysisType) {
															return menuFactory.menuIndices[analysisType];
														}
													
														/**
														 * Gives the type labels of the selected mutation
														 * toggles. The result is empty when there is no
														 * calls-mutation data.
														 */
														public List<String> getMenuLabels()
														{
															return menuFactory.getSelectedMutations();
														}
													
														public JMenu buildMenu(String label, SelectionListener listener)
														{
															return menuFactory.createMenu(label, listener);
														}
													
														/**
														 * Creates menu options to allow the users to select exactly which mutation types they want to see.
														 */
														private class MenuFactory {
							
															/**
															 * Five slots for the menu positions of the analysis
															 * items. createMenu resets them all to -1 before
															 * numbering the items it adds.
															 */
															private int[] menuIndices = new int[5];
							
															/**
															 * Radio models are keyed by label, and toggle models
															 * by "Mutation_" plus the type label. Both outlive
															 * any one menu, so selections persist when the menu
															 * is rebuilt.
															 */
															private HashMap<String, ButtonModel> radioModels;
															private HashMap<String, ButtonModel> toggleModels;
													
															{
																radioModels = new HashMap<String,ButtonModel>(3);
																toggleModels = new HashMap<String,ButtonModel>(3);
															}
							
															/**
															 * The first item built for a label donates its
															 * model, which gets an updateEnabledState listener.
															 * Later items for that label take the stored model,
															 * so menus built for one label share selection
															 * state. Each call adds one more onMutationSelected
															 * listener to the model, so after three createMenu
															 * calls a click notifies three listeners.
															 */
															private JRadioButtonMenuItem createRadioItem(final String label, final SelectionListener listener) {
																JRadioButtonMenuItem item = new JRadioButtonMenuItem(label);
																ButtonModel itemModel;
																
																if (radioModels == null) {
																	radioModels = new HashMap<String,ButtonModel>(4);
																}
																
																itemModel = radioModels.get(label);
																
																if (itemModel == null) {
																	itemModel = item.getModel();
																	itemModel.addActionListener(new ActionListener() {
																		@Override
																		public void actionPerformed(ActionEvent ae) {
																			// The action command is the label set just below, so
																			// updateEnabledState gets the analysis label.
																			updateEnabledState(ae.getActionCommand());
																		}
																	});
																	itemModel.setActionCommand(label);
																	radioModels.put(label, itemModel);
																} else {
																	item.setModel(itemModel);
																}
																
																itemModel.addActionListener(new AbstractAction() {
																	@Override
																	public void actionPerformed(ActionEvent e) {
																		listener.onMutationSelected(label);
																	}
																});
																return item;
															}
													
															/**
															 * For a type label X the stored key and action
															 * command are "Mutation_X". The dialog and
															 * getSelectedMutations later remove that prefix
															 * again.
															 */
															private ButtonModel createToggleModel(final String label, final SelectionListener listener) {
																String dataLabel = MUTATION_LABEL + "_" + label;
							
																ButtonModel button = toggleModels.get(dataLabel);
							
																if (button == null) {
																	button = new JToggleButton.ToggleButtonModel(){
																		@Override
																		public void setSelected(boolean selected)
																		{
																			super.setSelected(selected);
																		}
																	};
																	button.setActionCommand(dataLabel);
																	button.setEnabled(true);
							
																	toggleModels.put(dataLabel,button);
																}
							
																// Every toggle reports MUTATION_LABEL to the
																// listener, not its own type label. Each call adds
																// one more listener to a reused model.
																button.addActionListener(new AbstractAction() {
																	@Override
																	public void actionPerformed(ActionEvent e) {
																		listener.onMutationSelected(MUTATION_LABEL);
																	}
																});
							
																return button;
															}
							
															/**
															 * Activating the menu item sets the target to a
															 * fixed enabled state. Copy number, allelic ratio
															 * and expression items pass false, and the two
															 * seq-variant items pass true.
															 */
															private void linkEnabledState(JRadioButtonMenuItem menuItem, final JMenuItem target, final boolean enabled)
															{
																menuItem.addActionListener(new ActionListener() {
																	@Override
																	public void actionPerformed(ActionEvent evt) {
																		target.setEnabled(enabled);
																	}
																});
															}
							
															public JMenu createMenu(String labelText, final SelectionListener listener) {
																JMenu menu = new JMenu(labelText);
																final JMenuItem optionsItem = new JMenuItem("SeqVar Options");
																
																ButtonGroup group = new ButtonGroup();
												
																// Positions are numbered one after another only
																// across the items actually added. For example, with
																// primary and splice effects but no secondary
																// effect, copy number gets 0, expression gets 1, and
																// allelic ratio stays -1.
																Arrays.fill(menuIndices, -1);
																int index =- 1;
												
																if (getDisplayModel().getRenderSettings().hasPrimaryEffect()) {
																	JRadioButtonMenuItem item = createRadioItem(COPY_NUMBER_LABEL, listener);
																	menu.add(item);
																	group.add(item);
																	menuIndices[COPY_NUMBER_TYPE] = ++index;
																	linkEnabledState(item, optionsItem, false);
																}
												
																if (getDisplayModel().getRenderSettings().hasSecondaryEffect()) {
																	JRadioButtonMenuItem item = createRadioItem(ALLELIC_RATIO_LABEL, listener);
																	menu.add(item);
																	group.add(item);
																	menuIndices[ALLELIC_RATIO_TYPE] = ++ index;
																	linkEnabledState(item, optionsItem, false);
																}
												
																if (getDisplayModel().getRenderSettings().hasSpliceEffect()) {
																	JRadioButtonMenuItem item = createRadioItem(EXPRESSION_RESULTS_LABEL, listener);
																	menu.add(item);
																	group.add(item);
																	menuIndices[2] = ++index;
																	linkEnabledState(item, optionsItem, false);
																}
												
																// The seq-variant section needs both a tertiary
																// effect and LicenseManager2.isExportAllowed().
																if (displayModel.getRenderSettings().hasTertiaryEffect() && LicenseManager2.isExportAllowed()) {
																	JRadioButtonMenuItem regionsItem;
																	JRadioButtonMenuItem geneItem;
																
																	regionsItem = createRadioItem(SEQ_VARIANT_REGIONS_LABEL, listener);
																	menu.add(regionsItem);
																	group.add(regionsItem);
																	menuIndices[3] = ++index;
																	
																	geneItem = createRadioItem(SEQ_VARIANT_GENE_LABEL, listener);
																	menu.add(geneItem);
																	group.add(geneItem);
																	menuIndices[4] = ++index;
																	
																	menu.addSeparator();
																	
																	// Radio models may come from an earlier menu, so the
																	// options item starts enabled if a seq-variant item
																	// was already selected.
																	optionsItem.setEnabled(regionsItem.isSelected() || geneItem.isSelected());
																	
																	// Creating toggle models here and selecting them all
																	// means every createMenu call turns all qualifying
																	// mutation types back on.
																	ButtonModel[] buttons = createToggleModels(listener);
																	
																	for (ButtonModel listItem : buttons)
																	{
																		listItem.setSelected(true);
																	}
																	
																	menu.add(optionsItem);
																	
																	optionsItem.addActionListener(new ActionListener() {
																		@Override
																		public void actionPerformed(ActionEvent evt) {
																			// The toggle list is rebuilt on each click from the
																			// current counts, so the dialog shows the types
																			// present at that moment, using the same stored
																			// models.
																			showOptionsDialog(createToggleModels(listener),listener.asComponent());
																		}
																	});
																	
																	linkEnabledState(regionsItem, optionsItem, true);
																	linkEnabledState(geneItem, optionsItem, true);
																	
																	// With no allelic ratio item, the options item is
																	// enabled whatever the radio selection is.
																	if (!getDisplayModel().getRenderSettings().hasSecondaryEffect()) {
																		optionsItem.setEnabled(true);
																	}
																}
												
																return menu;
															}
												
															/**
															 * Only mutation types with a positive count get a
															 * toggle, in the order of
															 * MutationProcessing.TYPE_LABELS. If no type
															 * qualifies, the dialog shows no check boxes.
															 */
															private ButtonModel[] createToggleModels(final SelectionListener listener)
															{
																List<ButtonModel> buttonList = new ArrayList<ButtonModel>(6);
							
																// Only mutation types with at least one hit in their
																// profile get a toggle.
																for (String filter : MutationProcessing.TYPE_LABELS) {
																	long hits =getDisplayModel().getRenderSettings().profileFor(filter).countAll();
																	
																	if (hits > 0) {
																		buttonList.add(createToggleModel(filter, listener));
																	}
																}
							
																return buttonList.toArray(new ButtonModel[0]);
															}
							
															private void showOptionsDialog(ButtonModel[] buttonList, JComponent target) {
																// The dialog is owned by the top-level window that
																// contains the listener's component.
																Window dialogRoot = (Window) target.getTopLevelAncestor();
																FilterDialog optionsDialog = new FilterDialog(dialogRoot, SEQ_VARIANT_REGIONS_LABEL);
																
																optionsDialog.populate(buttonList);
																// Modal, so setVisible below blocks until Done or
																// Cancel disposes the dialog.
																optionsDialog.setModal(true);
																optionsDialog.pack();
																
																// The width comes from DialogUtils with fractions
																// 1/5 and 1/2, and the height is kept from pack().
																Dimension desired = DialogUtils.getClampedDialogSize(1 / 5D, 1 / 2D);
																
																optionsDialog.setSize(desired.width, optionsDialog.getSize().height);
																
																DialogUtils.centerWindowOver(dialogRoot, optionsDialog);
																optionsDialog.setVisible(true);
															}
							
															/**
															 * Goes through every toggle model created so far, in
															 * HashMap order, so the list order is unspecified.
															 * The prefix length is 8 for "Mutation" plus 1 for
															 * "_", so "Mutation_X" becomes "X".
															 */
															private List<String> getSelectedMutations() {
																List<String> selection = new ArrayList<String>();
							
																if (hasCallsMutationData()) {
																	for (ButtonModel model : toggleModels.values()) {
																		if (model.isSelected()) {
																			// Stores all the mutations selected
																			selection.add(model.getActionCommand().substring(MUTATION_LABEL.length() + 1));
																		}
																	}
																}
																return selection;
															}
							
															/**
															 * The command is an analysis label. Copy number and
															 * allelic ratio disable all toggles; any other
															 * label, including expression and the seq-variant
															 * labels, enables them.
															 */
															private void updateEnabledState(String command) {
																boolean enabled = true;
																if (command.equals(COPY_NUMBER_LABEL) || command.equals(ALLELIC_RATIO_LABEL)) {
																	enabled = false;
																}
																for (ButtonModel model : toggleModels.values()) {
																	model.setEnabled(enabled);
																}
															}
							
															private class FilterDialog extends JDialog {
																
																/**
																 * Parallel arrays with one slot per toggle model,
																 * used by revertSelection to restore the state the
																 * dialog opened with.
																 */
																JCheckBox[] checkBoxes;
																boolean[] initialStates;
							
																public FilterDialog(Window window, String title) {
																	super(window, title);
																}
							
																public void populate(ButtonModel[] buttonModels)
																{
																	checkBoxes = new JCheckBox[buttonModels.length];
																	// The initial states are recorded before the check
																	// boxes take over the models, because ticking a box
																	// changes the model at once.
																	initialStates = new boolean[buttonModels.length];
							
																	for (int i = 0; i < buttonModels.length; i++)
																	{
																		initialStates[i] = buttonModels[i].isSelected();
																	}
							
																	Box checkBoxGroup = Box.createVerticalBox();
							
																	checkBoxGroup.setAlignmentX(Component.LEFT_ALIGNMENT);
							
																	for (int i = 0; i < buttonModels.length; i++)
																	{
																		ButtonModel model = buttonModels[i];
																		JCheckBox checkBox = new JCheckBox(model.getActionCommand().substring(
																				MUTATION_LABEL.length() + 1));
																		// The check box shares the toggle model, so each
																		// tick takes effect right away and Done needs no
																		// apply step.
																		checkBox.setModel(model);
							
																		checkBoxGroup.add(checkBox);
																		checkBoxes[i] = checkBox;
																	}
							
																	checkBoxGroup.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
							
																	// Done only closes the dialog, because the check
																	// boxes already changed the shared models.
																	Action okAction = new AbstractAction("Done") {
																		@Override
																		public void actionPerformed(ActionEvent evt) {
																			dispose();
																		}
																	};
							
																	Action cancAction = new AbstractAction("Cancel") {
																		@Override
																		public void actionPerformed(ActionEvent evt) {
																			revertSelection();
																			dispose();
																		}
																	};
							
																	JPanel buttonBar = ButtonBar.createButtonPanel(new Action[]
																	{ okAction, cancAction }, false, 5);
															
																	Container container = getContentPane();
																	Box dialogBox = Box.createVerticalBox();
																	
																	container.add(dialogBox);
																	
																	Box contentGroup = Box.createHorizontalBox();
																	contentGroup.add(checkBoxGroup);
																	contentGroup.add(Box.createHorizontalGlue());
																	
																	dialogBox.add(contentGroup);
																	dialogBox.add(buttonBar);
															}
													
																/**
																 * Only boxes whose state differs from the opening
																 * state are changed. doClick is used so their action
																 * listeners, including onMutationSelected, fire as
																 * they would for a user click.
																 */
																public void revertSelection()
																{
																	for (int i = 0; i < checkBoxes.length; i++)
																	{
																		if (initialStates[i] != checkBoxes[i].isSelected())
																		{
																			checkBoxes[i].doClick();
																		}
																	}
																}
															}
														}
									}
