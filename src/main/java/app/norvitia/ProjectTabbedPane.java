/*
 * Hosts an open project's panels as tabs: an Arrays tab always, then Samples, Probes and
 * Comparisons once the project model has sample values, plus a Heat Map tab on demand. onApply
 * creates a project, onCancel opens one from a chosen folder, and openProjectFrom opens one
 * directly. Each of these ends in setProject, which rebuilds the tabs through showProjectPanel and
 * installs this pane in the main view. Probe refreshes swap the Probes tab for a shared loading
 * label while a background task runs, then put the panel back and restore the selected index. The
 * constructor stores itself in a static field that getInstance returns.
 */
package app.norvitia;

import app.framework.CustomFileView;
import app.math.datamatrix.Matrix;
import app.math.datamatrix.SubMatrix;
import app.bratetix.ui.MainViewPanel;
import app.bratetix.ui.OptionsDialog;
import app.bratetix.ui.PanelCallbacks;
import app.norvitia.model.Sample;
import app.norvitia.model.SampleModel;
import app.norvitia.settings.AppSettings;
import app.norvitia.settings.DataTypeRegistry;
import bd.norvitia.samplesheet.ComparisonSelectionPanel;
import bd.norvitia.samplesheet.CreateProjectDialog;
import bd.norvitia.samplesheet.ExpressionArrayPanel;
import bd.norvitia.samplesheet.SampleFactorPanel;
import bd.norvitia.ui.options.MirnaOptionsPanel;
import bd.norvitia.ui.results.HeatMapPanel;
import bd.norvitia.ui.results.MatrixVisitor;
import bd.norvitia.ui.results.ProbesPanel;
import bd.norvitia.ui.results.SelectionStore;
import app.nexus.ui.LabelConstants;
import app.ui.ApplicationUi;
import app.ui.BackgroundTask;
import app.ui.ButtonBar;
import app.ui.DialogUtils;
import app.ui.ProgressHandler;
import app.ui.WindowRegistry;
import app.util.AppException;
import app.util.PropertyStore;

