/*
 * Opens, creates and downloads single-sample projects, then shows one sample in a "Data Set" tab.
 * onApply gathers genome and file choices in a dialog and passes them to createSample, which
 * builds a project under the "My Samples" folder on a background task and then opens it. onCancel
 * asks for a sample name and opens the matching folder, or downloads the sample first when the DB
 * license is enabled. All these paths arrive at onProjectLoaded: in public-samples mode the user
 * picks a sample from a read-only project, and otherwise the project's first sample is shown. A
 * static field holds the most recently constructed pane.
 */
package app.nexus.solo;

import app.client.DomainSession;
import app.client.LoginManager;
import app.client.ProjectImporter;
import app.framework.ProductInfo;
import app.framework.UpdateSettings;
import app.framework.license.LicenseManager2;
import app.io.DirectoryCleaner;
import app.io.ZipUtil;
import bd.net.DownloadableItem;
import bd.net.ServiceException;
import bd.net.User;
import bd.net.cn.DBProjectAndInfo;
import bd.net.cn.OrganismBuild;
import bd.net.cn.protocol.SampleAndProjectListResponse;
import app.bratetix.FileSpec;
import app.bratetix.ui.MainViewPanel;
import app.bratetix.ui.PanelCallbacks;
import app.nexus.ProjectManager;
import app.nexus.ProviderRegistry;
import nexus.data.BuildSource;
import nexus.data.Project;
import nexus.data.Sample;
import app.nexus.io.FileSplitter;
import app.nexus.process.IlluminaSampleLoader;
import bd.nexus.settings.custom.CustomDataType;
import bd.nexus.settings.custom.CustomDataTypes;
import bd.nexus.ui.loader.PooledReferencePanel;
import bd.nexus.ui.loader.ProjectLoaderTabs;
import nexus.ui.options.OptionsManager;
import app.nexus.ui.sampledrilldown.SampleDrillDownPanel;
import app.nexus.ui.sampledrilldown.SampleEventTablesPanel;
import genome.valregs.GenomicRange;
import app.ui.ApplicationUi;
import app.ui.BackgroundTask;
import app.ui.ButtonBar;
import app.ui.DialogUtils;
import app.ui.FileDialogs;
import app.ui.ProgressHandler;
import app.util.AppException;
import app.util.UserInputException;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

/**
 * Tab pane showing a single sample of a project.
 */
public class SamplesTabPane extends ProjectLoaderTabs implements PanelCallbacks {
  /**
   * This is the name of the folder inside the path-options folder where sample projects are
   * created and looked up; getPublicSamplesPath joins the two.
   */
  public static final String MY_SAMPLES_DIR = "My Samples";
  
  /** The current sample panel. */
  private SampleSetPanel dataSetPane;

  /**
   * Each constructor call sets this field, so getInstance returns the most recently built pane, or
   * null if none has been built yet.
   */
  private static SamplesTabPane instance;
  /**
   * This flag picks the branch in onProjectLoaded. onApply and onCancel reset it to false, and
   * showPublicSamples sets it to true.
   */
  private boolean publicSamplesMode;

  /**
   * Instantiates a new samples tab pane.
   *
   * @param owner the owner
   */
  public SamplesTabPane(MainViewPanel owner) {
    super(owner);
    instance = this;
    owner.setResetLabel("Open from Project");
  }

  public static SamplesTabPane getInstance() {
    return instance;
  }
  
  public boolean hasDataSet() {
    return dataSetPane != null;
  }

