/*
 * Serves a Swing table of project samples. buildColumns fills a list of ColumnSpec entries, each
 * with an accessor that reads one value per row from the Project or its Sample objects, and
 * getValueAt just dispatches to them. Checkbox state lives in a map keyed by sample name;
 * getSelectedSamples walks the data set in order and applies the optional filter. Project change
 * messages arrive through the listener registered in the constructor and are routed by
 * onSampleChange to row, factor or selection updates. Most table events go through
 * UiInvoker.invokeAndWait, after which update listeners learn whether the change was a user
 * action.
 */
package bd.nexus.ui.loader;

import app.bratetix.FileSpec;
import bd.nexus.settings.expresults.ExpressionResultsBase;
import app.nexus.process.expresults.ExpResults;
import app.framework.license.LicenseManager2;
import app.nexus.ProjectManager;
import nexus.data.CountPercentages;
import nexus.data.Project;
import nexus.data.Sample;
import nexus.data.SampleQcMetrics;
import nexus.ui.options.FilterOptions;
import nexus.ui.options.OptionsManager;
import app.ui.StateRegistry;
import bd.ui.UiInvoker;
import app.ui.table.ColumnStateTable;
import app.util.Transformer;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;

/**
 * Table model with one row per project sample, in data set order. Checkbox selections are kept by
 * sample name, so they survive column rebuilds.
 */
public class ProjectSampleTableModel extends AbstractTableModel implements app.ui.table.ColumnSpec.StateModel
{

    /**
     * These header strings are also the column names. findColumn, getColumnShowModes,
     * excludedColumns and stored column states all match on them, so renaming one changes which
     * saved state or exclusion applies.
     */
    public static final String SAMPLE_HEADER = "Sample";
    public static final String DATA_TYPE_HEADER = "Data Type";
    public static final String STATUS_HEADER = "Status";
    public static final String SEQ_VARIATION_DATA_TYPE_HEADER = "Seq. Variation Data Type";
    public static final String EXPRESSION_DATA_TYPE_HEADER = "Expression Data Type";
    public static final String SEQ_VARIATION_STATUS_HEADER = "Seq. Variation Status";
    public static final String AGILENT_SNP_REFERENCE_HEADER = "Agilent SNP Reference";
    public static final String BAM_REFERENCE_FILE_HEADER = "BAM Reference File";

    /**
     * Cell texts of the two status columns, each chosen by testing one bit of
     * getSampleStatusFlags.
     */
    public static final String PROCESSED_VALUE = "Processed";
    public static final String UNPROCESSED_VALUE = "Unprocessed";
    /**
     * Shift amounts for the two status flag bits below.
     */
    public static final int ZERO_OFFSET = 0;
    public static final int ONE_OFFSET = 1;

    /**
     * Bit 0 gives value 1, and SEQ_VARIATION_PROCESSED_FLAG below uses bit 1, giving value 2.
     */
    public static final byte STATUS_PROCESSED_FLAG = 1 << ZERO_OFFSET;
    public static final byte SEQ_VARIATION_PROCESSED_FLAG = 1 << ONE_OFFSET;

    /**
     * Only toggleAllSelection reads and flips this. setAllSelected and single checkbox edits leave
     * it unchanged, so a toggle can set the state the table already shows.
     */
    private boolean selectAllState;

    /**
     * Rows map one-to-one to the project's samples: row i is dataSet.getSample(i), whatever the
     * filter or showAll.
     */
    final Project dataSet;
    /**
     * Null until the first reloadColumns(true, ...) runs. buildColumns iterates it to append
     * factor columns, and isFactorColumn, isCellEditable and renameFactor match names against it.
     */
    private ArrayList<String> factorColumns;

    /**
     * Keyed by sample name rather than row, so an entry follows its sample, and a rename in
     * setValueAt moves it. A missing entry counts as unchecked in the counting and listing methods
     * and shows as a null cell in column 0.
     */
    Map<String, Boolean> selections;
    /**
     * Applied only by getSelectedSamples, so it also narrows getFlaggedSamples and the allSamples
     * checks, but not countSelectedSamples or the selection mode.
     */
    private Transformer<List<Sample>, List<Sample>> sampleFilter;

    private HashSet<CompletionListener> updateListeners = new HashSet<CompletionListener>();
    private HashSet<ChangeListener> changeListeners = new HashSet<ChangeListener>();
    private HashSet<SelectionModeListener> selectionListeners = new HashSet<SelectionModeListener>();
    /**
     * The mode last reported to selection listeners; checkSelectionMode compares against it so
     * listeners hear only real changes.
     */
    private boolean multipleSelected;
    private boolean showAll = true;
    private HashSet<String> highlightedColumns = new HashSet<String>();
    /**
     * Stored by bind and returned by getState; nothing else in this class reads it.
     */
    private app.ui.table.ColumnSpec columnChoice;
    /**
     * Rebuilt in place by buildColumns; the list index is the model column index used by every
     * getter.
     */
    private final List<ColumnSpec> columns;
    /**
     * The collection passed in is kept and read on each rebuild, so changes to it take effect at
     * the next buildColumns.
     */
    private final Collection<String> excludedColumns;

    /**
     * A new array on each call; the empty first name is the checkbox column.
     */
    public static String[] getHeaderNames()
    {
        return new String[] {
                "",
                SAMPLE_HEADER,
                DATA_TYPE_HEADER,
                STATUS_HEADER,
                SEQ_VARIATION_DATA_TYPE_HEADER,
                SEQ_VARIATION_STATUS_HEADER,
                EXPRESSION_DATA_TYPE_HEADER,
        };
    }

    /**
     * Visibility is stored as the enum's ordinal, so reordering ColumnStateTable.Visibility
     * changes what these numbers mean.
     */
    public static Map<String, Integer> getColumnShowModes()
    {
        // A HashMap, so key order carries no meaning; only the checkbox and name columns are
        // always shown.
        Map<String, Integer> map = new HashMap<String, Integer>();
        map.put("", ColumnStateTable.Visibility.SHOW_ALWAYS.ordinal());
        map.put(SAMPLE_HEADER, ColumnStateTable.Visibility.SHOW_ALWAYS.ordinal());
        map.put(DATA_TYPE_HEADER, ColumnStateTable.Visibility.AUTOMATIC.ordinal());
        map.put(STATUS_HEADER, ColumnStateTable.Visibility.AUTOMATIC.ordinal());
        map.put(SEQ_VARIATION_DATA_TYPE_HEADER, ColumnStateTable.Visibility.AUTOMATIC.ordinal());
        map.put(EXPRESSION_DATA_TYPE_HEADER, ColumnStateTable.Visibility.AUTOMATIC.ordinal());
        map.put(SEQ_VARIATION_STATUS_HEADER, ColumnStateTable.Visibility.AUTOMATIC.ordinal());
        map.put(AGILENT_SNP_REFERENCE_HEADER, ColumnStateTable.Visibility.AUTOMATIC.ordinal());
        map.put(BAM_REFERENCE_FILE_HEADER, ColumnStateTable.Visibility.AUTOMATIC.ordinal());

        return map;
    }

