/*
 * Represents one project folder on disk, the samples kept in its Samples subfolder, and a single
 * static current project. The first constructor opens an existing folder: it takes a directory
 * lock, then reads settings, organism.txt, factors.xml, properties.txt and every sample subfolder.
 * The second constructor creates a new folder and writes its organism file. Sample edits go
 * through a copy-on-write list and mostly end in notifyChanged, which hands registered
 * ChangeListeners a message string. Copying samples is two-step: copySamples copies folders and
 * stages Sample objects, and commitPendingSamples adds them; close saves everything back and
 * releases the lock.
 */
package nexus.data;

import app.framework.ProductInfo;
import app.framework.SilentException;
import app.framework.license.LicenseManager2;
import app.io.DirectoryLock;
import app.bratetix.FileSpec;
import app.bratetix.data.Comparison;
import app.bratetix.ui.TermPopupMenu;
import app.nexus.ProviderRegistry;
import app.nexus.io.CopyStateNamer;
import app.nexus.ui.ProjectSettings;
import app.nexus.ui.UiState;
import app.ui.ApplicationUi;
import app.ui.FileDialogs;
import app.ui.InputField;
import app.ui.NullTaskMonitor;
import app.ui.ProgressHandler;
import app.ui.StateRegistry;
import app.ui.SubProgress;
import app.util.AppException;
import app.util.HtmlUtil;
import app.util.TextUtil;
import app.util.Transformer;
import genome.valregs.GenomicRange;
import nexus.externaldata.ExternalDataSource;
import nexus.externaldata.ExternalDataSources;
import nexus.ui.options.OptionsManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JOptionPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class Project {
    /**
     * The one static current project; setCurrent closes the previous one before replacing it, and
     * close sets this back to null.
     */
    private static Project currentProject;
    /**
     * Subfolder holding one folder per sample; together with organism.txt its presence is what
     * isProjectDirectory tests for.
     */
    public final static String SAMPLES_DIR = "Samples";

    /**
     * Created lazily by getUiState; save writes it back only if it was ever created.
     */
    private UiState uiState;
    /**
     * Properties file holding the species and build of the project; written by saveOrganism and
     * read by loadOrganism.
     */
    private final static String ORGANISM_FILE =
            "organism.txt";
    /**
     * Key of the older one-value organism format, read only by setOrganismFromLegacy when the
     * species key is absent.
     */
    private final static String ORGANISM_KEY = "organism";
    public final static String SPECIES_KEY = "species";
    public final static String BUILD_KEY = "build";

    /**
     * The names of the samples last chosen with applySelection.
     */
    private List<String> selectedSampleNames = new ArrayList<String>();

    /**
     * Makes the named samples the selected ones and tells the listeners, with their count.
     */
    public void applySelection(List<String> sampleNames) {
        // The list is copied, so later changes to the caller's list do not alter the selection;
        // three names give the message "Selection applied:3".
        selectedSampleNames = new ArrayList<String>(sampleNames);
        notifyChanged("Selection applied:" + sampleNames.size());
    }

    public List<String> getSelectedSampleNames() {
        // Read-only view over the current list; since applySelection replaces the field, a view
        // taken earlier keeps showing the older selection.
        return Collections.unmodifiableList(selectedSampleNames);
    }

    public List<String> getSampleNames() {
        // Labels in the order the samples sit in the list.
        List list = new ArrayList();
        for (Sample sample : samples) {
            list.add(sample.getLabel());
        }
        return list;
    }

    /**
     * Shared by the constructor's failure path and by close, both of which call it only when
     * tryRelease returns false.
     */
    private void showLockReleaseFailure() {
        JOptionPane.showMessageDialog(
                ApplicationUi.getInstance().getFrame(),
                "Failed to release lock for project " +
                getDirectory().getName() +
                ". Project will be locked until program is restarted.");
    }

    public Project(final String path, ProgressHandler monitor) {
        // The system property nolock set to "true" turns a lock held by others into a warning
        // instead of the offer to open read-only.
        boolean ignoreLock = "true".equals(System.getProperty("nolock"));
        // A lock is taken only when writing is licensed and the product code is not "NS";
        // otherwise lockFile stays null and no lock is ever released.
        if (LicenseManager2.isWriterEnabled() && !ProductInfo.isProductCode("NS")) {
            lockFile = new DirectoryLock(path, 5);
            if (!lockFile.tryAcquire()) {
                String warning =
                        "\nPlease be advised that, if the same sample is edited by different users\n" +
                        "(including changes to factors) there might be inconsistencies introduced.\n" +
                        "Please use caution.";
                // When the platform cannot lock at all, the user is warned and the project opens
                // with no lock held.
                if (!lockFile.isSupported()) {
                    String message =
                            "This platform (likely OS X) doesn't support shared file locking.";
                    JOptionPane.showMessageDialog(
                            ApplicationUi.getInstance().getFrame(), 
                            message + warning, "Warning!", JOptionPane.WARNING_MESSAGE);
                    lockFile = null;
                } else if (ignoreLock) {
                    // With nolock set, the current holders from getInfo are shown and this user is
                    // then registered in the lock; if registering fails, construction stops with
                    // an AppException.
                    String message =
                            "Warning, this project is already in use by the following user(s):\n" +
                            lockFile.getInfo();
                    JOptionPane.showMessageDialog(
                            ApplicationUi.getInstance().getFrame(), 
                            message + warning, "Warning!", JOptionPane.WARNING_MESSAGE);
                    if (!lockFile.tryRegister()) {
                        throw new AppException("Opening of the project lock file failed. Project cannot be opened");
                    }
                } else {
                    // Otherwise the user chooses between read-only and giving up; both paths drop
                    // the lock, and answering No throws SilentException so the project is not
                    // opened.
                    String message =
                            "Project cannot be opened for update because it is opened by\n" +
                            lockFile.getInfo();
                    int action =
                            JOptionPane.showConfirmDialog(
                                    ApplicationUi.getInstance().getFrame(), 
                                    message + " Do you want to open in read-only mode?",
                                    "Warning",
                                    JOptionPane.YES_NO_OPTION);
                    lockFile = null; // read-only mode, no lock held
                    if (action != JOptionPane.YES_OPTION) {
                        throw new SilentException();
                    }
                }
            }
        } else
            lockFile = null;

        // Set only after every load step succeeded, so the finally block releases the lock only
        // when one of them threw.
        boolean loaded = false;
        try {
            // Writing is allowed when this instance holds the lock, when nolock is set, or for
            // product "NS". A read-only open, with no lock, no nolock and another product, gets
            // false here.
            LicenseManager2.setWriterOverride(lockFile != null // holds lock
                || ignoreLock // locking disabled by option
                || ProductInfo.isProductCode("NS")
                        );

            // The path must be set first, since getDirectory and every file lookup below read it.
            this.path = path;
            monitor.setProgress(0.0);
            monitor.setMessage("Initializing Organism");
            // Order matters: organism is loaded before samples because each Sample is built with
            // it. Factors are loaded before samples because addSample feeds sample attributes into
            // the factor table.
            settings = new ProjectSettings(this, stateRegistry);
            settings.loadState();
            loadOrganism();
            loadFactors();
            loadProperties();
            loadSamples(monitor);
            // Restores the default term that saveProject stores under the "default" key of the
            // general settings.
            TermPopupMenu.setSelectedKey(settings.getGeneralProperties().getProperty("default"));
            initExternalSources();
            ExperimentFactor.clearColorCache();
            loaded = true;
        } finally {
            // On success the lock stays held until close releases it.
            if (!loaded && lockFile != null)
                if (!lockFile.tryRelease()) {
                    showLockReleaseFailure();
                }
        }
    }

    /**
     * Creates a new project: the folder is made, the organism comes from the given species and
     * build, and the lock is taken without checking the result of tryAcquire.
     */
    public Project(String path, final String species, final String build) {
        this.path = path;
        settings = new ProjectSettings(this, stateRegistry);
        settings.loadState();
        organism = createOrganism(species, build);
        // GenomicRange keeps the organism statically, so opening or creating a project switches it
        // for all range code.
        GenomicRange.setOrganism(organism);
        // mkdirs also creates any missing parent folders.
        getDirectory().mkdirs();
        if (LicenseManager2.isWriterEnabled() && !ProductInfo.isProductCode("NS")) {
            lockFile = new DirectoryLock(path, 5);
            lockFile.tryAcquire();
            LicenseManager2.setWriterOverride(true);
        } else {
            lockFile = null;
            LicenseManager2.setWriterOverride(ProductInfo.isProductCode("NS"));
        }  
            // The Samples folder and organism.txt are written so that isProjectDirectory accepts
            // the new folder; the project starts with an empty sample list.
            getSamplesDirectory().mkdir();
            saveOrganism();
            samples = new CopyOnWriteArrayList<Sample>();
            // On a fresh folder there is normally no properties.txt, so this leaves an empty
            // Properties object rather than null.
            loadProperties();
            initExternalSources();
            ExperimentFactor.clearColorCache();
    }

    public void addChangeListener(ChangeListener listener) {
        // The listeners sit in a plain ArrayList, so a listener must not add or remove listeners
        // from inside stateChanged; the for-each in notifyChanged would then throw
        // ConcurrentModificationException.
        changeListeners.add(listener);
    }

    public void removeChangeListener(ChangeListener listener) {
        changeListeners.remove(listener);
    }

    /**
     * Each listener gets its own ChangeEvent whose source is the message string, for example
     * "Sample removed:S1" or "Factor renamed:Age:Years".
     */
    public void notifyChanged(String message) {
        for (ChangeListener listener : changeListeners
                ) {
            listener.stateChanged(new ChangeEvent(message));
        }
    }

    /**
     * The options manager singleton is passed along with the species and build.
     */
    private BuildSource createOrganism(String species, String build) {
        return BuildSource.getOrCreate(species, build, 
                OptionsManager.getInstance());
    }


    /**
     * Rebuilds the list from disk without progress reporting; this also drops any samples staged
     * by copySamples but not yet committed.
     */
    public void reloadSamples() {
        loadSamples();
    }

    /**
     * Every loaded sample gets the owner and the database id looked up by its label; a label
     * missing from fileIds gets null from Map.get. Each descriptor is then written with the reason
     * "Downloading".
     */
    public void markDownloading(String owner, Map<String, String> fileIds) {
        for (Sample sample : samples) {
            sample.putAttribute("Owner", owner);
            sample.putAttribute("Database Sample Id",
                    fileIds.get(sample.getLabel()));
            sample.writeDescriptor("Downloading");
        }
    }

    private void initExternalSources() {
        externalData = new ExternalDataSources(getDirectory());
    }

    public String getSampleAlias() {
        // Stored in properties.txt under "sample_alias"; the change reaches disk only when
        // saveProject runs.
        return properties.getProperty("sample_alias");
    }

    public void setSampleAlias(String alias) {
        properties.put("sample_alias", alias);
    }

    /**
     * Copy-on-write, so loops over the samples see a snapshot and are not disturbed by samples
     * being added or removed meanwhile.
     */
    private List<Sample> samples;
    /**
     * Loaded on first use by getDescriptors; saveProject writes them back only when they were
     * loaded.
     */
    private ArrayList<Comparison> descriptors;
    private String path;
    private BuildSource organism;
    private ExternalDataSources externalData;
    private ProjectSettings settings;
    /**
     * Loaded by loadProperties, which always assigns a new object first, so it is not null once
     * either constructor has finished.
     */
    private Properties properties;
    private FactorTable factors = new FactorTable();
    private final static String FACTORS_FILE = "factors.xml";
    /**
     * Starts true only for the product codes "NX", "NA" and "NR", and can be changed by
     * setWritable; it decides whether saveProject writes the settings.
     */
    private boolean writable = ProductInfo.isProductCode("NX") || 
            ProductInfo.isProductCode("NA")|| ProductInfo.isProductCode("NR");
    private final static String PROPERTIES_FILE = "properties.txt";
    public final static String DESCRIPTION_KEY = "description";
    public final static String KEYWORDS_KEY = "keywords";
    public final static String PLATFORMS_KEY = "platforms";
    public final static String PROJECT_ID_KEY = "Project_Id";
    /**
     * Samples staged by copySamples and waiting for commitPendingSamples; null when nothing is
     * staged.
     */
    private ArrayList<Sample> pendingSamples;
    /**
     * Names read from the provider's settings registry when the Project is created;
     * isUnsupportedDataType checks against this list.
     */
    private List<String> supportedDataTypes = Arrays.asList(
            ProviderRegistry.getProvider().getSettingsRegistry().getNames());
    /**
     * Names read from the provider's settings registry when the Project is created;
     * isUnsupportedProcessingType checks against this list.
     */
    private List<String> supportedProcessingTypes = Arrays.asList(
            ProviderRegistry.getProvider().getSettingsRegistry().getNames());
    /**
     * Field initializers run before the constructor bodies, so this registry is already set when a
     * constructor passes it to ProjectSettings.
     */
    private StateRegistry stateRegistry =
            ProviderRegistry.getProvider().getStateRegistry();

    public Class getFactorType(String factorName) {
        return factors.getFactorType(factorName);
    }

    public ExperimentFactor getFactor(String factorName) {
        return factors.getFactor(factorName);
    }

    private void loadSamples() {
        loadSamples(new NullTaskMonitor());
    }

    private void loadSamples(ProgressHandler monitor) {
        try {
            // The entry count includes plain files, and serves both as the license limit check and
            // as the progress denominator.
            int count = getSamplesDirectory().list().length;
            LicenseManager2.checkSamplesPerProject(count);
            monitor.setMessage("Loading Samples...");
            ArrayList<String> nonSamples = new ArrayList<String>();
            // A fresh list replaces the old one, so reloading never duplicates samples.
            samples = new CopyOnWriteArrayList<Sample>();
            // Copies not yet committed are read from their folders with the rest.
            pendingSamples = null;
            // A single namer is shared by all samples read in this pass.
            CopyStateNamer copyStateNamer = new CopyStateNamer(this);
            double loaded = 0.0;
            for (String file : getSamplesDirectory().list()) {
                File sampleDirectory = new File(getSamplesDirectory(), file);
                if (!sampleDirectory.isDirectory()) {
                    // A .DS_Store entry, matched case-insensitively, is skipped without a warning;
                    // any other plain file is reported.
                    if (!".DS_Store".equalsIgnoreCase(file)) {
                        nonSamples.add(file);
                    }
                } else {
                    // A subfolder counts as a sample only if it holds a descriptor; other
                    // subfolders are reported with a note.
                    if (Sample.hasDescriptor(sampleDirectory)) {
                        // The result of addSample is ignored here; a sample it skips by returning
                        // false simply stays out of the list, while a type check failure throws
                        // and stops the load.
                        addSample(new Sample(getSamplesDirectory(), file, organism, copyStateNamer));
                    } else {
                        nonSamples.add(file + " - not a sample directory");
                    }
                }
                // With four entries, progress goes 0.25, 0.5, 0.75 and 1.0, whether or not each
                // entry was a sample.
                monitor.setProgress((++loaded) / count);
            }
            // All stray entries are collected first, so the user sees one warning listing them
            // all.
            if (!nonSamples.isEmpty()) {
                String fileList = 
                        HtmlUtil.toHtmlList(nonSamples.toArray(new String[0]));
                String message =
                        "The following files in " + getSamplesDirectory() +
                        fileList +
                        "are not part of the Nexus project <br>" +
                        "It is strongly recommended not to keep any user files inside Nexus project folders.";
                ApplicationUi.getInstance().showWarning(message,
                        "Inconstitent Project Data", true
                        );
            }
        } catch (IOException ioe) {
            throw new AppException(ioe, "Unable to load samples.");
        }
    }

    /**
     * Returns true when at least one attribute value was new to the factor table, and false when
     * the sample was skipped. Failing type checks throw AppException, and the sample is then not
     * added.
     */
    private boolean addSample(Sample sample) {
        String processingType = sample.getProcessingType();
        String dataType = sample.getDataType();
        String message = "Project cannot be opened because it contains sample of unsupported data type.\n" +
                        "Sample name: " + sample.getLabel() + "\n" +
                        "Processing type: ";
        // Under shared access (product code "NA" or "NR") both type checks apply and either one
        // can reject the sample.
        if (isSharedAccess()) {
            if (isUnsupportedDataType(processingType)) {
                throw new AppException(message + processingType);
            }
            if (isUnsupportedProcessingType(dataType)) {
                throw new AppException(message + dataType);
            }
        }
        else {
            // Without shared access, the type check runs only for the licenses that
            // requiresTypeCheck names. Samples with "NoProcessingType" are skipped rather than
            // rejected when sequence variation is off.
            if (requiresTypeCheck() && isUnsupportedDataType(processingType)) {
                throw new AppException(message + processingType);
            }
            if (isNoProcessingBlocked(processingType)) {
                return false;
            }
        }
        // The sample is linked to the factor table's listener before its attribute values are
        // recorded in the table.
        sample.setFactorListener(factors.getListener());
        boolean newColor = false;
        // The QC metrics the sample keeps among its values (Sample.writeDescriptor) are no factors.
        Set<String> metrics = new SampleQcMetrics(sample, sample.getAttributes()).toMap().keySet();
        for (String factor : sample.getAttributes().keySet()) {
            if (!metrics.contains(factor))
                newColor |= factors.setFactorValue(factor,
                                  sample.getAttributes().get(factor));
        }
        // The sample is added only after all checks have passed, and listeners are then told its
        // label.
        samples.add(sample);
        notifyChanged("Sample added:" + sample.getLabel());
        return newColor;
    }

    private boolean isUnsupportedDataType(String dataType) {
        // "NoProcessingType" always passes; any other value must be among the supported names.
        return !"NoProcessingType".equals(dataType) &&
                !supportedDataTypes.contains(dataType);
    }

    private boolean isUnsupportedProcessingType(String processingType) {
        // The empty string always passes; any other value must be among the supported names.
        return !"".equals(processingType) &&
                !supportedProcessingTypes.contains(processingType);
    }

    private boolean isSharedAccess() {
        // True only for the product codes "NA" and "NR".
        boolean react50 = ProductInfo.getProductCodeStatic().equals("NA");
        boolean react60 = ProductInfo.getProductCodeStatic().equals("NR");
        return react50 || react60;
    }

    private boolean requiresTypeCheck() {
        // True when the license is limited by either of these two flags.
        return LicenseManager2.isAffymetrixOnly() ||
                LicenseManager2.isNgsOnly();
    }
    
    /**
     * Checks if samples without a processing type are blocked because
     * sequence variation is not enabled.
     *
     * @param processingType processing type of imported Sample.
     * @return true if the sample must be skipped, false otherwise.
     */
    private boolean isNoProcessingBlocked(String processingType) {
        return !LicenseManager2.isSeqVarEnabled() && 
                "NoProcessingType".equals(processingType);
    }

    public void removeFactor(String factorName) {
        // The factor is removed from the table, factors.xml is rewritten at once, and then
        // listeners are told.
        factors.removeFactor(factorName);
        saveFactors();
        notifyChanged("Factor removed:" + factorName);
    }

    public void renameFactor(String oldName, String newName) {
        factors.renameFactor(oldName, newName);
        saveFactors();
        notifyChanged("Factor renamed:" + oldName + ":" + newName);
    }

    /**
     * Returns sorted set of factor names
     * @return sorted set of factor names
     */
    public Set<String> getFactorNames() {
        // The names are copied into a TreeSet, so they come in natural String order, which is
        // case-sensitive: "Age", "Tissue", "age".
        return new TreeSet<String>(factors.getFactorNames());
    }

    /**
     * Sets new value for an existing factor.
     * @param factorName  factor name.
     * @param value value of factor or property.
     */
    public boolean setFactorValue(String factorName, String value) {
        // Only the in-memory table changes; nothing is saved and no listener is told, unlike
        // removeFactor and renameFactor.
        return factors.setFactorValue(factorName, value);
    }

    private Properties loadProperties(File file) throws IOException {
        Properties p = new Properties();
        // A missing file raises FileNotFoundException, which the callers wrap in AppException.
        InputStream in = new BufferedInputStream(new FileInputStream(file));
        p.load(in);
        in.close();
        return p;
    }

    private void saveProperties(Properties properties,
                                File file) throws IOException {
        OutputStream out =
                new BufferedOutputStream(new FileOutputStream(file));
        // Passing an empty comment still writes a comment line before the properties.
        properties.store(out, "");
        out.close();
    }

    private void loadOrganism() {
        try {
            // A missing or unreadable organism.txt ends construction with "Unable to load
            // project.".
            Properties p = loadProperties(getOrganismFile());
            String species = p.getProperty(SPECIES_KEY);
            String build = p.getProperty(BUILD_KEY);
            // A file without the species key is in the older one-value format.
            if (species == null) {
                setOrganismFromLegacy(p);
            } else {
                organism = createOrganism(species, build);
            }
            GenomicRange.setOrganism(organism);
        } catch (IOException ioe) {
            throw new AppException(ioe, "Unable to load project.");
        }
    }

    private void setOrganismFromLegacy(Properties p) {
        // The three known legacy names are matched case-insensitively: "human build 18" becomes
        // species Human with build NCBI Build 36.1. Any other name, including a missing key,
        // throws.
        String organismName = p.getProperty(ORGANISM_KEY);
            if ("Human Build 17".equalsIgnoreCase(organismName))
                organism = createOrganism("Human", "NCBI Build 35");
            else if ("Human Build 18".equalsIgnoreCase(organismName))
                organism = createOrganism("Human", "NCBI Build 36.1");
            else if ("Mouse".equalsIgnoreCase(organismName))
                organism = createOrganism("Mouse", "NCBI Build 37");
            else
                throw new AppException("Unrecognized Organism: " +
                                       organismName);
            
            // The file is rewritten in species/build form, so the next load takes the normal path.
            saveOrganism();
    }

    private void saveOrganism() {
        try {
            Properties p = new Properties();
            // Only species and build are written, replacing any legacy content of the file.
            p.put(SPECIES_KEY, organism.getOrganism());
            p.put(BUILD_KEY, organism.getAssembly());
            saveProperties(p, getOrganismFile());
        } catch (IOException ioe) {
            throw new AppException(ioe, "Unable to save project information");
        }
    }

    private File getOrganismFile() {
        return new File(getDirectory(), ORGANISM_FILE);
    }

    public static boolean isProjectDirectory(File file) {
        // Static, so folders can be tested before any Project is opened; both organism.txt and a
        // Samples directory must be present.
        return file.isDirectory() && new File(file, ORGANISM_FILE).exists() &&
                new File(file, SAMPLES_DIR).exists() &&
                new File(file, SAMPLES_DIR).isDirectory();
    }

    public String getBuildName() {
        return organism.getAssemblyName();
    }

    public File getDirectory() {
        // A new File is built on each call, so it always follows path, including after
        // renameProject.
        return new File(path);
    }

    public void renameProject(String newName) {
        File dir = getDirectory();
        // Renames within the same parent folder: projects/P1 renamed to "P2" becomes projects/P2.
        File newDir = new File(dir.getParentFile(), newName);
        if (!dir.renameTo(newDir)) {
            throw new AppException("Could not rename directory " +
                                   newDir.getPath());
        }
        // The path is updated only after the rename succeeded; on failure the project keeps its
        // old path.
        path = newDir.getPath();
    }

    public File getSamplesDirectory() {
        return new File(getDirectory(), Project.SAMPLES_DIR);
    }

    public boolean importSample(FileSpec spec) {
        try {
            // The limit is checked against the count after the import: a project with 10 samples
            // checks 11.
            final int samplesNumberFuture = samples.size() + 1;
            LicenseManager2.checkSamplesPerProject(samplesNumberFuture);
            // Returns the result of addSample, so false means the sample was skipped; its folder
            // is created by the Sample constructor either way.
            return addSample(new Sample(getSamplesDirectory(), spec,
                                this.organism));
        } catch (IOException ioe) {
            throw new AppException(ioe, "Could not load sample");
        }
    }

    public void removeSample(String sampleName) {
        removeSample(sampleName, true);
    }

    public void removeSample(String sampleName, boolean notify) {
        // Only the first entry whose label matches exactly, case included, is dropped from the
        // list.
        for (int inx = 0; inx < samples.size(); inx++) {
            if (samples.get(inx).getLabel().equals(sampleName)) {
                samples.remove(inx);
                break;
            }
        }
        // The folder with this name is deleted even when no list entry matched. A file that cannot
        // be deleted throws after the entry has already left the list.
        Project.deleteRecursively(new File(getSamplesDirectory(), sampleName));
        if (notify)
            notifyChanged("Sample removed:" + sampleName);
    }

    public void markSampleChanged(String sampleName) {
        updateSample(sampleName, true);
    }

    public void updateSample(String sampleName, boolean notify) {
        // The lookup ignores case, and an unknown name does nothing.
        Sample sample = findSample(sampleName);
        if (sample == null)
            return;
        // A sample with analysis keeps its folder and loses only its mutation files; one without
        // analysis is removed completely, folder included.
        if (sample.hasAnalysis()) {
            sample.deleteMutationFiles();
            if (notify)
                notifyChanged("Sample changed:" + sampleName);
        } else
            removeSample(sampleName, notify);
    }

    public void refreshSample(String sampleName) {
        refreshSample(sampleName, true);
    }

    public void refreshSample(String sampleName, boolean notify) {
        Sample sample = findSample(sampleName);
        if (sample == null)
            return;
        // A sample with a processing type keeps its mutation files and loses the others; one
        // without a processing type is removed completely.
        if (sample.hasProcessingType()) {
            sample.deleteNonMutationFiles();
            if (notify)
                notifyChanged("Sample changed:" + sampleName);
        } else
            removeSample(sampleName, notify);
    }

    public boolean isSampleDirty(String sampleName) {
        Sample sample = findSample(sampleName);
        // An unknown name counts as not dirty.
        if (sample == null)
            return false;
        return sample.isAnalysisDirty();
    }

    /**
     * Drops the sample from the list without deleting its folder and without notifying listeners;
     * deleteMutation removes its mutation files, else every other file is removed.
     */
    public void detachSample(String sampleName, boolean deleteMutation) {
        Sample sample = findSample(sampleName);
        if (sample == null)
            return;
        // Removal is by object, so it drops the exact sample found by the case-insensitive lookup.
        samples.remove(sample);
        if (deleteMutation)
            sample.deleteMutationFiles();
        else
            sample.deleteAllButMutationFiles();
    }

    public Sample findSample(String sampleName) {
        for (Sample sample : samples) {
            // The match ignores case; the first match in list order wins.
            if (sample.getLabel().equalsIgnoreCase(sampleName))
                return sample;
        }
        return null;
    }

    /**
     * Add or update mutation to the project
     * @param spec <tt>FileSpec</tt>
     * @throws IOException
     */
    private void applyMutation(FileSpec spec) throws IOException {
        // An existing sample is updated in place, without the type checks or the notification of
        // addSample; a new name goes through addSample.
        Sample sample = findSample(spec.name);
        if (sample != null) {
            sample.updateFrom(spec);
        } else
            addSample(new Sample(getSamplesDirectory(), spec, this.organism));
    }

    public boolean importMutation(FileSpec spec) {
        try {
            // The limit is checked against size plus one even when the spec updates a sample that
            // already exists.
            final int samplesNumberFuture = samples.size() + 1;
            LicenseManager2.checkSamplesPerProject(samplesNumberFuture);
            // Returns true whenever no exception was thrown, including when addSample skipped the
            // sample.
            applyMutation(spec);
            return true;
        } catch (IOException ioe) {
            throw new AppException(ioe, "Could not load mutation");
        }
    }

    /**
     * Delete file or directory recursively.
     * @param file File to delete.
     */
    private static void deleteRecursively(File file) {
        // A path that does not exist is ignored.
        if (!file.exists())
            return;
        File[] files = file.listFiles();
        if (files != null) {
            // Children are removed first, since File.delete fails on a directory that still has
            // entries; a file that cannot be deleted throws AppException.
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory())
                    Project.deleteRecursively(files[i]);
                else
                    if (!files[i].delete())
                        throw new AppException("The file \n" + files[i] +
                                               "\ncan not be deleted");
            }
        }
        file.delete();
    }

    public Sample getSampleByName(String name) {
        // Same case-insensitive first match as findSample.
        for (Sample sample : samples)
            if (sample.getLabel().equalsIgnoreCase(name))
                return sample;
        return null;
    }

    public int getSampleIndex(String name) {
        // Position in list order, matched ignoring case; -1 when no sample matches.
        for (int inx = 0, sz = samples.size(); inx < sz; inx++)
            if (samples.get(inx).getLabel().equalsIgnoreCase(name))
                return inx;
        return -1;
    }

    public int getSampleCount() {
        return samples.size();
    }

    public Sample getSample(int inx) {
        // An index outside 0 to getSampleCount()-1 throws IndexOutOfBoundsException.
        return samples.get(inx);
    }

    public String getSampleName(int inx) {
        return samples.get(inx).getLabel();
    }

    /**
     * Access sample strictly by directory name
     * @param dirName sample directory name (not label)
     * @return sample or null if not found
     */

    public Sample getSampleByDirectoryName(String dirName) {
        for (Sample sample : samples) {
            if (sample.getLabel().equalsIgnoreCase(dirName))
                return sample;
        }
        return null;
    }

    /**
     * Retrieve sample by name if it is typed
     * @param displayName sample display name
     * @return sample or null
     */

    public Sample getTypedSample(String displayName) {
        Sample sample = getSampleByName(displayName);
        // Samples whose processing type is "NoProcessingType" are treated as untyped and give
        // null.
        return sample == null ? null :
                sample.getProcessingType().equals("NoProcessingType") ? 
                null : sample;
    }
    
    /**
     * Retrieve sample by name if it is annotated (data type exists)
     * @param displayName sample display name
     * @return sample or null
     */

    public Sample getAnnotatedSample(String displayName) {
        Sample sample = getSampleByName(displayName);
        // An empty data type counts as not annotated and gives null.
        return sample == null ? null :
                sample.getDataType().equals("") ? null : sample;
    }
    
    /**
     * Creates copies of a given samples in a given project.
     * @param sampleNames name of samples to be the coppied.
     * @param progress InputField.
     */
    public void copySamples(List<String> sampleNames, InputField progress) {

        final List<String> newNames = new ArrayList<String>();
        // The bar starts at 1%; copying reports through one SubProgress and loading the copies
        // through a second.
        progress.setValue(0.01);

        final SubProgress subProgress = new SubProgress(progress, 0.01, 0.94);
        // With four samples each step adds 0.25. With an empty list this is Infinity, but then
        // neither loop runs and pendingSamples ends up empty.
        double total = 1.0 / sampleNames.size();
        double value = 0;

        // The filter accepts every file, so each sample folder is copied whole.
        Transformer<File, Boolean> fileFilter = new Transformer<File, Boolean>() {
            @Override
            public Boolean apply(File pathname) {
                return true;
            }
        };

        for (String oldSampleName : sampleNames) {
            // The folder count is read again on each pass, so the limit check grows as copies are
            // made.
            final int samplesNumberFuture = 
                    getSamplesDirectory().list().length + 1;
            LicenseManager2.checkSamplesPerProject(samplesNumberFuture);

            String newName = uniqueCopyName(oldSampleName);
            Sample oldSample = getSampleByName(oldSampleName);
            newNames.add(newName);
            File destination = new File(getSamplesDirectory(), newName);
            try {
                FileDialogs.copyDirectory(oldSample.getDirectory(),
                            destination, fileFilter);
            } catch (IOException ioe) {
                throw new AppException(ioe, "Copying samples failed");
            }
            // The copy is reported after the folder is in place.
            subProgress.setValue(value += total);
        }

        final SubProgress loadProgress = new SubProgress(progress, 0.95, 0.05);
        double loaded = 0.0;

        try {
            // The copies are staged rather than added; they join the list only through
            // commitPendingSamples.
            this.pendingSamples = new ArrayList<Sample>(newNames.size());
            for (String newName : newNames) {
                Sample sample = new Sample(getSamplesDirectory(), newName,
                                organism, new CopyStateNamer(this));
                // Owner and database id are cleared, so the copy is not tied to the source's owner
                // or database record; the descriptor is then written with the reason "Copy".
                sample.putAttribute("Owner", null);
                sample.putAttribute("Database Sample Id", 
                        null);
                sample.writeDescriptor("Copy");
                pendingSamples.add(sample);
                loadProgress.setValue(loaded += total);
            }
        } catch (IOException ioe) {
            throw new AppException(ioe, "Copying samples failed");
        }

    }
    
    /**
     * Adds the copied samples to the project.
     */
    public void commitPendingSamples() {
        // Each staged sample goes through addSample, so its factor values are recorded and
        // listeners are told one sample at a time.
        if (this.pendingSamples != null) {
            for (Sample newSample : this.pendingSamples) {
                this.addSample(newSample);
            }
        }
        // Reset after the loop, so a second call adds nothing.
        this.pendingSamples = null;
    }    
    
    private String uniqueCopyName(String oldName) {
        // "A" becomes "A copy"; if that label exists, "A copy 2", then "A copy 3". Existing labels
        // are compared ignoring case.
        String newName = oldName + " copy";
        int index = 2;
        while (getSampleByName(newName) != null)
            newName = oldName + " copy " + index++;
        return newName;
    }
    
    public boolean allSamplesVoid() {
        List<Sample> sampleList = getSamples();
        // An empty project gives false; otherwise the result is true only if every sample is void.
        if (sampleList.size() == 0)
            return false;
        for (Sample sample : sampleList) {
            if (!sample.isVoid())
                return false;
        }
        return true;
    }
    
    /**
     * Returns unmodifiable list of samples.
     * @return List of samples.
     */
    public List<Sample> getSamples() {
        // The view wraps the live list, so samples added or removed later show through it.
        return Collections.unmodifiableList(samples);
    }

    /**
     * Returns a name of the project.
     *
     * @return name of the project.
     */
    public String getName() {
        // The name is the last element of the path, so it changes after renameProject.
        return new File(path).getName();
    }

    /**
     * Returns a parent directory path.
     *
     * @return parent directory path.
     */
    public String getParentPath() {
        return new File(path).getParent();
    }

    /**
     * Returns project file
     *
     * @return project file
     */
    public File getFile() {
        return new File(path);
    }

    /**
     * Returns a list of descriptors of the current project.
     *
     * @return list of descriptors.
     */
    public List<Comparison> getDescriptors() {
        // Read from disk only once; later changes to the files are not read again, and saveProject
        // writes this list back.
        if (descriptors == null) {
            descriptors = Comparison.loadAll(getDirectory());
        }
        return descriptors;
    }

    /**
     * Closes current project and sets a new current one.
     * @param newCurrent
     * @param x
     */
    public static void setCurrent(Project newCurrent, InputField x) {
        // The old project is closed first (and saved, if writing is licensed) before the new one
        // is set.
        if (currentProject != null)
            currentProject.close(x);
        currentProject = newCurrent;
    }

    /**
     * Close a current project
     */
    public void close(InputField x) {
        // Saving happens only when writing is licensed at close time.
        if (LicenseManager2.isWriterEnabled()) {
            saveProject(x);
        }

        // Cleared even when this instance was not the current project. The lock is released only
        // after the save, so the files are written while the lock is still held.
        currentProject = null;
        if (lockFile != null && !lockFile.tryRelease())
            showLockReleaseFailure();
    }

    /**
     * Write the information about the project to the disk.
     *
     * @param x progress bar.
     */
    private void saveProject(InputField x) {
        if (descriptors != null) {
            // Saving order: descriptors, factors, settings (only when writable), sample
            // descriptors, then properties.txt.
            Comparison.saveAll(getDirectory(), descriptors);
        }
        saveFactors();
        if (writable) {
            // The selected term is stored under "default", which the opening constructor passes
            // back to TermPopupMenu.
            String defaultTerm = TermPopupMenu.getSelectedKey();
            if (defaultTerm != null) {
                Properties properties = settings.getGeneralProperties();
                properties.put("default", defaultTerm);
            }
            settings.saveState();
        }
        x.setText("Saving descriptors");
        // flushSamples moves the bar through the samples, from 1/n up to 1.
        flushSamples(x);
        saveProperties();
    }

    /**
     * Writes the project to its folder, with the state of its views once that was read.
     */
    public void save(ProgressHandler progress) {
        saveProject(progress);
        if (uiState != null)
            uiState.saveState();
    }

    /**
     * The state of the project's views, read from the project folder the first time it is asked
     * for.
     */
    public UiState getUiState() {
        if (uiState == null) {
            // Built once from the table state held in the settings, then filled from disk by
            // loadState.
            uiState = new UiState(this, settings.getTableState());
            uiState.loadState();
        }
        return uiState;
    }

    public BuildSource getOrganism() {
        return organism;
    }

    /**
     * Returns current project.
     */
    public static Project getCurrent() {
        return currentProject;
    }

    /**
     * Saves data of all factors into factors.xml file of this project.
     */
    public void saveFactors() {
        File file = new File(getDirectory(), FACTORS_FILE);
        // The current samples are passed along with factors.xml.
        factors.saveFactors(samples, file);
    }

    /**
     * Gets settings of project.
     *
     * @return project settings.
     */
    public ProjectSettings getSettings() {
        return settings;
    }

    /**
     * Loads factors from factors.xml file of this project.
     */
    private void loadFactors() {
        File file = new File(getDirectory(), FACTORS_FILE);
        // Runs before loadSamples, so the table holds the saved factors before sample attributes
        // are added.
        factors.loadFactors(file);
    }

    /**
     * Writes descriptor of all samples to their descriptor files.
     *
     * @param x progress bar.
     */
    private void flushSamples(InputField x) {
        // With four samples the bar moves 0.25, 0.5, 0.75 and 1.0; with none, the loop never runs
        // and nothing is divided.
        double total = (double) samples.size();
        double value = 0.0;
        for (Sample sample : samples) {
            // Every descriptor is rewritten with the reason "Flush Project", whether or not the
            // sample changed.
            sample.writeDescriptor("Flush Project");
            value++;
            x.setValue(value / total);
        }
    }

    public List<ExternalDataSource> getExternalSources() {
        // Set by initExternalSources, which both constructors call, so it is never null after
        // construction.
        return externalData.getSources();
    }

    public ExternalDataSource getExternalSource(
            String extSourceName) {
        return externalData.getSource(extSourceName);
    }

    public ExternalDataSources getExternalDataHandler() {
        return externalData;
    }

    /**
     * Returns true if most values in the column are numeric.
     *
     * @param colName column name.
     */
    public boolean isMostlyNumeric(String colName) {
        int numericCount = 0;
        int naCount = 0;
        for (Sample sample : getSamples()) {
            String valueString = sample.getColumnValue(colName);
            // Null and blank values count as missing; other values count as numeric only when
            // TextUtil.isDouble accepts them.
            if (valueString == null || valueString.trim().equals(""))
                naCount++;
            else if (TextUtil.isDouble(valueString))
                numericCount++;
        }
        int nonNaCount = getSamples().size() - naCount;
        // Numeric values must make up at least half of the non-missing ones. Example: five samples
        // with 1 blank, 2 numbers and 2 words give 4 non-missing, and 2*2 >= 4 is true. All blank
        // gives false.
        return nonNaCount != 0 && numericCount * 2 >= nonNaCount;
    }

    /**
     * Returns properties of current project.
     *
     * @return properties of this project.
     */
    public Properties getProperties() {
        return properties;
    }

    /**
     * Loads properties of the project.
     */
    private void loadProperties() {
        // A new empty object is assigned before reading, so a missing file leaves empty properties
        // rather than null.
        properties = new Properties();
        FileInputStream fileInput = null;
        try {
            File file = new File(path, PROPERTIES_FILE);
            // A project without properties.txt is not an error.
            if (!file.exists())
                return;
            fileInput = new FileInputStream(file);
            properties.load(fileInput);
        } catch (IOException iOException) {
            throw new AppException(iOException,
                    "Loading of project properties failed");
        } finally {
            try {
                if (fileInput != null) {
                    // Errors while closing are ignored, so only a failed load reaches the caller.
                    fileInput.close();
                }
            } catch (IOException ioException) {
            }
        }
    }

    /**
     * Writes properties of current project.
     */
    private void saveProperties() {
        FileOutputStream fileOutput = null;
        try {
            // The whole file is replaced; a null comment means only the date comment line heads
            // it.
            fileOutput = new FileOutputStream(new File(path, PROPERTIES_FILE));
            properties.store(fileOutput, null);
        } catch (IOException iOException) {
            throw new AppException(iOException,
                    "Saving of project properties failed");
        } finally {
            try {
                if (fileOutput != null) {
                    fileOutput.close();
                }
            } catch (IOException ioException) {
            }
        }
    }

    /**
     * Makes current project writable.
     *
     * @param isWritable <code>true</code> if project is writable,
     * <code>false</code> otherwise.
     */
    public void setWritable(boolean isWritable) {
        // Takes effect at the next saveProject, where it decides whether settings are written.
        writable = isWritable;
    }

    public List<Sample> getFilteredSamples() {
        return getFilteredSamples(false);
    }

    /**
     * The processed samples; with mutationOnly it also includes samples with mutation settings.
     */
    public List<Sample> getFilteredSamples(boolean mutationOnly) {
        List<Sample> sampleList = new ArrayList<Sample>();
        List<Sample> allList = getSamples();
        if (!allList.isEmpty())
            for (Sample sample : allList) {
                // Processed samples are always included; with mutationOnly, samples that have
                // mutation settings are added too.
                if (sample.isProcessed() || (mutationOnly && 
                        sample.hasMutationSettings()))
                    sampleList.add(sample);
            }
        return sampleList;
    }

    public String getDisplayName() {
        final String type = 
                !LicenseManager2.isWriterEnabled() ? ", readonly" : "";
        return getName() + " (" + getOrganism().getAssemblyName() +
                type + ")";
    }

    public String uniqueName(String name) {
        String uName = name;
        int sampcnt = 1;
        // Names taken ignoring case get a numeric suffix: if "S" exists this tries "S-1", then
        // "S-2", unlike the " copy" suffix of uniqueCopyName.
        while (findSample(uName) != null)
            uName = name + "-" + Integer.toString(sampcnt++);
        return uName;
    }

    /**
     * Lock on the project directory, held while the project is open for update.
     * Users already holding the lock can be obtained from the lock file.
     */
    private DirectoryLock lockFile;

    public boolean hasOwners() {
        // markDownloading sets Owner on every sample and staged copies clear it, so this tells
        // whether any sample still has an owner.
        for (Sample sample : getSamples())
            if (sample.getAttribute("Owner") != null)
                return true;
        return false;
    }

    /**
     * A list of change listeners for this object. This is the infrastructure
     * that allows other code in the system to react to any changes that occur
     * in the state of the object.
     * This list is interrogated by the object each time its state changes.
     */
    private List<ChangeListener> changeListeners = new ArrayList<ChangeListener>();
}