import java.awt.BorderLayout;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ProjectTabbedPane extends JTabbedPane implements PanelCallbacks, MatrixVisitor<String,Sample>{
    
	/**
	 * Tabs are found by title through indexOfTab, so these strings act as the lookup keys for
	 * every tab operation below.
	 */
	private static final String ARRAYS_TAB_TITLE = "Arrays";
	private static final String COMPARISONS_TAB_TITLE = "Comparisons";
	private static final String SAMPLES_TAB_TITLE = "Samples";
	public final static String HEAT_MAP_TAB_TITLE = "Heat Map";
	public static final String ORGANISMS_TAB_TITLE = "Organisms";
	private final static String PROBES_TAB_TITLE = "Probes";
	private static final String APP_TITLE = "Nexus Expression";

    private Project project;
    private ExpressionArrayPanel arraysPanel;
    private SampleFactorPanel samplesPanel;
    private ProbesPanel probesPanel;
    private ComparisonSelectionPanel comparisonsPanel;
    /**
     * Holds the most recently constructed pane.
     */
    private static ProjectTabbedPane instance;
    private MainViewPanel contentPanel;
    /**
     * Collects windows passed to showWindow so that project switches, disposeDialogs and probe
     * data rebuilds can hide them all at once.
     */
    private WindowRegistry windowManager;
    /**
     * A single label is shared by both refresh paths and stands in the Probes tab while its data
     * is recalculated.
     */
    private JLabel placeholderLabel;
    
    public ProjectTabbedPane(MainViewPanel content)
    {
	this.contentPanel = content;
	instance = this;
	this.windowManager = new WindowRegistry();
	// Each time the Probes tab becomes selected, a sample change is fired if the model has sample
	// values, so the probes panel is refreshed on every visit.
	addChangeListener(new ChangeListener() {

	    @Override
	    public void stateChanged(ChangeEvent evt) {
		int probeTab = indexOfTab(PROBES_TAB_TITLE);
		// Before a project has sample values there is no Probes tab, so the listener returns here.
		if (probeTab == -1)
		    return;

		if (probeTab == getSelectedIndex()
			&& project.getModel().hasSampleValues()) {
		    project.getModel().fireSampleChange();
		}
	    }
	});
	//this tab will be displayed when probe tab is refreshed
	placeholderLabel = new JLabel(ButtonBar.loadingText());
	// An opaque label paints its own background, so it fully covers the tab area while loading.
	placeholderLabel.setOpaque(true);	
    }

    public static ProjectTabbedPane getInstance()
    {
	return instance;
    }

    

    /**
     * Command to recalculate probe data
     */
    public void refreshProbes()
    {
	// The heat map was built from the earlier probe data, so it is dropped rather than left
	// showing old values; only addHeatMap or visit add it again.
	removeTab(HEAT_MAP_TAB_TITLE);
	if (probesPanel != null) {	    
	    // replaceTab puts the new component back at the same index, so restoring this index keeps
	    // the user on the same tab; for example, a selected Probes tab at index 2 is still at
	    // index 2 after the swap.
	    final int selectedIndex = getSelectedIndex();
	    replaceTab(PROBES_TAB_TITLE, placeholderLabel);
	    setSelectedIndex(selectedIndex);
	    (new BackgroundTask(false) {
		@Override
		protected Object doWork(final ProgressHandler progress) { 
		    // Filtered values are saved in doWork, and onFinished then fires the change, refreshes
		    // the panel's selection state and puts the panel back.
		    SampleModel.getInstance().saveFilteredValues();		    
		    return null;
		}

		@Override
		protected void onFinished(boolean cancelled) {
		    SampleModel.getInstance().fireSampleChange();
		    probesPanel.refreshSelectionState();
		    replaceTab(PROBES_TAB_TITLE, probesPanel);
		    setSelectedIndex(selectedIndex);                    
		}                
	    }).execute(false);	    
	} 
    }

    /**
     * Notifies listeners that the sample data has changed
     */
    public void refreshProbeModel()
    {	
	// Without a Probes panel there is nothing to update, so no event is fired.
	if (probesPanel != null) {
	    SampleModel.getInstance().fireSampleChange();		    	
	}
    }

    public void showWindow(Window window){	
	this.windowManager.register(window);		
    }
    
    public void disposeDialogs()
    {		
	this.windowManager.hideAll();
    }

    /**
     * Command to recalculate probe data
     */
    public void refreshProbeData()
    {
	// Same swap-and-restore pattern as refreshProbes, except that the miRNA target models are
	// rebuilt and the Heat Map tab is left in place.
	if (probesPanel != null) {
	    final int selectedIndex = getSelectedIndex();
	    replaceTab(PROBES_TAB_TITLE, placeholderLabel);
	    setSelectedIndex(selectedIndex);
	    (new BackgroundTask(false) {
		@Override
		protected Object doWork(final ProgressHandler progress) {  
		    project.getMirnaTargets().buildTargetModels();
		    return null;
		}

		@Override
		protected void onFinished(boolean cancelled) {			
		    // The restore steps are posted with invokeLater, and registered windows are hidden
		    // before the change is fired and the panel returns.
		    SwingUtilities.invokeLater(new Runnable(){
			@Override
			public void run() {
			    windowManager.hideAll();
			    SampleModel.getInstance().fireSampleChange();		    
			    replaceTab(PROBES_TAB_TITLE,probesPanel);
			    //setup selected index to restore the probes panel state
			    setSelectedIndex(selectedIndex);
			}
		    });
		}
	    }).execute(false);	    
	}
    }

    private void setProject(Project project)
    {
	// A null project is ignored and leaves the current tabs unchanged.
	if (project != null)
	{
	    windowManager.hideAll();
	    this.project = project;
	    String parentPath = this.project.getParentPath();
	    if (parentPath != null)
		PropertyStore.setProperty(LabelConstants.UI_SETTINGS_FILE,"project.browse.dir", parentPath);	
	    // A new arrays panel is built for each project, and showProjectPanel discards all tabs of
	    // the previous one.
	    ExpressionArrayPanel arrayPanel = new ExpressionArrayPanel(this.project);
	    showProjectPanel(arrayPanel);
	    contentPanel.setContent(this);
	}
    }

    @Override
    public void onApply() {
	String browseDir = PropertyStore.getProperty(LabelConstants.UI_SETTINGS_FILE,
		"project.browse.dir");
	File file = null;
	// With no stored browse directory, the dialog starts at the user's home folder.
	if (browseDir == null)
	    file = new File(System.getProperty("user.home"));
	else
	    file = new File(browseDir);

	JDialog dlg = new JDialog(ApplicationUi.getInstance().getFrame(),
		"Create new project", true);
	dlg.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
	dlg.getContentPane().setLayout(new BorderLayout());

	final CreateProjectDialog nameDlg = new CreateProjectDialog(ApplicationUi
		.getInstance().getFrame(), file);
	nameDlg.setVisible(true);

	// A cancelled dialog leaves the current project open.
	if (nameDlg.isCancelled()) {
	    return;
	}

	String projectName = nameDlg.getProjectName();
	File projectDir = nameDlg.getProjectDirectory();

	File full = new File(projectDir, projectName);

	// The exception is thrown before closeProject, so an existing target folder aborts creation
	// with the current project still open.
	if (full.exists())
	    throw new AppException("Project with name " + projectName + "\n"
		    + "already exists in directory " + projectDir);
	//close the current project once the new name is known to be free
	closeProject();
	String path = projectDir.getPath() + File.separator + projectName;
	Project newProject = new Project(path, true, loadSettings());
	// The project type chosen in the dialog becomes the settings name, which later appears in the
	// frame title.
	newProject.setSettingsName(nameDlg.getProjectType());
	setProject(newProject);
    }

    private Map<String,String> loadSettings()
    {
	// A new registry is built on each call, so every project gets a freshly read type map.
	return (new DataTypeRegistry()).getTypeNameMap();
    }


    /**
     * Returns true when there is no parent, when the canonical path equals the parent's, or when
     * canonical paths cannot be resolved; in each case the folder is rejected. For example, "/"
     * has a null parent.
     */
    private boolean isRootDirectory(File file) {
	File parentFile = file.getParentFile();
	if (parentFile == null)
	    return true;
	try {
	    return file.getCanonicalPath().equals(parentFile.getCanonicalPath());
	}
	catch(IOException ex)
	{
	    return true;
	}	
    }

    @Override
    public void onCancel() {
	String title = "Unable to Open Project";
	CustomFileView fileChooser = new CustomFileView();
	File projectDir = fileChooser.chooseFile(ApplicationUi.getInstance().getFrame(),"Select Project Folder",
		    PropertyStore.getProperty(LabelConstants.UI_SETTINGS_FILE,"project.browse.dir"));
	
	if (projectDir == null)
	    return;
	
	//otherwise we get NullPointerException in the code afterwards
	if (isRootDirectory(projectDir)) 
	{
	    ApplicationUi.getInstance().showError("Root directory cannot be a Nexus project directory",title);	    
	    return;
	}
	
	//store project path
	PropertyStore.setProperty(LabelConstants.UI_SETTINGS_FILE,
		"project.browse.dir",projectDir.getParentFile().getPath());			
	if (Project.isProject(projectDir)) {
	    contentPanel.showMessage();
	    (new BackgroundTask<Project, Object>(this, false) {
		@Override
		protected Project doWork(final ProgressHandler progress) { 
			// The old project is closed inside doWork, before the new one is loaded.
			closeProject();		
			progress.setMessage("Opening project " + projectDir.getName());
			Project out = new Project(projectDir.getPath(),
				false, loadSettings());
			// Missing array types are reported while the new project is still being built in
			// doWork.
			warnMissingArrayTypes(out);
			return out;
		}

		@Override
		protected void onFinished(boolean cancelled) {
		    contentPanel.hideMessage();
		    setProject(getResult());
		    String warning = project.getProbeAnnotations().getMissingAnnotationMessage();
		    // A null or whitespace-only annotation message shows no warning.
		    if (warning != null && !"".equals(warning.trim()))			    
			ApplicationUi.getInstance().showWarning(warning,"Warning",true);
		}

		@Override
		protected void onFailure() {		   
		    contentPanel.hideMessage();
		}

	    }).execute(false);	    
	} else {
	    ApplicationUi.getInstance().showError(projectDir.getPath() + " is not a Nexus project directory",title);	    
	}	
    }

    //lists array types used by the project that are not available
    private void warnMissingArrayTypes(Project project)
    {
	List<ArrayStore> arrays = project.getArrays();
	// A set keeps each missing type name once; for example, three arrays of the same unavailable
	// type produce one line.
	Set<String> names = new HashSet<String>();
	for(ArrayStore array:arrays)
	{
	    ArrayType type = array.getManufacturerArrayType();	    
	    // The EMPTY type is never reported, even when it is unavailable.
	    if (!type.isAvailable() && !ArrayType.EMPTY.equals(type))
		names.add(type.getName());
	}
	
	if (!names.isEmpty())
	{
	    StringBuffer buffer = new StringBuffer();
	    for(String str:names)
	    {
		buffer.append(str);
		buffer.append("\n");
	    }
	    
	    DialogUtils.showTextDialog(ApplicationUi.getInstance().getFrame(), "Following array types used in the project could not be found in the ArrayTypes folder.", 
		    buffer.toString(), "Warning");
	}
    }

    private void showProjectPanel(ExpressionArrayPanel arraysPanel){
	// Clears every tab of the previous project before the Arrays tab is added as the first tab.
	removeAll();
	this.arraysPanel = arraysPanel;
	addTab(ARRAYS_TAB_TITLE, this.arraysPanel);

	if (this.project.getModel().hasSampleValues())
	{
	    initTabs();
	}

	// Builds a title of the form "Nexus Expression - name (settings name)".
	StringBuffer buffer = new StringBuffer(APP_TITLE);
	buffer.append(" - ");
	buffer.append(this.project.getName());
	buffer.append(" (");
	buffer.append(this.project.getSettingsName());
	buffer.append(")");
	ApplicationUi.getInstance().getFrame().setTitle(
		buffer.toString());
    }

    /**
     * Loads the sample, probe and comparison tabs
     */
    public void initTabs()
    {
	// Order matters: the Probes tab reads the selected samples from samplesPanel, and the
	// Comparisons tab reads both samplesPanel and arraysPanel, so Samples must be created first.
	createSamplesTab();	    
	createProbesTab();
	createComparisonsTab();
	setSelectedIndex(indexOfTab(SAMPLES_TAB_TITLE));
    }
    
    public void removeAnalysisTabs()
    {
	// Each index is looked up again because every removal shifts the later tab positions.
	int index = indexOfTab(HEAT_MAP_TAB_TITLE);
	if (index >= 0)
	    removeTabAt(index);
	
	index = indexOfTab(COMPARISONS_TAB_TITLE);
	if (index >= 0)
	    removeTabAt(index);
	
	index = indexOfTab(PROBES_TAB_TITLE);
	if (index >= 0)
	    removeTabAt(index);
	
	index = indexOfTab(SAMPLES_TAB_TITLE);
	if (index >= 0)
	    removeTabAt(index);	
    }

    private void closeProject() {
	if (project != null) {	    
	    project.close();	    
	    project = null;
	    ApplicationUi.getInstance().getFrame().setTitle(APP_TITLE);
	}
	// Selections are reset even when no project was open.
	SelectionStore.reset();
    }

    private void createSamplesTab() {	
	samplesPanel = new SampleFactorPanel(project);	
	replaceTab(SAMPLES_TAB_TITLE, samplesPanel);
    }

    private void createComparisonsTab(){	
	comparisonsPanel = new ComparisonSelectionPanel(project, arraysPanel.getArrayModel(), samplesPanel.getSampleModel(),this);
	replaceTab(COMPARISONS_TAB_TITLE, comparisonsPanel);
	// The tab is enabled only with at least two visible items; one visible item leaves it
	// disabled.
	setComparisonsEnabled(project.getModel().getVisibleCount() >= 2);		    
    }
    private void replaceTab(String title, JComponent c)
    {
	// An existing tab is replaced at its own position, while a new title is appended at the end.
	int index = indexOfTab(title);
	if (index >= 0)
	{
	    removeTabAt(index);	    
	    add(c,title,index);
	}
	else
	    addTab(title,c);	
    }
    
    public void addHeatMap(List<Sample> samples)
    {
	int index = indexOfTab(HEAT_MAP_TAB_TITLE);
	if (index >=0)
	    removeTabAt(index);
	Matrix<String,Sample> matrix = SampleModel.getInstance().getSampleMapFor(samples);
	// These are identity indices sized by the column count, for example 3 samples give {0, 1, 2}.
	int cols[] = new int[matrix.columnCount()];
	for(int i=0 ; i < cols.length ; i++)
	    cols[i] = i;
	// Restricts the sample matrix to the probe rows checked in the Probes panel, which must
	// already exist.
	matrix = new SubMatrix(matrix, getCheckedProbeRows() , cols);
	addTab(HEAT_MAP_TAB_TITLE,new HeatMapPanel(matrix));
	setSelectedIndex(indexOfTab(HEAT_MAP_TAB_TITLE));
    }
    
    @Override
    public void visit(final Matrix<String,Sample> matrix)
    {	
	// The old heat map is removed at once, and the new panel is built in doWork and appended as
	// the last tab.
	int index = indexOfTab(HEAT_MAP_TAB_TITLE);
	if (index != -1)
	    removeTabAt(index);
	(new BackgroundTask<HeatMapPanel,Object>(false) {
	    @Override
	    protected HeatMapPanel doWork(final ProgressHandler progress) { 
		progress.setMessage("Updating heat map");
		return new HeatMapPanel(matrix);	        
	    }

	    @Override
	    protected void onFinished(boolean cancelled) {		       
		addTab(HEAT_MAP_TAB_TITLE,getResult());
		setSelectedIndex(indexOfTab(HEAT_MAP_TAB_TITLE));
	    }
	}).execute(false);	    
    }
    
    private void createProbesTab(){
	Matrix<String, Sample> matrix = SampleModel.getInstance().getSampleMapFor(samplesPanel.getSelectedSamples());
	// The previous panel is unregistered first, so only the current Probes panel listens to the
	// sample model.
	if (probesPanel != null)
	{
	    SampleModel.getInstance().removeListener(probesPanel);
	}
	probesPanel = new ProbesPanel(ApplicationUi.getInstance().getFrame(),matrix,this,true);
	SampleModel.getInstance().addListener(probesPanel);
	replaceTab(PROBES_TAB_TITLE, probesPanel);	
    }

    public void setComparisonsEnabled(boolean enabled) {
	// Expects the Comparisons tab to exist.
	setEnabledAt(indexOfTab(COMPARISONS_TAB_TITLE), enabled);
    }

    public int[] getCheckedProbeRows()
    {
	return probesPanel.getCheckedRows();
    }
    
    public void removeTab(String tabName)
    {
	int index = indexOfTab(tabName);				
	if (index >= 0)
	    removeTabAt(index);	
    }    

    /**
     * A null dir is ignored. A folder without a project type of its own gets mRNA. The preferences
     * file is read only if it exists, after setProject has created the new arraysPanel.
     */
    public void openProjectFrom(String dir,String preferencesFile) 
    {
	if (dir != null)
	{
	    Project newProject = new Project(dir, true, loadSettings());
	    if (newProject.getSettingsName() == null)
		newProject.setSettingsName(Project.MRNA_TYPE);
	    setProject(newProject);
	    
	    if (preferencesFile != null)
	    {
		File f = new File(preferencesFile);
		if (f.exists())
		    arraysPanel.loadDescriptorFile(f);
	    }
	}
    }

    @Override
    public void onReset() {
	throw new UnsupportedOperationException("Not supported yet.");
    }
    
    void selectMirnaTarget()
    {	
	List<String> arrays = Project.getInstance().getTargetDatabaseNames();
	List<String> options = AppSettings.getInstance().getMiRnaSettings().getSelectionList();
	// Offers the project's target database names, with the current selection list and target count
	// taken from the miRNA settings.
	MirnaOptionsPanel panel = new MirnaOptionsPanel(arrays.toArray(new String[0]),options,AppSettings.getInstance().getMiRnaSettings().getTargetDbCount())
	{
	    @Override
	    public String getLabel() {
		return "Please select miRNA Analysis Target DB";
	    }
	};
	OptionsDialog dlg = new OptionsDialog(ApplicationUi.getInstance().getFrame(),panel,AppSettings.getInstance());
	dlg.setVisible(true);
	// A confirmed dialog rebuilds target models through refreshProbeData; otherwise only a sample
	// change is fired through refreshProbeModel.
	if (dlg.isConfirmed())			
	    refreshProbeData();
	else
	    refreshProbeModel();	
    }

}