    public ProjectSampleTableModel(Project project, Collection<String> excludedColumns)
    {
        this.dataSet = project;
        selections = new HashMap<String, Boolean>();
        // excludedColumns and columns must both be set before reloadColumns, since buildColumns
        // reads the first and fills the second.
        this.excludedColumns = excludedColumns;

        this.columns = new ArrayList<ColumnSpec>();
        // The constructor must pass true here, because only then is factorColumns assigned before
        // buildColumns loops over it. Passing false while factorColumns is still null would fail
        // when buildColumns reaches the factor loop.
        reloadColumns(true, false);

        // Sample ids stored in the project's column state start out as checked.
        if (dataSet.getSettings().getTableState().getCompletedKeys() != null)
        {
            // Stored ids are marked checked even when no current sample has that name; such
            // entries are never counted, because the counting methods walk the data set's samples.
            for (String id : dataSet.getSettings().getTableState().getCompletedKeys())
            {
                selections.put(id, true);
            }
        }

        // Registered after the first build, so project messages are handled only once the columns
        // exist.
        dataSet.addChangeListener(new ChangeListener()
        {
            public void stateChanged(ChangeEvent e)
            {
                // Project change events must carry a String message as their source.
                onSampleChange((String)e.getSource());
            }
        });
    }

    /**
     * The toggle flips the model's own flag and does not look at the current selections. The first
     * call therefore always selects every sample, whatever is checked.
     */
    public void toggleAllSelection()
    {
        selectAllState = !selectAllState;
        setAllSelected(selectAllState);
    }

    public boolean hasProcessedSamples()
    {
        // This check and the two below stop at the first matching sample and give false for a
        // project with no samples.
        for (Sample sample : dataSet.getSamples())
        {
            if (sample.hasProcessingType())
                return true;
        }

        return false;
    }

    public boolean hasSeqVariationSamples()
    {
        for (Sample sample : dataSet.getSamples())
        {
            if (sample.hasAnalysis())
                return true;
        }

        return false;
    }

    public boolean hasExpressionSamples()
    {
        for (Sample sample : dataSet.getSamples())
        {
            if (ExpResults.resultsExists(sample))
                return true;
        }

        return false;
    }

    /**
     * Rows at or past the sample count throw here. Negative rows are passed on to the data set as
     * they are.
     */
    private Sample getSample(int rowIndex)
    {
        if (dataSet.getSampleCount() <= rowIndex)
            throw new IndexOutOfBoundsException("getSample with " + rowIndex);
        return dataSet.getSample(rowIndex);
    }

    // Messages have the form "<command>:<data>[:<extra>]"
    final void onSampleChange(String message)
    {
        // Every message must contain at least one ':'. "Factor renamed" also needs a third part
        // holding the new name.
        String[] parts = message.split(":");
        // split drops trailing empty strings, so a message such as "Sample removed:" yields one
        // part and reading parts[1] throws. Extra colons cut the data: "Sample changed:a:b" passes
        // only "a".
        String command = parts[0];
        String data = parts[1];
        // Commands matching no branch are ignored, the same as "Sample added".
        if ("Factor removed".equals(command))
            removeFactor(data);
        else if ("Factor renamed".equals(command))
            renameFactor(data, parts[2]);
        else if ("Sample added".equals(command))
            return;
        else if ("Sample removed".equals(command))
            sampleRemoved(data);
        else if ("Sample changed".equals(command))
            sampleChanged(data);
        else if ("Selection applied".equals(command))
            setSelectedSamples(dataSet.getSelectedSampleNames());
    }

    public void addUpdateListener(CompletionListener listener)
    {
        updateListeners.add(listener);
    }

    public void addChangeListener(ChangeListener listener)
    {
        changeListeners.add(listener);
    }

    public void addSelectionListener(SelectionModeListener listener)
    {
        selectionListeners.add(listener);
    }

    private void checkSelectionMode()
    {
        // Example: going from one checked sample to two fires modeChanged(true); going from two to
        // three fires nothing, because the mode stays multiple.
        boolean multiple = countSelectedSamples() > 1;
        if (multiple == multipleSelected)
            return;
        multipleSelected = multiple;
        for (SelectionModeListener listener : selectionListeners)
            listener.modeChanged(multiple);
    }

    /**
     * False once a filter hides rows of the table.
     */
    public void setShowAll(boolean showAll)
    {
        this.showAll = showAll;
    }

    public boolean isShowAll()
    {
        return showAll;
    }

    /**
     * Columns the user has just brought into view; their headers are marked.
     */
    public void setHighlightedColumns(Collection<String> columnNames)
    {
        // The names are copied, so later changes to the caller's collection leave the highlight
        // alone; a null collection throws.
        highlightedColumns = new HashSet<String>(columnNames);
    }

    public boolean isHighlightedColumn(int column)
    {
        return highlightedColumns.contains(getColumnName(column));
    }

    public void setColumnVisibility(String columnName, int visibility)
    {
        // fireColumnStateChanged ignores a name with no column.
        fireColumnStateChanged(columnName, visibility);
    }

    public void bind(app.ui.table.ColumnSpec s)
    {
        columnChoice = s;
    }

    public app.ui.table.ColumnSpec getState()
    {
        return columnChoice;
    }

    public void refresh()
    {
        // Keeps the current factor order, rebuilds the column specs and sends a whole-table update
        // marked as a user action.
        reloadColumns(false, true);
    }

    public void release()
    {
        // Resends the stored states from the project's table state with includeAnalysis false, so
        // states other than 0, 1 and 3 map to event type 8.
        applyColumnStates(dataSet.getSettings().getTableState(), false);
    }

    private void fireChangeListeners()
    {
        // Each listener gets its own ChangeEvent with this model as source; the calls run on the
        // current thread.
        for (ChangeListener listener : changeListeners)
            listener.stateChanged(new ChangeEvent(this));
    }

    private void fireChangeListenersLater()
    {
        // The same notification, run through UiInvoker.invokeAndWait.
        UiInvoker.invokeAndWait(new Runnable()
        {
            public void run()
            {
                fireChangeListeners();
            }
        });
    }

    public void reloadColumns(final boolean fireStructureChanged, final boolean userAction)
    {
        // The names are copied before the runnable runs. When fireStructureChanged is false, the
        // existing factorColumns list and its order are kept. The cast at the assignment holds
        // because this copy is an ArrayList.
        final List<String> factorNames = new ArrayList<String>(dataSet.getFactorNames());
        // The field swap, rebuild and all events run inside this single runnable.
        UiInvoker.invokeAndWait(new Runnable()
        {
            public void run()
            {
                if (fireStructureChanged)
                    factorColumns = (ArrayList<String>)factorNames;
                // Columns are rebuilt before change listeners and table events fire, so every
                // listener sees the new column set.
                buildColumns();
                fireChangeListeners();
                // The superclass method is called because the overridden fireTableStructureChanged
                // would go through invokeAndWait again and notify update listeners a second time,
                // always as a user action. Otherwise type 101 is sent over rows 0 to
                // Integer.MAX_VALUE; it is none of Swing's INSERT, UPDATE or DELETE codes, so only
                // listeners that check for it react to the type.
                if (fireStructureChanged)
                    ProjectSampleTableModel.super.fireTableStructureChanged();
                else
                    fireTableChanged(new TableModelEvent(ProjectSampleTableModel.this, 0, Integer.MAX_VALUE, TableModelEvent.ALL_COLUMNS, 101));
                // Update listeners run last, after the table has seen the new columns.
                notifyUpdateListeners(userAction);
            }
        });
    }

