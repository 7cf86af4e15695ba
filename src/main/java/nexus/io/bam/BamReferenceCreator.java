/*
 * Drives the whole pooled-reference workflow from one Swing panel. The form collects an organism
 * and build, an optional region file, BAM files, depth files, filter thresholds and an output
 * name. Run validates the inputs, disables the form and starts a SwingWorker. The worker bins each
 * BAM file into chromosomeMap, writes that file's depth file and moves it from the BAM list to the
 * depth list. It then reloads every depth file through the LoadListener callbacks, filters,
 * normalizes and writes the result. The chromosome map, read counts, bin-size flag and merged bin
 * size are shared across these phases, so the phases must run in that order.
 */
package nexus.io.bam;

import genome.valregs.GenomicRange;
import genome.valregs.Region;
import genome.model.ChromosomeInfo;
import genome.model.RegionCollection;
import genome.model.RegionList;
import genome.model.SegmentStats;

import app.framework.ExceptionReporter;
import app.framework.FrameworkLauncher;
import app.nexus.NexusSettingsFactory;
import app.nexus.ProviderRegistry;
import bd.nexus.operations.QuadraticCorrection;
import app.nexus.process.ValuePair;
import bd.nexus.ui.loader.CallingSettingsPanel;
import nexus.data.BuildSource;
import bd.nexus.ui.options.DisplayOptions;
import nexus.ui.options.OptionsManager;
import app.ui.DialogUtils;
import app.ui.FileDialogs;
import app.ui.ImageResources;
import app.util.AppException;

import htsjdk.samtools.AbstractBAMFileIndex;
import htsjdk.samtools.BAMIndexMetaData;
import htsjdk.samtools.SAMException;
import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMFileReader;
import htsjdk.samtools.SAMFormatException;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMRecordIterator;
import htsjdk.samtools.ValidationStringency;
import htsjdk.samtools.util.RuntimeIOException;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.BufferUnderflowException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingworker.SwingWorker;

/**
 * Builds a pooled reference from BAM files and/or previously generated depth files.
 * <ul>
 * <li>
 * Each BAM file is binned (automatically or by the regions of an optional region
 * file) and the bin counts are written to a depth file.</li>
 * <li>
 * All depth files are loaded and the regions are filtered by the minimum depth
 * and minimum fraction of samples.</li>
 * <li>
 * The remaining bins are quantile normalized across the samples and reduced to
 * their medians.</li>
 * <li>
 * The result is written to a file in {@link #CONSENSUS_DIR}.</li>
 * </ul>
 */
public class BamReferenceCreator extends JPanel implements LoadListener {
    private static final String LOGFILE_NAME = "bam_reference.log";
    private static final String DEFAULT_SPECIES = "Human";
    /**
     * Relative path, so the reference folder is resolved against the working directory;
     * launchBackgroundProcessing creates it on demand with a single mkdir.
     */
    public static final File CONSENSUS_DIR = new File("BAMReferenceFiles");
    public static final String BAM_EXTENSION = ".bam";
    public static final String DEPTH_EXTENSION = ".depth";
    public static final String LOGRATIO_FILENAME = "raw_ratios.bin";
    /**
     * Placeholder shown in the region field when no file is chosen; loadRegionFile treats this
     * text the same as an empty field.
     */
    private static final String NO_FILE = "<none>";
    /**
     * Sizes each info button to exactly the help icon, so the button adds no padding around it.
     */
    private static final Dimension INFO_DIMENSION = new Dimension(CallingSettingsPanel.HELP_ICON.getIconWidth(),
                                                                  CallingSettingsPanel.HELP_ICON.getIconHeight());
    // Pattern to extract chromosome/start/stop from tab-delimited region files
    private static final Pattern REGION_PATTERN = Pattern.compile("^([^\\t]+)\\t(\\d+)\\t(\\d+).*");
    /**
     * Run stays disabled until the BAM and depth lists together hold at least this many files.
     */
    private static final int MIN_INPUT_FILES = 1;
    private static final int DEFAULT_MIN_DEPTH = 10;
    private static final double DEFAULT_MIN_FRACTION = 0.5;
    /**
     * The species dropdown's action listener rebuilds the build dropdown, so selecting a species
     * through code also replaces the build list.
     */
    private JComboBox<String> speciesDropdown, buildDropdown;
    private JTextField regionFileField,
            outputDirField,
            minDepthField,
            minFractionField,
            consensusFilenameField;
    private JButton runButton;
    private JProgressBar progressBar;
    // File navigation tracker - automatically open in last selected directory
    private JFileChooser fileChooser = new JFileChooser();
    // Input lists that are added to when loading new depth and BAM file paths
    private DefaultListModel<File> bamListModel, depthListModel;
    /**
     * Bins per chromosome, keyed by the index GenomicRange assigns to a chromosome name. It is
     * filled during BAM binning, cleared, then refilled from the depth files, so its contents
     * depend on the current phase.
     */
    private Map<Integer, RegionBins> chromosomeMap;
    /**
     * Total read count of each loaded depth file, indexed in the same order as the depth list;
     * filterBins uses it when deciding which bins to keep.
     */
    private int[] numSampleReads;
    /**
     * True for automatic fixed-size bins and false for region-file bins. It is set during BAM
     * binning and reloading, then forced to false before the consensus file is written.
     */
    private boolean useFixedBinSize;
    /**
     * Largest bin size seen among the loaded depth files; zero means no automatically binned file
     * has been loaded, as with region-file samples.
     */
    private int mergedBinSize;

