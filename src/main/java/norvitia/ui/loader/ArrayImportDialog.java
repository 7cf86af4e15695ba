/*
 * Lets the user pick a data type, manufacturer and array type, gather array files, and pass them
 * to an ExpressionArrayPanel as FileSpec rows. The data type list comes from a DataTypeRegistry,
 * filtered by the project's channel count. The manufacturer and array type lists are subdirectory
 * names under an ArrayTypes folder for the project's settings. Choosing another data type clears
 * the selected files and swaps the center LoaderPanel and bottom button bar. ImaGene gets its own
 * panel, the three named types and custom types marked multiple get an ArrayFilePanel with its own
 * browse action, and every other type gets a file table fed by browseFiles. Finish asks the
 * current panel for rows and hands them to the parent panel.
 */
package norvitia.ui.loader;

import app.bratetix.FileSpec;
import app.norvitia.Project;
import app.norvitia.settings.DataType;
import app.norvitia.settings.DataTypeRegistry;
import bd.norvitia.settings.custom.CustomDataTypes;
import bd.norvitia.settings.custom.CustomDataType;
import bd.norvitia.settings.custom.DualChannelSettings;
import bd.norvitia.settings.custom.SingleChannelSettings;
import bd.norvitia.samplesheet.ExpressionArrayPanel;
import bd.nexus.settings.affy.CelSettings;
import app.ui.ApplicationUi;
import app.ui.ButtonBar;
import app.ui.DialogUtils;
import app.ui.FileDialogs;
import app.util.TextUtil;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.table.AbstractTableModel;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.HighlighterFactory;

/**
 * This dialog allows selection of array files to be imported
 */
public class ArrayImportDialog extends JDialog {

    /** the expression array panel receiving the imported arrays */
    private ExpressionArrayPanel parentDialog;
    /** a combo for selecting an array data type */
    private JComboBox dataTypeCombo;
    /** a combo for selecting a manufacturer */
    JComboBox manufacturerCombo;
    /** a combo for selecting an array type */
    private JComboBox arrayTypeCombo;
    /** the list of selected files to be imported */
    private ArrayList<File> selectedFiles;
    /** action triggers importing the selected array files */
    private Action finishAction;
    /** action cancels and closes the dialog */
    private Action cancelAction;
    /** the loader panel to be displayed in the center of the dialog */
    LoaderPanel arrayPanel;
    /** buttons to be included in the dialog */
    JPanel buttonPanel;
    /** the project */
    private Project dataSet;
    /** number of channels */
    private int dataType;
    /** selected data type */
    String currentDataType;
    /** a table model holding selected array files */
    private ArrayFileTableModel fileTableModel;
    /** registry of array types */
    private DataTypeRegistry arrayTypeSettings;
    /** the current manufacturer */
    private String currentManufacturer;


    /**
     * Shows one "File" column with the path of each selected file. It reads selectedFiles live, so
     * anything changing that list must call fireTableDataChanged.
     */
    private class ArrayFileTableModel extends AbstractTableModel {
        @Override
        public int getRowCount() {
            return selectedFiles.size();
        }

        @Override
        public int getColumnCount() {
            return 1;
        }

        @Override
        public Object getValueAt(int rowIndex, int colIndex) {
            return selectedFiles.get(rowIndex).getPath();
        }

        @Override
        public String getColumnName(int columnIndex) {
            return "File";
        }
    }