    /**
     * The field itself is returned, so changes made through it also change the model's factor
     * columns.
     */
    public List<String> getFactorColumns()
    {
        return factorColumns;
    }

    /**
     * The structure event is sent through invokeAndWait, and update listeners are then told it was
     * a user action.
     */
    public void fireTableStructureChanged()
    {
        fireStructureChangedLater(true);
    }

    private void fireStructureChangedLater(final boolean userAction)
    {
        UiInvoker.invokeAndWait(new Runnable()
        {
            public void run()
            {
                // super is needed here: calling the overridden fireTableStructureChanged would
                // re-enter fireStructureChangedLater without end.
                ProjectSampleTableModel.super.fireTableStructureChanged();
                notifyUpdateListeners(userAction);
            }
        });
    }

    /**
     * Listeners are kept in a HashSet, so their call order is unspecified and adding the same
     * listener twice has no effect.
     */
    private void notifyUpdateListeners(boolean userAction)
    {
        for (CompletionListener listener : updateListeners)
            listener.onComplete(userAction);
    }

    public void fireTableDataChanged()
    {
        // Overrides the superclass method, so every whole-table refresh runs through invokeAndWait
        // and notifies update listeners with userAction true.
        fireTableChangedLater((TableModelEvent)null, true);
    }

    private void fireColumnChanged(String sampleId, int eventType)
    {
        int rowIndex = dataSet.getSampleIndex(sampleId);
        // A sample id the data set no longer knows gives -1; the whole table is refreshed instead
        // of a single row.
        if (rowIndex == -1)
            fireTableDataChanged();
        else
            fireTableChangedLater(new TableModelEvent(ProjectSampleTableModel.this, rowIndex, rowIndex, TableModelEvent.ALL_COLUMNS, eventType), true);
    }

    public void sampleChanged(String sampleId)
    {
        // Repaints just that sample's row with an UPDATE event.
        fireColumnChanged(sampleId, TableModelEvent.UPDATE);
    }

    public void sampleRemoved(String sampleId)
    {
        fireColumnChanged(sampleId, TableModelEvent.DELETE);
    }

    public void fireTableChangedLater(final TableModelEvent e, final boolean userGenerated)
    {
        // Update listeners are notified after every event, with the given flag.
        UiInvoker.invokeAndWait(new Runnable()
        {
            public void run()
            {
                // A null event becomes Swing's whole-table event, meaning all rows changed while
                // the column structure stays the same.
                TableModelEvent event = e != null ? e : new TableModelEvent(ProjectSampleTableModel.this);
                ProjectSampleTableModel.super.fireTableChanged(event);
                notifyUpdateListeners(userGenerated);
            }
        });
    }

    public int getRowCount()
    {
        // Counts every sample, whatever showAll or the sample filter say.
        return dataSet.getSampleCount();
    }

    public int getColumnCount()
    {
        return columns.size();
    }

    /**
     * This returns the first column with an exactly matching name, or -1 when there is none.
     */
    public int findColumn(String name)
    {
        for (int i = 0; i < columns.size(); i++)
        {
            if (columns.get(i).name.equals(name))
                return i;
        }
        return -1;
    }

    // Bit 0: processed, bit 1: sequence variation processed
    private byte getSampleStatusFlags(Sample sample)
    {
        // The two flags are distinct bits, so adding them gives the same result as OR-ing them.
        // The result is 0 to 3; for example, a processed sample with analysis and mutation
        // settings gives 1 + 2 = 3.
        return (byte) ((sample.isProcessed() ? STATUS_PROCESSED_FLAG : 0) +
                (sample.hasAnalysis() && sample.hasMutationSettings() ? SEQ_VARIATION_PROCESSED_FLAG : 0));
    }

    /**
     * Appends, so a column's index is the number of addColumn calls made before it in
     * buildColumns.
     */
    private void addColumn(String name, String description, Class<?> clazz, ColumnAccessor accessor)
    {
        columns.add(new ColumnSpec(name, description, clazz, accessor));
    }

    private void addSimpleColumn(String name, ColumnAccessor accessor)
    {
        // A null class makes getColumnClass report String; a null tooltip means none.
        addColumn(name, null, null, accessor);
    }

    private void removeColumn(String name)
    {
        for (ColumnSpec spec : columns)
        {
            if (spec.name.equals(name))
            {
                // Returning right after the removal keeps the for-each loop from reading the
                // changed list. Only the first column with that name is removed.
                columns.remove(spec);
                return;
            }
        }
    }

    /**
     * An inner class, so each accessor reads the model's current dataSet and selections on every
     * call; getValue receives the model row index.
     */
    abstract class ColumnAccessor
    {
        abstract Object getValue(int row);
    }

    /**
     * getSample throws for rows past the end, so null comes back only when the data set itself
     * returns a null sample.
     */
    private CountPercentages getSampleInfo(int row)
    {
        Sample sample = getSample(row);
        return sample == null ? null : sample.getQcMetrics().getReadStats();
    }