    /**
     * Adds primary GUI components.
     */
    public BamReferenceCreator(JFrame frame) {
        fileChooser = new JFileChooser();
        // Filled once Run is pressed; it is cleared again before the depth files are reloaded.
        chromosomeMap = new HashMap<>();

        // Define layout with only last column resizable
        setLayout(new MigLayout("", "[][shrink 0, left][grow]", "[grow]20[][grow][]"));

        // Add organism, build, region file and BAM file selection
        addBamPanel(frame);

        // Depth files can be selected several at a time
        addInfoButton("Intermediate data files that were generated during previous analysis of BAM files.  " +
                      "If neither the organism or region file choice has changed, a previously generated " +
                      "depth file can be used instead of reanalyzing a BAM file.",
                      frame);
        // Added straight to this panel with no column skip, because the info button just added
        // takes the first column.
        depthListModel = addMultiFileSelection("Depth", DEPTH_EXTENSION);
        addInfoButton("The minimum average coverage depth a chromosome region must have in a "
                      + "<Minimum Fraction> of the samples in order to be included in the final reference.",
                      frame);
        minDepthField = addTextFieldRow("Minimum Depth");
        // Shown as the default; getNumberInput also falls back to these constants when the field
        // is cleared.
        minDepthField.setText(Integer.toString(DEFAULT_MIN_DEPTH));
        addInfoButton("The minimum fraction of samples that must have at least the specified <Minimum Coverage> "
                      + "in a region in order for that region to be included in the final reference.",
                      frame);
        minFractionField = addTextFieldRow("Minimum Fraction");
        minFractionField.setText(Double.toString(DEFAULT_MIN_FRACTION));
        addInfoButton("Name under which reference will appear in the dropdown list for Nexus Copy Number.", frame);
        consensusFilenameField = addTextFieldRow("Save Reference As");
        // Each edit of the name field re-evaluates whether Run may be enabled, so clearing the
        // name disables the button immediately.
        DocumentListener listener = new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                checkInputStatus();
            }
            @Override
            public void removeUpdate(DocumentEvent e) {
                checkInputStatus();
            }
            @Override
            public void changedUpdate(DocumentEvent e) {
                checkInputStatus();
            }
        };
        consensusFilenameField.getDocument().addDocumentListener(listener);
        runButton = new JButton("Run");
        runButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                launchBackgroundProcessing();
            }
        });
        // Starts disabled because both file lists and the name are empty; checkInputStatus enables
        // it later.
        runButton.setEnabled(false);
        add(runButton, "span 3, grow 0, center, wrap");
        progressBar = new JProgressBar();
        progressBar.setStringPainted(true);
        // Sets an initial titled border so the bar is laid out at its final height before it is
        // hidden.
        setProgress(0, "dummy");
        add(progressBar, "span 3, growx");
        // Shown only while processing; setActive toggles it together with the rest of the form.
        progressBar.setVisible(false);
    }

    /**
     * Groups the inputs used only for BAM binning (build, region file, BAM list and depth output
     * directory) inside a titled sub-panel with its own three-column layout.
     */
    private void addBamPanel(JFrame frame) {
        MigLayout layout = new MigLayout("", "[][shrink 0, left][grow]", "[][][][grow][]");
        JPanel panel = new JPanel(layout);
        panel.setBorder(BorderFactory.createTitledBorder("BAM File Processing"));
        addBuildSelector(panel);

        addInfoButton(panel,
                "A tab-delimited file listing genomic regions over which copy number variation should be estimated.  " +
                        "The first three columns should specify chromosome, start, and stop position, respectively.  " +
                        "Typically, a region file is only specified for panel data.  If a region file is not specified, " +
                        "the BAM reads will be automatically binned.",
                frame);
        regionFileField = addSingleFileSelection(panel, "Region File");

        // Passes true so the selection buttons skip the first column, keeping them aligned under
        // the region file row, which has an info button there.
        bamListModel = addMultiFileSelection(panel, "BAM", BAM_EXTENSION, true);

        addInfoButton(panel,
                "Directory where intermediate depth files will be stored.  If not specified, " +
                        "each depth file will be created alongside the source BAM file.",
                frame);
        panel.add(new JLabel("Depth File Directory"));
        outputDirField = new JTextField();
        // Not editable, so the only ways to set it are Browse and Clear; an empty value means each
        // depth file goes next to its BAM file.
        outputDirField.setEditable(false);
        panel.add(outputDirField, "split 3, growx");
        AbstractAction browseAction = new AbstractAction("Browse...") {
            public void actionPerformed(ActionEvent ev) {
                File file = FileDialogs.chooseDirectory(frame, "Select output directory for intermediate files", null);
                if (file != null) {
                    setOutputDirectory(file.getPath());
                }
            }
        };
        panel.add(new JButton(browseAction));
        AbstractAction clearAction = new AbstractAction("Clear") {
            public void actionPerformed(ActionEvent ev) {
                setOutputDirectory("");
            }
        };
        panel.add(new JButton(clearAction), "wrap");
        add(panel, "span 3, growx, wrap");
    }

    /**
     * Deferred to the event thread so the text field is updated there even if this is called from
     * elsewhere.
     */
    private void setOutputDirectory(String path) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                outputDirField.setText(path);
            }
        });
    }

    /**
     * The organism list comes from BuildSource; the build list is populated at once and then
     * rebuilt each time the species changes.
     */
    private void addBuildSelector(JPanel panel) {
        DefaultComboBoxModel model = new DefaultComboBoxModel<>(BuildSource.listOrganisms());
        speciesDropdown = new JComboBox<>(model);
        // Selects the default species only if it is in the list; otherwise the combo box keeps its
        // own first selection.
        speciesDropdown.setSelectedItem(DEFAULT_SPECIES);
        panel.add(new JLabel("Organism"), "skip 1");
        panel.add(speciesDropdown, "split 2");
        buildDropdown = new JComboBox<>();
        // Must run after buildDropdown is created and before the listener is attached, so the
        // initial build list matches the default species.
        updateBuildModel();
        panel.add(buildDropdown, "wrap");
        speciesDropdown.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                updateBuildModel();
            }
        });
    }

    /**
     * Each info button opens a text dialog owned by the given frame, showing the captured help
     * text.
     */
    private void addInfoButton(JPanel panel, final String text, final JFrame frame) {
        JButton button = new JButton(new AbstractAction() {
            public void actionPerformed(ActionEvent evt) {
                DialogUtils.showTextDialog(frame, null, text, "Information");
            }
        });
        button.setIcon(CallingSettingsPanel.HELP_ICON);
        // Caps the button at the icon size and drops its background, so only the help icon is
        // drawn.
        button.setMaximumSize(INFO_DIMENSION);
        button.setContentAreaFilled(false);
        panel.add(button);
    }

    private void addInfoButton(String text, JFrame frame) {
        addInfoButton(this, text, frame);
    }

    /**
     * Adds a label in the current column and a field that grows to the row end, wrapping so the
     * next call starts a fresh row.
     */
    private JTextField addTextFieldRow(String label) {
        add(new JLabel(label));
        JTextField field = new JTextField();
        add(field, "growx, wrap");
        return field;
    }

    private JCheckBox addCheckboxRow(String label) {
        add(new JLabel(label));
        JCheckBox check = new JCheckBox();
        check.setSelected(true);
        add(check, "split 2");
        add(new JLabel("Apply"), "wrap");
        return check;
    }

    /**
     * Called from the species dropdown listener so that the build options
     * update when the species changes.
     */
    private void updateBuildModel() {
        // Rebuilds the build list for the chosen organism. A default build is selected only while
        // the species dropdown is enabled. While processing, the form is disabled, so a species
        // change made by checkOrganism leaves the build unselected until checkOrganism selects it
        // explicitly.
        String organism = speciesDropdown.getSelectedItem().toString();
        String[] buildNames = BuildSource.listAssemblies(organism);
        DefaultComboBoxModel model = new DefaultComboBoxModel<>(buildNames);
        buildDropdown.setModel(model);

        // Automatically select the last build (at the bottom)
        boolean hasValues = false;
        if (buildNames != null && buildNames.length > 0) {
            // With an empty or null build list, or with the form disabled, hasValues stays false
            // and the build dropdown is disabled.
            if (speciesDropdown.isEnabled()) {
                buildDropdown.setSelectedIndex(buildNames.length - 1);
                hasValues = true;
            }
        }
        buildDropdown.setEnabled(hasValues);
    }

    /**
     * Matches by suffix of the lower-cased file name, so mixed-case names such as SAMPLE.BAM match
     * the lowercase extension constants.
     */
    private FileFilter createFileFilter(final String extension) {
        return new FileFilter() {
            @Override
            public boolean accept(File file) {
                // Directories are accepted so the chooser can still navigate into folders.
                return file.isDirectory() || file.getName().toLowerCase().endsWith(extension);
            }

            public String getDescription() {
                return "*" + extension;
            }
        };
    }

    /**
     * Builds the region file row: a read-only, disabled field that shows the chosen path or the
     * placeholder, plus Browse and Clear buttons.
     */
    private JTextField addSingleFileSelection(JPanel panel, String label) {
        panel.add(new JLabel(label));
        final JTextField file = new JTextField();
        // The placeholder text is what loadRegionFile checks to skip region-based binning.
        file.setText(NO_FILE);
        file.setEditable(false);
        file.setEnabled(false);
        panel.add(file, "split 3, growx");

        // Region files may have a *.txt or *.bed suffix
        final FileNameExtensionFilter filter = new FileNameExtensionFilter("*.txt; *.bed", "txt", "bed");
        JButton browse = new JButton("Browse...");
        browse.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                selectFile(file, filter);
            }
        });
        panel.add(browse);
        JButton clear = new JButton("Clear");
        clear.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                file.setText(NO_FILE);
            }
        });
        panel.add(clear, "wrap");
        return file;
    }

    private void selectFile(JTextField file, FileFilter filter) {
        // The chooser is shared with addFiles, so its filters and selection mode are reset each
        // time; it keeps the last directory between calls.
        fileChooser.resetChoosableFileFilters();
        fileChooser.setMultiSelectionEnabled(false);
        fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        fileChooser.setFileFilter(filter);
        if (fileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            file.setText(fileChooser.getSelectedFile().getAbsolutePath());
        }
    }

    /**
     * Creates a list whose model holds File objects shown by name only, with buttons to add and
     * remove entries. Callers keep the returned model and read it later as the input list.
     */
    private DefaultListModel<File> addMultiFileSelection(JPanel panel, String title, String extension, boolean prefix) {
        final FileFilter filter = createFileFilter(extension);

        // The list shows only the file names, not the full paths
        final DefaultListModel<File> model = new DefaultListModel<>();
        final JList list = new JList<>(model);
        list.setCellRenderer(new FileNameRenderer());
        JButton add = new JButton("Select " + title + " Files");
        add.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                addFiles(model, filter);
            }
        });
        // The prefix flag skips the first column so the buttons line up under fields that have an
        // info button there.
        String column = (prefix ? "skip 1," : "");
        panel.add(add, column + "span 2, split 2");
        JButton remove = new JButton("Remove");
        remove.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                removeFiles(list, model);
            }
        });
        panel.add(remove, "wrap");
        panel.add(new JScrollPane(list), "span 3, grow, wrap");
        return model;
    }

    private DefaultListModel<File> addMultiFileSelection(String title, String extension) {
        return addMultiFileSelection(this, title, extension, false);
    }

    /**
     * Adds every file chosen in one dialog, skipping any File already in the model, so picking the
     * same file twice leaves a single entry.
     */
    private void addFiles(DefaultListModel<File> model, FileFilter filter) {
        fileChooser.setMultiSelectionEnabled(true);
        fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        fileChooser.setFileFilter(filter);
        if (fileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            for (File selected : fileChooser.getSelectedFiles()) {
                // File equality compares paths, so the same file reached through a different path
                // form is not caught as a duplicate.
                if (!model.contains(selected)) {
                    model.addElement(selected);
                    checkInputStatus();
                }
            }
        }
    }

    /**
     * Removes every selected row from the model, working from the highest index down.
     */
    private void removeFiles(JList list, DefaultListModel<File> model) {
        int[] selected = list.getSelectedIndices();
        Arrays.sort(selected);
        // Going from the highest index down keeps lower indices valid; with rows 1 and 3 selected,
        // row 3 is removed first and row 1 still refers to the same file.
        for (int i = selected.length - 1; i >= 0; i--) {
            model.remove(selected[i]);
            checkInputStatus();
        }
    }

    /**
     * Run is enabled when the BAM and depth lists together hold at least MIN_INPUT_FILES files and
     * the name field is non-empty.
     */
    private void checkInputStatus() {
        int totalSamples = bamListModel.getSize() + depthListModel.getSize();
        String outputName = consensusFilenameField.getText();
        // Whitespace-only names pass here but are rejected when Run is pressed.
        boolean runnable = (totalSamples >= MIN_INPUT_FILES && outputName != null && !outputName.isEmpty());
        runButton.setEnabled(runnable);
    }

    /**
     * Validates the inputs and creates the reference in a background thread.
     */
    private void launchBackgroundProcessing() {
        // Checks run in order on the event thread: output folder, name, overwrite confirmation and
        // depth directory. An AppException here stops before the form is disabled.
        if (!CONSENSUS_DIR.isDirectory()) {
            if (!CONSENSUS_DIR.mkdir()) {
                throw new AppException("Failed to create directory for BAM reference files: " + CONSENSUS_DIR.getAbsolutePath());
            }
        }

        String name = consensusFilenameField.getText();
        if (name == null || name.trim().isEmpty()) {
            throw new AppException("Must specify name of output consensus reference");
        }
        // Declining the overwrite prompt returns quietly and leaves the form unchanged.
        final File file = new File(CONSENSUS_DIR, name);
        if (file.exists()) {
            String message = "'" + name + "' already exisits.  Do you want to overwrite?";
            if (JOptionPane.showConfirmDialog(this, message, "Confirm", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
                return;
            }
        }

        String outputPath = outputDirField.getText();
        // An empty field yields null, which later makes each depth file go next to its BAM file.
        final File outputDir = (outputPath == null || outputPath.isEmpty() ? null : new File(outputPath));
        if (outputDir != null && !outputDir.isDirectory()) {
            throw new AppException(outputPath + " is not a directory");
        }

        // Disables the form before the worker starts, so the lists and dropdowns cannot be edited
        // while the worker reads and changes them.
        setActive(this, false);
        final String finalName = name;
        @SuppressWarnings("unchecked")
        SwingWorker<Void, Void> worker = new SwingWorker() {
            @Override
            protected Void doInBackground() {
                try {
                    createBamReference(finalName, outputDir);
                    return null;
                } catch (IOException ex) {
                    // Checked IO failures are wrapped so they pass out of doInBackground as a
                    // runtime exception.
                    throw new AppException(ex);
                }
            }

            @Override
            public void done() {
                // Calling get rethrows any failure from doInBackground as an ExecutionException.
                // The success message is shown only when no exception occurred.
                try {
                    get();
                    showCompletionMessage(finalName);
                } catch (InterruptedException ex) {
                    throw new RuntimeException(ex);
                } catch (ExecutionException ex) {
                    // Unwraps the worker's exception so a runtime exception reaches the handler
                    // unchanged rather than nested inside the ExecutionException.
                    Throwable rootException = ex.getCause();
                    if (rootException instanceof RuntimeException) {
                        throw (RuntimeException)rootException;
                    }
                    throw new RuntimeException(rootException);
                } finally {
                    // Runs whether processing succeeded or failed, so the form is always usable
                    // again after a run.
                    setActive(BamReferenceCreator.this, true);
                }
            }
        };
        worker.execute();
    }

    /**
     * The parameter is the reference name shown to the user; the dialog is queued on the event
     * thread.
     */
    private void showCompletionMessage(final String case_ID) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                JOptionPane.showMessageDialog(BamReferenceCreator.this,
                        "Successfully created pooled reference '" + case_ID + "'");
            }
        });
    }

    /**
     * Enables or disables the panel and all interior fields and buttons.
     *
     * @param active Indicates wither to permit GUI interaction
     */
    private void setActive(JPanel panel, boolean active) {
        // Recurses into nested panels, so the BAM sub-panel's fields change state too; nested
        // panels themselves are not toggled.
        for (Component comp : panel.getComponents()) {
            if (comp instanceof JPanel) {
                setActive((JPanel)comp, active);
            } else {
                comp.setEnabled(active);
            }
        }
        // Only the outermost call adjusts Run and the progress bar. Re-enabling all components
        // would turn Run on regardless of the inputs, so checkInputStatus corrects it afterwards.
        if (panel == this) {
            if (active) {
                checkInputStatus();
            }
            // Runs after the loop, which disabled the progress bar along with everything else, so
            // the bar stays enabled while it is visible.
            progressBar.setEnabled(!active);
            progressBar.setVisible(!active);
        }
    }

    /**
     * Runs on the worker thread. Phase one bins and writes each BAM file. Phase two reloads all
     * depth files, filters and normalizes the bins, takes medians and writes the reference under
     * CONSENSUS_DIR.
     */
    private void createBamReference(String referenceName, File outputDir) throws IOException {
        // Split the progress evenly among the BAM files, with one extra share for the final steps
        int numSamples = bamListModel.getSize();
        double progress = 0.0;
        // With three BAM files each file gets 0.25 of the bar, and the last 0.25 is split in three
        // for loading, median and writing, about 0.083 each.
        double progressBuffer = 1.0 / (numSamples + 1);

        setProgress(progress, "Preparing analysis");
        chromosomeMap.clear();
        // Defaults to fixed bins; loadRegionFile switches to region bins when a region file is
        // given.
        useFixedBinSize = true;
        String organism = speciesDropdown.getSelectedItem().toString();
        String build = buildDropdown.getSelectedItem().toString();

        // Load the genome of the selected organism and build, then the optional region file
        GenomicRange.setOrganism(BuildSource.getOrCreate(organism, build, OptionsManager.getInstance()));
        // Must follow setOrganism, because region lines are resolved to chromosome indices through
        // GenomicRange.
        loadRegionFile();

        // Bin each BAM file and write its depth file
        while (bamListModel.getSize() > 0) {
            // Keep assigning read counts from BAM file until none are left
            File bamFile = bamListModel.get(0);
            // The sample name is the file name minus a lowercase .bam suffix, so the depth file is
            // written as the same name with .depth.
            String caseID = trimExtension(bamFile.getName(), BAM_EXTENSION);
            setProgress(progress, "Analyzing '" + caseID + "'");
            int numReads;
            try {
                // The map passed in is this object's chromosomeMap, and this panel is the listener
                // that receives progress updates.
                numReads = binBamAlignments(bamFile, chromosomeMap, useFixedBinSize, this, progress, progressBuffer);
                // Written before the BAM entry is removed, so a failure leaves the file in the BAM
                // list.
                writeDepthFile(outputDir == null ? bamFile.getParentFile() : outputDir, caseID, numReads);
            } catch (SAMFormatException ex) {
                throw new AppException("Sample '" + caseID + "': BAM/SAM file appears malformed.  " +
                                               "Please check with ValidateSamFile from Picard.");
            }
            // Runs after the depth file is written and before the next BAM file is binned, passing
            // the current binning mode to every chromosome's reset.
            resetTrackingVariables();
            // Removes the head of the list on the event thread and waits for it, so the loop's
            // size check sees the shorter list and the next file becomes index 0.
            runOnEventThread(new Runnable() {
                public void run() {
                    bamListModel.remove(0);
                }
            });
            progress += progressBuffer;
        }

        // What remains of the bar after the BAM files is divided into three equal steps.
        progressBuffer /= 3.0; // Load/Median/Write progress
        setProgress(progress, "Loading samples");
        // Every depth file is read here, both those just written and any chosen directly, so the
        // map built during binning is replaced.
        String[] sampleNames = loadSamples(progress, progressBuffer);
        progress += progressBuffer;
        setProgress(progress, "Computing median");
        double minCoverage = getNumberInput(minDepthField, DEFAULT_MIN_DEPTH);
        double minFraction = getNumberInput(minFractionField, DEFAULT_MIN_FRACTION);
        ArrayList<BamBin> normBins = new ArrayList<>();
        // Bins passing the depth and fraction thresholds are collected into normBins, and
        // chromosomes with no passing bins are removed from the map.
        normalizeRegions(chromosomeMap, numSampleReads, minCoverage, minFraction, normBins, useFixedBinSize);
        // Cleared before writing, so writeDataFile records a bin size of zero and writeBins is
        // called with the fixed-bin flag off.
        useFixedBinSize = false;
        // Quantile normalization must run before the median, because the median is taken across
        // the normalized sample values.
        applyQuantileNormalization(normBins);
        computeMedian(normBins);
        progress += progressBuffer;
        setProgress(progress, "Writing results");
        File consensusFile = new File(CONSENSUS_DIR, referenceName);
        // A negative read count makes writeDataFile end the header with a false boolean instead of
        // a bin size and read count.
        writeDataFile(consensusFile, sampleNames.length, -1);
    }

    /**
     * Creates map of chromosome bin data for the selected region file, if any.
     *
     * @throws IOException if the region file cannot be read
     */
    private void loadRegionFile() throws IOException {
        // Load the regionMap used when binning alignment counts for a panel-sequencing experiment
        String regionFilename = regionFileField.getText();
        // A null or blank field, or the placeholder, selects fixed-size binning and leaves
        // chromosomeMap untouched.
        if (regionFilename == null) {
            regionFilename = "";
        } else {
            regionFilename = regionFilename.trim();
        }

        // Same check as above but after trimming, so surrounding spaces around the placeholder
        // still count as no file.
        if (regionFilename.isEmpty() || NO_FILE.equals(regionFilename)) {
            useFixedBinSize = true;
            return;
        }

        // Each chromosome maps to an ArrayList of start/stop coordinate pairs
        Map<Integer, List<int[]>> regionMap = new HashMap<>();
        // Opened by path, so a relative path is resolved against the working directory; a missing
        // file raises an IOException.
        FileReader filereader = new FileReader(regionFilename);
        BufferedReader reader = new BufferedReader(filereader);
        String prevChrom = null;
        List<int[]> regions = null;
        String line = reader.readLine();
        while (line != null) {
            // Lines need a non-tab chromosome field and two digit-only fields; for example chr1,
            // tab, 100, tab, 200, tab, geneA gives chromosome chr1 with range 100 to 200. Headers
            // and other lines are skipped.
            Matcher match = REGION_PATTERN.matcher(line);
            if (match.find()) {
                // If successful in extracting the three fields from a line, add it to the regionMap
                String chrom = match.group(1);
                // Consecutive lines on the same chromosome reuse the current list. A chromosome
                // seen again later finds its existing list through the map, so its ranges are
                // still grouped together.
                if (!chrom.equals(prevChrom)) {
                    // Look up or create the region list of a new chromosome name
                    int chrIndex = GenomicRange.indexOfChromosome(chrom);
                    if (chrIndex < 0) {
                        throw new AppException("Unrecognized chromosome '" + chrom + "'\nfound in region file '" + regionFilename + "'");
                    }
                    regions = regionMap.get(chrIndex);
                    if (regions == null) {
                        regions = new ArrayList<>();
                        regionMap.put(chrIndex, regions);
                    }
                    prevChrom = chrom;
                }
                int[] rangeLimits = new int[2];
                rangeLimits[0] = Integer.parseInt(match.group(2));
                rangeLimits[1] = Integer.parseInt(match.group(3));
                // Equal start and stop is accepted as a one-position region; only a start after
                // the stop is rejected.
                if (rangeLimits[0] > rangeLimits[1]) {
                    throw new AppException("Start=" + rangeLimits[0] + " is after end=" + rangeLimits[1]
                                           + " in region file " + regionFilename);
                }
                regions.add(rangeLimits);
            }
            line = reader.readLine();
        }
        reader.close();
        // A file where no line matched the pattern is an error rather than a silent fallback to
        // fixed bins.
        if (regionMap.isEmpty()) {
            throw new AppException("No valid regions found in " + regionFilename);
        }
        for (Map.Entry<Integer, List<int[]>> entry : regionMap.entrySet()) {
            // Each chromosome's collected ranges become its RegionBins, in file order.
            RegionBins bins = new RegionBins(entry.getValue());
            chromosomeMap.put(entry.getKey(), bins);
        }
        // Region-based binning is used from here on for the BAM files.
        useFixedBinSize = false;
    }

    /**
     * Writes the current bins with zero samples and the read count of this BAM file. It then adds
     * the file to the depth list so loadSamples reads it back.
     */
    private void writeDepthFile(File outputDir, String caseID, int numReads) throws IOException {
        File dataFile = new File(outputDir, caseID + DEPTH_EXTENSION);
        writeDataFile(dataFile, 0, numReads);
        runOnEventThread(new Runnable() {
            public void run() {
                // A rerun that produces the same depth path does not add a second entry to the
                // list.
                if (!depthListModel.contains(dataFile)) {
                    depthListModel.addElement(dataFile);
                }
            }
        });
    }

    /**
     * Runs the task synchronously on the event thread. It is called directly when already there,
     * because invokeAndWait cannot be called from the event thread itself.
     */
    private void runOnEventThread(Runnable task) {
        // Direct call keeps the behavior the same when helpers such as setProgress are used during
        // construction.
        if (SwingUtilities.isEventDispatchThread()) {
            task.run();
            return;
        }
        try {
            SwingUtilities.invokeAndWait(task);
        } catch (InterruptedException ex) {
            // Restores the interrupt flag before wrapping, so callers higher up can still see the
            // interruption.
            Thread.currentThread().interrupt();
            throw new RuntimeException(ex);
        } catch (InvocationTargetException ex) {
            // Unwraps the task's own exception, such as the AppException from checkOrganism, so it
            // reaches the worker unchanged.
            Throwable cause = ex.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException)cause;
            }
            throw new RuntimeException(cause);
        }
    }

    /**
     * Passes the current binning mode to every chromosome's reset, then calls the class-wide
     * consolidateAll.
     */
    private void resetTrackingVariables() {
        for (RegionBins coverage : this.chromosomeMap.values()) {
            coverage.reset(useFixedBinSize);
        }
        RegionBins.consolidateAll();
    }

    /**
     * A blank field gives the default; text that Double cannot parse, such as 10x, raises an
     * AppException naming the value.
     */
    private double getNumberInput(JTextField field, double defaultValue) {
        String text = field.getText();
        if (text == null || text.trim().isEmpty()) {
            return defaultValue;
        }
        try {
            return Double.valueOf(text);
        } catch (NumberFormatException ex) {
            throw new AppException("Value '" + text + "' is not a valid number");
        }
    }

    private String[] loadSamples(double startingProgress, double progressBuffer) throws IOException {
        // Read depth file one at a time
        int numSamples = depthListModel.getSize();
        // Sized to the depth list, so sample index i here is list position i in both the read
        // counts and the bins.
        numSampleReads = new int[numSamples];
        String[] sampleNames = new String[numSamples];
        double progress = startingProgress;
        // The loading third of the bar is shared equally; with four depth files each advances it
        // by a quarter of that share.
        double sampleBuffer = progressBuffer / numSamples;
        // Cleared so only depth-file contents are merged. Resetting mergedBinSize also lets
        // checkBinSize treat the first file as setting the bin size.
        chromosomeMap.clear();
        mergedBinSize = 0;
        for (int fileIndex = 0; fileIndex < sampleNames.length; fileIndex++) {
            File depthFile = depthListModel.get(fileIndex);
            sampleNames[fileIndex] = trimExtension(depthFile.getName(), DEPTH_EXTENSION);
            loadDepthFile(depthFile, fileIndex, numSampleReads, this);
            progress += sampleBuffer;
            setProgress(progress, null);
        }
        // Fixed bins are used only if some loaded file reported a nonzero bin size.
        useFixedBinSize = (mergedBinSize > 0);
        return sampleNames;
    }

    /**
     * Called from loadDepthFile for each depth file. It selects the file's organism and build on
     * the event thread, raising an AppException if either is missing from the lists. The last file
     * loaded decides the selection written into the reference.
     */
    @Override
    public void checkOrganism(String organism, String build, File depthFile) {
        runOnEventThread(new Runnable() {
            public void run() {
                // Selecting the species fires its listener, which rebuilds the build list before
                // the build is selected below.
                if (!setDropdownSelection(speciesDropdown, organism)) {
                    throw new AppException("File '" + depthFile.getPath() + "' refers to unknown organism '" + organism + "'");
                }
                if (!setDropdownSelection(buildDropdown, build)) {
                    throw new AppException("File '" + depthFile.getPath() + "' refers to unknown build '" + build + "'");
                }
            }
        });
    }

    /**
     * Selects the value only if the model holds an equal entry; otherwise the dropdown is left as
     * it is and false is returned.
     */
    private boolean setDropdownSelection(JComboBox<String> dropdown, String selection) {
        DefaultComboBoxModel model = (DefaultComboBoxModel)dropdown.getModel();
        boolean success = false;
        if (model.getIndexOf(selection) >= 0) {
            dropdown.setSelectedItem(selection);
            success = true;
        }
        return success;
    }

    /**
     * Adjusts all samples to have the same quantiles for the given list of
     * normalized BAM bins.
     */
    private void applyQuantileNormalization(ArrayList<BamBin> normBins) {
        // Sort a copy of the bin list by each sample's values
        int numSamples = numSampleReads.length;
        // Holds one iterator per sample. Each iterator walks the bins in ascending order of that
        // sample's values, so step r of every iterator gives that sample's rank-r bin.
        List<Iterator<BamBin>> binIters = new ArrayList<>(numSamples);
        ArrayList<BamBin> prevList = null;
        boolean hasMore = true;
        for (int sample = 0; sample < numSamples; sample++) {
            // The first sample sorts normBins itself, reordering the caller's list. Later samples
            // sort shallow copies, so all lists share the same BamBin objects.
            ArrayList<BamBin> currList = (prevList == null ? normBins : (ArrayList<BamBin>)prevList.clone());
            Collections.sort(currList, new SampleComparator(sample));
            Iterator<BamBin> binIter = currList.iterator();
            binIters.add(binIter);
            // An empty bin list leaves hasMore false and skips the averaging loop.
            hasMore &= binIter.hasNext();
            prevList = currList;
        }

        // Assign the average of the samples at each rank to the bins of that rank
        BamBin[] rowBins = new BamBin[numSamples];
        // Example with two samples, bin A (1, 6) and bin B (3, 2). Rank 0 pairs A's 1 with B's 2,
        // and both become 1.5. Rank 1 pairs B's 3 with A's 6, and both become 4.5.
        while (hasMore) {
            float avgValue = 0;
            int b = 0;
            for (Iterator<BamBin> iter : binIters) {
                rowBins[b] = iter.next();
                // Index b is both the iterator's position and the sample index, so each value is
                // read from the sample whose order produced this bin.
                avgValue += rowBins[b].getValue(b);
                hasMore &= iter.hasNext();
                b++;
            }
            avgValue /= numSamples;
            b = 0;
            for (BamBin bin : rowBins) {
                // Each bin gets the average only in the sample slot for which it held this rank,
                // so one bin object can receive different averages for different samples.
                bin.setValue(b, avgValue);
                b++;
            }
        }
    }

    /**
     * Orders bins ascending by one sample's value, using Float.compare, which also orders NaN
     * after every number.
     */
    private class SampleComparator implements Comparator<BamBin> {
        // Index of the sample whose values are compared
        private int sampleIndex;

        public SampleComparator(int index) {
            sampleIndex = index;
        }

        public int compare(BamBin b1, BamBin b2) {
            return Float.compare(b1.getValue(sampleIndex), b2.getValue(sampleIndex));
        }
    }

    /**
     * Computes the median value for the samples on single row of the given
     * collection of normalized BAM bins.
     */
    private void computeMedian(ArrayList<BamBin> normBins) {
        // One scratch array sized to the sample count is reused by every bin's median computation.
        float[] values = new float[numSampleReads.length];
        for (BamBin bin : normBins) {
            bin.computeMedian(values);
        }
    }

    private void writeDataFile(File consensusFile, int numSamples, int numReads) throws IOException {
        // The bin size is written only for fixed bins; otherwise zero tells readers the file used
        // region bins.
        int binSize = (useFixedBinSize ? RegionBins.getBinSize() : 0);
        FileOutputStream fileStream = new FileOutputStream(consensusFile);
        DataOutputStream dataStream = new DataOutputStream(fileStream);
        String organism = speciesDropdown.getSelectedItem().toString();
        dataStream.writeUTF(organism);
        String build = buildDropdown.getSelectedItem().toString();
        dataStream.writeUTF(build);
        // Depth files store the bin size and read count; the reference file marks their absence
        // with a single false boolean.
        if (numReads < 0) {
            dataStream.writeBoolean(false);
        } else {
            dataStream.writeInt(binSize);
            dataStream.writeInt(numReads);
        }
        // Chromosomes are written in the map's iteration order; each block starts with its
        // chromosome index, and loadDepthFile reads them back in the same way.
        for (Map.Entry<Integer, RegionBins> entry : chromosomeMap.entrySet()) {
            // Write chromosome index followed by all regions for that chromosome
            int chrIndex = entry.getKey();
            dataStream.writeInt(chrIndex);
            entry.getValue().writeBins(dataStream, numSamples, useFixedBinSize);
        }
        dataStream.close();
    }

    /**
     * The match is case-sensitive, so sample.BAM keeps its suffix and becomes the sample name as
     * it stands.
     */
    private String trimExtension(String filename, String extension) {
        String sampleName = filename;
        if (filename.endsWith(extension)) {
            sampleName = filename.substring(0, filename.length() - extension.length());
        }
        return sampleName;
    }

    private void setProgress(double amount, String title) {
        // Rounds to the nearest whole percent, so 0.333 shows as 33 and 0.995 as 100.
        int progress = (int)(0.5 + 100 * amount);
        runOnEventThread(new Runnable() {
            public void run() {
                progressBar.setValue(progress);
                // A null title leaves the previous step label on the border and only moves the
                // bar.
                if (title != null) {
                    TitledBorder border = BorderFactory.createTitledBorder(title);
                    progressBar.setBorder(border);
                }
            }
        });
    }

    @Override
    public void setProgress(double amount) {
        // Listener callback from binBamAlignments and loaders; it updates the bar without changing
        // the step label.
        setProgress(amount, null);
    }

    @Override
    public boolean isCancelled() {
        // Always false, so binBamAlignments reads each BAM file to its end.
        return false;
    }

    /**
     * Reconciles each depth file's bin size with those loaded before it. Zero means region bins
     * and cannot be mixed with fixed bins. Fixed sizes must divide one another, and the largest
     * wins. For example, 1000 then 500 keeps 1000, then 3000 grows to 3000, then 2000 fails
     * because 3000 is not a multiple of it.
     */
    @Override
    public void checkBinSize(int numRegions, File depthFile) {
        // Make sure that all depth files were binned compatibly
        if (numRegions == 0) {
            // A file made with a region file cannot be mixed with automatically binned files
            if (mergedBinSize > 0) {
                // A region-based file after any fixed-bin file is rejected.
                throw new AppException("File '" + depthFile.getName() +
                                               "' was analyzed with a region file, but other samples were not");
            }
        } else if (mergedBinSize == 0 && !chromosomeMap.isEmpty()) {
            // A non-empty map with no merged size means region-based files were already loaded, so
            // a fixed-bin file cannot join them.
            throw new AppException("File '" + depthFile.getName() +
                                           "' was analyzed with automatic binning, but other samples were not");

        } else if (numRegions > mergedBinSize) {
            // A larger size must be an exact multiple of the current one so existing bins can be
            // regrouped into it.
            if (mergedBinSize > 0 && numRegions % mergedBinSize != 0) {
                throw new AppException("File '" + depthFile.getName() +
                                               "' analyzed with incompatible bin size=" + numRegions);
            }
            // Existing bins of every chromosome are resized to the new, larger size before this
            // file's data is read.
            mergedBinSize = numRegions;
            RegionBins.resizeBins(mergedBinSize, chromosomeMap);
        } else if (mergedBinSize % numRegions != 0) {
            // A smaller size must evenly divide the merged size, otherwise its bins cannot be
            // combined into the larger ones.
            throw new AppException("File '" + depthFile.getName() +
                                           "' analyzed with incompatible bin size=" + numRegions);
        }
    }

    /**
     * Reads one chromosome block of a depth file into that chromosome's bins, creating them in the
     * current mode if absent. It returns an error text from region reading, or null on success.
     */
    @Override
    public String loadChromosomeData(int chromIndex,
                                     DataInputStream dataStream,
                                     int binSize,
                                     int sampleIndex,
                                     int numSamples) throws IOException {
        String errorMessage = null;
        RegionBins coverage = chromosomeMap.get(chromIndex);
        if (coverage == null) {
            // The bin mode follows mergedBinSize, which checkBinSize has already settled for this
            // file before any of its chromosome blocks are read.
            coverage = new RegionBins(mergedBinSize > 0);
            chromosomeMap.put(chromIndex, coverage);
        }
        if (mergedBinSize > 0) {
            coverage.readBins(dataStream, binSize, sampleIndex, numSamples);
        } else {
            // Region bins report problems as a message rather than throwing; loadDepthFile turns a
            // non-null message into an AppException.
            errorMessage = coverage.readSample(dataStream, sampleIndex, numSamples);
        }
        return errorMessage;
    }

    /**
     * Standalone entry point: sets up logging, exception reporting and the option singletons
     * before any GUI is built, then builds the frame on the event thread.
     */
    public static void main(String[] args) {
        FrameworkLauncher.redirectLog(new File(LOGFILE_NAME), "");
        registerExceptionHandler();
        ProviderRegistry.setProvider(new NexusSettingsFactory());
        OptionsManager.setInstance(new OptionsManager());
        DisplayOptions displayOptions = new DisplayOptions();
        OptionsManager.getInstance().setDataOptions(displayOptions);
        // Silent validation lets htsjdk read records with minor format problems instead of
        // failing.
        SAMFileReader.setDefaultValidationStringency(ValidationStringency.SILENT);

        // Match the system look and feel
        try {
            // A failed look-and-feel switch is printed and ignored, so the default look is used.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception cnfe) {
            cnfe.printStackTrace();
        }

        // The GUI is created on the event dispatch thread, as Swing requires.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                createAndShowGUI();
            }
        });
    }

    private static void registerExceptionHandler() {
        // Route uncaught exceptions to the exception reporter
        String systemHandler = "sun.awt.exception.handler";
        // The system property names the reporter class for exceptions on the event thread; the
        // default handler covers uncaught exceptions on other threads, including rethrows from the
        // worker's done method.
        System.setProperty(systemHandler, ExceptionReporter.class.getName());
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionReporter());
    }

    /**
     * Builds the frame, sizes it as a fraction of the screen, centers it and exits the application
     * when it closes.
     */
    private static void createAndShowGUI() {
        JFrame frame = new JFrame("BAM Reference Builder");
        frame.setIconImage(ImageResources.findImage("bd/resources/bam_ref_builder.png"));
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        BamReferenceCreator panel = new BamReferenceCreator(frame);
        frame.getContentPane().add(panel);
        frame.pack();
        // Overrides the packed size with a screen-scaled size before centering, so centering uses
        // the final size.
        frame.setSize(DialogUtils.getScaledScreenSize(0.4f, 0.75f));
        frame.setLocation(DialogUtils.getComponentCenterLocation(frame));
        frame.setVisible(true);
    }

    /**
     * Adds the primary, mapped, non-duplicate reads of a BAM file to the
     * chromosome bins.
     *
     * @param bamFile BAM or SAM file to analyze
     * @return Number of reads added to the bins
     */
    public static int binBamAlignments(File bamFile, Map<Integer, RegionBins> chromosomeMap,
                                       boolean fixedBins, LoadListener loadListener,
                                       double startingProgress, double progressBuffer) throws IOException {
        // Reads the whole file once through the iterator; coordinate order is detected from the
        // header and passed to each record add. The returned count is the sum of what addRecord
        // reports, not the number of records read.
        SAMFileReader reader;
        try {
            reader = new SAMFileReader(bamFile);
        } catch (RuntimeIOException ex) {
            throw new AppException("Unable to process BAM/SAM file '" + bamFile.getAbsolutePath() + "'");
        }

        // Estimate the total reads to scale the progress
        boolean coordinateSorted = (reader.getFileHeader().getSortOrder() == SAMFileHeader.SortOrder.coordinate);
        // A negative estimate means no index; the increment is then zero and the bar does not move
        // while reading.
        int totalReads = estimateTotalReads(reader);
        double progressIncrement;
        if (totalReads > 0) {
            progressIncrement = progressBuffer / totalReads;
        } else {
            progressIncrement = 0;
        }

        // Track the current chromosome while walking through the records
        int numRecords = 0;
        int validRecords = 0;
        String currReferenceName = null;
        RegionBins currChromCoverage = null;
        SAMRecord record;
        SAMRecordIterator iter = reader.iterator();
        while (iter.hasNext() && !loadListener.isCancelled()) {
            // Update the progress every 1000 records
            numRecords++;
            // Progress is sent every 1000 records, and only while the count stays below the
            // estimate, so an estimate of -1 sends none.
            if (numRecords < totalReads && (numRecords % 1000) == 0) {
                loadListener.setProgress(startingProgress + progressIncrement * numRecords);
            }
            try {
                record = iter.next();
            } catch (RuntimeException ex) {
                String errorMessage = ex.getMessage();
                // Format-type failures are converted to SAMFormatException, which
                // createBamReference turns into the malformed-file message; other failures become
                // a general AppException.
                if ((ex instanceof IllegalArgumentException) || (ex instanceof SAMFormatException) ||
                        errorMessage.contains("DataFormatException")) {
                    throw new SAMFormatException(errorMessage);
                }
                throw new AppException(ex);
            }
            // Read on every record; the flag check below then drops duplicate, secondary and
            // unmapped records before it is used.
            String referenceName = record.getReferenceName();
            // Skip duplicate, secondary and unmapped reads
            if ((record.getDuplicateReadFlag()) || record.getNotPrimaryAlignmentFlag() || record.getReadUnmappedFlag()) {
                continue;
            }
            // The bin lookup and cursor reset happen only when the reference name changes, which
            // for sorted files means once per chromosome.
            if (!referenceName.equals(currReferenceName)) {
                currChromCoverage = lookupChromosome(chromosomeMap, referenceName, fixedBins);
                if (currChromCoverage != null) {
                    currChromCoverage.resetCursor();
                }
                currReferenceName = referenceName;
            }
            if (currChromCoverage != null) {
                // Records on chromosomes without bins are skipped because the current coverage is
                // null.
                validRecords += currChromCoverage.addRecord(record, coordinateSorted);
                // Called after each add so the class-level resizing logic can react to the record
                // just counted.
                RegionBins.resizeIfNeeded(chromosomeMap);
            }
        }
        iter.close();
        reader.close();
        return validRecords;
    }

    /**
     * Uses BAM index information (if available) to estimate to length of the given file.
     *
     * @param reader Active SAMFileReader with an associated BAM file.
     * @return Total number of aligned and unaligned reads, or -1 without an index
     */
    private static int estimateTotalReads(SAMFileReader reader) {
        // Sums aligned and unaligned counts over all references in the index as a progress
        // estimate. It returns -1 if the reader has no index or getIndex throws.
        AbstractBAMFileIndex index = null;
        try {
            index = (AbstractBAMFileIndex)reader.getIndex();
        } catch (UnsupportedOperationException ex) {
        } catch (SAMException ex) {
        }
        // Also covers readers whose getIndex returned null rather than throwing.
        if (index == null) {
            return -1;
        }
        int numChroms = index.getNumberOfReferences();
        int totalReads = 0;
        for (int refIndex = 0; refIndex < numChroms; refIndex++) {
            try {
                BAMIndexMetaData metaData = index.getMetaData(refIndex);
                // References whose metadata cannot be read are left out, so the estimate may be
                // low but the reading loop is not affected.
                totalReads += metaData.getAlignedRecordCount() + metaData.getUnalignedRecordCount();
            } catch (BufferUnderflowException ex) {
                // Ignore invalid records for tracking purposes
            } catch (IllegalArgumentException ex) {
            }
        }
        return totalReads;
    }

    /**
     * Returns the bins for a BAM reference name. Names GenomicRange does not know give a negative
     * index and no bins.
     */
    private static RegionBins lookupChromosome(Map<Integer, RegionBins> chromosomeMap, String refName, boolean fixedBins) {
        int chrIndex = GenomicRange.indexOfChromosome(refName);
        RegionBins coverage = chromosomeMap.get(chrIndex);
        // New chromosomes get bins only in fixed-bin mode; with a region file only the chromosomes
        // listed there are counted.
        if (coverage == null && fixedBins && chrIndex >= 0) {
            coverage = new RegionBins(fixedBins);
            chromosomeMap.put(chrIndex, coverage);
        }
        return coverage;
    }

    /**
     * Reads one depth file and passes its contents to the given listener.
     *
     * @param inFile       Depth file previously written for a BAM file
     * @param sampleIndex  The index of the given sample in the master sample order
     * @param numReads     The total reads of each sample; the entry of this sample is filled in
     * @param loadListener Receives the organism, bin size and chromosome data
     */
    public static void loadDepthFile(File inFile, int sampleIndex, int[] numReads, LoadListener loadListener) throws IOException {
        // Check the organism and build of the file
        FileInputStream fileStream = new FileInputStream(inFile);
        // Layout read: organism and build as UTF strings, an int bin size, an int read count, then
        // chromosome blocks of an int index followed by bin data until the stream is exhausted.
        DataInputStream dataStream = new DataInputStream(fileStream);
        String organism = dataStream.readUTF();
        String build = dataStream.readUTF();
        // The listener may reject the file before any counts are read, leaving numReads untouched.
        loadListener.checkOrganism(organism, build, inFile);

        // Bin size is zero for files created with a region file
        int numRegions = dataStream.readInt();
        // Called before any chromosome data, so the listener can pick the bin mode the blocks are
        // read with.
        loadListener.checkBinSize(numRegions, inFile);
        // Stored at this sample's index; the array length doubles as the total sample count passed
        // to each block reader.
        numReads[sampleIndex] = dataStream.readInt();

        // Read the data of each chromosome until the end of the file
        while (dataStream.available() > 0) {
            int chrIndex = dataStream.readInt();
            String errorMessage = loadListener.loadChromosomeData(chrIndex, dataStream, numRegions, sampleIndex, numReads.length);
            // The message is prefixed with the file name and chromosome index; the stream is left
            // open when this throws.
            if (errorMessage != null) {
                throw new AppException("File '" + inFile.getName() + "' (chr idx=" + chrIndex + "): " + errorMessage);
            }
        }
        dataStream.close();
    }

    /**
     * Runs filterBins on every chromosome, which adds its kept bins to normBins. A chromosome
     * whose filterBins returns false is removed from the map through the iterator.
     */
    public static void normalizeRegions(Map<Integer, RegionBins> chromosomeMap,
                                        int[] numSampleReads,
                                        double minCoverage,
                                        double minFraction,
                                        List<BamBin> normBins,
                                        boolean fixedBins) {
        for (Iterator<Map.Entry<Integer, RegionBins>> iter =
                     chromosomeMap.entrySet().iterator(); iter.hasNext(); ) {
            RegionBins coverage = iter.next().getValue();
            // Removing through the iterator avoids a ConcurrentModificationException while walking
            // the entry set.
            if (!coverage.filterBins(numSampleReads, minCoverage, minFraction, normBins, fixedBins)) {
                iter.remove();
            }
        }
    }

    /**
     * Applies the systematic correction file of the given build to each sample.
     *
     * @param chromosomeMap Map of bins that correspond to genomic regions
     */
    public static void applyCorrectionFile(Map<Integer, RegionBins> chromosomeMap,
                                           BuildSource buildSource,
                                           int referenceSize, int numSamples) {
        // Make sure systematic correction file exists
        File nexusDir = new File(buildSource.getOrganismDir(), "NGS");
        // The correction file must sit in an NGS folder under the organism folder of the given
        // build source; otherwise an AppException names the expected path.
        File correctionFile = new File(nexusDir, "ngs_correction.txt");
        if (!correctionFile.exists()) {
            throw new AppException("Missing systematic correction file: " + correctionFile.getAbsolutePath());
        }

        // Collect the bin values into a region list
        RegionCollection rawCoverage = SegmentStats.newListWithCapacity(referenceSize);
        // Values from every chromosome are collected into one list sized by referenceSize.
        for (Map.Entry<Integer, RegionBins> entry : chromosomeMap.entrySet()) {
            entry.getValue().collectValues(rawCoverage, entry.getKey());
        }
        // Two lists are built from the same collection: one is used for each sample's average, the
        // other is passed to the correction.
        RegionList<Double> coverageCopy = rawCoverage.build();
        ValuePair dummyCoefficients = new ValuePair(rawCoverage.build(), null);
        QuadraticCorrection correction = new QuadraticCorrection(correctionFile);

        // Correct each sample and copy the results back into the bins
        for (int sample = 0; sample < numSamples; sample++) {
            // The class-wide current index is set to each sample in turn before the average and
            // the correction are computed.
            BamBin.setCurrentIndex(sample);
            double sampleAvg = computeAverage(coverageCopy);
            ValuePair computedCoefficients = correction.normalize(dummyCoefficients);
            // The corrected list is written back into this sample's slot of the matching bins,
            // shifted to the average taken before correction.
            copyRegionListToSampleBin(chromosomeMap, computedCoefficients.first, sample, sampleAvg);
        }
    }

    /**
     * Plain arithmetic mean of the region values; an empty list gives 0.0 / 0, which is NaN.
     */
    private static double computeAverage(RegionList<Double> regions) {
        int numRegions = 0;
        double totalValue = 0;
        for (Region<Double> region : regions) {
            numRegions++;
            totalValue += region.getValue();
        }
        return (totalValue / numRegions);
    }

    /**
     * Writes one sample's corrected values into the bins that overlap each region. An offset keeps
     * the sample's average equal to its average before correction.
     */
    private static void copyRegionListToSampleBin(Map<Integer, RegionBins> chromosomeMap,
                                                  RegionList<Double> sampleRegions,
                                                  int sampleIndex, double sampleAvg) {
        // Copy all regions to their corresponding bins, shifted to the sample average
        double regionsAvg = computeAverage(sampleRegions);
        // Example: a pre-correction average of 50 and a corrected average of 48 give an offset of
        // 2, so a corrected value of 30 is stored as 32.
        double diffValue = sampleAvg - regionsAvg;
        // Look up the chromosome bins whenever the chromosome changes
        int prevChrom = -1;
        RegionBins bins = null;
        for (Region region : sampleRegions) {
            // Bins are fetched again only when the chromosome changes, which also resets that
            // chromosome's cursor through getChromosomeCoverage.
            if (region.getChromosome() != prevChrom) {
                prevChrom = region.getChromosome();
                bins = getChromosomeCoverage(chromosomeMap, prevChrom);
            }
            BamBin prevBin;
            prevBin = bins.findOverlapping(region);
            // Every region must find an overlapping bin; the first one that does not stops the
            // copy with an AppException naming its location.
            if (prevBin != null) {
                prevBin.setValue(sampleIndex, (float)(diffValue + ((Double)region.getValue()).doubleValue()));
            } else {
                throw new AppException("Failed to find matching bin for region: " + region.getLocation().toString());
            }
        }
    }

    /**
     * Fetches a chromosome's bins by index and raises an AppException with the chromosome's name
     * when the map has none.
     */
    private static RegionBins getChromosomeCoverage(Map<Integer, RegionBins> chromosomeMap, int chromIndex) {
        RegionBins bins = chromosomeMap.get(chromIndex);
        if (bins == null) {
            ChromosomeInfo chromosome = GenomicRange.getChromosome(chromIndex);
            throw new AppException("Failed to find chromosome '" + chromosome.name +
                                           "' (index=" + chromIndex + ")");
        }
        // Each fetch resets the cursor, so overlap lookups for this chromosome start again from
        // the beginning.
        bins.resetCursor();
        return bins;
    }

    /**
     * Renders a file with only its name instead of the full path.
     */
    private class FileNameRenderer extends DefaultListCellRenderer {
        @Override
        public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            // The default renderer supplies colors and selection state; only the text is replaced,
            // with the file name for File values.
            JLabel comp = (JLabel)super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            if (value instanceof File) {
                File file = (File)value;
                comp.setText(file.getName());
            }
            return comp;
        }
    }
}