  public void disposeDataSet() {
    // A data set must be showing, because dataSetPane is null before the first sample opens and
    // again after beforeOpen; check hasDataSet first.
    dataSetPane.flush();    
  }
  /**
   * Shows the new sample dialog and creates the sample described in it.
   */
  @Override
  public void onApply() {
    publicSamplesMode = false;
    // The browse folder saved in beforeOpen becomes the starting folder of the file dialogs.
    String path = SoloPreferences.getLastBrowseDir();
    if (path != null) {
      FileDialogs.setCurrentDir(new File(path));
    }

    final JDialog dialog = 
      DialogUtils.createTitledDialog(ApplicationUi.getInstance().getFrame(), "New", true);
    final GenomeSelectionPanel panel =
      new GenomeSelectionPanel(BuildSource.listOrganisms(), ProviderRegistry.getProvider().getSettingsRegistry().getNames());
    panel.setSelection(SoloPreferences.getOrganism(), SoloPreferences.getBuild(), 
                       SoloPreferences.getProbeType(), SoloPreferences.getProcessingType());
    
    JPanel buttonPane = ButtonBar.createButtonPanel(new Action[] {
      new AbstractAction("Ok") {
         public void actionPerformed(ActionEvent ae) {
           // An incomplete panel leaves the dialog open so the user can finish it.
           if (! panel.isComplete()) {
             return;
           }
           dialog.dispose();
           String sampleName = panel.getSelectedSampleId();
           // When no sample ID is entered, the name comes from the first chosen file's name passed
           // through stripExtension.
           if (sampleName == null || "".equals(sampleName)) {
             sampleName =  FileDialogs.stripExtension(new File(panel.getSampleNames()[0]).getName());
           }
           // If a folder with this name already exists under the samples path, creation stops with
           // an error, so this path does not overwrite an existing sample.
           if (new File(getPublicSamplesPath() + File.separator + sampleName).exists()) {
             ApplicationUi.getInstance().showError("Sample " + sampleName + " already exists.");
             return;
           }
           // The probe type is passed as null when probe mapping is off, and createSample then
           // leaves "Probe Type" out of the file map.
           createSample(panel.getOrganism(), panel.getBuild(), panel.getType(), panel.getPlatform(), 
               		      panel.isProbeMappingUsed() ? panel.getProbeType() : null,
              			    panel.getSampleNames(), sampleName, panel.getSampleDescription(), panel.getPooledReference());
         }
       }, new AbstractAction("Cancel") {
         public void actionPerformed(ActionEvent ae) {
           dialog.dispose();
         }
      }}, true, 5);
    dialog.getContentPane().add(panel);
    dialog.getContentPane().add(buttonPane, BorderLayout.SOUTH);
    dialog.setSize(DialogUtils.getClampedDialogSize(0.4, 0.3));
    // pack runs after setSize and resizes the dialog to its preferred size.
    dialog.pack();
    dialog.setLocation(DialogUtils.getCenteredOverLocation(
                          ApplicationUi.getInstance().getFrame(), dialog));
    dialog.setVisible(true);
  }
  
  /**
   * Rebuilds the factor panel of the data set pane.
   */
  public void rebuildFactors() {
    dataSetPane.rebuildFactorPanel();
  }
  
  /**
   * Opens a Sample name dialog.
   */
  @Override
  public void onCancel() {
    publicSamplesMode = false;
    OpenSampleDialog osd = new OpenSampleDialog(ApplicationUi.getInstance().getFrame());
    String name = osd.showAndGetName();
    if (osd.isConfirmed() || name == null || "".equals(name)) {
      return;
    }
    // The name is resolved as a folder under the samples path, and a folder that exists locally is
    // opened before any download is tried.
    File sampleFile = new File(getPublicSamplesPath() + File.separator + name);
    if (sampleFile.exists()) {
      openProject(sampleFile);
    } else if (LicenseManager2.isDbEnabled()) {
      // Names that contain whitespace or a colon, or that lack an underscore, are rejected before
      // login; for example "abc_12" passes, while "abc 12" and "abc12" throw.
      if (name.matches(".*[\\s:]+.*") || name.indexOf('_') < 0) {
        throw new AppException("Invalid Nexus DB sample ID: " + name);
      }
      downloadAndOpenSample(sampleFile, name);
    } else {
      ApplicationUi.getInstance().showError("\"" + name + "\" does not exist.");
    }
  }

  private void openProject(File file) {
    // Only a folder that Project recognizes as a project directory is opened; any other folder
    // produces a message instead.
    if (Project.isProjectDirectory(file)) {
      openProject(file, null, null);
    } else {
      ApplicationUi.getInstance().showMessage("Not a Nexus project directory", "Unable to Open Project");
    }
  }