    private void buildColumns()
    {
        // The column order set here is relied on elsewhere. Index 0 must stay the selection
        // checkbox and index 1 the sample name, because isCellEditable, setValueAt and
        // buildPedigreeReport address those two columns by number. Factor columns always come
        // last.
        columns.clear();
        // The options are read once per rebuild; the "*" tooltips below keep the filter state of
        // the last rebuild until refresh or reloadColumns runs again.
        FilterOptions options = OptionsManager.getInstance().getMutationOptions();

        // The Boolean class lets JTable render the cell as a checkbox; the value is null for
        // samples with no selection entry.
        addColumn("", null, Boolean.class, new ColumnAccessor()
        {
            Object getValue(int row)
            {
                return selections.get(dataSet.getSampleName(row));
            }
        });

        // Values come straight from the data set by row, so they match the selections key that
        // column 0 reads.
        addColumn(SAMPLE_HEADER, null, null, new ColumnAccessor()
        {
            Object getValue(int row)
            {
                return dataSet.getSampleName(row);
            }
        });

        addSimpleColumn(STATUS_HEADER, new ColumnAccessor()
        {
            Object getValue(int rowIndex)
            {
                Sample sample = getSample(rowIndex);
                // The cell is empty for samples without a processing type. Otherwise bit 0 decides
                // between Processed and Unprocessed.
                return sample == null ? null : !sample.hasProcessingType() ? null : (getSampleStatusFlags(sample) & STATUS_PROCESSED_FLAG) != 0 ? PROCESSED_VALUE : UNPROCESSED_VALUE;
            }
        });

        if(!excludedColumns.contains(SEQ_VARIATION_STATUS_HEADER)){
            addSimpleColumn(DATA_TYPE_HEADER, new ColumnAccessor()
            {
                Object getValue(int rowIndex)
                {
                    Sample sample = getSample(rowIndex);
                    return sample == null ? null : !sample.hasProcessingType() ? null : sample.getProcessingType();
                }
            });
        }

        if(!excludedColumns.contains(SEQ_VARIATION_STATUS_HEADER)) {
            addSimpleColumn(SEQ_VARIATION_STATUS_HEADER, new ColumnAccessor()
                {
                    Object getValue(int rowIndex)
                    {
                        Sample sample = getSample(rowIndex);
                        // The cell is empty for samples without analysis. Otherwise bit 1 decides
                        // between Processed and Unprocessed.
                        return sample == null ? null : !sample.hasAnalysis() ? null : (getSampleStatusFlags(sample) & SEQ_VARIATION_PROCESSED_FLAG) != 0 ? PROCESSED_VALUE : UNPROCESSED_VALUE;
                    }
                });
        }

        if(!excludedColumns.contains(SEQ_VARIATION_DATA_TYPE_HEADER)) {
            addSimpleColumn(SEQ_VARIATION_DATA_TYPE_HEADER, new ColumnAccessor()
                {
                    Object getValue(int rowIndex)
                    {
                        Sample sample = getSample(rowIndex);
                        return sample == null ? null : !sample.hasAnalysis() ? null : sample.getMutationProcessingType();
                    }
                });
        }

        if (!excludedColumns.contains(EXPRESSION_DATA_TYPE_HEADER))
        {
            // The literal equals EXPRESSION_DATA_TYPE_HEADER, so findColumn and the exclusion
            // check find this column by that constant.
            ProjectSampleTableModel.this.addSimpleColumn("Expression Data Type", new ColumnAccessor()
            {
                Object getValue(int rowIndex)
                {
                    Sample sample = getSample(rowIndex);
                    // The descriptor is read on every cell request; nothing is cached here.
                    FileSpec results = sample == null ? null : ExpressionResultsBase.readDescriptor(sample);
                    // The result type is the descriptor's folder, as the results were stored.
                    return results == null ? null : results.folder;
                }
            });
        }

        addColumn("Quality", null, Float.class, new ColumnAccessor()
        {
            Object getValue(int row)
            {
                Sample sample = getSample(row);
                return sample == null ? null : sample.getQcMetrics().getQuality();
            }
        });

        // The "*" tooltip marks columns whose filter is currently turned on in the mutation
        // options.
        addColumn("One copy gain", options.hasCopyNumberFilter() ? "*" : null, Integer.class, new ColumnAccessor()
        {
            Object getValue(int row)
            {
                Sample sample = getSample(row);
                return sample == null ? null : sample.getQcMetrics().getOneCopyGain();
            }
        });

        addColumn("Two or more copy gain", options.hasCopyNumberFilter() ? "*" : null, Integer.class, new ColumnAccessor()
        {
            Object getValue(int row)
            {
                Sample sample = getSample(row);
                return sample == null ? null : sample.getQcMetrics().getTwoOrMoreCopyGain();
            }
        });

        addColumn("One copy loss", options.hasLossFilter() ? "*" : null, Integer.class, new ColumnAccessor()
        {
            Object getValue(int row)
            {
                Sample sample = getSample(row);
                return sample == null ? null : sample.getQcMetrics().getOneCopyLoss();
            }
        });

        addColumn("Two copy loss", options.hasLossFilter() ? "*" : null, Integer.class, new ColumnAccessor()
        {
            Object getValue(int row)
            {
                Sample sample = getSample(row);
                return sample == null ? null : sample.getQcMetrics().getTwoCopyLoss();
            }
        });

        addColumn("Total CN aberrations", options.hasCopyNumberFilter() ? "*" : null, Integer.class, new ColumnAccessor()
        {
            Object getValue(int row)
            {
                Sample sample = getSample(row);
                return sample == null ? null : sample.getQcMetrics().getTotalCnAberrations();
            }
        });

        addSimpleColumn("Manually Altered", new ColumnAccessor()
        {
            Object getValue(int row)
            {
                Sample sample = getSample(row);
                return sample == null ? null : sample.getQcMetrics().isManuallyAltered() ? "modified" : null;
            }
        });

        addColumn("LOH", options.hasAllelicFilter() ? "*" : null, Integer.class, new ColumnAccessor()
        {
            Object getValue(int row)
            {
                Sample sample = getSample(row);
                return sample == null ? null : sample.getQcMetrics().getLoh();
            }
        });

        addColumn("% LOH", options.hasAllelicFilter() ? "*" : null, Float.class, new ColumnAccessor()
        {
            Object getValue(int row)
            {
                Sample sample = getSample(row);
                return sample == null ? null : sample.getQcMetrics().getGenomeChangedPercent();
            }
        });

        addColumn("Discarded %", null, Float.class, new ColumnAccessor()
        {
            Object getValue(int row)
            {
                Sample sample = getSample(row);
                return sample == null ? null : sample.getQcMetrics().getAdjustedSysDropped();
            }
        });

        addColumn("% Genome Changed", null, Float.class, new ColumnAccessor()
        {
            Object getValue(int row)
            {
                Sample sample = getSample(row);
                return sample == null ? null : sample.getQcMetrics().getLohPercent();
            }
        });

        addColumn("Ploidy", null, Float.class, new ColumnAccessor()
        {
            Object getValue(int row)
            {
                Sample sample = getSample(row);
                return sample == null ? null : sample.getQcMetrics().getPloidy();
            }
        });

        addColumn("Contamination %", null, Float.class, new ColumnAccessor()
        {
            Object getValue(int row)
            {
                Sample sample = getSample(row);
                return sample == null ? null : sample.getQcMetrics().getContaminationPercent();
            }
        });

        // These five columns share getSampleInfo, which fetches the sample's read statistics on
        // each cell request.
        addColumn("Total reads", null, Long.class, new ColumnAccessor()
        {
            Object getValue(int row)
            {
                CountPercentages sampleInfo = getSampleInfo(row);
                return sampleInfo == null ? null : sampleInfo.getTotal();
            }
        });

        addColumn("Mapped reads", null, Long.class, new ColumnAccessor()
        {
            Object getValue(int row)
            {
                CountPercentages sampleInfo = getSampleInfo(row);
                return sampleInfo == null ? null : sampleInfo.getFirstCount();
            }
        });

        addColumn("% Mapped", null, Float.class, new ColumnAccessor()
        {
            Object getValue(int row)
            {
                CountPercentages sampleInfo = getSampleInfo(row);
                return sampleInfo == null ? null : sampleInfo.getFirstPercent();
            }
        });

        addColumn("Usable reads", null, Long.class, new ColumnAccessor()
        {
            Object getValue(int row)
            {
                CountPercentages sampleInfo = getSampleInfo(row);
                return sampleInfo == null ? null : sampleInfo.getSecondCount();
            }
        });

        addColumn("Mt DNA load %", null, Float.class, new ColumnAccessor()
        {
            Object getValue(int row)
            {
                CountPercentages sampleInfo = getSampleInfo(row);
                return sampleInfo == null ? null : sampleInfo.getThirdPercent();
            }
        });

        for (int i = 0; i < SampleQcMetrics.CHIP_SUMMARY_FIELDS.length; i++)
        {
            // One column per chip summary field, in array order; field.key is the header and
            // field.valueType the reported class.
            SampleQcMetrics.ChipSummaryField field = SampleQcMetrics.CHIP_SUMMARY_FIELDS[i];
            // The loop variable changes on every pass, so each accessor captures its own final
            // copy of the index.
            final int index = i;
            addColumn(field.key, null, field.valueType, new ColumnAccessor()
            {
                Object getValue(int row)
                {
                    Sample sample = getSample(row);
                    return sample == null ? null : sample.getQcMetrics().getChipSummaryValue(index);
                }
            });
        }

        addColumn("Point Mutations", null, Integer.class, new ColumnAccessor()
        {
            Object getValue(int row)
            {
                Sample sample = getSample(row);
                // The name of the failing sample is printed, and the same exception is rethrown
                // unchanged.
                try
                {
                    return sample.getQcMetrics().getOneCopyCount();
                }
                catch (NullPointerException e)
                {
                    System.out.println(sample.getName());
                    throw e;
                }
            }
        });

        addColumn("Insertions", null, Integer.class, new ColumnAccessor()
        {
            Object getValue(int row)
            {
                return getSample(row).getQcMetrics().getTwoCopyCount();
            }
        });

        addColumn("Deletions", null, Integer.class, new ColumnAccessor()
        {
            Object getValue(int row)
            {
                return getSample(row).getQcMetrics().getThreeCopyCount();
            }
        });

        addColumn("Inversions", null, Integer.class, new ColumnAccessor()
        {
            Object getValue(int row)
            {
                return getSample(row).getQcMetrics().getFourCopyCount();
            }
        });

        addColumn("Seq. Variants", null, Integer.class, new ColumnAccessor()
        {
            Object getValue(int row)
            {
                return getSample(row).getQcMetrics().getFiveCopyCount();
            }
        });

        // Both columns read the extra QC value stored under the same key as their header.
        addPlainColumn("Owner");
        addPlainColumn("Database Sample Id");
        // The header shown differs from the sample settings key the column reads.
        addAliasColumn(AGILENT_SNP_REFERENCE_HEADER, "ReferenceGenotype");
        addBamReferenceColumn();

        // Factor columns are added last, in factorColumns order. addFactor and replaceColumn
        // depend on that position.
        for (final String name : factorColumns)
            addFactorColumn(name);
    }

