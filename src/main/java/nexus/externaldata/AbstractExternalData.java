/*
 * Keeps a catalog of external data sets and shows it as a Swing table. Each set lives in a
 * subdirectory of a folder named after the source under the working directory. The constructor
 * loads every subdirectory through the subclass's createEntry and wraps the list in a configurable
 * table model. It also builds a list model that holds only the selected sets. The list's order
 * gives the column names used by scoring. Scoring finds the symbols that overlap a region and asks
 * each selected set for a p-value, then Benjamini-Hochberg adjusts a whole batch of values
 * together.
 */
package nexus.externaldata;

import genome.valregs.GenomicRange;
import genome.valregs.Region;
import genome.valregs.RegionMap;
import genome.model.RegionList;
import app.io.DataDirectory;
import app.math.MathUtil;
import nexus.data.BuildSource;
import app.ui.ApplicationUi;
import app.ui.FileDialogs;
import app.ui.table.ConfigurableTableModel;
import app.ui.table.FilteredListModel;
import app.ui.table.TableListModel;
import app.util.AppException;
import app.util.Tuples;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.ListModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableModel;

public abstract class AbstractExternalData implements ExternalDataSource {

    public static final String TYPE_NAME = "ExternalData";

	private final String name;
	/**
	 * Wraps the DataSetTableModel; getTableModel casts the inner model back, so the inner model
	 * must stay a DataSetTableModel.
	 */
	protected ConfigurableTableModel<ExternalDataSet> dataSet;
	/**
	 * Filtered view of dataSet that holds only selected sets; it fixes which columns exist and
	 * their order for getColumnNames and computeScores.
	 */
	protected FilteredListModel listModel;
	protected DataDirectory dataFile;
    /**
     * May be null; isReady reports that, and computeValues and computeScores dereference it.
     */
    protected RegionMap<String> symbols;


	/**
	 * The symbols field is assigned before setTableModel, because loading calls checkValid and the
	 * subclass's createEntry, which read it. These calls run before any subclass constructor body,
	 * so subclass instance fields are still unset here.
	 */
	AbstractExternalData(String name, File workDir, RegionMap<String> symbols) {
		this.name = name;
        this.symbols = symbols;
		// With a workDir of "/w" and a name of "Expression", the data folder is "/w/Expression".
		dataFile = new DataDirectory(workDir.getPath() + File.separator + this.name);
        setTableModel(createDataSetTableModel());
	}

	protected DataSetTableModel createDataSetTableModel() {
		return new RegulationDataSetTableModel(loadEntries());
	}

    private void setTableModel(DataSetTableModel tableModel) {
        dataSet = new ConfigurableTableModel<ExternalDataSet>(tableModel);
        // only selected data sets are listed
        listModel = new FilteredListModel(new TableListModel<ExternalDataSet>(dataSet)) {
            @Override
            protected boolean accept(int index, Object value) {
                return ((ExternalDataSet) value).isSelected();
            }
        };
    }

	private DataSetTableModel getTableModel() {
		return (DataSetTableModel) dataSet.getModel();
	}

    @Override
    public RegionMap<String> getSymbols() {
        return  symbols;
    }

	/**
	 * Returns an empty list if the folder is missing or has no subdirectories. In that case
	 * checkValid is skipped, so an empty catalog loads even without symbols.
	 */
	protected List<ExternalDataSet> loadEntries() {
		List<ExternalDataSet> result = new ArrayList<ExternalDataSet>();
		List subdirectories = null;
		if (dataFile.exists()) {
            subdirectories = dataFile.listSubdirectories();
        }
		if (subdirectories != null && subdirectories.size() > 0) {
            checkValid();
            ArrayList<String> invalidEntries = new ArrayList<String>();

            for (Object subdirectory : subdirectories) {
                ExternalDataSet entry = createEntry((DataDirectory) subdirectory);
                // Corrupt entries are still added to the result; they are only reported, all
                // together in one error message after the loop.
                if (entry.hasWarningsFlag()) {
                    invalidEntries.add(entry.getDirectoryPath());
                }
                result.add(entry);
            }
            if (invalidEntries.size() > 0) {
				StringBuffer message =
						new StringBuffer("Descriptors of following external " + name.toLowerCase() + " data are corrupt.");
				for (String invalidEntry : invalidEntries) {
					message.append("\n");
					message.append(invalidEntry);
				}
				ApplicationUi.getInstance().showError(message.toString());
			}
		}
		return result;
	}

