/*
 * Shows a sample's called events in up to three sortable tables: copy number regions, sequence
 * variants and gene expression. They are placed in tabs when more than one applies, and otherwise
 * as a single scrolled table. Each JXTable sits over a SortableTableModel, so every click,
 * selection or deletion first turns view rows into model rows with toModelRow before it touches
 * the underlying model. Clicks on the blue columns open region menus, the chromosome view or a
 * probe dialog, and the Select button hands rows to a model whose change events reach onTabChanged
 * and from there the chromosome view and the subclass's onRangesChanged. Deletions rewrite the
 * sample's record tables and end in onDataChanged, while the copy number column order is kept in
 * the UI settings file and restored later on the event thread. The constructor must build the
 * tables before the buttons and countLabel, because refreshButtons and several listeners use all
 * of them.
 */
package app.nexus.ui.sampledrilldown;

import genome.valregs.GenomicRange;
import genome.valregs.Region;
import genome.valregs.RegionFactory;
import genome.valregs.RegionMap;
import genome.io.RegionMapper;
import genome.model.RegionCollection;
import genome.model.SegmentStats;
import genome.model.RegionList;
import genome.model.RegionSet;
import app.client.LoginManager;
import app.client.ui.RegionTablePanel;
import app.framework.ProductInfo;
import app.framework.license.LicenseManager2;
import bd.net.User;
import app.nexus.collections.MutationType;
import app.nexus.collections.Zygosity;
import nexus.data.BuildSource;
import nexus.data.Project;
import nexus.data.Sample;
import nexus.data.SampleData;
import app.nexus.process.expresults.ExpResults;
import nexus.settings.mutation.MutationProcessing;
import app.nexus.ui.QueryMenuItem;
import app.nexus.ui.CnvQueryView;
import app.nexus.ui.CnQueryTask;
import app.nexus.ui.PropertyMenuListener;
import nexus.ui.options.OptionsManager;
import app.nexus.ui.LabelConstants;
import app.nexus.ui.DatabaseQueryMenuItem;
import app.ui.ApplicationUi;
import app.ui.BackgroundTask;
import app.ui.ProgressHandler;
import app.ui.continuous.event.TransformedMouseEvent;
import app.ui.ButtonBar;
import app.ui.table.OptionsPanel;
import app.ui.table.TableDialog;
import app.ui.table.TableExporter;
import app.ui.table.ColumnSpec;
import app.ui.table.WrappingCellRenderer;
import app.ui.table.TableCellSupport;
import app.ui.table.SortableTableModel;
import app.ui.table.RowFilteredTableModel;
import app.ui.table.ArrayCellRenderer;
import app.ui.util.RendererFactory;
import app.ui.FileDialogs;
import app.util.DelimitedReader;
import app.util.PlatformUtil;
import app.util.Pair;
import app.util.DataLoadException;
import app.util.GenomeException;
import app.util.PropertyStore;
import app.util.AppException;
import app.util.TextUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableColumnModel;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.ColorHighlighter;
import org.jdesktop.swingx.decorator.HighlightPredicate;
import org.jdesktop.swingx.decorator.Highlighter;
import org.jdesktop.swingx.decorator.HighlighterFactory;
import org.jdesktop.swingx.table.TableColumnExt;

/**
 * Subclasses supply onRangesChanged, which receives the current gain, loss and mutation
 * selections, and onDataChanged, which runs after a deletion has rewritten the sample's files. The
 * panel registers itself on the copy number table's column model and table model to keep the
 * column order and the custom column editor and renderer in step.
 */