    private void addPlainColumn(final String name)
    {
        addSimpleColumn(name, new ColumnAccessor()
        {
            Object getValue(int row)
            {
                Sample sample = getSample(row);
                return sample == null ? null : sample.getQcMetrics().getExtra(name);
            }
        });
    }

    private void addAliasColumn(String header, final String key)
    {
        addSimpleColumn(header, new ColumnAccessor()
        {
            Object getValue(int row)
            {
                Sample sample = getSample(row);
                return sample == null ? null : sample.getSettings().get(key);
            }
        });
    }

    /**
     * getFactorValue parses the attribute text on every read using the factor's current type,
     * while the column class is fixed here when the column is built.
     */
    private void addFactorColumn(String factorName)
    {
        // The factor matching the project's sample alias gets an empty tooltip; all other factors
        // get none. The cell class follows the factor's declared type.
        addColumn(factorName, factorName.equals(dataSet.getSampleAlias()) ? "" : null, dataSet.getFactorType(factorName), new ColumnAccessor()
        {
            Object getValue(int row)
            {
                Sample sample = getSample(row);
                return getFactorValue(factorName, sample);
            }
        });
    }

    final String getFileName(String path)
    {
        // Null and empty paths are returned unchanged; any other path keeps only its last element.
        // For example, "/data/refs/normal.bam" gives "normal.bam".
        return path == null || path.isEmpty() ? path : Paths.get(path).getFileName().toString();
    }

    private void addBamReferenceColumn()
    {
        addSimpleColumn(BAM_REFERENCE_FILE_HEADER, new ColumnAccessor()
        {
            Object getValue(int row)
            {
                Object value = null;
                Sample sample = getSample(row);
                if (sample != null && sample.hasProcessingType())
                {
                    // Switching on a String requires a non-null processing type. Types other than
                    // the three listed leave the cell null.
                    switch (sample.getProcessingType())
                    {
                        case "BAM ngCGH (matched)":
                            value = getFileName(sample.getSettings().get("Matched File"));
                            break;

                        case "BAM (pooled reference)":
                            // The pooled reference is shown as stored, while the other two
                            // references are cut down to their file name.
                            value = sample.getSettings().get("Pooled Reference");
                            break;

                        case "BAM (multiscale reference)":
                            value = getFileName(sample.getSettings().get("Multiscale Reference"));
                            break;
                    }
                }
                return value;
            }
        });
    }

    public String getColumnName(int columnIndex)
    {
        // ArrayList.get throws for an index outside 0 to getColumnCount() - 1, so callers such as
        // isHighlightedColumn need valid indexes.
        return columns.get(columnIndex).name;
    }

    public Class<?> getColumnClass(int columnIndex)
    {
        Class valueClass = columns.get(columnIndex).valueClass;
        // Columns built without a value class are reported as String.
        return valueClass == null ? String.class : valueClass;
    }

    public String getColumnTooltip(int column)
    {
        // Null means no tooltip; "*" marks an active filter and "" the sample alias factor.
        return columns.get(column).tooltip;
    }

    /**
     * Without the writer licence only the selection checkbox can be edited. With it, the checkbox,
     * the sample name and factor cells that do not hold a link can be edited.
     */
    public boolean isCellEditable(int rowIndex, int columnIndex)
    {
        if (!LicenseManager2.isWriterEnabled())
        {
            return columnIndex == 0;
        }
        Sample sample = getSample(rowIndex);
        if (sample != null)
        {
            // A factor cell holding text with a link prefix is read-only, because getLinkValue
            // then returns that text.
            return (columnIndex == 0 || columnIndex == 1 ||
                   (factorColumns.contains(getColumnName(columnIndex)) && getLinkValue(rowIndex, columnIndex) == null));
        }
        return false;
    }

    public String getLinkValue(int rowIndex, int columnIndex)
    {
        // Non-factor columns never yield a link.
        return isFactorColumn(columnIndex) ? extractLink(getValueAt(rowIndex, columnIndex)) : null;
    }

    private String extractLink(Object value)
    {
        // Only String values qualify, so factors parsed to Integer, Double or Boolean never hold
        // links. The prefix test ignores letter case, and the text is returned unchanged.
        if (value != null && value instanceof String)
        {
            String text = (String)value;
            String lowerCase = text.toLowerCase();
            if (lowerCase.startsWith("http://") || lowerCase.startsWith("https://") || lowerCase.startsWith("www."))
                return text;
        }
        return null;
    }

    public Object getValueAt(int rowIndex, int columnIndex)
    {
        ColumnAccessor accessor = columns.get(columnIndex).accessor;
        // Every column from buildColumns has an accessor, so a null here comes from the accessor's
        // own value.
        return accessor == null ? null : accessor.getValue(rowIndex);
    }