    @Override
    public void addEntry() {
		File[] selectedFiles =
				FileDialogs.chooseMultipleFiles(ApplicationUi.getInstance().getFrame(), true, FileDialogs.datFilter, "Select");
		// A null result means the dialog was dismissed, so nothing is added.
		if (selectedFiles == null) {
			return;
		}
        for (File selectedFile : selectedFiles) {
            if (selectedFile != null) {
                String selectedFileName = FileDialogs.stripExtension(selectedFile.getName());
                // A duplicate name throws partway through the selection, and files handled earlier
                // in the loop stay added.
                if (getEntry(selectedFileName) != null) {
                    throw new AppException("The data with name " + selectedFileName + " already exists");
                }
                ExternalDataSet entry = createEntry(dataFile.getPath(), selectedFile);
                // An entry with warnings has its new directory removed and is not added to the
                // table.
                if (entry.hasWarningsFlag()) {
                    entry.deleteDirectory();
                } else {
                    getTableModel().addItem(entry);
                }
            }
        }
    }

    protected abstract ExternalDataSet createEntry(String name, File selectedFile);

    protected abstract ExternalDataSet createEntry(DataDirectory subdirectory);

    @Override
    public ExternalDataSet getEntry(String externalName) {
        return getTableModel().findByName(externalName);
    }

	@Override
	public void deleteRows(int[] rowsIndex) {
        DataSetTableModel model = getTableModel();
        ExternalDataSet[] items = new ExternalDataSet[rowsIndex.length];
    	int i = 0;
        for (int index : rowsIndex) {
			items[i] = dataSet.get(index);
            items[i].deleteDirectory();
            i++;
        }
        model.removeAll(items);
	}

	@Override
	public void editRow(int row) {
        ExternalDataSet item = dataSet.get(row);
		ComparisonEditDialog dialog =
				new ComparisonEditDialog(ApplicationUi.getInstance().getFrame(), item.getDirectoryPath(), item.getDescription());
		dialog.setVisible(true);
		if (dialog.isCancelled()) {
            return;
        }
		String newName = dialog.getComparisonName();
		String description = dialog.getComparisonLabel();

		if (!newName.equals(item.getDirectoryPath()) && getEntry(newName) != null) {
			ApplicationUi.getInstance().showWarning("Expression comparison " + newName +
                    " already exists. Please specify another name.");
			return;
		}

        item.setDirectoryPath(newName);
        item.setDescription(description);
        // Writes the new name and description to disk before the table is refreshed.
        item.saveDescriptor();
		// make repository tells the change of table to GUI
		getTableModel().fireTableDataChanged();
	}

    @Override
    public void selectRows(int[] rowsIndex) {
        DataSetTableModel model = getTableModel();
    	model.clearSelection();
	    for (int index : rowsIndex) {
            model.setSelected(dataSet.getItem(index));
        }
        model.fireTableDataChanged();
    }

    @Override
    public ConfigurableTableModel createTableModel() {
		return dataSet;
	}

	@Override
	public String getTabTitle() {
	    return name;
	}

	@Override
	public void configureHeader(JTableHeader tableHeader) {
        dataSet.configureHeader(tableHeader);
	}

	@Override
	public ListModel getListModel() {
	    return listModel;
	}

	@Override
	public List<String> getColumnNames() {
        List<String> result = new ArrayList<String>();
        for (int i = 0; i < listModel.getSize(); i++) {
            result.add(((ExternalDataSet) listModel.getElementAt(i)).getDirectoryPath());
        }
        return result;
	}


    /**
     * Maps each selected set's name to its p-value for the gene symbols overlapping the given
     * range.
     */
    public Map<String, Double> computeValues(String chromosome, double start, double end) {
        RegionList<String> reg = symbols.regionsOverlapping(new GenomicRange(GenomicRange.indexOfChromosome(chromosome), start,
                end));
        return computeScores(reg.keySet());
    }