  /**
   * Downloads and opens a sample.
   *
   * @param file target directory for sample data
   * @param sampleId sample ID (name)
   */
  private void downloadAndOpenSample(final File file, final String sampleId) {
    // Login runs on the calling thread before the background task starts, and a null user returns
    // without any message.
    User user = LoginManager.loginFromMainFrame();
    if (user == null) {
      return;
    }
    new BackgroundTask<Boolean, Object>(true) {
      @Override
      protected Boolean doWork(ProgressHandler phandle) {
        DomainSession session = DomainSession.forUser(user);
        DBProjectAndInfo runInfo;
        try {
          // Lookup failures are wrapped in AppException before the project is created, so a failed
          // lookup creates no folder.
          runInfo = fetchSampleInfo(session, sampleId);
        } catch (RemoteException e) {
          throw new AppException(e);
        } catch (UserInputException e) {
          throw new AppException(e);
        } catch (IOException e) {
          throw new AppException(e);
        }
        boolean success = false;
        // `initialized` records whether the project folder was created. The finally block hands
        // that folder to DirectoryCleaner only when it was created and the download did not
        // succeed.
        boolean initialized = false;
        try {
          OrganismBuild build = runInfo.project.organism;
          // The project is named after the sample ID and uses the species and build of the fetched
          // project's organism.
          ProjectManager.getInstance().createProject(
              new File(getPublicSamplesPath() + File.separator + sampleId), build.species(), build.build());
          initialized = true;
          success = downloadSampleData(session, sampleId, runInfo, phandle);
          return Boolean.valueOf(success);
        } catch (RemoteException e) {
          e.printStackTrace();
          throw new AppException("Download failed. Server connection error");
        } catch (ServiceException e) {
          e.printStackTrace();
          throw new AppException("Download Failed. " + ServiceException.simpleCauseString());
        } catch (UserInputException e) {
          throw new AppException(e);
        } finally {
          if (initialized && ! success) {
            new DirectoryCleaner(ProjectManager.getInstance().getProject().getFile()).delete();
          }
        }
      }

      @Override
      protected void onFinished(boolean cancelled) {
        // A true result opens the new folder later on the event thread, and false shows the same
        // not-found message that fetchSampleInfo uses.
        if (getResult().booleanValue()) {
          SwingUtilities.invokeLater(new Runnable() {
            public void run() {
              openProject(file);
            }
          });
        } else {
          ApplicationUi.getInstance().showError(notFoundMessage(sampleId));
        }
      }
    }.start(false);
  }

  private DBProjectAndInfo fetchSampleInfo(DomainSession session, String sampleId)
      throws RemoteException, UserInputException, IOException {
    String query = "sampleid:" + sampleId;
    // The query first runs with the final argument false, and runs once more with true only if the
    // first attempt returns no samples.
    SampleAndProjectListResponse response = session.queryCn((OrganismBuild) null, query, null, false);
    List<?> list = response.samples();
    if (list == null || list.isEmpty()) {
      response = session.queryCn((OrganismBuild) null, query, null, true);
      list = response.samples();
    }
    if (list == null || list.isEmpty()) {
      throw new AppException(notFoundMessage(sampleId));
    }
    // More than one match is treated as an error, not offered as a choice.
    if (list.size() > 1) {
      throw new RuntimeException("Mutiple samples with id " + sampleId);
    }
    // The samples list only checks that exactly one sample matched; the first entry of the
    // projects list is what gets returned.
    return response.projects().get(0);
  }

  private Boolean downloadSampleData(DomainSession session, String sampleId, DBProjectAndInfo runInfo, ProgressHandler phandle)
      throws RemoteException, ServiceException, UserInputException {

    String owner = runInfo.info.owner;
    ProjectImporter importer = new ProjectImporter(session, true);
    // Sample data for the owner recorded in the run info is unpacked into the current project,
    // which is the one createProject made just before.
    importer.downloadAndUnpack(ProjectManager.getInstance().getProject(),
        Collections.singletonList(sampleId), Collections.singletonList(owner), phandle, null);

    // now get the probe data
    DownloadableItem item = session.getSampleProbeDownload(sampleId);
    // Probe data is optional, so a missing item or URL skips the unzip and the method still
    // returns true.
    if (item != null && item.url() != null) {
      List<?> files = session.downloadItems(Collections.singletonList(item), phandle);
      File zipFile = (File) files.get(0);
      if (zipFile != null && zipFile.exists()) {
        // The probe data is unzipped into a folder named after the sample ID inside the project's
        // samples directory.
        File file1 = new File(ProjectManager.getInstance().getProject().getSamplesDirectory()
            + File.separator + sampleId);
        try {
          phandle.setMessage("Unzipping probe data...");
          phandle.setProgress(0.);
          ZipUtil.unzip(zipFile, file1, phandle);
        } catch (IOException e) {
          throw new AppException(e, "Failed to upzip probe data.");
        }
      }
    }
    // Every path that does not throw returns true, so failures reach doWork only as exceptions.
    return true;
  }

  private String notFoundMessage(String sampleId) {
    return "\"" + sampleId + "\" does not exist or you may not have permission to view it.";
  }