    private Object getFactorValue(String factorName, Sample sample)
    {
        Class factorClass = dataSet.getFactorType(factorName);
        String value = sample.getAttributes().get(factorName);
        // The literal text "null" is treated as a missing value.
        if ("null".equals(value))
            return null;
        return parseValue(value, factorClass);
    }

    private Object parseValue(String string, Class factorClass)
    {
        // Empty or missing text is shown as an empty cell. Integer and Double factors must hold
        // parseable text, or valueOf throws NumberFormatException. For Boolean factors, any text
        // other than "true" in any letter case gives false.
        if (string == null || "".equals(string))
            return null;
        if (Integer.class.equals(factorClass))
            return Integer.valueOf(string);
        else if (Double.class.equals(factorClass))
            return Double.valueOf(string);
        else if (Boolean.class.equals(factorClass))
            return Boolean.valueOf(string);
        else
            return string;
    }

    public void setValueAt(Object aValue, int rowIndex, int columnIndex)
    {
        // Edits are routed by column: 0 sets the checkbox, 1 renames the sample, factor columns
        // write the attribute, and any other column throws IllegalStateException. isCellEditable
        // allows edits on these same columns only.
        if (columnIndex == 0)
        {
            // aValue must be a Boolean or null, or the cast throws; the key is the name that
            // column 0 reads.
            selections.put(dataSet.getSampleName(rowIndex), (Boolean)aValue);
            checkSelectionMode();
            // Only that cell is repainted; the four-argument event has type UPDATE.
            fireTableChangedLater(new TableModelEvent(ProjectSampleTableModel.this, rowIndex, rowIndex, columnIndex), true);
        }
        else if (columnIndex == 1)
        {
            // Blank or null names are ignored, and so is a name equal to the current one, so no
            // reload happens for them.
            if (aValue == null || "".equals(aValue.toString().trim()))
                return;

            String newSampleName = aValue.toString();
            // The name column's accessor returns dataSet.getSampleName, so the cast holds.
            String oldSampleName = (String)getValueAt(rowIndex, columnIndex);

            if (oldSampleName.equals(newSampleName))
                return;

            Sample sample = getSample(rowIndex);
            if (sample != null)
                sample.setLabel(newSampleName);
            // The old entry is read before it is removed, or the selection state would be lost.
            // Equal names returned earlier, so this remove never deletes the entry just written.
            selections.put(newSampleName, selections.get(oldSampleName));
            selections.remove(oldSampleName);
            // Passing false keeps the current factor columns and refreshes rows without a
            // structure change. The true flag marks the change as a user action.
            reloadColumns(false, true);
        }
        else if (isFactorColumn(columnIndex))
        {
            Sample sample = getSample(rowIndex);
            if (sample == null)
                return;
            // Factor columns are built with the factor name as their header, so this is also the
            // attribute key.
            String factor = getColumnName(columnIndex);
            String current = sample.getAttributes().get(factor);
            // The edit is skipped when both values are null, or when they are equal as strings.
            // For example, Integer 5 against a stored "5" is treated as no change.
            if (current == null && aValue == null || current != null && current.equals(aValue) ||
                (aValue != null && aValue.toString().equals(current)))
                return;

            // A cleared value is stored as "" rather than removed from the map. It is persisted
            // before the project and the table are told about the change.
            sample.putAttribute(factor, aValue != null ? aValue.toString() : "");
            sample.writeDescriptor("ProjectTableModel - setValueAt");
            sample.resetDiploidRegions();

            // The message has the "command:data" form that onSampleChange parses; if that project
            // is dataSet, this model's own listener then sends a row update through sampleChanged.
            ProjectManager.getInstance().getProject().notifyChanged("Sample changed:" + sample.getName());

            // Column -1 is TableModelEvent.ALL_COLUMNS, so the whole row is repainted.
            fireTableChanged(new TableModelEvent(this, rowIndex, rowIndex, -1));
        }
        else
            throw new IllegalStateException("Column index " + columnIndex + " does not exist for the table.");
    }

    public int countSelectedSamples()
    {
        // Counts over the data set's samples only, so entries for names no longer present are
        // ignored, and the sample filter is not applied.
        int count = 0;
        for (Sample sample : dataSet.getSamples())
        {
            if (selections.get(sample.getName()) == Boolean.TRUE)
                count++;
        }
        return count;
    }

    public List<Sample> getSelectedSamples()
    {
        // A new list on each call; samples without an entry count as unchecked.
        List<Sample> toProcess = new ArrayList<Sample>();
        for (Sample sample : dataSet.getSamples())
        {
            Boolean result = selections.get(sample.getName());
            if (result != null && result)
                toProcess.add(sample);
        }
        // The filter receives the selected samples in data set order.
        return sampleFilter != null ? sampleFilter.apply(toProcess) : toProcess;
    }

    public List<Sample> getFlaggedSamples()
    {
        List<Sample> toRemove = new ArrayList<Sample>();
        // Works on the filtered selection from getSelectedSamples.
        for (Sample sample : getSelectedSamples())
        {
            // A sample counts as flagged when either status bit is set.
            if (getSampleStatusFlags(sample) != 0)
                toRemove.add(sample);
        }
        return toRemove;
    }

    // QC columns that have no value in any row
    public List<String> getRemovableColumns()
    {
        // Example: with three rows, a QC column whose accessor gives null for all three is listed,
        // while one non-null value stops that column's scan early. Non-QC columns are never
        // listed.
        List<String> removable = new ArrayList<String>();
        int columnCount = getColumnCount();
        int rowCount = getRowCount();
        for (int i = 0; i < columnCount; i++)
        {
            int j = 0;
            while (j < rowCount)
            {
                if (getValueAt(j, i) != null)
                    break;
                j++;
            }
            // With zero rows the inner loop never runs and j equals rowCount at once. In that case
            // every QC column is reported as removable.
            if (j == rowCount && isQcColumn(i))
                removable.add(getColumnName(i));
        }
        return removable;
    }

    public void setAllSelected(boolean checkAll)
    {
        // Only samples now in the data set are written, so stale entries keep their value;
        // selectAllState is left unchanged.
        for (Sample sample : dataSet.getSamples())
            selections.put(sample.getName(), Boolean.valueOf(checkAll));
        checkSelectionMode();
        fireTableDataChanged();
    }

    public void setSelected(String sampleId, boolean selected)
    {
        // Fires no table event and does not check the selection mode; callers that need the table
        // or selection listeners updated must do that themselves.
        selections.put(sampleId, selected);
    }

    public void setSelectedSamples(List<String> sampleIds)
    {
        for (Sample sample : dataSet.getSamples())
        {
            // Every sample not in sampleIds is unchecked. Ids the data set does not know are
            // ignored.
            selections.put(sample.getName(), sampleIds.indexOf(sample.getName()) >= 0);
        }
        checkSelectionMode();
        // The event covers every row of column 0; with no samples the range is 0..-1.
        fireTableChangedLater(new TableModelEvent(ProjectSampleTableModel.this, 0, getRowCount() - 1, 0), true);
    }