    /**
     * Create a new ArrayImportDialog
     *
     * @param expressionArrayPanel the panel containing the arrays table
     * @param dataSet              the data set
     */
    public ArrayImportDialog(ExpressionArrayPanel expressionArrayPanel, Project dataSet) {
        super(ApplicationUi.getInstance().getFrame(), "Import Arrays");

        this.parentDialog = expressionArrayPanel;
        this.dataSet = dataSet;
        // A channel count of 0 disables the data type filter in loadDataTypes; any other value
        // keeps only types with that many channels.
        this.dataType = dataSet.getChannelCount();

        selectedFiles = new ArrayList<>();

        JPanel d = new JPanel();
        d.setLayout(new MigLayout());
        d.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));


        // Both actions only hide the dialog; they do not dispose it.
        finishAction = new AbstractAction("Finish") {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                importArrays();
                setVisible(false);
            }
        };
        cancelAction = new AbstractAction("Cancel") {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                setVisible(false);
            }
        };

        dataTypeCombo = new JComboBox();
        dataTypeCombo.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent itemEvent) {
                // JComboBox fires DESELECTED for the old item and SELECTED for the new one, so
                // only the selection event is handled.
                if (itemEvent.getStateChange() == ItemEvent.DESELECTED) {
                    return;
                }

                String newDataType = itemEvent.getItem().toString();
                // Reselecting the current type is ignored. This also stops the reset on the
                // declined branch below from re-entering this logic.
                if (currentDataType != null && currentDataType.equals(newDataType)) {
                    return;
                }

                // change data type, remove selected files
                boolean allowed = confirmDataTypeChange();
                if (allowed) {
                    selectedFiles.clear();

                    if (fileTableModel != null) {
                        fileTableModel.fireTableDataChanged();
                    }

                    updateArrayPanel(newDataType);
                    currentDataType = newDataType;
                } else {
                    dataTypeCombo.setSelectedItem(currentDataType);
                }

                // Runs in both branches because the listing for the CEL type depends on which data
                // type is selected.
                refreshArrayTypes();
            }
        });

        // Both combos must exist before loadDataTypes. Adding the first data type selects it and
        // fires the listener above, which uses manufacturerCombo and arrayTypeCombo.
        manufacturerCombo = createManufacturerCombo();
        arrayTypeCombo = new JComboBox();
        loadDataTypes();
        refreshArrayTypes();

        fixHeight(dataTypeCombo);
        d.add(new JLabel("Data Types:"));
        d.add(dataTypeCombo, "wrap");
        d.add(new JLabel("Manufacturer:"));
        d.add(manufacturerCombo, "wrap");
        d.add(new JLabel("Array Type:"));
        fixHeight(arrayTypeCombo);
        d.add(arrayTypeCombo, "wrap");

        getContentPane().add(d, BorderLayout.NORTH);
    }

    /**
     * Asks only when there is something to lose, meaning a type was already chosen and files are
     * selected.
     */
    private boolean confirmDataTypeChange() {
        if (currentDataType == null || selectedFiles.isEmpty()) {
            return true;
        }

        int result = JOptionPane.showConfirmDialog(this, "Changing Data Type will remove selected files.\nDo you want to continue?",
                "Array Loader", JOptionPane.YES_NO_OPTION);
        return result == JOptionPane.YES_OPTION;
    }

    /**
     * For the three named types, settings stays null and an ArrayFilePanel is always built. For
     * any other type, the custom types are searched for a name match whose settings are marked
     * multiple, and null is returned if none is found so the caller falls back to the plain file
     * panel. The method assigns arrayPanel as a side effect.
     */
    private Action createCustomAction(final String DATA_TYPE) {
        CustomDataType settings = null;
        boolean multiple = false;

        if (!DATA_TYPE.equals("Illumina") && !DATA_TYPE.equals("Illumina Methylation") && !"RMAExpress Results".equals(DATA_TYPE)) {

            List<DataType> types = CustomDataTypes.loadDataTypes();
            for (DataType t : types) {
                if (t.getTypeName().equals(DATA_TYPE)) {
                    // A matching type that is not marked multiple does not end the loop, so a
                    // later match with the same name can still be picked.
                    if (t instanceof SingleChannelSettings) {
                        settings = ((SingleChannelSettings) t).getSettings();
                        if (settings.isMultiple()) {
                            multiple = true;
                            break;
                        }
                    }
                    if (t instanceof DualChannelSettings) {
                        settings = ((DualChannelSettings) t).getSettings();
                        if (settings.isMultiple()) {
                            multiple = true;
                            break;
                        }
                    }
                }
            }

            if (!multiple) {
                return null;
            }
        }

        // create custom action
        arrayPanel = new ArrayFilePanel(settings, DATA_TYPE) {
            @Override
            public void setHasFiles(boolean state) {
                finishAction.setEnabled(state);
                dataTypeCombo.setEnabled(!state);
            }
        };
        // The cast holds because arrayPanel was just assigned an ArrayFilePanel.
        return ((ArrayFilePanel)arrayPanel).getBrowseAction();
    }
    
    private void updateArrayPanel(String dataTypeName) {
        DataType type = arrayTypeSettings.fromName(dataTypeName);
        String vendor = null;
        if (type != null) {
            vendor = type.getVendor();
        }
        // Selecting the type's vendor fires the manufacturer listener, which refreshes the array
        // types for that vendor.
        manufacturerCombo.setSelectedItem(vendor);

        // The previous panel and button bar are removed first. Otherwise they would stay in the
        // content pane next to the new ones.
        if (arrayPanel != null) {
            getContentPane().remove(arrayPanel);
            getContentPane().remove(buttonPanel);
        }

        if (dataTypeName.equals("ImaGene")) {
            arrayPanel = new ImaGenePanel() {
                @Override
                public void setHasFiles(boolean state) {
                    finishAction.setEnabled(state);
                    dataTypeCombo.setEnabled(!state);
                }
            };
            buttonPanel = ButtonBar.createActionBar(new Action[]{finishAction, cancelAction}, true, 10);
        } else {
            // A non-null action means createCustomAction has already installed an ArrayFilePanel.
            // Null means the plain file table with a Browse button is used.
            Action addAction = createCustomAction(dataTypeName);
            if (addAction == null) {
                arrayPanel = createFilePanel();
                addAction = new AbstractAction("Browse") {
                    @Override
                    public void actionPerformed(ActionEvent actionEvent) {
                        browseFiles();
                    }
                };
            }
            buttonPanel = ButtonBar.createActionBar(new Action[]{addAction, finishAction, cancelAction}, true, 10);
        }

        // Finish stays disabled until the new panel reports files through setHasFiles, or
        // browseFiles adds some.
        finishAction.setEnabled(false);
        getContentPane().add(arrayPanel, BorderLayout.CENTER);
        getContentPane().add(buttonPanel, BorderLayout.SOUTH);

        // Components were swapped on a possibly visible container, so layout and painting must be
        // refreshed by hand.
        arrayPanel.revalidate();
        buttonPanel.revalidate();
        getContentPane().repaint();
    }

    private LoaderPanel createFilePanel() {
        LoaderPanel panel = new LoaderPanel() {
            @Override
            public List<FileSpec> buildRows(String dataTypeName,String manufacturer) {
                // Builds one FileSpec per selected file, with the sample name derived from the
                // file name. The manufacturer/array type string is stored under a single group
                // key.
                int fileCount = selectedFiles.size();

                List<FileSpec> rows = new ArrayList<>(fileCount);
                for (int i = 0; i < fileCount; i++) {
                    Map<String, String> data = new HashMap<>();
                    // sample name derived from the file name
                    String sampleName = FileDialogs.toSampleName((selectedFiles.get(i).getName()));
                    data.put("File", selectedFiles.get(i).getPath());
                    data.put("Channel 1 Sample", sampleName);
                    // Second-channel samples get the suffix "_CH2" (sample S becomes S_CH2). This
                    // happens when the project has two channels, in which case the registry lookup
                    // is skipped, or when the chosen type has two channels.
                    if (dataType == 2 || arrayTypeSettings.fromName(dataTypeName).getChannelCount() == 2) {
                        data.put("Channel 2 Sample", sampleName + "_CH2");
                    }

                    Map<String, String> groups = new HashMap<>();
                    groups.put("Manufacturer/Array Type:",manufacturer);
                    rows.add(new FileSpec(sampleName, dataTypeName,groups, data));
                }

                return rows;
            }

            @Override
            public void setHasFiles(boolean state) {
                finishAction.setEnabled(state);
                dataTypeCombo.setEnabled(!state);
            }
        };

        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        // A new table model replaces the field each time a file panel is built, so addArrayFiles
        // always refreshes the table on screen.
        fileTableModel = new ArrayFileTableModel();
        JXTable fileTable = new JXTable(fileTableModel);
        fileTable.setHighlighters(HighlighterFactory.createSimpleStriping(HighlighterFactory.QUICKSILVER));
        JScrollPane pane = new JScrollPane(fileTable);
        fixHeight(pane);
        panel.add(pane);

        return panel;
    }

    /**
     * A 3000-pixel width lets layouts stretch the component sideways while its height stays at its
     * preferred height.
     */
    private void fixHeight(JComponent combo) {
        Dimension d = new Dimension(3000, combo.getPreferredSize().height);
        combo.setMaximumSize(d);
        combo.setPreferredSize(d);
    }

    private void loadDataTypes() {
        arrayTypeSettings = new DataTypeRegistry();
        String[] arrayTypes = arrayTypeSettings.getNames();
        // Type names are added in alphabetical order.
        Arrays.sort(arrayTypes);
        for (String s : arrayTypes) {
            if (dataType == 0 || dataType == arrayTypeSettings.fromName(s).getChannelCount()) {
                dataTypeCombo.addItem(s);
            }
        }
    }

    private JComboBox createManufacturerCombo() {
        // The relative path resolves against the working directory.
        File root = new File("ArrayTypes" + File.separator + Project.getInstance().getSettingsName());
        String[] manufacturers = FileDialogs.listSubdirectoryNames(root);
        JComboBox combo = new JComboBox(manufacturers);
        combo.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent itemEvent) {
                if (itemEvent.getStateChange() == ItemEvent.DESELECTED) {
                    return;
                }

                String manufacturer = itemEvent.getItem().toString();
                if (currentManufacturer != null && currentManufacturer.equals(manufacturer)) {
                    return;
                }

                currentManufacturer = manufacturer;
                refreshArrayTypes();
            }
        });

        fixHeight(combo);
        return combo;
    }

    private void refreshArrayTypes() {
        String manufacturer = (String) manufacturerCombo.getSelectedItem();
        // A missing or blank manufacturer leaves the array type list empty.
        if (manufacturer == null || "".equals(manufacturer.trim())) {
            arrayTypeCombo.removeAllItems();
            return;
        }

        File dir = new File("ArrayTypes" + File.separator + Project.getInstance().getSettingsName() + File.separator + manufacturer);
        FileDialogs.listSubdirectoryNames(dir);
        
        String[] arrayTypes;
        // For the CEL data type, only directories holding a sequences.txt file are offered.
        if (CelSettings.celLabel.equals(dataTypeCombo.getSelectedItem())) {
            arrayTypes = listArrayDirs(dir);
        } else {
            arrayTypes = FileDialogs.listSubdirectoryNames(dir);
        }

        arrayTypeCombo.removeAllItems();
        for (String at : arrayTypes) {
            arrayTypeCombo.addItem(at);
        }
    }

    private String[] listArrayDirs(File dir) {
        File[] dirs = dir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.isDirectory() && Arrays.asList(pathname.list()).contains("sequences.txt");
            }
        });
        List<String> arrayTypes = new ArrayList<>();
        for (File d : dirs) arrayTypes.add(d.getName());

        // The names are sorted so the array types appear alphabetically.
        String[] result = arrayTypes.toArray(new String[0]);
        Arrays.sort(result);
        return result;
    }

    private void browseFiles() {
        File[] filesList = FileDialogs.chooseMultipleFiles(this, true, null, "Add Array Data");
        if (filesList == null) {
            return;
        }

        // One missing file cancels the whole selection, so nothing from it is added.
        for (File f : filesList) {
            if (!f.exists()) {
                JOptionPane.showMessageDialog(this, "The file " + f + " doesn't exist");
                return;
            }
        }

        addArrayFiles(filesList);
        finishAction.setEnabled(selectedFiles.size() > 0);
    }

    private void addArrayFiles(File[] files) {
        List<String> duplicateFileNames = new ArrayList<>();
        for (File f : files) {
            // A file is skipped if it is already selected or if the project already has an array
            // with its sample name. All skipped names are reported together after the table
            // refresh.
            if (selectedFiles.contains(f) || (dataSet.findArray(FileDialogs.toSampleName(f.getName())) != null)) {
                duplicateFileNames.add(FileDialogs.toSampleName(f.getName()));
                continue;
            }
            selectedFiles.add(f);
        }
        fileTableModel.fireTableDataChanged();

        if (!duplicateFileNames.isEmpty()) {
            DialogUtils.showTextDialog(this, "Following arrays have already been added.", TextUtil.joinObjects(duplicateFileNames, "\n"), "Message");
        }
    }

    private boolean importArrays() {
        String dataTypeName = (String)dataTypeCombo.getSelectedItem();
        String manufacturer = (String)manufacturerCombo.getSelectedItem();
        String arrayType = (String)arrayTypeCombo.getSelectedItem();
        // The two choices are joined with a slash, e.g. manufacturer M and array type T give
        // "M/T".
        String manufacturerArrayType = manufacturer+"/"+arrayType;
        
        List<FileSpec> arrays = arrayPanel.buildRows(dataTypeName,manufacturerArrayType);
        // Returns true only when at least one row was built and passed on.
        if (!arrays.isEmpty()) {
            parentDialog.addArrays(arrays);
            return true;
        }

        return false;
    }

    /**
     * show modal or non modal dialog.
     * @param modal is true if dialog should be modal and false if it should be non-modal
     */
    public void showDialog(boolean modal) {
        setSize(DialogUtils.getClampedDialogSize(0.8f, 0.5));
        setLocation(DialogUtils.getCenteredOverLocation(ApplicationUi.getInstance().getFrame(), this));
        // The modality is set before showing because a modal setVisible(true) blocks the caller
        // until the dialog is hidden.
        setModal(modal);
        setVisible(true);
    }
}