  /** Opens a project in public sample mode, in which a sample is then picked from it. */
  public void showPublicSamples() {
    // The flag must be set before super.openExistingProject so that onProjectLoaded takes the pick-a-sample
    // path.
    publicSamplesMode = true;
    super.openExistingProject();
  }

  @Override
  protected void onProjectLoaded(Project project) {
    Sample showSample;
    if (publicSamplesMode) {
      // The project is made read-only before the user picks a sample from it.
      project.setWritable(false);
      SampleSelectDialog dialog = new SampleSelectDialog(ApplicationUi.getInstance().getFrame(), project);
      Sample selected = dialog.showDialog();
      // Cancelling the picker runs beforeOpen and returns without rebuilding the tabs.
      if (selected == null) {
        beforeOpen();
        return;
      }
      showSample = selected;
    } else {
      // Outside public mode only the project's first sample is shown.
      showSample = project.getSamples().get(0);
    }
    // The existing tabs are cleared, so the Data Set tab added below starts the new tab set.
    removeAll();
    ApplicationUi.getInstance().getFrame().setTitle(ProductInfo.getProductNameStatic() + " - " + showSample.getLabel());
    // The recent-projects list is replaced by this sample's label alone.
    UpdateSettings.setRecentProjects(Arrays.asList(new String[] {showSample.getLabel()}));
    addDataSetTab(showSample);
    owner.setContent((JComponent) instance);
  }

  /**
   * Adds the data set pane to the tabs.
   *
   * @param sample the sample to show
   */
  private void addDataSetTab(Sample sample) {
    String type = sample.getProcessingType();
    CustomDataType sampleType = CustomDataTypes.findCustomDataType(type);
    boolean showMatched = false;
    // showMatched is true for Illumina, or for a custom type that is multiple or has a non-empty
    // sample column value. The panel receives the negated value.
    if (type.equals("Illumina")
        || (sampleType != null && (sampleType.isMultiple() || sampleType.getSampleColumnValue().length() > 0))) {
      showMatched = true;
    }
    dataSetPane = new SampleSetPanel(ProjectManager.getInstance().getProject(), sample, ! showMatched);
    addTab("Data Set", dataSetPane);    
  }

  public void restoreTabs(JTabbedPane tabPane) {
    // i only counts passes, one per source tab; for example, 3 tabs give 3 passes. j stays 0
    // because adding a component here removes it from tabPane, which moves the next tab to index
    // 0.
    int i = tabPane.getTabCount() - 1;
    int j = 0;
    while (i != -1) {
      String title = tabPane.getTitleAt(j);
      int k = indexOfTab(title);
      // An existing tab with the same title is removed first, so the restored tab replaces it and
      // the title is not duplicated.
      if (k != -1) {
        removeTabAt(k);
      }
      addTab(title, tabPane.getComponentAt(j));
      i--;
    }
    // The second tab is selected, so at least two tabs must be present at this point.
    setSelectedIndex(1);
  }

  public boolean hasTab(String name) {
    return indexOfTab(name) >= 0;
  }

  public void showChromosomeTab(GenomicRange range) {
    selectChromosomeTab();
  }

  /** Selects the "Chromosome" tab. */
  private void selectChromosomeTab() {
    setSelectedIndex(indexOfTab("Chromosome"));
  }

  public void removeExtraTabs() {
    int i = getTabCount();
    int j = 1;
    // Index 1 is removed repeatedly until a single tab remains; for example, 4 tabs lead to 3
    // removals, which keeps tab 0.
    while (i != 1) {
      removeTabAt(j);
      i--;
    }
  }

  public void selectTab(String name) {
    int idx = indexOfTab(name);
    if (idx != -1) {
      setSelectedIndex(idx);
    }
  }
  
  @Override
  protected void beforeOpen() {
    // Only one tab is refreshed: the Chromosome tab is reloaded if it exists, and otherwise the
    // Report tab, if present, is notified that its data changed.
    int idx = indexOfTab("Chromosome");
    if (idx != -1) {
      ((SampleDrillDownPanel) getComponentAt(idx)).reload();
    } else {
      idx = indexOfTab("Report");
      if (idx != -1) {
        ((SampleEventTablesPanel) getComponentAt(idx)).onDataChanged();
      }
    }
    if (dataSetPane != null) {
      dataSetPane.flush();
    }
    dataSetPane = null;
    // The current browse folder is saved so that onApply can start from it next time.
    SoloPreferences.setLastBrowseDir(FileDialogs.getCurrentDir().toString());
  }