    @Override
    public <T> Map<Region<T>, Map<String, Tuples.SamePair<Double>>> summarize(RegionList<T> regions) {
        Map<Region<T>, Map<String, Tuples.SamePair<Double>>> result = new HashMap<Region<T>, Map<String, Tuples.SamePair<Double>>>();

        String[] columnNames = getColumnNames().toArray(new String[0]);
	    double[] data = new double[regions.size() * columnNames.length];
        for (int i = 0; i < regions.size(); i++) {
	        Region<T> region = regions.get(i);
		    Map<String, Double> values = computeValues(region.getRange().getChromosomeName(), region.getStart(), region.getEnd());
		    for (int j = 0; j < columnNames.length; j++) {
		        data[i * columnNames.length + j] = values.get(columnNames[j]);
	        }
        }

        double[] fdrs = MathUtil.benjaminiHochberg(data);
        for (int i = 0; i < regions.size(); i++) {
            Map<String, Tuples.SamePair<Double>> resMap = new HashMap<String, Tuples.SamePair<Double>>();
            for (int j = 0; j < columnNames.length; j++) {
                int dataIndex = i * columnNames.length + j;
                resMap.put(columnNames[j], new Tuples.SamePair<Double>(data[dataIndex], fdrs[dataIndex]));
            }
            result.put(regions.get(i), resMap);
        }
        return result;
    }

    @Override
    public Map<GenomicRange, Map<String, Tuples.SamePair<Double>>> summarize(GenomicRange[] potentialTargets) {
        Map<GenomicRange, Map<String, Tuples.SamePair<Double>>> result = new HashMap<GenomicRange, Map<String, Tuples.SamePair<Double>>>();

        String[] columnNames = getColumnNames().toArray(new String[0]);
        double[] data = new double[potentialTargets.length * columnNames.length];
        for (int i = 0; i < potentialTargets.length; i++) {
            GenomicRange region = potentialTargets[i];
            Map<String, Double> values = computeValues(region.getChromosomeName(), region.getStart(), region.getEnd());
            for (int j = 0; j < columnNames.length; j++) {
                data[i * columnNames.length + j] = values.get(columnNames[j]);
            }
        }

        double[] fdrs = MathUtil.benjaminiHochberg(data);
        for (int i = 0; i < potentialTargets.length; i++) {
            Map<String, Tuples.SamePair<Double>> resMap = new HashMap<String, Tuples.SamePair<Double>>();
            for (int j = 0; j < columnNames.length; j++) {
                int dataIndex = i * columnNames.length + j;
                resMap.put(columnNames[j], new Tuples.SamePair<Double>(data[dataIndex], fdrs[dataIndex]));
            }
            result.put(potentialTargets[i], resMap);
        }
        return result;
    }

    public Map<String, Double> computeScores(Set<String> geneNames) {
        // Total number of symbol regions, passed to each set as the background size for its
        // p-value.
        int numberOfGenes = symbols.allRegions().size();
        Map<String, Double> values = new HashMap<String, Double>();
        for (int index = 0; index < listModel.getSize(); index++) {
            ExternalDataSet item = (ExternalDataSet)listModel.getElementAt(index);
            values.put(item.getDirectoryPath(), item.getPValue(geneNames, numberOfGenes));
        }
        return values;
    }

    @Override
    public boolean isReady() {
        return symbols != null;
    }

    /**
     * Throws when no symbols are loaded; the message names the current organism.
     */
    protected void checkValid() {
        if (!isReady()) {
            throw new AppException(name + " external data cannot be loaded,\n" +
                    "because it seems to be invalid for organism " + BuildSource.getCurrentInstance().getOrganism());
        }
    }

    @Override
    public TableModel createComparisonModel(RegionList<String> nexusAnnotations) {
        return new ComparisonTableModel(this, getColumnNames(), nexusAnnotations);
    }

    @Override
    public TableModel createComparisonModel(RegionList<String> nexusAnnotations,
                                            Map<String, Double> links, boolean distal) {
        return new ComparisonTableModel(this, getColumnNames(), nexusAnnotations, links, distal);
    }

}