    public List<Sample> getSamplesByIds(List<String> samplesIds)
    {
        // Result order follows samplesIds, not the data set; a selected id the data set does not
        // know makes findSampleById throw.
        List<Sample> result = new ArrayList<Sample>(samplesIds.size());
        for (String id : samplesIds)
        {
            // Each id must already have a selection entry, and only the ids marked selected are
            // returned.
            if(selections.get(id))
                result.add(findSampleById(id));
        }
        return result;
    }

    private Sample findSampleById(String id)
    {
        // Linear scan; when names repeat, the first sample in data set order wins.
        for (Sample sample : dataSet.getSamples())
        {
            if (sample.getName().equals(id))
                return sample;
        }
        // An id not found in the data set throws rather than returning null.
        throw new IllegalArgumentException(id);
    }

    public Project getDataSet()
    {
        return dataSet;
    }

    public Sample getSampleAt(int rowIndex)
    {
        // Throws for rows at or past the sample count.
        return getSample(rowIndex);
    }

    public Sample getSampleById(String sampleId)
    {
        return findSampleById(sampleId);
    }

    public boolean isFactorColumn(int columnIndex)
    {
        // Decided by header name against factorColumns, which must already be set.
        return factorColumns.contains(getColumnName(columnIndex));
    }

    public boolean isQcColumn(int columnIndex)
    {
        // getRemovableColumns relies on this header test to keep non-QC columns.
        return SampleQcMetrics.ALL_KEYS.contains(getColumnName(columnIndex));
    }

    public boolean hasColumn(String columnName)
    {
        // Same answer as findColumn(columnName) >= 0.
        for (int i = 0; i < getColumnCount(); i++)
        {
            if (getColumnName(i).equals(columnName))
                return true;
        }
        return false;
    }

    public static String[] getDefaultColumnNames()
    {
        // Sample and Status come first, then the QC keys in ALL_KEYS iteration order; a new array
        // on each call.
        List<String> names = new ArrayList<String>();
        names.addAll(Arrays.asList(SAMPLE_HEADER, STATUS_HEADER));
        names.addAll(SampleQcMetrics.ALL_KEYS);
        return names.toArray(new String[0]);
    }

    private boolean allSamplesPass(boolean all)
    {
        List<Sample> samples = getSelectedSamples();
        // An empty selection counts as not passing, so hasUnprocessed returns true when nothing is
        // selected.
        if (samples.isEmpty())
            return false;

        for (Sample sample : samples)
        {
            int flags = getSampleStatusFlags(sample);
            // When all is false, samples without a processing type are skipped. For example, if
            // sample A is processed and sample B has no processing type, hasUnprocessed gives
            // false but allSamplesProcessed gives false as well.
            if (!((flags & STATUS_PROCESSED_FLAG) != 0) && (all || sample.hasProcessingType()))
                return false;
        }
        return true;
    }

    public boolean hasUnprocessed()
    {
        return !allSamplesPass(false);
    }

    public boolean allSamplesProcessed()
    {
        return allSamplesPass(true);
    }

    public boolean allSamplesHaveStatus()
    {
        // Uses the filtered selection, and an empty one gives false; a sample passes when either
        // status bit is set.
        List<Sample> samples = getSelectedSamples();
        if (samples.isEmpty())
            return false;

        for (Sample sample : samples)
        {
            int flags = getSampleStatusFlags(sample);
            if (flags != 0)
                continue;
            else
                return false;
        }

        return true;
    }

    public void setSampleFilter(Transformer<List<Sample>, List<Sample>> filter)
    {
        // Null removes the filter, so getSelectedSamples returns every checked sample.
        sampleFilter = filter;
    }

    public void addFactor(final String factorName)
    {
        if (dataSet.getFactorNames().contains(factorName))
        {
            // The column is appended before the name is added to factorColumns, so it sits at the
            // last index that setFactorVisible addresses. Names the data set does not know are
            // ignored.
            addFactorColumn(factorName);
            factorColumns.add(factorName);
            // Only the visibility step runs through invokeAndWait; the column list and
            // factorColumns change on the calling thread.
            UiInvoker.invokeAndWait(new Runnable()
            {
                public void run()
                {
                    setFactorVisible(factorName);
                }
            });
        }
    }

    private void removeFactor(final String factorName)
    {
        // The table's column is dropped on the event thread, whichever thread removed the factor.
        UiInvoker.invokeAndWait(new Runnable()
        {
            public void run()
            {
                // The index must be looked up before removeColumn runs. Afterwards the name is gone
                // and findColumn would return -1.
                int columnIndex = findColumn(factorName);
                removeColumn(factorName);
                factorColumns.remove(factorName);
                dataSet.getSettings().getTableState().removeState(factorName);
                // The event covers rows 0..-1 with type code -2 for the removed column index.
                // Listeners read the type, not the row range.
                fireTableChanged(new TableModelEvent(ProjectSampleTableModel.this, 0, -1, columnIndex, -2));
            }
        });
    }

    private void replaceColumn(String oldColumnName, String newColumnName)
    {
        for (int i = 0; i < columns.size(); i++)
        {
            if (columns.get(i).name.equals(oldColumnName))
            {
                columns.remove(i);
                addFactorColumn(newColumnName);
                // addFactorColumn always appends, so the new spec is taken off the end and
                // reinserted at the old position. For example, renaming the factor at index 30 of
                // 35 leaves the new column at index 30, not 34.
                ColumnSpec spec = columns.remove(columns.size() - 1);
                columns.add(i, spec);
                return;
            }
        }
    }

    public void renameFactor(String oldName, String newName)
    {
        // The column is replaced first, then the name is swapped at the same position in
        // factorColumns, so both keep their order. An unknown old name changes neither.
        replaceColumn(oldName, newName);
        int index;
        index = factorColumns.indexOf(oldName);
        if (index >= 0)
        {
            factorColumns.remove(index);
            factorColumns.add(index, newName);
        }
        fireTableDataChanged();
    }


    private void setFactorVisible(String factorName)
    {
        // For example, a factor named Age sets the property show-Age to "true" in the project's
        // general properties.
        dataSet.getSettings().getGeneralProperties().setProperty("show-" + factorName, "true");
        // This targets the last column, which is where addFactor has just appended the new factor
        // column.
        fireTableChanged(new TableModelEvent(ProjectSampleTableModel.this, 0, -1, getColumnCount() - 1, 2));
    }

    /**
     * Sex starts as UNKNOWN and becomes AMBIGUOUS when one sample is named as both a father and a
     * mother.
     */
    private static enum Sex
    {
        UNKNOWN,
        MALE,
        FEMALE,
        AMBIGUOUS
    };

    /**
     * An immutable description of one column; buildColumns creates a fresh set on each rebuild.
     */
    private class ColumnSpec
    {
        public final String name;
        public final String tooltip;
        public final Class valueClass;
        public final ColumnAccessor accessor;

        public ColumnSpec(String name, String tooltip, Class valueClass, ColumnAccessor accessor)
        {
            this.name = name;
            this.tooltip = tooltip;
            this.valueClass = valueClass;
            this.accessor = accessor;
        }
    }