public abstract class SampleEventTablesPanel extends JPanel
										  implements TableColumnModelListener,
										  			 TableModelListener
{
	/**
	 * Its model is copyNumberModel, which sorts the rows of regionData, so view rows and
	 * regionData rows differ once the table is sorted.
	 */
	private JXTable copyNumberTable;
	private SortableTableModel copyNumberModel;
	private Frame parentFrame;
	
    private String sampleName;
    private String sampleDescription;
	private String mutationInfo;
    /**
     * Adds genome-specific entries to the Show Region submenu in createRegionMenu; it is built
     * from genomeInfo.
     */
    private PropertyMenuListener regionMenuHelper;
	/**
	 * Set from outside through setChromosomeView and may stay null; each use here checks for null
	 * first, and without it region clicks fall back to CnvQueryView or a message.
	 */
	private GenomeViewPanel chromosomeView;
	/**
	 * Copy number drill-down model taken from sampleData; its region, event and classification
	 * column indexes drive click handling for both the copy number and the mutation table.
	 */
	private SampleDrillDownTableModel regionData;
	/**
	 * True only while the queued run in restoreColumnOrder is moving columns, so columnMoved skips
	 * saving during that time.
	 */
	private boolean restoringColumnOrder;
	/**
	 * Model index of the probes column as reported by getProbeColumn; a click on this model column
	 * opens the probe dialog.
	 */
	private int optionalColumn;
	
	private SampleData sampleData;
	/**
	 * Filled once from callkeywords.txt in the constructor; it serves as the Classification cell
	 * editor and as the source of the Classify submenu and the bulk classification menu.
	 */
	private JComboBox classificationChoices;
	JButton deleteButton, selectButton;
	/**
	 * Null when only one table is shown, which is why isMutationTabSelected,
	 * isGeneExpressionTabSelected, selectTab and showRegionRow test it first.
	 */
	JTabbedPane tabs;
	/**
	 * These panels are compared by identity with the selected tab component to tell which table is
	 * active; each stays null when its tab is not created.
	 */
	JPanel copyNumberPanel, seqVariantsPanel, geneExpressionPanel;
	
	/**
	 * Sorting wrapper over mutationNotes; it is set only in initMutationTab, so it stays null when
	 * the sample has no mutation data.
	 */
	private SortableTableModel mutationModel;
	private MutationTable mutationNotes;
	/**
	 * Set only when expression results exist for the sample, together with geneExpressionTable.
	 */
	private SampleTableModel geneExpressionData;
	private JXTable mutationTable;
	private JXTable geneExpressionTable;
	
	/**
	 * Property key under LabelConstants.UI_SETTINGS_FILE that holds the comma-joined titles of the
	 * visible copy number columns.
	 */
	private static final String COLUMN_ORDER_KEY = "ddcolumnorder";
	/**
	 * The tab titles are also looked up with indexOfTab in showRegionRow, so tab creation and
	 * lookup must use the same strings.
	 */
	private static final String COPY_NUMBER_TITLE = "Copy number";
	private static final String SEQ_VARIANTS_TITLE = "Seq. Variants";
	private static final String GENE_EXPRESSION_TITLE = "Gene Expression";
	
	/**
	 * Shows the row count of the active table; setRegionCount writes it, so it must exist before
	 * the first such call in the constructor.
	 */
	JLabel countLabel;
	
	/**
	 * Writes one text file: the sample header lines as '#' comment lines, then the copy number
	 * table, then the mutation and expression tables when the sample has them, all through one
	 * TableExporter and one writer.
	 */
	private Action exportAction = new AbstractAction("Export TXT") {
		@Override
		public void actionPerformed(ActionEvent aActionArg) {
			// The sample label gives the suggested name; for example, sample "S1" proposes
			// "S1_events.txt".
			String fileName = sampleName + "_events.txt";
			File file = FileDialogs.chooseSaveFile(parentFrame, fileName, ".txt",
					FileDialogs.TEXT_FILES);
			
			// A null file means the dialog was dismissed, and nothing is written.
			if (file == null)
				return;
	
			String newLine = System.getProperty("line.separator");
			try {
				// info rows at the top
				StringBuilder info = new StringBuilder();
				info.append("Sample = " + sampleName);
				info.append(newLine);
				// The description and the processing info are appended as they are, with no
				// separator added here, so any line breaks between them come from those strings.
				if (sampleDescription != null)
					info.append(sampleDescription);
				if (mutationInfo != null) {
					info.append("Mutation");
					info.append(newLine);
					info.append(mutationInfo);
				}
				info.append(sampleData.getProcessingInfo());
				info.append("Organism = ");
				info.append(genomeInfo.getOrganism());
				info.append(newLine);
				info.append("Build = ");
				info.append(genomeInfo.getAssembly());
				
				// add call keywords, if any
				TreeMap CallKeywords = new TreeMap(sampleData.sample.getExtra());
				// Keywords come from the sample's extra map copied into a TreeMap, so they are
				// written in sorted key order, each as "key = value" on its own line after the
				// build line.
				for (String keyword : (Set<String>) CallKeywords.keySet()) {
					info.append(newLine);
					info.append(keyword);
					info.append(" = ");
					info.append((String)CallKeywords.get(keyword));	
				}
			
				// One exporter serves all three tables, so the header prefix set below applies
				// until it is cleared before the mutation table.
				TableExporter exporter = new TableExporter();
				String prefix = info.toString();
				if (!"".equals(prefix)) {
					// Every header line becomes a comment line. For example, "Sample = S1" +
					// newline + "Build = x" turns into "#Sample = S1" + newline + "#Build = x".
					exporter.setHeaderPrefix("#" + prefix.replace(
							newLine, newLine + "#"));
				}
			
				// All tables are appended in sequence to this one writer, so the file holds them
				// one after another under the single header block.
				Writer writer = new BufferedWriter(new FileWriter(file));
				// copy number
				exporter.writeModel(writer,
						new RowFilteredTableModel(copyNumberModel, 0, true));
				
				// mutation				
				exporter.setHeaderPrefix(null);
				// The mutation table is written only when sampleData lists mutations, and the
				// expression table only when the sample has region values.
				if (!sampleData.mutations.isEmpty())
					exporter.writeModel(writer,
							new RowFilteredTableModel(mutationNotes, 0, true));

				if (sampleData.hasRegionValues())
					exporter.writeModel(writer,
							new RowFilteredTableModel(
									geneExpressionData, 0, true));
				writer.close();
			}
			catch (IOException eArg) {
				// I/O failures are rethrown as the unchecked AppException, so the action declares
				// no checked exception.
				throw new AppException(eArg);
			}
		}
	};
	
	public static final int ROW_HEIGHT = 30;
	/**
	 * Build source of the sample: the organism and assembly go into the export header, and it
	 * configures regionMenuHelper.
	 */
	private BuildSource genomeInfo;

	public SampleEventTablesPanel(Frame parent, SampleData sdata) {
		this.parentFrame = parent;
		
		this.sampleData = sdata;
		sampleName = sdata.sampleLabel;
		sampleDescription = sdata.description;
		mutationInfo = sdata.mutationInfo;
		genomeInfo = sdata.buildSource;
		
		// Children are stacked vertically: the table or tabs, a 5-pixel strut, then the button
		// row.
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		setBorder(
				BorderFactory.createEmptyBorder(4, 10, 4, 10));

		regionData = sdata.getDrillDown();
		// Column indexes from regionData are model indexes; view positions can differ after
		// sorting or after columns are moved.
		copyNumberModel = new SortableTableModel(regionData);
		regionMenuHelper = new PropertyMenuListener(genomeInfo);
		
		// select first column as the sort column		
		copyNumberModel.setSortKey(0, 1);
		
		copyNumberTable = new JXTable(copyNumberModel);
		// Sorting is driven by the SortableTableModel through this header, which is why JXTable's
		// own sorting is switched off on the next line.
		modelOf(copyNumberTable).attachHeader(copyNumberTable.getTableHeader());
		copyNumberTable.setSortable(false);
		// set rendering
		optionalColumn = regionData.getProbeColumn();
		// Blue marks the clickable columns that handleTableClick acts on. The probes column is
		// included only when getProbesColumn is positive.
		HighlightPredicate.ColumnHighlightPredicate pred =
			optionalColumn > 0 ?
					new HighlightPredicate.ColumnHighlightPredicate(
						new int[]{ regionData.getChromosomeRegionColumn(), optionalColumn }) :
					new HighlightPredicate.ColumnHighlightPredicate(
						new int[]{ regionData.getChromosomeRegionColumn() });
		ColorHighlighter locHighlighter = new ColorHighlighter(pred, null, Color.BLUE);
		pred = new HighlightPredicate.ColumnHighlightPredicate(
						new int[]{ regionData.getEventColumn() });
		// The event column is coloured as well, because a click there shows the region in the
		// chromosome view.
		ColorHighlighter chrHighlighter = new ColorHighlighter(pred, null, Color.BLUE);
		
		copyNumberTable.setHighlighters(new Highlighter[] {
				HighlighterFactory.createSimpleStriping(HighlighterFactory.QUICKSILVER),
				locHighlighter, chrHighlighter});

		// The region column's width is sized from the prototype text returned by
		// ButtonBar.prototypeText(50).
		copyNumberTable.getColumnExt(regionData.getChromosomeRegionColumn()).setPrototypeValue(
				ButtonBar.prototypeText(50));
		copyNumberTable.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				handleTableClick(e);
			}
		});
		// Both buttons follow the copy number selection here; refreshButtons sets them differently
		// while the mutation or expression tab is active.
		copyNumberTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent aE) {
				SampleEventTablesPanel.this.selectButton.setEnabled(
						copyNumberTable.getSelectedRowCount() > 0);
				SampleEventTablesPanel.this.deleteButton.setEnabled(
						copyNumberTable.getSelectedRowCount() > 0);				
			}
		});		

		copyNumberTable.setDefaultRenderer(String.class, new WrappingCellRenderer());
		copyNumberTable.setDefaultRenderer(GenomicRange.class, new WrappingCellRenderer());
		copyNumberTable.setDefaultRenderer(String[].class, new ArrayCellRenderer(2));
		// Doubles use the format "%3.2f", so 1.236 appears as "1.24".
		copyNumberTable.setDefaultRenderer(Double.class, TableCellSupport.newFormattedRenderer("%3.2f"));
		copyNumberTable.setIntercellSpacing(new Dimension(5, 1));
		
		// String[] cells, drawn by ArrayCellRenderer, need this comparator when the model sorts on
		// them.
		copyNumberModel.setComparator(String[].class, SortableTableModel.STRING_ARRAY_COMPARATOR);

		// restore the column order later on the EDT, once the table is displayed
		restoreColumnOrder();

		// mutationMode
		if (sdata.sample.hasMutationData()) {
			// initMutationTab must run before the layout below, since both the tabbed branch and
			// the single-table fallback use mutationTable.
			try {
				initMutationTab();
			}
			catch (DataLoadException eArg) {
				throw new AppException(eArg);	
			}
		}

		// Decide if we want to add tabs
		tabs = null;
		// && binds tighter than ||, so tabs appear when the sample has both mutation and copy
		// number data, or when it has expression data. Otherwise a single table is shown: copy
		// number if present, else mutations.
		if (sdata.sample.hasMutationData() && sdata.sample.hasCopyNumberData() ||
			ExpResults.resultsExists(sdata.sample)) {
			tabs = new JTabbedPane();

			// Tabs are added in the order copy number, Seq. Variants, Gene Expression, so a
			// missing data kind shifts the indexes of the tabs after it.
			if (sdata.sample.hasCopyNumberData()) {
				copyNumberPanel = new JPanel(new BorderLayout());
				JScrollPane copyNumberScroll = new JScrollPane(copyNumberTable);
				copyNumberPanel.add(copyNumberScroll);
				tabs.addTab(COPY_NUMBER_TITLE, null, copyNumberPanel);
			}

			if (sdata.sample.hasMutationData()) {
				seqVariantsPanel = new JPanel(new BorderLayout());
				seqVariantsPanel.add(new JScrollPane(mutationTable));
				tabs.addTab(SEQ_VARIANTS_TITLE, null, seqVariantsPanel);
				// This runs before the tab change listener is added, so the initial selection does
				// not call refreshButtons while the buttons are still null.
				selectTab(isShowMutationTab());
			}

			if (ExpResults.resultsExists(sdata.sample)) {
				Pair<SampleTableModel,JXTable> p = createGeneExpressionPanel();
				this.geneExpressionData = p.first;
				this.geneExpressionTable = p.second;
				geneExpressionPanel = new JPanel(new BorderLayout());
				geneExpressionPanel.add(new JScrollPane(p.second));
				tabs.addTab(GENE_EXPRESSION_TITLE, geneExpressionPanel);
			}			
			// refreshButtons needs selectButton, deleteButton and countLabel. These are created
			// further down, before any user tab switch can fire this listener.
			tabs.addChangeListener(new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent e) {
					refreshButtons();
				}
			});
			add(tabs);
		}
		else if (sdata.sample.hasCopyNumberData()) {
			// Without tabs the copy number table is shown when the sample has copy number data,
			// and the else branch shows the mutation table.
			add(new JScrollPane(copyNumberTable));
		}
		else {
			add(new JScrollPane(mutationTable));
		}

		add(Box.createVerticalStrut(5));
		
		// Select hands the active table's selected rows, converted to model rows, to that table's
		// model, whose change listener is onTabChanged.
		selectButton = new JButton(new AbstractAction("Select") {
			@Override
			public void actionPerformed(ActionEvent e) {
				if(isMutationTabSelected()) {
					int[] rows = mutationTable.getSelectedRows();
					int[] mutationRows = new int[rows.length];
					for(int i = 0; i < rows.length; i++) {
						// The view rows are converted to model rows, because the table may be
						// sorted.
						mutationRows[i] = mutationModel.toModelRow(rows[i]);
					}
					mutationNotes.setSelectedRows(mutationRows);
				}
				else if(isGeneExpressionTabSelected()) {
					int[] rows = geneExpressionTable.getSelectedRows();
					int[] modelRows = new int[rows.length];
					// The expression table's SortableTableModel is not kept in a field, so it is
					// read back from the table.
					SortableTableModel m = (SortableTableModel)geneExpressionTable.getModel();
					for(int i = 0; i < rows.length; i++) {
						modelRows[i] = m.toModelRow(rows[i]);
					}
					geneExpressionData.setSelectedRows(modelRows);
				}
				else {
					int[] rows = copyNumberTable.getSelectedRows();
					int[] modelRows = new int[rows.length];
					for(int i = 0; i < rows.length; i++) {
						modelRows[i] = copyNumberModel.toModelRow(rows[i]);
					}
					regionData.selectRows(modelRows);
				}
			}
		});
		selectButton.setEnabled(false);
		
		deleteButton = new JButton(new AbstractAction("Delete Regions") {
			@Override
			public void actionPerformed(ActionEvent e) {
				SampleEventTablesPanel.this.deleteSelected();
			}			
		});		
		// Starts disabled; refreshButtons and the copy number selection listener enable it
		// afterwards.
		deleteButton.setEnabled(false);
		
		// Change events of regionData, like those of the mutation and expression models, go to
		// onTabChanged.
		regionData.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				SampleEventTablesPanel.this.onTabChanged(e);
			}
		});

		// Modify View opens OptionsPanel on the active model; its second argument is the table,
		// except for expression, which passes the panel.
		AbstractAction modifyAction = new AbstractAction("Modify View") {
			@Override
			public void actionPerformed(ActionEvent e) {
				if(isMutationTabSelected()) {
					OptionsPanel.edit(mutationNotes, mutationTable);
				}
				else if(isGeneExpressionTabSelected()) {
					OptionsPanel.edit(geneExpressionData, geneExpressionPanel);
				}
				else {
					OptionsPanel.edit(regionData, copyNumberTable);
				}
			}
		};
		
		Box buttonBox = Box.createHorizontalBox();
		buttonBox.add(ButtonBar.createButtonPanel(
			new JButton[] { selectButton, deleteButton, new JButton(modifyAction), new JButton(exportAction) },
			true, 5));
		// Must exist before setRegionCount below and before refreshButtons at the end of the
		// constructor.
		countLabel = new JLabel();
		// The initial count follows whichever table is selected first.
		setRegionCount(isMutationTabSelected() ? mutationNotes.getRowCount() :
				isGeneExpressionTabSelected() ? geneExpressionData.getRowCount() :
					regionData.getRowCount());
		buttonBox.add(countLabel);
		
		add(buttonBox);
		// tableChanged reapplies the column order after structural model changes, and columnMoved
		// saves the order after the user drags a column.
		copyNumberTable.getModel().addTableModelListener(this);
		copyNumberTable.getColumnModel().addColumnModelListener(this);
		
		// the CN ratio column is shown only if the genome reference provides it
		if(regionData.getCnvOverlapColumn() != -1) {
			// The column stays visible only when the build source has a CNV source index.
			copyNumberTable.getColumnExt(regionData.getCnvOverlapColumn()).setVisible(
				sdata.buildSource.getCnvSourceIndex() != null);
		}

		// create classification choices dropdown with the contents of the file
		classificationChoices = new JComboBox();
		// The path is relative to the working directory. Each row adds its first field as one
		// choice, and duplicates are kept.
		File file = new File("callkeywords.txt");
		if (file.exists()) {
			try {
				// Each row read is a String array, and only its first field is used as a choice.
				DelimitedReader reader = new DelimitedReader(new BufferedReader(new FileReader(file)));
				String[] termList;
				while ((termList = reader.readRow()) != null) {
					classificationChoices.addItem(termList[0]);
				}
			} catch (IOException e) {
				// Only the exception's message is kept when the read failure is wrapped.
				throw new AppException(e.getMessage());
			}
		}

		// process table editors
		initClassificationEditor();
		// Both methods find their column by title and do nothing when it is absent; columnAdded
		// calls them again whenever columns are rebuilt.
		applyPValueRenderer();
		// Final sync of the button states, the count label and the chromosome view mode for
		// whichever tab is selected first.
		refreshButtons();
	}
	
	/**
	 * Every table in this panel is built over a SortableTableModel, which is what makes this cast
	 * hold.
	 */
	private static SortableTableModel modelOf(JXTable table) {
		return (SortableTableModel)table.getModel();
	}
	
	/**
	 * Builds mutationNotes over the sample's depthValues regions and merges in the saved notes
	 * when present. It then wraps the notes in a sortable model and sets up the table's rendering,
	 * listeners and column binding.
	 */
	private void initMutationTab() throws DataLoadException {
		File mutationNotesFile = new File(sampleData.sample.getDirectory(), "mutation notes.txt");
		mutationNotes = new MutationTable(sampleData.depthValues.allRegions());
		// Saved notes are loaded only when the notes file exists in the sample directory.
		if(mutationNotesFile.exists()) {
			mutationNotes.loadFile(mutationNotesFile);
		}
		// getFirstDataColumn can be negative, so it is clamped to column 0. The next column is
		// also highlighted.
		int firstColumn = Math.max(mutationNotes.findChromosomeColumn(), 0);
		mutationModel = new SortableTableModel(mutationNotes);
		mutationModel.setSortKey(firstColumn, 1);
		mutationTable = new JXTable(mutationModel);
		mutationTable.setDefaultRenderer(String.class, new WrappingCellRenderer());
		mutationTable.setDefaultRenderer(String[].class, new ArrayCellRenderer(2));

		modelOf(mutationTable).attachHeader(mutationTable.getTableHeader());
		mutationTable.setSortable(false);
		// set rendering
		HighlightPredicate.ColumnHighlightPredicate pred =
					new HighlightPredicate.ColumnHighlightPredicate(new int[]{firstColumn});
		
		ColorHighlighter locHighlighter = new ColorHighlighter(pred, null, Color.BLUE);
		pred = new HighlightPredicate.ColumnHighlightPredicate( new int[]{ firstColumn + 1 });
		ColorHighlighter chrHighlighter = new ColorHighlighter(pred, null, Color.BLUE);
		mutationTable.setHighlighters(new Highlighter[] {
				HighlighterFactory.createSimpleStriping(HighlighterFactory.QUICKSILVER),
				locHighlighter, chrHighlighter});
		
		// Clicks go through handleMutationClick, which converts the point to a model row and model
		// column first.
		mutationTable.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				handleMutationClick(e);
			}
		});
		
		// Selection changes here only refresh the buttons and the count, through refreshButtons.
		mutationTable.getSelectionModel().addListSelectionListener(
				new ListSelectionListener() {
					@Override
					public void valueChanged(ListSelectionEvent aE) {
						SampleEventTablesPanel.this.refreshButtons();
					}
		});
		
		mutationNotes.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				SampleEventTablesPanel.this.onTabChanged(e);
			}
		});
		
		// Column visibility settings are bound under the "show-mutation-" prefix in the project's
		// general properties; bind, release and refresh run in the same order as in
		// createGeneExpressionPanel.
		ColumnSpec spec = new ColumnSpec("show-mutation-",
				Project.getCurrent().getSettings().getGeneralProperties());
		mutationNotes.bind(spec);
		
		mutationNotes.release();
		mutationNotes.refresh();		
	}
	
	/**
	 * row is a model row of mutationNotes and column a model column, but they are compared with
	 * regionData's region and event column indexes, so the mutation table reacts at those same
	 * model indexes.
	 */
	private void showMutationPopup(MouseEvent e, int row, int column) {
		final GenomicRange range = mutationNotes.getRow(row);
		final int callType = mutationNotes.getOriginalIndex(row);
		final String zygosityString = mutationNotes.getZygosity(row);
		if (column == regionData.getChromosomeRegionColumn()) {
			if (e.getButton() == MouseEvent.BUTTON3) {
				// Offset 100 makes the Chromosome View item widen the range by 100 on each side,
				// and "mt" marks a mutation event, which leaves the Classify submenu out.
				JPopupMenu popup = createRegionMenu(range, 100, "mt", callType);
				if (LicenseManager2.isDbEnabled()) {
					popup.add(new JMenuItem(new AbstractAction("Query database") {
						@Override
						public void actionPerformed(ActionEvent event) {
							SampleEventTablesPanel.this.saveMutationCalls(range, callType, zygosityString);
						}
					}));
				}
				popup.show(mutationTable, e.getX(), e.getY());
			}
			else {
				// A click with any other button opens CnvQueryView on the single range.
				CnvQueryView.show((JFrame)getTopLevelAncestor(),
						new GenomicRange[]{ range });
			}
		}
		else if (column == regionData.getEventColumn()) {
			// For example, 1000-2000 is shown as 900-2100.
			showRegionInChromosome(new GenomicRange(range.getChromosome(),
					range.getStart() - 100.0, range.getEnd() + 100.0));
		}
	}
	
	private void handleMutationClick(MouseEvent e) {
		int row = mutationTable.rowAtPoint(e.getPoint());
		// A click below the last row gives -1 from rowAtPoint and is ignored.
		if (row >= 0 && row < mutationTable.getRowCount()) {
			int rowIndex = mutationModel.toModelRow(row);
			int viewColumn = mutationTable.columnAtPoint(e.getPoint());
			// The view column is mapped to its model index so that moved columns still match the
			// fixed indexes in showMutationPopup.
			int modelColumn = mutationTable.getColumnModel().getColumn(
					viewColumn).getModelIndex();
			showMutationPopup(e, rowIndex, modelColumn);
		}		
	}
	
	/**
	 * Builds the expression model and its table; the caller stores the pair in geneExpressionData
	 * and geneExpressionTable and wraps the table in geneExpressionPanel.
	 */
	private Pair<SampleTableModel,JXTable> createGeneExpressionPanel() {
		SampleTableModel expressionModel = new SampleTableModel(sampleData);
		int firstColumn = SampleTableModel.COL_POSITION;
		SortableTableModel m = new SortableTableModel(expressionModel);
		m.setSortKey(firstColumn, 1);
		final JXTable t = new JXTable(m);
		t.setDefaultRenderer(String.class, new WrappingCellRenderer());
		t.setDefaultRenderer(String[].class, new ArrayCellRenderer(2));
		// When the caller is on the event thread, this runs after initColumns and refresh below
		// have run.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				// Looked up by title once the columns exist, the fold change and p-value columns
				// get pattern renderers.
				t.getColumnExt("Fold Change").setCellRenderer(
						RendererFactory.createPatternRenderer("####.00"));
				t.getColumnExt("P-Value").setCellRenderer(
						RendererFactory.createPatternRenderer(".000E00"));
			}
		});
		modelOf(t).attachHeader(t.getTableHeader());
		t.setSortable(false);
		// set rendering
		HighlightPredicate.ColumnHighlightPredicate pred =
							new HighlightPredicate.ColumnHighlightPredicate(new int[]{1});
		ColorHighlighter locHighlighter = new ColorHighlighter(pred, null, Color.BLUE);
		pred = new HighlightPredicate.ColumnHighlightPredicate(new int[]{2});
		ColorHighlighter chrHighlighter = new ColorHighlighter(pred, null, Color.BLUE);
		t.setHighlighters(new Highlighter[] {
				HighlighterFactory.createSimpleStriping(HighlighterFactory.QUICKSILVER),
				locHighlighter, chrHighlighter});

 		t.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				int row = t.rowAtPoint(e.getPoint());
				if (row >= 0 && row < t.getRowCount()) {
					// Row and column are converted to model indexes, since handleExpressionClick
					// tests fixed model column numbers.
					int rowIndex = modelOf(t).toModelRow(row);
					int viewColumn = t.columnAtPoint(e.getPoint());
					int modelColumn = t.getColumnModel().getColumn(viewColumn).getModelIndex();
					SampleEventTablesPanel.this.handleExpressionClick(rowIndex, modelColumn);
				}				
			}
		});
 		t.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent aE) {
				SampleEventTablesPanel.this.refreshButtons();
			}
		});
		// The expression model's change events share the onTabChanged path with the other two
		// models.
		expressionModel.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				SampleEventTablesPanel.this.onTabChanged(e);
			}
		});		
		expressionModel.bind(new ColumnSpec("show-expression-", 
						Project.getCurrent().getSettings().getGeneralProperties()));
		expressionModel.release();
		expressionModel.refresh();
		
		return Pair.of(expressionModel, t);
	}

	/**
	 * rowIndex and columnIndex are model indexes; clicks on any column other than 1 or 2 do
	 * nothing.
	 */
	private void handleExpressionClick(int rowIndex, int columnIndex) {
		// get the region from table model
		GenomicRange r = geneExpressionData.getRow(rowIndex);
		// The region is widened by 100 on each side before it is shown in the genomic view.
		if(columnIndex == 1) {	// show cn regions
			CnvQueryView.show((JFrame)getTopLevelAncestor(),
					new GenomicRange[]{ r });
		}
		else if(columnIndex == 2) {	// show in genomic view
			showRegionInChromosome(new GenomicRange(r.getChromosome(),
					r.getStart() - 100, r.getEnd() + 100));
		}
	}

	/**
	 * Stored in the OptionsManager singleton, not in this panel, so it carries over to the next
	 * panel built and is read by the constructor's selectTab call.
	 */
	public void setShowMutationTab(boolean b) {
		OptionsManager.getInstance().showMutationTab = b; 
	}
	
	public boolean isShowMutationTab() {
		return OptionsManager.getInstance().showMutationTab;
	}

	/**
	 * With no mutation table an empty set is returned, so onTabChanged can always build three
	 * maps.
	 */
	private RegionSet<Integer> getMutationIntSet() {
		return mutationNotes != null ?
					new RegionSet<Integer>(mutationNotes.getSelectedRegions()) :
					new RegionSet<Integer>();
	}
	
	/**
	 * A change whose source string is "Classification" or "Notes" marks an edit to those columns,
	 * which leads to rewriting the notes tables. Any other change pushes the visible calls to the
	 * chromosome view and to onRangesChanged.
	 */
	private void onTabChanged(ChangeEvent aE) {
		// The change source is compared through its toString; a null source falls into the else
		// branch.
		String changeState = aE.getSource() != null ? aE.getSource().toString() : null;
		if("Classification".equals(changeState) ||
		   "Notes".equals(changeState)) {
			deleteSelectedRegions();
		}
		else {
			// The first set of the pair fills the gain slot and the second the loss slot in both
			// calls below.
			Pair<RegionSet<Integer>, RegionSet<Integer>> regionSets = toSets(regionData.getSelectedRegions());
			// An empty set is used when the sample has no mutation table.
			RegionSet<Integer> mutationRegions = getMutationIntSet();
			// The chromosome view and onRangesChanged each receive their own RegionMap instances
			// built from the same sets.
			if(chromosomeView != null) {
				chromosomeView.setRegions(
						new RegionMap<>(regionSets.first.build()),
						new RegionMap<>(regionSets.second.build()),
						new RegionMap<>(mutationRegions.build()));
			}		
			onRangesChanged(new RegionMap<Integer>(regionSets.first.build()),
					new RegionMap<Integer>(regionSets.second.build()),
					new RegionMap<Integer>(mutationRegions.build()));
		}
	}

	/**
	 * Delete is enabled here only on the copy number tab, and the count always reflects the active
	 * table.
	 */
	private void refreshButtons() {
		if(isMutationTabSelected()) {
			deleteButton.setEnabled(false);
			selectButton.setEnabled(mutationTable.getSelectedRowCount() > 0);
			setRegionCount(mutationNotes.getRowCount());
		}
		else if(isGeneExpressionTabSelected()) {
			deleteButton.setEnabled(false);
			selectButton.setEnabled(geneExpressionTable.getSelectedRowCount() > 0);
			// The expression count comes from the table's view rows, not the model.
			setRegionCount(geneExpressionTable.getRowCount());
		} 
		else {
			deleteButton.setEnabled(copyNumberTable.getSelectedRowCount() > 0);
			selectButton.setEnabled(copyNumberTable.getSelectedRowCount() > 0);
			// For example, 12 copy number rows show "# of regions: 12".
			setRegionCount(regionData.getRowCount());
		}
		updateTabView();
	}

	/**
	 * Called after every button refresh and when a chromosome view is attached.
	 */
	private void updateTabView() {
		if(chromosomeView != null) {
			// The chromosome view leaves copy number mode while the Seq. Variants tab is selected.
			chromosomeView.setCopyNumberMode(!isMutationTabSelected());
		}
	}
	
	private void setRegionCount(int size) {
		countLabel.setText("# of regions: " + size);
	}
	
	/**
	 * Without tabs, a sample with mutation data cannot also have copy number data, so the single
	 * table is the mutation table exactly when hasMutationData is true.
	 */
	public boolean isMutationTabSelected() {
		if(tabs != null) {
			// With tabs, this is true only when the Seq. Variants tab is showing.
			return tabs.getSelectedComponent() == seqVariantsPanel;
		}
		else {
			// there is only one tab
			return sampleData.sample.hasMutationData();
		}
	}

	/**
	 * Never true without tabs, because expression results always lead to the tabbed layout.
	 */
	public boolean isGeneExpressionTabSelected() {
		return tabs != null && tabs.getSelectedComponent() == geneExpressionPanel;
	}
	
	/**
	 * Without tabs the call does nothing.
	 */
	private void selectTab(boolean isMutationTab) {
		if(tabs != null) {
			// Index 0 is the first tab added, which is the copy number tab when the sample has
			// copy number data.
			tabs.setSelectedIndex(isMutationTab ? tabs.indexOfComponent(seqVariantsPanel) : 0);
		}
	}

	/**
	 * The Classification column is edited with the combo box of keyword choices; columnAdded
	 * reapplies this after columns are rebuilt.
	 */
	private void initClassificationEditor() {
		TableColumnExt col = copyNumberTable.getColumnExt("Classification");
		if(col != null) {
			col.setCellEditor(new DefaultCellEditor(classificationChoices));
		}
	}
	
	/**
	 * Values in the Call PValue column use the pattern "0.####E0" through RendererFactory.
	 */
	private void applyPValueRenderer() {
		TableColumnExt col = copyNumberTable.getColumnExt("Call PValue");
		if(col != null) {
			col.setCellRenderer(RendererFactory.createPatternRenderer("0.####E0"));
		}
	}
	
	/**
	 * The mode is synced at once, so a view attached while the Seq. Variants tab shows leaves copy
	 * number mode.
	 */
	public void setChromosomeView(GenomeViewPanel cv) {
		chromosomeView = cv;
		updateTabView();
	}

	// interface
	public abstract void onRangesChanged(RegionMap<Integer> gainRegions,
			RegionMap<Integer> lossRegions,
			RegionMap<Integer> mutationRegions);
	
	/**
	 * Called after deleteMutationRows or removeCopyNumberRowsSelected has rewritten the sample's
	 * record tables; the stored mutation-tab flag tells a rebuilt panel which tab to select.
	 */
	public abstract void onDataChanged();
	
	/**
	 * Clicks are routed by model column: the region column opens the popup, the event column shows
	 * the chromosome view, the probes column opens the probe dialog, and a right click on
	 * Classification opens the bulk menu.
	 */
	private void handleTableClick(MouseEvent e) {
		int pos = copyNumberTable.rowAtPoint(e.getPoint());
		if (pos < 0 || (pos >= copyNumberTable.getRowCount()))
			return;

		int row = pos;
		// The model row is needed because regionData is indexed by model rows, while pos is a view
		// row of the possibly sorted table.
		int rowIndex = modelOf(copyNumberTable).toModelRow(pos);
		int viewColumn = copyNumberTable.columnAtPoint(e.getPoint());
		int modelColumn = copyNumberTable.getColumnModel().getColumn(viewColumn).getModelIndex();
		if (modelColumn == regionData.getChromosomeRegionColumn()) {
			// The clicked row is selected before the popup so that menu actions refer to the row
			// under the pointer.
			copyNumberTable.setRowSelectionInterval(row, row);
			// rowIndex is passed on as the model row, while row stays the view row used for
			// selection.
			showRegionPopup(e, rowIndex);
			return;
		}
		if (modelColumn == regionData.getEventColumn()) {
			// The event column shows the range exactly, with no widening.
			GenomicRange r = regionData.getRow(rowIndex);
			showRegionInChromosome(r);
			return;
		}
		// optionalColumn takes the value of getProbesColumn, so a table without a probes column
		// never opens the probes dialog here.
		if (modelColumn == optionalColumn) {
			showProbesDialog(rowIndex);
			return;
		}
		// The bulk menu needs a right click and at least one selected row. It applies to all
		// selected rows, not only the clicked one.
		if ("Classification".equals(regionData.getColumnName(modelColumn))) {
			// in this case we have selected on cell in Classification column,
			// next, check if right-clicked and multiple rows selected
			if (PlatformUtil.isRightClick(e)
					&& copyNumberTable.getSelectedRowCount() > 0) {
				showClassificationMenu(e, modelColumn);
			}
		}
		
	}
	/**
	 * The dialog is built in BackgroundTask.doWork and shown after the task finishes; row is a
	 * model row of regionData.
	 */
	private void showProbesDialog(final int row) {
		BackgroundTask<TableDialog,Object> task 
			= new BackgroundTask<TableDialog, Object>((JFrame)getTopLevelAncestor(), false) {
			@Override
			public TableDialog doWork(ProgressHandler aMonitor) {
				// A region without probes returns null, and no dialog is shown.
				if(regionData.getIndexValue(row) == 0) {
					return null;
				}
				// The title joins the row event and the range; for example, event "Gain" and range
				// R give "Probes of Gain Region " followed by R's text.
				GenomicRange r = regionData.getRow(row);
				String probeDialogType = regionData.getRowEvent(row);					
				String title = "Probes of " + probeDialogType + " Region " + r;
				ProbeDetails d = new ProbeDetails(sampleData, r,
						regionData.getIndexValue(row), regionData.isRowNormal(row));
				return new TableDialog(title, d);				
			}
			@Override
			public void onFinished(boolean isCancelled) {
				// onFinished may run off the event thread, so the dialog is shown through
				// invokeLater.
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						TableDialog d = getResult();
						if (d != null) {
							d.setPackColumns(true);
							d.showInFrame((JFrame)SampleEventTablesPanel.this.getTopLevelAncestor(), true, 0.6);
						}
					}
				});				
			}
		};
		task.start(false);		
	}
	/**
	 * row is a model row of mutationNotes or regionData, chosen by the selected tab, and the mouse
	 * button decides between the popup menu and CnvQueryView.
	 */
	private void showRegionPopup(MouseEvent e, int row) {
		GenomicRange r;
		boolean isDeletion;
		String zygosityString;
		boolean gainRegion;
		int callType;
		if(isMutationTabSelected()) {
			r = mutationNotes.getRow(row);
			callType = mutationNotes.getOriginalIndex(row);
			gainRegion = false;
			isDeletion = false;
			zygosityString = mutationNotes.getZygosity(row);
		}
		else {
			// For copy number rows, isRowNormal false marks a deletion and isRowSelectable decides
			// gain.
			isDeletion = !regionData.isRowNormal(row); 
			gainRegion = regionData.isRowSelectable(row);
			r = regionData.getRow(row);
			// callType carries the row position for copy number rows and the original index for
			// mutation rows; it reaches Show Similar Cases and Show All Events.
			callType = regionData.getRowPosition(row);
			zygosityString= null;
		}
		
		// These are final copies for the anonymous menu action below.
		final GenomicRange selectedRange = r;
		final int selectedCallType = callType;
		final String selectedNotes = zygosityString;

		if (e.getButton() == MouseEvent.BUTTON3) {
			// A copy number row that is not a copy number call is an "loh" event. Otherwise gain
			// or loss follows isGain.
			String type = isMutationTabSelected() ? "mt" : (isDeletion ? "loh" : (gainRegion ? "gain" : "loss"));
			// Offset 0 means the Chromosome View item shows the exact range.
			JPopupMenu popup = createRegionMenu(r, 0, type, callType);
			if (LicenseManager2.isDbEnabled()) {
				if (!isMutationTabSelected()) {
					// The event text is read from the source model and passed to the database
					// query item.
					String probe = ((SampleDrillDownTableModel)(modelOf(copyNumberTable).getSourceModel())).getRowEvent(row);
					popup.add(new DatabaseQueryMenuItem(r, probe, gainRegion,
						"Query Results: Chromosome Region=" + r.toString(), (Window)getTopLevelAncestor())); 
				} else {
					String probe = "";
					popup.add(new JMenuItem(new AbstractAction("Query database") {
						@Override
						public void actionPerformed(ActionEvent e) {
							SampleEventTablesPanel.this.saveMutationCalls(selectedRange, selectedCallType, selectedNotes);
						}
					}));
				}
			}
			// The popup appears over whichever table is active, at the event's coordinates.
			popup.show(isMutationTabSelected() ? mutationTable : copyNumberTable, e.getX(), e.getY());
		}
		else if (chromosomeView == null) {
			CnvQueryView.show((JFrame)getTopLevelAncestor(),
							new GenomicRange[]{ r });
		}
		else {
			// With a chromosome view, the query view also receives that view's options.
			CnvQueryView.show((JFrame)getTopLevelAncestor(),
							new GenomicRange[]{ r },
							chromosomeView.getView().getOptions());
		}
	}
	
	/**
	 * If this panel sits in a JTabbedPane, the tab titled "Chromosome" is selected first so the
	 * view becomes visible.
	 */
	private void showRegionInChromosome(GenomicRange r) {
		Container cnt = this.getParent();
		if (chromosomeView != null) {
			if (cnt instanceof JTabbedPane) {
				((JTabbedPane)cnt).setSelectedIndex(((JTabbedPane)cnt).indexOfTab("Chromosome"));
			}
			chromosomeView.showRegion(r);
		} else {
			// Without a chromosome view, a message is shown instead.
			ApplicationUi.getInstance().showMessage(this,
					"The sample doesn't have probe level data.", null);
		}
	}

	/**
	 * Builds the region popup: a Show Region submenu and Copy, plus, outside the "NS" edition, the
	 * similar cases, all events, Classify and query items. eventType is "mt", "loh", "gain" or
	 * "loss", and callType is passed on to RegionTablePanel.
	 */
	private JPopupMenu createRegionMenu(final GenomicRange range, final int offset, final String eventType, final int callType) {
    	JPopupMenu popup = new JPopupMenu();
    	JMenu showRegionMenu = new JMenu("Show Region");
    	popup.add(showRegionMenu);
        if (chromosomeView != null){
        	JMenuItem showRegionItem = new JMenuItem(new AbstractAction("Chromosome View") {
            	@Override
            	public void actionPerformed(ActionEvent e) {
            		try {
						// offset widens the range on both sides. For example, offset 100 on
						// 1000-2000 gives 900-2100.
						showRegionInChromosome(GenomicRange.create(
								range.getChromosomeName(),
								range.getStart() - offset,
								range.getEnd() + offset));
					} catch (GenomeException eArg) {
						// A failure to create the widened range is only printed, and nothing is
						// shown.
						eArg.printStackTrace();
					}
            	}
            });
            showRegionMenu.add(showRegionItem);
        }

    	JMenuItem copyItem = new JMenuItem(new AbstractAction("Copy") {
        	@Override
        	public void actionPerformed(ActionEvent e) {
        		// Copies the range's toString text to the system clipboard.
        		StringSelection contents = new StringSelection(range.toString());
        		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(contents, null);
        	}
        });
        popup.add(copyItem);
        
        // The helper's entries are added after the Chromosome View item.
        regionMenuHelper.populateMenu(showRegionMenu, range);
        
    	// The "NS" edition gets only the Show Region and Copy items.
    	if(!ProductInfo.isProductCode("NS")) {
			JMenuItem showSimilarItem = new JMenuItem(new AbstractAction("Show Similar Cases") {
				@Override
				public void actionPerformed(ActionEvent e) {
					// The two items differ only in the last argument: true for Show Similar Cases
					// and false for Show All Events.
					RegionTablePanel.showResults(sampleData.sample.getLabel(),
							eventType, range, callType, true);
				}
			});
			popup.add(showSimilarItem);

			JMenuItem showAllItem = new JMenuItem(new AbstractAction("Show All Events") {
				@Override
				public void actionPerformed(ActionEvent e) {
					RegionTablePanel.showResults(sampleData.sample.getLabel(),
							eventType, range, callType, false);
				}
			});
			popup.add(showAllItem);
			
			// Mutation events are not classified. Other events look up their row among "loh" calls
			// or "cn" calls.
			if (!eventType.equals("mt")) {
				// regionIndex is a regionData model row found by range; its current classification
				// decides which menu term gets a check mark.
				int regionIndex = countRegionsFor(range,
						eventType.equals("loh") ? "loh" : "cn");

				String classificationRegion = regionData.getRowClassification(regionIndex);
				final String classificationType = eventType;
				JMenu setClassificationMenu = new JMenu("Classify");
				for (int i = 0; i < classificationChoices.getItemCount(); i++) {
					final String regionName = (String)classificationChoices.getItemAt(i);
					JCheckBoxMenuItem classificationItem = new JCheckBoxMenuItem(new AbstractAction(regionName) {
						@Override
						public void actionPerformed(ActionEvent e) {
							// A menu item's action command defaults to its text, so this passes
							// the chosen term, regionName.
							setClassificationForRegion(classificationType, range, e.getActionCommand());
						}
					});
					boolean selected = regionName.equals(classificationRegion);
					classificationItem.setSelected(selected);
					// Clearing the match after the first hit means only the first of several equal
					// terms is shown checked.
					if(selected) classificationRegion = null;
					setClassificationMenu.add(classificationItem);
				}
				popup.add(setClassificationMenu);
			}
			
	        // The query item is added last and only outside the "NS" edition.
	        popup.add(new QueryMenuItem(range, "Query Results: Chromosome Region=" + range.toString(), (Window)getTopLevelAncestor())); 
    	}
        
        return popup;
    }

	/**
	 * Start and end are rounded to whole positions. For example, label "L", chromosome "1" and
	 * range 999.6-2000.2 give "L:1:1000-2000", followed by the filter description.
	 */
	private static String buildRegionLabel(String eventLabel, GenomicRange range) {		
		String origRegion = range.getChromosomeName() + ":" +
			Math.round(range.getStart()) + "-" +
			Math.round(range.getEnd());
		// The filter text comes from the sample filter options at the time of the call.
		return eventLabel + ":" + origRegion +
				OptionsManager.getInstance().getSampleFilterOptions().getFilterText(false);
	}
	
	/**
	 * Builds the query name from the mutation label and the region, adds a zygosity label when
	 * notes exist, then runs CnQueryTask filtered to the range.
	 */
	private void saveMutationCalls(
			GenomicRange range, int callType, String zygosityNotes) {
		// create the query and run it
		Window w = (Window)getTopLevelAncestor();
		User user = LoginManager.getCurrentUser();
		// callType is an id that MutationType.labelForId turns into a label.
		String eventLabel = MutationType.labelForId(callType);
		String queryName = buildRegionLabel(eventLabel, range);
		// Non-blank zygosity notes add a second region label, and that label also becomes the
		// filter name.
		if(zygosityNotes != null && !zygosityNotes.trim().isEmpty()) {
			// add notes information to the event label
			eventLabel = Zygosity.parse(zygosityNotes).getLabel();
			queryName += " " + buildRegionLabel(eventLabel, range);
		}
		queryName += OptionsManager.getInstance().getSampleFilterOptions().getFilterSummary();
		CnQueryTask t = new CnQueryTask(w, user, queryName, true);
		t.setFilter(range);
		// The filter name is the mutation label, or the zygosity label when notes are set.
		t.setFilterName(eventLabel);
		t.start(false);
	}	
	
	/**
	 * classifications is the term chosen from the Classify menu; the row is selected and scrolled
	 * into view before the value is written.
	 */
	private void setClassificationForRegion(String regionType,
			GenomicRange range, String classifications) {
		// The model is refreshed first so the row found for the range is current.
		regionData.refresh();
		int callID = countRegionsFor(range, regionType.equals("loh") ? "loh" : "cn");
		// callID is a model row. Selection uses the view row, while the value is written at the
		// model row.
		int rowIndex = copyNumberModel.viewIndex(callID);
		copyNumberTable.setRowSelectionInterval(rowIndex, rowIndex);
		showRowPopup(copyNumberTable, rowIndex, 0);
		
		regionData.setRowClassification(callID, classifications);
		// The row update event lets the table repaint the changed row.
		regionData.fireTableRowsUpdated(callID, callID);
	}
	
	/**
	 * column is the model column of Classification, and every selected row receives the same
	 * value.
	 */
	private void showClassificationMenu(MouseEvent e, final int column) {
		ActionListener actionListener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent anEvent) {
				String command = anEvent.getActionCommand();
				if (command == null) {
					return;
				}
				// "Remove Value" clears the cell by writing an empty string.
				if ("Remove Value".equals(command)) {
					command = "";
				}
				int[] rows = copyNumberTable.getSelectedRows();
				for (int i = 0; i < rows.length; i++) {
					// Selected rows are view indices and are converted before writing to
					// regionData.
					int rowIndex = modelOf(copyNumberTable).toModelRow(rows[i]);
					regionData.setValueAt(command, rowIndex, column);
				}
				// One data-changed event is fired after all writes, not one per row.
				regionData.fireTableDataChanged();
			}
		};
		JPopupMenu menu = new JPopupMenu();
		// Menu items follow the combo box's order.
		for (int i = 0; i < classificationChoices.getItemCount(); i++) {
			String term = classificationChoices.getItemAt(i).toString();
			// Blank terms from the keyword file get no menu item.
			if (term == null || "".equals(term)) {
				continue;
			}
			JMenuItem menuItem  = new JMenuItem(term);
			menuItem.addActionListener(actionListener);
			menu.add(menuItem);
		}
		JMenuItem menuItem  = new JMenuItem("Remove Value");
		menuItem.addActionListener(actionListener);
		menu.add(menuItem);
		menu.show(copyNumberTable, e.getX(), e.getY());
	}
	
	/**
	 * Queued with invokeLater so that the moves happen after the table's columns exist;
	 * tableChanged calls it again after structure changes.
	 */
	private void restoreColumnOrder() {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				// The flag stops columnMoved from saving each step of the reordering below. The
				// order is saved once, after all moves are done.
				restoringColumnOrder = true;
				// Read from the UI settings file each time, so all panels share one stored order.
				String columnOrder = PropertyStore.getProperty(
						LabelConstants.UI_SETTINGS_FILE, COLUMN_ORDER_KEY);
				
				if (columnOrder != null && columnOrder.length() > 0) {
					String[] visibleColumns = TextUtil.splitCopy(
								columnOrder, ',', true);
					TableColumnModel columnModel = copyNumberTable.getColumnModel();
					// Only stored columns that exist and are visible move. Each one goes to the
					// next slot from the left, so the others keep their relative order after them.
					// For example, stored "B,A" over visible columns A,B,C moves B to 0 and A to
					// 1, giving B,A,C.
					int index = 0;
					for (String column : visibleColumns) {
						TableColumnExt columnExt = copyNumberTable.getColumnExt(column);
						// Unknown or hidden names are skipped without taking a slot.
						if (columnExt == null || !columnExt.isVisible())
							continue;
						
						// getColumnIndex takes the column's identifier, so this lookup matches
						// only if a column's identifier equals the title that saveColumnOrder
						// stored.
						columnModel.moveColumn(
								columnModel.getColumnIndex(column), index++);
					}
				}
				// Saving here also writes the order back when nothing was stored or some stored
				// names no longer exist.
				saveColumnOrder();
				// Cleared only after the save, so no columnMoved event in between stores a partial
				// order.
				restoringColumnOrder = false;
			}
		});
	}
	
	/**
	 * Called after each user move and at the end of every restore.
	 */
	private void saveColumnOrder() {
		// Visible columns are stored by title in their current view order, joined with commas.
		String[] columns = new String[copyNumberTable.getColumnCount()];
		for (int i = 0; i < columns.length; i++) {
			// Titles are stored, and restoreColumnOrder looks them up again by the same text.
			columns[i] = copyNumberTable.getColumnExt(i).getTitle();
		}
		// For example, visible columns "Region" and "Event" are stored as "Region,Event".
		PropertyStore.setProperty(LabelConstants.UI_SETTINGS_FILE,
				COLUMN_ORDER_KEY, TextUtil.joinArray(columns, ","));
	}
	
	@Override
	public void columnAdded(TableColumnModelEvent e) {
		// Columns rebuilt from the model come back without the custom editor and renderer, so both
		// are attached again. Both methods do nothing when their column is absent.
		initClassificationEditor();
		applyPValueRenderer();
	}
	
	@Override
	public void columnRemoved(TableColumnModelEvent e) {
	}
	
	@Override
	public void columnMoved(TableColumnModelEvent e) {
		// Moves made while restoring are not saved. The order is saved once when the restore
		// finishes.
		if (!restoringColumnOrder) {
			saveColumnOrder();
		}
	}
	
	@Override
	public void columnMarginChanged(ChangeEvent e) {
	}
	
	@Override
	public void columnSelectionChanged(ListSelectionEvent e) {
	}

	@Override
	public void tableChanged(TableModelEvent aE) {
		// check if this is a structural change
		if(aE.getFirstRow() == TableModelEvent.HEADER_ROW) {
			// A first row of -1 is TableModelEvent.HEADER_ROW, which a structure change reports.
			// JTable then rebuilds its columns from the model, losing the user's order, so the
			// order is applied again.
			restoreColumnOrder();
		}
	}
	
	/**
	 * Returns a model row index, and a negative value means that no row matches, which the list
	 * overload below relies on.
	 */
	public int countRegionsFor(GenomicRange range,
			String regionType) {
		// "mt" searches mutation rows and "er" searches expression rows. Any other type, such as
		// "cn" or "loh", is passed to regionData.findRow.
		if(regionType.equals("mt")) {
			// mutationNotes must exist for "mt", and geneExpressionData for "er".
			return mutationNotes.indexOfRegion(range);
		}
		else if(regionType.equals("er")) {
			return geneExpressionData.findRowOf(range);
		}
		else {
			return regionData.findRow(range, regionType);
		}
	}

	/**
	 * Mutation rows are never editable; other rows follow regionData.isRowSelectable, so row is a
	 * regionData model row.
	 */
	public boolean isEditableRow(int row, String type) {
		if (type.equals("mt")) {
			return false;
		}
		return regionData.isRowSelectable(row);
	}
	
	/**
	 * row is a regionData model row.
	 */
	public GenomicRange getRegion(int row) {
		return regionData.getRow(row);
	}
	
	/**
	 * Reveals a model row of the table named by dsType ("mt", "er", or copy number for anything
	 * else) by selecting it and scrolling to it. A right click in ri also opens the region popup
	 * at the translated point.
	 */
	public void showRegionRow(int rowNumber, String dsType, TransformedMouseEvent ri) {
		if(tabs != null) {
			String tabTitle = dsType.equals("mt") ? SEQ_VARIANTS_TITLE :
							  dsType.equals("er") ? GENE_EXPRESSION_TITLE : COPY_NUMBER_TITLE;
			// The tab is switched first so that isMutationTabSelected below reflects dsType.
			tabs.setSelectedIndex(tabs.indexOfTab(tabTitle));
		}
		
		if (dsType.equals("mt")) {
			// rowNumber is a model row, so it is converted to the view row before selecting and
			// scrolling.
			int tableRow = mutationModel.viewIndex(rowNumber);
			// Selection uses the view row, and showRowPopup then scrolls it toward the middle of
			// the viewport.
			mutationTable.setRowSelectionInterval(tableRow, tableRow);
			showRowPopup(mutationTable, tableRow, 0);
		}
		else if(dsType.equals("er")) {
			int tableRow = modelOf(geneExpressionTable).viewIndex(rowNumber);
			geneExpressionTable.setRowSelectionInterval(tableRow, tableRow);
			showRowPopup(geneExpressionTable, tableRow, 0);			
		}
		else {
			int tableRow = copyNumberModel.viewIndex(rowNumber);
			copyNumberTable.setRowSelectionInterval(tableRow, tableRow);
			showRowPopup(copyNumberTable, tableRow, 0);			
		}
		
		// Expression rows never get the popup, and a non-right click ends after scrolling.
		if (!ri.isRightButton() || dsType.equals("er"))
			return;
		Point comPos = ri.getComponent().getLocationOnScreen();
		// The target is the mutation table only when that tab is now selected, which the tab
		// switch above has arranged.
		Point tablePos = (isMutationTabSelected() ? 
							mutationTable : copyNumberTable).getLocationOnScreen();
		// This moves the click point from the source component's coordinates into the table's. For
		// example, view x 40 on a component at screen x 100, with the table at screen x 300, gives
		// 40 + 100 - 300 = -160.
		int popupX = ri.getX() + comPos.x - tablePos.x;
		int popupY = ri.getY() + comPos.y - tablePos.y;
		// Id 500 is MouseEvent.MOUSE_CLICKED. The synthetic event carries BUTTON3, so
		// showRegionPopup takes its popup-menu branch.
		showRegionPopup(new MouseEvent(this, 500, ri.getWhen(), 0, popupX, popupY, 1, false, MouseEvent.BUTTON3), rowNumber);
	}
	
	/**
	 * Despite its name, this only scrolls: it moves the viewport so that the given view cell lands
	 * near the middle.
	 */
	private void showRowPopup(JXTable aTable, int aRowIndex, int aColumnIndex) {
		// we don't support the simple JTable case
		if (!(aTable.getParent() instanceof JViewport)) {
			return;
		}
		
		JViewport viewport = (JViewport)aTable.getParent();
		Rectangle cellRect = aTable.getCellRect(aRowIndex, aColumnIndex, true);
		// viewRect is the visible part of the table, in table coordinates.
		Rectangle viewRect = viewport.getViewRect();
		
		// From here on the cell rectangle is relative to the viewport's visible area, the form
		// scrollRectToVisible expects.
		cellRect.setLocation(cellRect.x - viewRect.x, cellRect.y - viewRect.y);
		
		// Half of the free space around the cell. Shifting the cell by this much makes scrolling
		// bring it near the middle. For example, a view 300 high and a cell 30 high give 135: a
		// cell above that line is shifted up by 135, any other cell down by 135.
		int centerX = (viewRect.width - cellRect.width) / 2;
		int centerY = (viewRect.height - cellRect.height) / 2;
		if (cellRect.x < centerX)
			centerX = -centerX;
		if (cellRect.y < centerY)
			centerY = -centerY;
		
		cellRect.translate(centerX, centerY);
		// The viewport's scrollRectToVisible takes a rectangle relative to its visible area, which
		// is why the rectangle was shifted above.
		viewport.scrollRectToVisible(cellRect);
	}
	
	/**
	 * Sorts the copy number model by the given column and direction.
	 */
	public void setSortOrder(int column, int direction) {
		copyNumberModel.setSortKey(column, direction);
	}
	
	/**
	 * Pair of call lists from regionData.partitionRegions; removeCopyNumberRows treats the first
	 * as call notes and the second as zygosity notes.
	 */
	public Pair<RegionList<CallInfo>, RegionList<CallInfo>> getCopyNumberCallTables() {
		return regionData.partitionRegions();
	}

	/**
	 * Called from onTabChanged after a Classification or Notes edit; each notes list is extended,
	 * and both notes tables are written.
	 */
	public void deleteSelectedRegions()
	{
		Pair<RegionList<CallInfo>, RegionList<CallInfo>> tables = getCopyNumberCallTables();
		// The first list is merged with callNoteType against "cn" rows, the second with
		// sampleFilter against "loh" rows.
		RegionList<CallInfo> gr = countRegionsFor(regionData.callNoteType, tables.first, "cn");
		RegionList<CallInfo> lr = countRegionsFor(regionData.sampleFilter, tables.second, "loh");
		removeCopyNumberRows(gr, lr);		
	}

	/**
	 * Starts from a copy of gr and appends each region of selectedGroup that has no row in the
	 * dsType table and no position match in gr.
	 */
	private RegionList<CallInfo> countRegionsFor(RegionList<CallInfo> selectedGroup, RegionList<CallInfo> gr, String dsType) {
		RegionCollection resultRegions = SegmentStats.newList();
		resultRegions.addAll(gr);
		for(Region r : selectedGroup) {
			// A negative index means r has no entry at the same position in gr.
			int callType = gr.binarySearchWith(r, RegionFactory.byPosition);
			// The result is gr plus every region of selectedGroup that finds no row in the table
			// for dsType and is not already in gr by position.
			if(countRegionsFor(r.getRange(), dsType) < 0 && callType < 0) {
				resultRegions.add(r);
			}
		}		
		return resultRegions.build();
	}

	public void removeCopyNumberRows(RegionList<CallInfo> rGains, RegionList<CallInfo> rLosses) {
		// A null set leaves that notes table untouched.
		if(rGains != null) {
			// Both notes tables are written through CallInfo.mapCodec, "call notes" for gains and
			// "zygosity notes" for losses.
			sampleData.sample.saveRecords("call notes", rGains, CallInfo.mapCodec);
		}
		if(rLosses != null) {
			sampleData.sample.saveRecords("zygosity notes", rLosses, CallInfo.mapCodec);
		}
	}

	/**
	 * Returns the keyword choices in combo order, including duplicates and blank entries.
	 */
	public String[] getClassificationTypes() {
		String[] classificationTypes = new String[classificationChoices.getItemCount()];
		for (int i = 0; i < classificationChoices.getItemCount(); i++) {
			classificationTypes[i] = classificationChoices.getItemAt(i).toString();
		}
		return classificationTypes;
	}

	public void deleteSelected() {
		// The mutation branch runs whenever the mutation table is the active one; every other case
		// deletes copy number rows.
		if(isMutationTabSelected()) {
			deleteMutationRows();
		}
		else {
			removeCopyNumberRowsSelected();
		}
	}

	/**
	 * The return value is OK_OPTION only when the user presses OK.
	 */
	private int confirmRemoval(int calls) {
		// For example, 3 selected rows read "You are about to remove 3 calls."
		return JOptionPane.showConfirmDialog(
				this,
				"You are about to remove " + calls + " calls.\nAre you sure you want to proceed?",
				"Warning", JOptionPane.OK_CANCEL_OPTION);
	}

	/**
	 * Rewrites "calls-mutation" as all depthValues regions minus the given ones, saved with
	 * integer values.
	 */
	private void saveMutationCalls(List<GenomicRange> regions) {
		RegionCollection rc = SegmentStats.newList();
		rc.addAll(sampleData.depthValues.allRegions());
		// The calls-mutation table is rewritten without the removed regions.
		rc.removeAll(regions);
		sampleData.sample.saveRecords("calls-mutation",
				rc.build(), RegionMapper.INTEGER_VALUE_TYPE);		
	}


	/**
	 * Leaves the sample untouched when no notes file exists; otherwise the notes lose the given
	 * regions and are saved back with MutationProcessing's writer.
	 */
	private static void updateMutationNotes(Sample s, List<GenomicRange> regions) {		
		String notesFileName = "mutation notes";

		File notesFile = s.getFile(notesFileName);
		if(!notesFile.exists()) {
			return;
		}
		RegionList notes = s.loadRecords(notesFileName, MutationProcessing.reader);

		RegionCollection rc = SegmentStats.newList();
		rc.addAll(notes);
		rc.removeAll(regions);
		s.saveRecords(notesFileName, rc.build(), MutationProcessing.writer);		
	}	
	
	/**
	 * Takes the model rows first, asks for confirmation, then removes the rows' regions from the
	 * calls-mutation table and triggers a rebuild through onDataChanged.
	 */
	private void deleteMutationRows() {
		int[] selectedRows = mutationTable.getSelectedRows();
		int[] models = new int[selectedRows.length];
		for(int i = 0; i < selectedRows.length; i++) {
			models[i] = mutationModel.toModelRow(selectedRows[i]);
		}
		
		// confirm
		if(confirmRemoval(selectedRows.length) != JOptionPane.OK_OPTION) {
			return;
		}
		
		List<GenomicRange> regions = new ArrayList<GenomicRange>(selectedRows.length);
		for(int i = 0; i < selectedRows.length; i++) {
			// models holds model rows, so the regions match what the user selected even when the
			// table is sorted.
			regions.add(mutationNotes.getRow(models[i]));
		}
		// With nothing selected, no table is rewritten after confirmation.
		if (regions.isEmpty()) {
			return;
		}

		// The regions are put in GenomicRange's natural order before removal.
		Collections.sort(regions);
		saveMutationCalls(regions);
		SampleDrillDownTabs.markAsEdited(sampleData.sample);
		
		// This makes the rebuilt panel reopen on the Seq. Variants tab, through isShowMutationTab
		// in the constructor.
		setShowMutationTab(true);
		onDataChanged();
	}

	/**
	 * Splits the selected rows by isRowNormal and removes them from "calls" or "zygosity". It then
	 * rewrites both notes tables, removes the rows from regionData and updates the count.
	 */
	private void removeCopyNumberRowsSelected() {
		int[] selectedRows = copyNumberTable.getSelectedRows();
		// The model rows are taken before the files are rewritten, so removeRows later gets the
		// rows the user saw selected.
		int[] models = new int[selectedRows.length];
		for(int i = 0; i < selectedRows.length; i++) {
			models[i] = copyNumberModel.toModelRow(selectedRows[i]);
		}
		
		// confirm
		if(confirmRemoval(selectedRows.length) != JOptionPane.OK_OPTION) {
			return;
		}
		
		List<GenomicRange> gainRangesList = new ArrayList<GenomicRange>(selectedRows.length);
		List<GenomicRange> lossRangesList = new ArrayList<GenomicRange>(selectedRows.length);
		for(int i = 0; i < selectedRows.length; i++) {
			// This is the same conversion as models[i] above.
			int row = copyNumberModel.toModelRow(selectedRows[i]);
			GenomicRange r = regionData.getRow(row);
			// Copy number calls are removed from the "calls" table. All other rows are treated as
			// zygosity calls and removed from "zygosity".
			if(regionData.isRowNormal(row)) {
				gainRangesList.add(r);
			}
			else {
				lossRangesList.add(r);
			}
		}
		Collections.sort(gainRangesList);
		Collections.sort(lossRangesList);

		Pair<RegionList<CallInfo>, RegionList<CallInfo>> tables = getCopyNumberCallTables(); 
		
		RegionList<CallInfo> rCallGains = null;
		RegionList<CallInfo> rCallLosses = null;
		
		// For example, two selected normal rows remove those two ranges from the forIndices
		// regions saved as "calls" and from the first notes list.
		if(!gainRangesList.isEmpty()) {
			RegionCollection rc = SegmentStats.newList();
			rc.addAll(sampleData.forIndices.allRegions());
			rc.removeAll(gainRangesList);
			sampleData.sample.saveRecords(
					"calls", rc.build(), RegionMapper.INTEGER_VALUE_TYPE);

		    rc = SegmentStats.newList();
		    rc.addAll(tables.first);
			rc.removeAll(gainRangesList);
			rCallGains = rc.build();
		}
		if(!lossRangesList.isEmpty()) {
			RegionCollection rc = SegmentStats.newList();
			// filteredPositions feeds the "zygosity" table, as forIndices feeds "calls" above.
			rc.addAll(sampleData.filteredPositions.allRegions());
			rc.removeAll(lossRangesList);
			sampleData.sample.saveRecords(
					"zygosity", rc.build(), RegionMapper.INTEGER_VALUE_TYPE);
			
			rc = SegmentStats.newList();
			rc.addAll(tables.second);
			rc.removeAll(lossRangesList);
			rCallLosses = rc.build();
		}
		// When a side had nothing removed, its unchanged table is passed, so both notes tables are
		// always written.
		removeCopyNumberRows(rCallGains != null ? rCallGains : tables.first,
				rCallLosses != null ? rCallLosses : tables.second);

		SampleDrillDownTabs.markAsEdited(sampleData.sample);
		// remove selected from table model and update dataset view
		regionData.removeRows(models);
		
		// The count is taken after removeRows; for example, 10 rows with 3 deleted show 7.
		setRegionCount(regionData.getRowCount());
		// notify all listeners that the table data has changed
		if(!gainRangesList.isEmpty() || !lossRangesList.isEmpty()) {
			// The next panel built for this sample opens on the copy number tab.
			// deleteMutationRows sets the opposite.
			setShowMutationTab(false);
			// Skipped when nothing was selected, since both lists are then empty.
			onDataChanged();
		}
	}

	/**
	 * Wraps each list of the pair in its own RegionSet and keeps the pair order.
	 */
	private static Pair<RegionSet<Integer>, RegionSet<Integer>> toSets(Pair<RegionList<Integer>, RegionList<Integer>> calls) {
		return Pair.of(new RegionSet<Integer>(calls.first), new RegionSet<Integer>(calls.second));
	}

	/**
	 * Selected regions of regionData, in the pair layout that getSelectedRegions returns.
	 */
	public Pair<RegionSet<Integer>, RegionSet<Integer>> getGeneSets() {
		return toSets(regionData.getSelectedRegions());
	}
	
	/**
	 * Unselected regions of regionData, in the same pair layout.
	 */
	public Pair<RegionSet<Integer>, RegionSet<Integer>> getCopyNumberGains() {
		return toSets(regionData.getUnselectedRegions());
	}

	/**
	 * Needs the mutation table, which exists only when the sample has mutation data.
	 */
	public RegionSet<Integer> getMutationSelection() {
		return new RegionSet<Integer>(mutationNotes.getUnselectedRegions());
	}

	/**
	 * Selects the given regions in the mutation model.
	 */
	public void updateRegionSets(RegionSet<Integer> mutationSelection) {
		mutationNotes.selectRegions(mutationSelection.build());
	}

	/**
	 * Passes gains and losses to regionData.selectRegions, while setGeneSet below passes its sets
	 * to deselectRegions.
	 */
	public void setMutationSet(RegionSet<Integer> gains,
			RegionSet<Integer> losses) {
		regionData.selectRegions(gains.build(), losses.build());
	}

	public void setGeneSet(RegionSet<Integer> gainSelection,
			RegionSet<Integer> lossSelection) {
		regionData.deselectRegions(gainSelection.build(), lossSelection.build());
	}
}