  private void createSample(final String organism, final String build, 
                            final String processingType, final String platform, 
                            final String probeType, final String[] fileNames, 
                            final String sampleName, final String value, final String reference) { 
    // Organism, build and type are saved before the task starts, while the probe type is saved
    // inside the task and only when it is present.
    SoloPreferences.setOrganism(organism);
    SoloPreferences.setBuild(build);
    SoloPreferences.setProcessingType(processingType);

    new BackgroundTask<Object, Object>(false) {
      protected Object doWork(ProgressHandler hand) {
        try {
          ProjectManager.getInstance().createProject(new File(getPublicSamplesPath(), sampleName), organism, build);
          
          // Create a new project info object from the create project dialog.
          Map<String, String> map = new HashMap<String, String>();
          if (probeType != null) {
            map.put("Probe Type", probeType);
            SoloPreferences.setProbeType(probeType);
          }
          // A single file goes under "File". With two or more files, the first two become "File"
          // and "Cnt Channel", and any later files are not added to the map.
          if (fileNames.length == 1) {
            map.put("File", fileNames[0]);
          } else  { // pair
            map.put("File", fileNames[0]);
            map.put("Cnt Channel", fileNames[1]);
          }
          if ("Illumina".equals(processingType)) {
            // For Illumina, the description value becomes a key whose value is the sample name.
            map.put(value, sampleName);
          }
          FileSpec info =
            new FileSpec(sampleName, OptionsManager.getInstance().getSessionOptions().asMap(),
                                  processingType, new HashMap<String, String>(), map, new HashMap<String, String>());
          // Platform and pooled reference are added to info.fileMap only when they are non-null.
          if (platform != null) {
            info.fileMap.put("Platform", platform);
          }
          if (reference != null) {
            info.fileMap.put(PooledReferencePanel.POOLED_REFERENCE_NAME, reference);
          }
          final Project project = ProjectManager.getInstance().getProject();
          // The sample is imported into the new project before the type-specific loading, which
          // looks it up again by info.name.
          project.importSample(info);
  
          if (processingType.equals("Illumina")) {
            importIlluminaSample(project, info, hand);
          } else {
            CustomDataType sampleType = CustomDataTypes.findCustomDataType(processingType);
            // This uses the same custom-type test as addDataSetTab, and any other type gets no
            // further loading here.
            if (sampleType != null && (sampleType.isMultiple() || sampleType.getSampleColumnValue().length() > 0)) {
              importGenericSample(project, info, sampleType.getRecord(), hand);
            }
          }
        } catch (UserInputException ex) {
          // A UserInputException only shows an error, so the task still returns normally and the
          // partly built project is opened anyway.
          ApplicationUi.getInstance().showError(ex.getMessage());
        } catch (IOException ex) {
          throw new AppException(ex);
        }
        return null;
      }
      
      // Both finishing and failing end in openCurrentProject.
      protected void onFinished(boolean cancelled) {
        openCurrentProject();
      }
      protected void onFailure() {
        openCurrentProject();
      }
    }.start(false);
  }
  
  /**
   * Load the Illumina Sample.
   *
   * @param project the project
   * @param info the info
   */
  private void importIlluminaSample(Project project, FileSpec info, ProgressHandler handler) throws IOException {
    List<Sample> samples = new ArrayList<Sample>();
    samples.add(project.getSampleByName(info.name));
    IlluminaSampleLoader loader = new IlluminaSampleLoader();
    // The selection is applied on the event thread, and only when loading was not cancelled.
    boolean cancelled = loader.load(samples, false, handler);
    if (!cancelled) {
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          for (Sample sample : samples) {
            project.applySelection(Collections.singletonList(sample.getLabel()));
          }
        }
      });
    }
  }
  
  /**
   * Load the Generic Sample.
   *
   * @param project the project
   * @param info the info
   */
  private void importGenericSample(Project project, FileSpec info, Map<String, String> fileTypes, ProgressHandler handler) throws IOException {
    List<Sample> samples = new ArrayList<Sample>();
    samples.add(project.getSampleByName(info.name));
    // The custom type's record serves as the file-type map that FileSplitter uses to split this
    // one sample.
    FileSplitter splitter = new FileSplitter(info.name, fileTypes);
    splitter.splitByFile(samples, handler);
  }

  public static String getPublicSamplesPath() {
    return OptionsManager.getInstance().getPathOptions().getFolder() + File.separator + MY_SAMPLES_DIR;
  }

  @Override
  public void onReset() {
    // Reset always reopens in public-samples mode.
    showPublicSamples();
  }

}