    // Checks father/mother links between samples for gender conflicts and cycles
    private static class PedigreeBuilder
    {
        /**
         * One pedigree node: the parent names stay as given, while links, sex and problem are
         * recomputed by resolve.
         */
        private static class Member
        {
            public String sampleName;
            public Member father;
            public Member mother;
            public String fatherName;
            public String motherName;
            public String problem;
            public Sex sex;
            /**
             * Marks members on the current isCircular path; cleared before each member's check.
             */
            public boolean visited;

            /**
             * The walk follows a father only while he is MALE and a mother only while she is
             * FEMALE, so ambiguous parents end it.
             */
            public boolean isCircular()
            {
                if(visited)
                    return true;

                // The mark is removed on the way back, so only members on the current path count.
                // Example: siblings sharing father C reach C twice without a cycle, but if A's
                // father is B and B's father is A, the walk A, B, A finds the mark and returns
                // true.
                visited = true;
                if (father != null && father.sex == Sex.MALE)
                {
                    if (father.isCircular())
                        return true;
                }

                if (mother != null && mother.sex == Sex.FEMALE)
                {
                    if (mother.isCircular())
                        return true;
                }

                visited = false;
                return false;
            }
        }

        /**
         * Kept in addMember order, which is row order, so report lines follow the table.
         */
        private List<Member> members;
        /**
         * Stays null when no member has a problem.
         */
        private String report;

        public PedigreeBuilder()
        {
            members = new ArrayList<Member>();
            report = null;
        }

        /**
         * Parent names may be null; when a sample name is added twice, findMember resolves it to
         * the first entry.
         */
        public void addMember(String sampleName, String fatherName, String motherName)
        {
            Member member = new Member();
            member.sampleName = sampleName;
            member.fatherName = fatherName;
            member.motherName = motherName;
            members.add(member);
        }

        private Member findMember(String id)
        {
            // First match in insertion order; a null id matches nothing, because equals(null) is
            // false.
            for(int j = 0, n = members.size(); j < n; j++)
            {
                if(members.get(j).sampleName.equals(id))
                    return members.get(j);
            }

            return null;
        }

        private void assignSex(Member member, Sex sex)
        {
            if(member != null)
            {
                // The first parent role sets the sex, and a repeat of the same role keeps it. A
                // conflicting role marks the member ambiguous. Once a member is ambiguous, later
                // roles keep it so.
                if(member.sex != sex && member.sex != Sex.UNKNOWN)
                {
                    member.sex = Sex.AMBIGUOUS;
                    member.problem = "ambiguous gender";
                }
                else
                    member.sex = sex;
            }
        }

        private void clearVisited()
        {
            for(int j = 0, n = members.size(); j < n; j++)
                members.get(j).visited = false;
        }

        private void resolve()
        {
            int i, n;
            for(i = 0, n = members.size(); i < n; i++)
            {
                Member member = members.get(i);
                // Links, sex and problems are reset first, so the later passes start only from the
                // stored names.
                member.problem = null;
                member.sex = Sex.UNKNOWN;
                member.father = member.mother = null;
            }

            for(i = 0; i < n; i++)
            {
                Member member = members.get(i);
                // A parent name that matches no sample, including null, leaves that link null.
                member.father = findMember(member.fatherName);
                member.mother = findMember(member.motherName);
                assignSex(member.father, Sex.MALE);
                assignSex(member.mother, Sex.FEMALE);
            }

            for(i = 0, n = members.size(); i < n; i++)
            {
                // The visited marks are left set by the previous member's walk and must be cleared
                // before each start. Otherwise any member reached earlier would wrongly count as
                // circular.
                clearVisited();
                Member member = members.get(i);
                // This assignment overwrites an earlier "ambiguous gender" problem on the same
                // member, so a circular reference is the one reported for that sample.
                if(member.isCircular())
                    member.problem = "Circular reference";
            }

            for(i = 0; i < n; i++)
            {
                Member member = members.get(i);
                if(member.problem != null)
                {
                    // For example: "<html>ambiguous gender detected at S1<br>Circular reference
                    // detected at S2</html>". When no member has a problem, the report stays null.
                    if(report == null)
                        report = "<html>" + member.problem;
                    else
                        report += "<br>" + member.problem;
                    report += " detected at " + member.sampleName;
                 }
            }

            if(report != null)
                report += "</html>";
        }

        public String getReport()
        {
            // resolve runs on every call and recomputes links, sex and problems from the stored
            // names.
            resolve();
            return report;
        }
    }

    public String buildPedigreeReport(String factorName)
    {
        // Both parent columns must exist, otherwise there is no report. The sample name is read
        // from column 1.
        int fatherColumnIndex = findColumn("Father Sample Name");
        int motherColumnIndex = findColumn("Mother Sample Name");
        if (fatherColumnIndex == -1 || motherColumnIndex == -1)
            return null;
        int rows = getRowCount();
        PedigreeBuilder pedigreeBuilder = new PedigreeBuilder();
        for (int i = 0; i < rows; i++)
        {
            // The three casts need text values; a parent factor of another type makes the cast
            // fail.
            pedigreeBuilder.addMember((String)getValueAt(i, 1),  (String)getValueAt(i, fatherColumnIndex),
                    (String)getValueAt(i, motherColumnIndex));
        }

        return pedigreeBuilder.getReport();
    }

    public void setValueByName(String sampleName, String data, String columnName)
    {
        // An unknown column gives -1, and setValueAt then throws when it reads getColumnName(-1);
        // otherwise the edit follows the same column rules as setValueAt.
        int columnIndex = findColumn(columnName);
        setValueAt(data, dataSet.getSampleIndex(sampleName), columnIndex);
    }

    public void applyColumnStates(StateRegistry states, boolean includeAnalysis)
    {
        for (int i = 0; i < getColumnCount(); i++)
        {
            String columnName = getColumnName(i);
            // The stored state is mapped to an event type: 0 becomes 5; 1 or 3 becomes 6; any
            // other state becomes 7 when includeAnalysis is true and 8 when it is false. Columns
            // listed in states.getExcluded() get no event.
            if (states.getState(columnName) != null && !states.getExcluded().contains(columnName))
            {
                // getState returns a boxed value, and the null check above keeps this unboxing
                // from failing.
                int state = states.getState(columnName);
                // Stored column state mapped to the event type sent to the table
                int visibility = state == 0 ? 5 : state != 1 && state != 3 ? includeAnalysis ? 7 : 8 : 6;
                // The row range 0..-1 marks a column-only event with no rows affected.
                fireTableChanged(new TableModelEvent(this, 0, -1, i, visibility));
            }
        }
    }

    public void fireColumnStateChanged(String columnName, int visibility)
    {
        // An unknown name gives -1, and nothing is sent.
        int column = findColumn(columnName);
        if (column >= 0)
            fireTableChanged(new TableModelEvent(this, 0, -1, column, visibility));
    }

    public void fireColumnListChanged()
    {
        // The factor columns are rebuilt in the order of the list, and the sort event carries it.
        buildColumns();
        fireTableChanged(new ColumnStateTable.SortEvent(this, factorColumns));
    }
}
