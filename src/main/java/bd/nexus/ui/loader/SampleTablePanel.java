/*
 * Shows every sample of the current project as one table row, with its properties and experiment
 * factors as columns, and offers the toolbar, header menus and popups that edit, select, delete,
 * analyse and export those samples. The constructor takes the project and the shared
 * ProjectSampleTableModel from the ProjectManager controller, wraps the model in a
 * SortableTableModel and shows it in a ColumnStateTable. A row index reaches the sample model in
 * two steps: the table converts a view row to a wrapper row, and modelWrapper.toModelRow converts
 * that to a sample-model row. Model column 1 is read as the sample name throughout. Column
 * visibility is stored in the project's table-state StateRegistry, which the column chooser, the
 * hide action and the column control all read and write.
 */
package bd.nexus.ui.loader;

import app.ui.ButtonBar;
import app.framework.ProductInfo;
import app.framework.license.License;
import app.bratetix.data.CensorColumnDialog;
import app.bratetix.data.Dataset;
import app.bratetix.enrichment.EnrichmentCalculator;
import bd.bratetix.settings.ui.SettingsDialog;
import app.bratetix.ui.EnrichmentPanel;
import app.bratetix.ui.KaplanMeierPlot;
import app.nexus.ProjectManager;
import app.nexus.process.expresults.ExpResults;
import app.nexus.TaskLauncher;
import bd.nexus.ProjectController;
import bd.nexus.action.BaseAction;
import bd.nexus.action.ViewAction;
import bd.nexus.cluster.AbstractClusterAlgorithm;
import bd.nexus.cluster.ClusteringSettingsPanel;
import nexus.data.ExperimentFactor;
import nexus.data.TrackDataSource;
import nexus.data.Project;
import nexus.data.Sample;
import nexus.data.SampleQcMetrics;
import nexus.data.SampleResults;
import bd.nexus.tool.ConcordanceQueryTool;
import app.nexus.ui.ResultsViewController;
import bd.nexus.ui.action.AddFactorAction;
import bd.nexus.ui.action.ExportFactorsAction;
import bd.nexus.ui.action.FactorOrderAction;
import bd.nexus.ui.action.LoadFactorsAction;
import bd.nexus.ui.action.MakeFactorAction;
import bd.nexus.ui.action.QueryAction;
import bd.nexus.ui.comparison.continuous.ContinuousComparisonFrame;
import nexus.ui.options.OptionsManager;
import bd.nexus.ui.profiles.GisticAction;
import app.ui.ApplicationUi;
import app.ui.BackgroundTask;
import app.ui.BrowserLauncher;
import app.ui.ColumnControl;
import app.ui.StateRegistry;
import app.ui.table.ColumnSpec;
import app.ui.table.OptionsPanel;
import app.ui.FileDialogs;
import app.ui.ImageResources;
import app.ui.CheckListDialog;
import app.ui.NullTaskMonitor;
import app.ui.ProgressHandler;
import app.ui.DialogUtils;
import app.ui.PopupButton;
import app.ui.table.ColumnStateTable;
import app.ui.table.ExportTxtAction;
import app.ui.table.FilterAction;
import app.ui.table.PropertyModel;
import app.ui.table.SortableTableModel;
import app.ui.util.RendererFactory;
import app.tablemodel.TableModelWrapper;
import app.util.Comparators;
import app.util.MouseUtil;
import app.util.Pair;
import app.util.Strings;
import app.util.Transformer;
import app.util.UserException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.TableColumn;
import javax.swing.text.JTextComponent;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.ColorHighlighter;
import org.jdesktop.swingx.decorator.ComponentAdapter;
import org.jdesktop.swingx.decorator.FilterPipeline;
import org.jdesktop.swingx.decorator.HighlightPredicate;
import org.jdesktop.swingx.decorator.HighlighterFactory;
import org.jdesktop.swingx.table.ColumnControlButton.ColumnVisibilityAction;
import org.jdesktop.swingx.table.ColumnControlPopup;
import org.jdesktop.swingx.table.TableColumnExt;

/**
 * The Sample Table panel, which shows one line per sample and columns 
 * with properties.
 *
 */
@SuppressWarnings("serial")
public class SampleTablePanel extends JPanel {

	// Methods
	
	/**
	 * Creates the sample table.
	 * @param ownerFrames frames that own this panel
	 */
	public SampleTablePanel(List<Frame> ownerFrames) {
		// The panel keeps no project of its own: both the Project and the sample table model are
		// the ones the ProjectManager's controller holds, so the controller's edits show up here
		// through the model's events.
		this.dataset = ProjectManager.getInstance().getProject();
		this.sampleModel = ProjectManager.getInstance().getController().getTableModel();
		this.ownerFrames = ownerFrames;

		// On every controller change, listenForFactorChanges runs. It attaches another list
		// listener to the results view and fires a data-changed event, so the table is re-sorted
		// whenever that view's contents change.
		ProjectManager.getInstance().getController().addListener(new ChangeListener()
		{
			@Override
			public void stateChanged( ChangeEvent e )
			{
				listenForFactorChanges();
			}
		}, 0 );
		
		// establish GUI
		this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		// The wrapper only colours and labels headers. Highlighted columns, which
		// applyColumnSelection marks after they are shown from the column chooser, are tested
		// first, so a highlighted parent column turns green rather than yellow.
		this.modelWrapper = new SortableTableModel(new TableModelWrapper(this.sampleModel)) {
			private Color highlightColor = new Color(200, 250, 200);
			
			@Override
			public Color getHeaderColor(int column) {
				if (SampleTablePanel.this.sampleModel.isHighlightedColumn(column)) {
					return highlightColor;
				}
				// parent columns get a yellow header
				if (!SampleTablePanel.this.sampleModel.getColumnName(column).equals("Father Sample Name")
						&& !SampleTablePanel.this.sampleModel.getColumnName(column).equals("Mother Sample Name")) {
					return super.getHeaderColor(column);
				}
				return Color.YELLOW;
			}

			@Override
			protected String getHeaderToolTip(int column) {
				return SampleTablePanel.this.sampleModel.getColumnTooltip(column);
			}
		};
		
		// -- Force sort as string; empty cells (null) last
		this.modelWrapper.setComparator(String.class, Comparators.NULLS_LAST_STRING);
		
		// The saved column state is loaded from the project directory before the project's
		// StateRegistry layout is applied and before the sort keys are restored, so the sort keys
		// act on the restored columns.
		this.table = new ColumnStateTable(this.modelWrapper);
		this.table.setAutoResizeMode(JXTable.AUTO_RESIZE_OFF);
		// The column with an empty name is the narrow leading column whose header menu exports the
		// selected sample names. It is capped at 40 pixels.
		this.table.getColumnExt("").setMaxWidth(40);
		this.table.loadState(this.dataset.getDirectory());
		applyLayout(this.dataset.getSettings().getTableState(), false);
		this.table.applySortKeys();

		// Row selection made with the mouse fires no model change, so the button states are
		// refreshed on release.
		this.table.addMouseListener(new MouseAdapter() {
			@Override 
			public void mouseReleased(MouseEvent e) {
				updateButtonStates();
			}
		});

		// createToolbarButtons is also what assigns selectAction, deleteSamplesAction,
		// resetAction, duplicateAction and loadDataAction. updateButtonStates and the Alt+D
		// binding below read those fields, so this call must come before them.
		this.add(ButtonBar.createButtonBar(this.createToolbarButtons().toArray(new JButton[0]), false, 4));
		
		// keep the sample list in the order shown by the table
		this.sampleModel.setSampleFilter(new Transformer<List<Sample>, List<Sample>>() {
			@Override
			public List<Sample> apply(List<Sample> value) {
				return orderSamples(value);
			}
		});
		// Number cells are edited in a plain text field, and TextCellEditor hands back the typed
		// String rather than a Number.
		this.table.setDefaultEditor(Number.class, new SampleTablePanel.TextCellEditor());
		// JXTable sorting is off. Sorting goes through the header installed by SortableTableModel.
		this.table.setSortable(false);
		((SortableTableModel) this.table.getModel()).installHeader(this.table.getTableHeader());
		this.table.setPreferredScrollableViewportSize(new Dimension(500, 300));
		this.table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

		// react on selection and table changes
		this.sampleModel.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				updateButtonStates();
			}
		});
		
		// Switching between single and multiple selection mode also rechecks the buttons.
		sampleModel.addSelectionListener( new SelectionModeListener() {
			@Override
			public void modeChanged( boolean multiple )
			{
				updateButtonStates();
			}
		});

		this.table.getModel().addTableModelListener(new TableModelListener() {
			public void tableChanged(TableModelEvent e) {
				// Only data changes refresh the column actions and the selection label; showing or
				// hiding a column changes neither.
				if (e.getType() >= ColumnStateTable.EVENT_SHOW && e.getType() <= ColumnStateTable.EVENT_AUTO_HIDE) {
					return;
				}
				refreshColumnActions();
				updateSelectionLabel();
				
				// A last row of -1 is Swing's HEADER_ROW, which marks a structure change. After
				// one, factor columns may sit at other indexes, so the link highlighter is rebuilt
				// with fresh column indexes.
				if( e.getLastRow() < 0 ) {
					updateLinkHighlighter();
				}
			}
		});
		this.table.setColumnControlVisible(true);
		
		// Alternating row stripes go in first; the blue column highlighters are added after them.
		table.addHighlighter( HighlighterFactory.createSimpleStriping( HighlighterFactory.QUICKSILVER ));
		
		// highlight status cells
		highlightColumn( "Status" );
		highlightColumn( "Seq. Variation Status" );
	
		updateLinkHighlighter();
		
		// The factor popup needs all of these: edit rights, column selection switched on through
		// the column control's "Allow Column Selection" item, exactly one selected column, at
		// least one selected row, a right click, and a factor column. Any other click, left clicks
		// included, goes to handleCellClick.
		this.table.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent evt)
			{
				if( License.canEdit() &&
					table.getColumnSelectionAllowed() &&
					table.getSelectedColumnCount() == 1 &&
					table.getSelectedRowCount() > 0 &&
					MouseUtil.isRightClick( evt ) &&
					sampleModel.isFactorColumn( table.getColumnExt( table.getSelectedColumn()).getModelIndex() ))
				{
					JPopupMenu popupMenu = new JPopupMenu();
					
					popupMenu.add( new AbstractAction( "Set Value" ) {
						@Override
						public void actionPerformed( ActionEvent e )
						{
							// Set Value prompts for one value and writes it to every selected row
							// of the selected factor column. Clear Value writes an empty string
							// instead.
							setFactorValues( false );
						}
					});
					popupMenu.add( new AbstractAction( "Clear Value" ) {
						@Override
						public void actionPerformed( ActionEvent e )
						{
							setFactorValues( true );
						}
					});
					popupMenu.show( evt.getComponent(), evt.getX(), evt.getY());
				}
				else
				{
					handleCellClick(evt);
				}
			}
		});
		
		this.table.addKeyListener(new KeyAdapter()
		{
			public void keyPressed(KeyEvent e)
			{
				// Ctrl+V pastes clipboard lines into the selected factor column, one line per
				// selected row.
				if (KeyEvent.VK_V == e.getKeyCode() &&
						e.isControlDown())
				{
					pasteFromClipboard();
				}
			}
		});
		
		// Float cells use four decimals, so 0.5 shows as 0.5000.
		this.table.setDefaultRenderer(Float.class, RendererFactory.createPatternRenderer("0.0000"));
		// Excluded QC columns are removed before the custom column control is installed, so the
		// control never lists them.
		this.columnControl = new FactorColumnControl(this.table);
		this.removeExcludedColumns(); 
		this.table.setColumnControl(this.columnControl);
		this.add(new JScrollPane(this.table));
		// The header menus depend on the current columns and licence, so they are built once here
		// and again after every data change.
		this.refreshColumnActions();
		
		Box box = Box.createHorizontalBox();
		// The label text is replaced by updateSelectionLabel before it is first seen, with counts
		// from the model's sample selection.
		box.add(this.selectionLabel = new JLabel("Selected Sample: "));
		this.selectionLabel.setOpaque(true);
		box.add(Box.createHorizontalGlue());
		this.add(box);

		this.updateButtonStates();
		this.updateSelectionLabel();
		
		// Both bindings use WHEN_IN_FOCUSED_WINDOW, so Alt+V (view) and Alt+D (load data) work
		// from any component in the window, not only from the table.
		this.getInputMap( JComponent.WHEN_IN_FOCUSED_WINDOW).put(
				KeyStroke.getKeyStroke( KeyEvent.VK_V, InputEvent.ALT_MASK), "View");
		this.getActionMap().put("View", new ViewAction(this.modelWrapper));
		
		
		this.getInputMap( JComponent.WHEN_IN_FOCUSED_WINDOW).put(
				KeyStroke.getKeyStroke( KeyEvent.VK_D, InputEvent.ALT_MASK), "Load Data");
		this.getActionMap().put("Load Data", this.loadDataAction);
	}

	/**
	 * Gets the table displayed by the panel.
	 */
	public ColumnStateTable getTable() {
		return this.table;
	}
	
	/**
	 * findColumn returns -1 for a name the model lacks, and then no highlighter is added.
	 * Otherwise one blue-foreground highlighter covers just that column.
	 */
	private void highlightColumn( String name )
	{
		int col = sampleModel.findColumn( name );
		if( col == -1 ) {
			return;
		}
		ColorHighlighter colorStatusHighlighter = new ColorHighlighter( 
			new HighlightPredicate.ColumnHighlightPredicate(  new int[]{ col }), null, Color.BLUE );
		table.addHighlighter( colorStatusHighlighter );		
	}
	
	private ProjectSampleTableModel getSampleModel() {
		return this.sampleModel;
	}

	/**
	 * Columns are refitted before the normal layout. If the table has a scroll request waiting,
	 * for example after a column was appended, the last view column is scrolled into sight once
	 * the layout is done.
	 */
	@Override
	public void doLayout() {
		fitColumnsToWidth();
		super.doLayout();
		if (this.table.consumePendingScroll()) {
			this.table.scrollColumnToVisible(this.table.getColumnCount() - 1);
		}
	}
	
	/**
	 * The parent is the scroll pane's viewport. Its width is 0 before the first layout, so the
	 * refit is posted again to the event queue and retried until a width is known.
	 */
	private void fitColumnsToWidth() {
		int tableWidth = this.table.getParent().getWidth();
		if (tableWidth == 0) {
			// not laid out yet, try again later
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					doLayout();
				}
			});
		}
		else {
			// Columns are packed only while their total width is less than the viewport.
			// Horizontal scrolling is turned off during packAll and back on after, so the table
			// can still scroll once the columns outgrow the view. Wider tables keep their widths.
			if (this.table.getColumnModel().getTotalColumnWidth() < tableWidth) {
				this.table.setHorizontalScrollEnabled(false);
				this.table.packAll();
				this.table.setHorizontalScrollEnabled(true);
			}
		}
	}

	/**
	 * "Unknown", the first entry of every parent list, is stored as null, which clears the cell.
	 * After each write, the model checks the pedigree for that factor and any returned message is
	 * shown in a dialog.
	 */
	private void setFactorValue(String sampleName, String value, String factorName) {
		if (value != null && value.equals("Unknown")) {
			value = null;
		}
		this.sampleModel.setValueByName(sampleName, value, factorName);
		String error = this.sampleModel.buildPedigreeReport(factorName);
		if (error != null) {
			JOptionPane.showMessageDialog(null, error );
		}
	}
	
	/**
	 * The rowIndex passed in has already been converted from a view row, and it is converted once
	 * more through the wrapper to read the clicked sample's name.
	 */
	private void chooseParent(int rowIndex, int columnIndex) {
		String columnName = this.sampleModel.getColumnName(columnIndex);
		String sampleName = (String)this.sampleModel.getValueAt(this.modelWrapper.toModelRow(rowIndex), 1);
		int rowCount = this.sampleModel.getRowCount();
		// Slot 0 always holds "Unknown", and slot i+1 belongs to wrapper row i, so candidates
		// appear in the table's sort order. Samples of the wrong sex leave their slot null.
		String[] limitedNames = new String[rowCount + 1];
		int sexColumn = this.sampleModel.findColumn("Gender");
		limitedNames[0] = "Unknown"; // always an option
		for (int i = 0; i < rowCount; i++) {
			int modelIndex = this.modelWrapper.toModelRow(i);
			// Without a "Gender" column every sex is null, so every sample qualifies. Otherwise a
			// father needs "male" and a mother "female", case-insensitively, and samples with no
			// gender value qualify for both.
			String sex = sexColumn < 0 ? null : (String)this.sampleModel.getValueAt(modelIndex, sexColumn);
			if ((sex == null) ||
					(columnName.equals("Father Sample Name") ? 
							sex.equalsIgnoreCase("male") : sex.equalsIgnoreCase("female"))) {
				limitedNames[i + 1] = (String)this.sampleModel.getValueAt(modelIndex, 1);
			}
		}
		new ParentSelectDialog(getOwnerFrame(), sampleName, 
				this.sampleModel.getColumnName(columnIndex), limitedNames).setVisible(true);
	}
	
	/**
	 * col is a view column index and is mapped to its model column to get the factor name. Each
	 * selected row goes view, then wrapper, then model, and its sample gets a null value, so the
	 * pedigree check runs once per row.
	 */
	private void clearSelectedValues( int col )
	{
		int[] rows = this.table.getSelectedRows();
		int columnIndex = this.table.getColumnModel().getColumn( col ).getModelIndex();
		String factorName = this.table.getModel().getColumnName( columnIndex );
		for( int i=0; i<rows.length;i++ )
		{
			int rowIndex = rows[i];
			setFactorValue((String)this.sampleModel.getValueAt(this.modelWrapper.toModelRow(this.table.convertRowIndexToModel(rowIndex)), 1), null, factorName);
		}
	}
	
	/**
	 * Clicks below the last row give a row of -1, which the range check rejects. The sample folder
	 * path is built from the project directory, "Samples", the sample name and the platform file
	 * separator.
	 */
	private void handleCellClick(MouseEvent e) {
		int viewIndex = this.table.columnAtPoint(e.getPoint());
		int columnIndex = this.table.getColumnModel().getColumn(viewIndex).getModelIndex();
		int rowIndex = this.table.rowAtPoint(e.getPoint());
		if ((rowIndex < 0) || (rowIndex >= this.table.getRowCount())) {
			return;
		}
		int modelRowIndex = this.table.convertRowIndexToModel(rowIndex);
		String sep = System.getProperty("file.separator");
		String sampleName = (String)this.sampleModel.getValueAt(this.modelWrapper.toModelRow(modelRowIndex), 1);
		String sampleFolder = "Samples" + sep + sampleName + sep;
		// Except for "Unprocessed", a Status cell opens that sample's settings.xml in a
		// SettingsDialog, but only if the file exists. Seq. Variation Status does the same with
		// settings-mutation.xml.
		if ("Status".equals(this.table.getModel().getColumnName(columnIndex))) {
			String status = (String)this.table.getValueAt(rowIndex, 
					this.table.getColumnModel().getColumnIndex("Status"));
			if (!"Unprocessed".equals(status)) {
				File settingsFile = new File(this.dataset.getDirectory().getPath(), 
						sampleFolder + "settings.xml");
				if (settingsFile.exists()) {
					new SettingsDialog(ApplicationUi.getInstance().getMainFrame(), 
							settingsFile).setVisible(true);
				}
			}
		}
		else if ("Seq. Variation Status".equals(this.table.getModel().getColumnName(columnIndex))) {
			String status = (String)this.table.getValueAt(rowIndex, 
					this.table.getColumnModel().getColumnIndex("Seq. Variation Status"));
			if (!"Unprocessed".equals(status)) {
				File settingsFile = new File(this.dataset.getDirectory().getPath(), 
						sampleFolder + "settings-mutation.xml");
				if (settingsFile.exists()) {
					new SettingsDialog(ApplicationUi.getInstance().getMainFrame(), 
							settingsFile).setVisible(true);
				}
			}
		}
		else if ( table.getModel().getColumnName(columnIndex).equals( "Father Sample Name" ) ||
				  table.getModel().getColumnName(columnIndex).equals( "Mother Sample Name" )) {
			// A right click on a parent cell offers Clear Value only when the clicked cell is
			// already selected. The clear then acts on every selected row of that column, not just
			// the clicked one.
			if( MouseUtil.isRightClick(e) ) {
				int rowAtPoint = table.rowAtPoint( e.getPoint() );
				int columnAtPoint = table.columnAtPoint( e.getPoint() );
				if( table.isCellSelected( rowAtPoint, columnAtPoint ))
				{
					JPopupMenu popupMenu = new JPopupMenu();
					final int column = table.columnAtPoint(e.getPoint());

					popupMenu.add( new AbstractAction("Clear Value") {
						@Override
						public void actionPerformed(ActionEvent event) {
							clearSelectedValues(column);
						}
					});
					popupMenu.show(e.getComponent(), e.getX(), e.getY());
				}
			}
			else {
				// A plain click on a parent cell opens the father or mother chooser for that row's
				// sample.
				chooseParent(modelRowIndex, columnIndex);
			}
		}
		else {
			// Any other column opens its cell in the browser when the model reports a link value
			// for it. A null link does nothing.
			String url = 
				this.sampleModel.getLinkValue(this.modelWrapper.toModelRow(modelRowIndex), columnIndex);
			if (url != null) {
				BrowserLauncher.openUrl(url);
			}
		}
	}
	
	/**
	 * Reserved columns, the unnamed column included, never get the "Hide column" header action, so
	 * the basic sample columns can't be hidden from their header menu.
	 */
	private static boolean isReservedColumn(String columnName) {
		return columnName.isEmpty() || 
			columnName.equals("Sample") || 
			columnName.equals("Data Type") ||
			columnName.equals("Status") || 
			columnName.equals("Seq. Variation Data Type") || 
			columnName.equals("Seq. Variation Status") ||
			columnName.equals("Expression Data Type");
	}
	
	/**
	 * Old menus are cleared first so that a deleted or renamed column doesn't keep its entries.
	 * The same action objects serve every column, and each reads its target from its own
	 * "ColumnIndex" value.
	 */
	private void refreshColumnActions() {
		this.modelWrapper.clearHeaderActions();
		for (int i = 0; i < this.sampleModel.getColumnCount(); i++) {
			boolean hasActions = false;
			List<Action> actions = new ArrayList<Action>();
			Color color = null;
			ExperimentFactor factor = this.dataset.getFactor(this.sampleModel.getColumnName(i));
			// The colour follows the last match. A numeric factor with a clustering node and the
			// predictive-power licence gets orange, not the highlight colour. A factor that is
			// neither gets a menu but no colour, and hasActions stays false.
			if (factor != null) {
				if( factor.getNode() != null ) {
					actions.add(this.detailsAction);
					hasActions = true;
					color = ButtonBar.HIGHLIGHT_COLOR;
				}
				// Factor enrichment needs both licence checks. Without the predictive licence, or
				// if the project finds the factor not mostly numeric, neither predictive action is
				// added.
				if( License.hasEnrichment() && License.hasFactorEnrichment() ) {
					actions.add(this.factorEnrichmentAction);
				}
				if( License.hasPredictivePower() &&
					dataset.isMostlyNumeric( factor.getName())) {
					actions.add(this.predictivePowerAction);
					actions.add(this.survivalPredictiveAction);
					hasActions = true;
					color = new java.awt.Color( 250, 200, 150 );
				}
				if( License.canEdit() ) {
					actions.add(this.renameAction);
					actions.add(this.deleteFactorAction);
				}
				if( License.hasKaplanMeier() ) {
					actions.add(this.kmPlotAction);
				}
				actions.add(this.useAsDisplayNameAction);
				actions.add(this.selectFromFileAction);
			} 
			// The Sample column can also become the display name or drive "Select From File", even
			// though it is no factor.
			if ("Sample".equals(this.sampleModel.getColumnName(i)) ) {
				actions.add(this.useAsDisplayNameAction);
				actions.add(this.selectFromFileAction);
			}
			if ("".equals(this.sampleModel.getColumnName(i)) ) {
				actions.add(this.exportSamplesAction);
			}
			if (!isReservedColumn(this.sampleModel.getColumnName(i))) {
				actions.add(this.hideColumnAction);
			}
			// Columns with no actions get no header menu. Comparators are set per column class, so
			// setting NUMBER_AWARE for one flagged non-String column changes sorting for every
			// column of that class.
			if ( ! actions.isEmpty() ) {
				this.modelWrapper.setHeaderActions(i, actions, color);
				if (hasActions && java.lang.String.class != this.modelWrapper.getColumnClass(i)) {
					this.modelWrapper.setComparator(this.modelWrapper.getColumnClass(i), Comparators.NUMBER_AWARE);
				}
			}
		}
	}
	
	/**
	 * Select, Delete, Reset and Duplicate are enabled only while at least one table row is
	 * selected. View and the other buttons are always enabled.
	 */
	private void updateButtonStates() {
		boolean selectionAvailable = (this.table.getSelectedRowCount() > 0);
		this.selectAction.setEnabled(selectionAvailable);
		this.deleteSamplesAction.setEnabled(selectionAvailable);
		this.resetAction.setEnabled(selectionAvailable);
		this.duplicateAction.setEnabled(selectionAvailable);
	}
	
	/**
	 * Row selection in the table and the model's sample selection are separate. Select copies the
	 * first into the second, and the selection label and analyses read the second.
	 */
	private void applySelection() {
		this.sampleModel.setSelectedSamples( getSelectedSampleNames() );
	}
	
	
	/**
	 * Names follow the table's selected-row order. Each view row is converted by the table and
	 * then by the wrapper before the name is read from model column 1.
	 */
	private List<String> getSelectedSampleNames() { 
		int[] selectedRows = this.table.getSelectedRows();
		List<String> selectedSamples = new ArrayList<String>(selectedRows.length);
		for (int i = 0; i < selectedRows.length; i++) {
			int modelRowIndex = this.table.convertRowIndexToModel(selectedRows[i]);
			modelRowIndex = this.modelWrapper.toModelRow(modelRowIndex);
			selectedSamples.add((String)this.sampleModel.getValueAt(modelRowIndex, 1));
		}
		return selectedSamples;
	}
	
	/**
	 * Only reached through Details, which refreshColumnActions adds only for factors that carry a
	 * node. The node is parsed into a pair of an algorithm name and a PropertyModel, which is
	 * shown in a modal dialog centred over the main frame.
	 */
	private void showClusteringDetails(int modelIndex) {
		ExperimentFactor factor = this.dataset.getFactor(this.sampleModel.getColumnName(modelIndex));
		if (factor != null) {
			Pair of = 
				AbstractClusterAlgorithm.fromXml(factor.getNode());
			ClusteringSettingsPanel panel = new ClusteringSettingsPanel();
			panel.setSettings((String)of.first, (PropertyModel)of.second);
			JDialog dialog = new JDialog(ApplicationUi.getInstance().getMainFrame());
			dialog.getContentPane().add(panel);
			dialog.setSize(DialogUtils.getClampedScreenSize(0.3, 0.15));
			dialog.setLocation(DialogUtils.getCenteredOverLocation( 
					ApplicationUi.getInstance().getMainFrame(), dialog ) );
			dialog.setTitle("Clustering Algorithm Details");
			dialog.setModal(true);
			dialog.setVisible(true);
		}
	}

	/**
	 * The grouping covers only the model's selected samples, not every row. The calculator's
	 * result map and group sizes feed the panel. enrichmentWindows, one object for the whole
	 * panel, is passed to every enrichment panel. The top-level ancestor is cast to JFrame.
	 */
	private void showEnrichment(int modelIndex) {
		ExperimentFactor factor = this.dataset.getFactor(this.sampleModel.getColumnName(modelIndex));
		if (factor != null) {
			TrackDataSource grouping = new TrackDataSource(this.dataset, 
					factor, this.sampleModel.getSelectedSamples());
			EnrichmentCalculator enrichment = new EnrichmentCalculator(grouping);
			Map result = enrichment.calculate();
			EnrichmentPanel dlg = new EnrichmentPanel(grouping, 
					result, enrichment.getGroupSizes(), this.enrichmentWindows);
			dlg.showInDialogScaled( (JFrame)this.getTopLevelAncestor(), 500 );
			dlg.showDialog( true );
		}
	}
	
	/**
	 * The dialog lists the project's factor names and blocks until closed. A null return, when no
	 * column was chosen, makes every caller stop without doing anything.
	 */
	private String promptForValue() {
		CensorColumnDialog dlg = new CensorColumnDialog(null, true);
		dlg.setIconImage(ImageResources.loadImage(ProductInfo.getDistributionStatic()));
		dlg.setLocation(DialogUtils.getCenteredLocation(dlg));
		dlg.setColumns( this.dataset.getFactorNames() );
		dlg.setVisible(true);
		return dlg.getSelectedColumn();
	}
	
	/**
	 * The chosen censor column's name becomes the grouping's name, and the plot opens only when
	 * KaplanMeierPlot.validateFactors accepts the grouping. The grouping covers the model's
	 * selected samples.
	 */
	private void showKaplanMeier(int modelIndex) {
		String value = promptForValue();
		if( value == null ) {
			return;
		}
		ExperimentFactor factor = this.dataset.getFactor(this.sampleModel.getColumnName(modelIndex));
		if (factor != null) {
			TrackDataSource grouping = new TrackDataSource(this.dataset, 
					factor, this.sampleModel.getSelectedSamples());
			grouping.setName( value );
			if( KaplanMeierPlot.validateFactors( grouping, "KM-Plot" )) {
				KaplanMeierPlot plot = new KaplanMeierPlot(grouping, 
						OptionsManager.getInstance().getLayoutOptions(), OptionsManager.getInstance() ); 
				plot.setSize(500, 500);
				plot.setLocation(DialogUtils.getCenteredLocation(plot));
				plot.setVisible(true);
			}
		}
	}
	
	/**
	 * The survival analysis runs through TaskLauncher.runInBackground instead of directly inside
	 * the menu handler.
	 */
	private void scheduleSurvivalAnalysis( final int modelIndex )
	{
		TaskLauncher.runInBackground( new Runnable() {
			@Override
			public void run()
			{
				showSurvivalAnalysis( modelIndex );
			}
		});
	}
	
	/**
	 * factor is not null-checked here. The action that leads here is only added to factor columns
	 * in refreshColumnActions. The event column is read back from the grouping after its name is
	 * set to the chosen censor column.
	 */
	private void showSurvivalAnalysis(int modelIndex) {
		String day_s = promptForValue();
		if( day_s == null ) {
			return;
		}
		ExperimentFactor factor = this.dataset.getFactor(this.sampleModel.getColumnName(modelIndex));
		Dataset grouping = new TrackDataSource(this.dataset, 
				factor, this.sampleModel.getSelectedSamples());
		grouping.setName( day_s );
		String event = grouping.getCensorColumn();
		if( KaplanMeierPlot.validateFactors( grouping, "Survival analysis" )) {
			// SampleResults is built over the selected samples with a null argument and a
			// NullTaskMonitor, so no progress is reported.
			SampleResults sampleResults = new SampleResults( this.sampleModel.getSelectedSamples(), 
					null, new NullTaskMonitor());
			ContinuousComparisonFrame frame = ContinuousComparisonFrame.createSurvivalFrame(
					sampleResults, this.getSampleModel(), factor.getName(), event );
			frame.setVisible( true );
		}
	}
	
	private void scheduleContinuousComparison( final int modelIndex )
	{
		TaskLauncher.runInBackground( new Runnable() {
			@Override
			public void run()
			{
				showContinuousComparison( modelIndex );
			}
		});
	}
	
	/**
	 * As with survival, this runs via TaskLauncher and relies on the header action being attached
	 * only to factor columns, since factor is used without a null check.
	 */
	private void showContinuousComparison(int modelIndex) {
		SampleResults sampleResults = new SampleResults( this.sampleModel.getSelectedSamples(), 
														 null, 
														 new NullTaskMonitor());
		
		ExperimentFactor factor = this.dataset.getFactor(this.sampleModel.getColumnName(modelIndex));
		ContinuousComparisonFrame frame = ContinuousComparisonFrame.createPredictiveFrame(
				sampleResults, this.getSampleModel(),
				factor.getName());
		frame.setVisible( true );
	}
	
	/**
	 * The column used as the sample alias can't be deleted; trying raises a UserException. The
	 * user must confirm before the background task starts.
	 */
	private void deleteFactor(final int modelIndex) {
		final String factorName = this.sampleModel.getColumnName(modelIndex);
		if( factorName.equals( dataset.getSampleAlias() )) {
			throw new UserException( "This column is used as sample alias" );
		}
		if( !ApplicationUi.getInstance().confirm("Confirm", "Are you sure you want to delete factor " + factorName + "?" )) {
			return;
		}
		
		new BackgroundTask() {

			@Override
			protected Object doWork(ProgressHandler monitor) {
				monitor.setStatus( "Deleting " + factorName );
				// The controller receives the factor name in a one-element array, the same call
				// that Delete Empty Factors uses for several names.
				ProjectManager.getInstance().getController().deleteSamples( new String[]{ factorName }, monitor );
				monitor.setStatus( "Updating table" );
				return null;
			}

			@Override
			protected void onFinished( boolean canceled ) {
				// The reload and header refresh run even when the task was cancelled, so the table
				// always matches whatever the controller managed to delete.
				ProjectManager.getInstance().getController().getTableModel().reloadColumns(true, true);
				refreshColumnActions();
			}
			
		}.start( false );
	}
	
	/**
	 * The prompt starts with the old name. A null, blank or unchanged answer does nothing.
	 */
	private void renameFactor(final int modelIndex) {
		final String oldName = this.sampleModel.getColumnName(modelIndex);
		final String newName = ApplicationUi.getInstance().promptText( "Specify factor name", 
				oldName );
		if( newName == null || "".equals(newName.trim()) || oldName.equals( newName )) {
			return;
		}
		new BackgroundTask() {

			@Override
			protected Object doWork(ProgressHandler monitor) {
				monitor.setStatus( oldName + " to " + newName );
				ProjectManager.getInstance().getController().renameFactor( oldName, newName, monitor );
				monitor.setStatus( "Updating UI" );
				return null;
			}

			// The stored factor, and with it the model's column, is renamed in the background first;
			// the header, which the table column keeps apart from the model, is renamed only here.
			@Override
			protected void onFinished( boolean canceled ) {
				ProjectManager.getInstance().getController().getTableModel().renameFactor( oldName, newName );
				// modelIndex is fixed when the action is chosen and is converted to its current
				// view position just before the header text is replaced.
				table.getColumnExt( table.convertColumnIndexToView( modelIndex )).setHeaderValue( newName );
			}
			
		}.start( false );
	}
	
	private Action hideColumnAction = new AbstractAction("Hide column") {
		public void actionPerformed(ActionEvent e) {
			// Column index and model column are the same here; the header action supplies a model
			// index.
			int modelIndex = (Integer)this.getValue("ColumnIndex");
			int modelColumn = modelIndex;
			String columnKey = sampleModel.getColumnName(modelColumn);
			StateRegistry columnSelection = dataset.getSettings().getTableState();
			// The hidden state is written into the project's table state, so it persists with
			// the project.
			columnSelection.setState(columnKey, ColumnStateTable.Visibility.HIDE_ALWAYS.ordinal());
			sampleModel.setColumnVisibility(columnKey, 6);
		}
	};

	
	/**
	 * Each header action below reads its model column from its "ColumnIndex" value and hands it to
	 * the matching method.
	 */
	private Action detailsAction = new AbstractAction("Details") {
		public void actionPerformed(ActionEvent e) {
			int modelIndex = (Integer)this.getValue("ColumnIndex");
			showClusteringDetails(modelIndex);
		}
	};
	
	private Action deleteFactorAction = new AbstractAction("Delete") {
		public void actionPerformed(ActionEvent e) {
			int modelIndex = (Integer)this.getValue("ColumnIndex");
			deleteFactor(modelIndex);
		}
	};
	
	private Action useAsDisplayNameAction = new AbstractAction("Use as display name") {
		public void actionPerformed(ActionEvent e) {
			int modelIndex = (Integer)this.getValue("ColumnIndex");
			// The column's name becomes the project's sample alias, which deleteFactor then
			// refuses to delete. The columns are reloaded so the new display names appear.
			dataset.setSampleAlias(sampleModel.getColumnName(modelIndex));
			sampleModel.reloadColumns( false, false );
		}
	};
	
	private Action renameAction = new AbstractAction("Rename") {
		public void actionPerformed(ActionEvent e) {
			int modelIndex = (Integer)this.getValue("ColumnIndex");
			renameFactor(modelIndex);
		}
	};
	
	private Action factorEnrichmentAction = new AbstractAction("Factor Enrichment") {
		public void actionPerformed(ActionEvent e) {
			int modelIndex = (Integer)this.getValue("ColumnIndex");
			showEnrichment(modelIndex);
		}
	};
	
	private Action kmPlotAction = new AbstractAction("KM-Plot") {
		public void actionPerformed(ActionEvent e) {
			int modelIndex = (Integer)this.getValue("ColumnIndex");
			showKaplanMeier(modelIndex);
		}
	};
	
	/**
	 * Both predictive actions go through a schedule method, so their analyses run via
	 * TaskLauncher.
	 */
	private Action predictivePowerAction = new AbstractAction("Predictive Power") {
		public void actionPerformed(ActionEvent e) {
			int modelIndex = (Integer)this.getValue("ColumnIndex");
			scheduleContinuousComparison(modelIndex);
		}
	};
	
	private Action survivalPredictiveAction = new AbstractAction("Survival Predictive Power") {
		public void actionPerformed(ActionEvent e) {
			int modelIndex = (Integer)this.getValue("ColumnIndex");
			scheduleSurvivalAnalysis(modelIndex);
		}
	};
	
	private Action exportSamplesAction = new AbstractAction("Export Selected Sample Names") {
		public void actionPerformed(ActionEvent e) {
			// An empty model selection does nothing, and no file dialog opens.
			List<Sample> samples = sampleModel.getSelectedSamples();
			if( samples.isEmpty() )
			{
				return;
			}
			File file = FileDialogs.chooseSaveFile(
					ApplicationUi.getInstance().getMainFrame(), ".txt", 
					FileDialogs.TEXT_FILES );
			if (file == null) {
				return;
			}
			BufferedWriter writer = null;
			try {
				writer = new BufferedWriter(new FileWriter(file));
				int sampleCount = samples.size();
				int i = 0;
				// A newline goes only between names, so three samples give two line breaks and no
				// trailing newline.
				for (Sample sample : samples) {
					writer.write(sample.getName());
					if (++i < sampleCount) {
						writer.newLine();
					}
				}
				ApplicationUi.getInstance().showMessage("Sample names exported successfully.");
			}
			catch(IOException ex) {
				throw new UserException(ex.getMessage());
			}
			finally {
				try {
					if (writer != null) {
						writer.flush();
						writer.close();
					}
				}
				catch(IOException ex) {
					// Ignore this exception...
				}
			}
		}
	};
	
	private Action selectFromFileAction = new AbstractAction("Select From File") {
		public void actionPerformed(ActionEvent e) {
			File file = FileDialogs.chooseOpenFile(ApplicationUi.getInstance().getMainFrame());
			if (file == null || !file.exists()) {
				return;
			}
			List<String> values = new ArrayList<String>();
			BufferedReader reader = null;
			try {
				String line;
				reader = new BufferedReader(new FileReader(file));
				// Only lines that are exactly empty are skipped, and each kept line is lowercased
				// for a case-insensitive match. A line of spaces is kept.
				while ((line = reader.readLine()) != null) {
					if ("".equals(line)) {
						continue;
					}
					values.add(line.toLowerCase());
				}
			}
			catch(IOException e1) {
				throw new UserException(e1.getMessage());
			}
			finally {
				try {
					if (reader != null) {
						reader.close();
					}
				}
				catch(IOException e2) {
					// Ignore this exception
				}
			}
			int columnIndex = (Integer)this.getValue("ColumnIndex");
			// Matching happens only for a factor column or the Sample column. For other columns
			// the file is read but nothing is selected.
			if (dataset.getFactor(sampleModel.getColumnName(columnIndex)) != null ||
				    "Sample".equals(sampleModel.getColumnName(columnIndex))) {
				Set<String> valueSet = new HashSet<String>();
				List<String> selectedSamples = new ArrayList<String>();
				// Go through all samples...
				for (int i = 0; i < sampleModel.getRowCount(); i++) {
					Object value = sampleModel.getValueAt(i, columnIndex);
					if (value != null) {
						int index = values.indexOf(value.toString().toLowerCase());
						if (index != -1) {
							selectedSamples.add((String)sampleModel.getValueAt(i, 1));
							valueSet.add(values.get(index));
						}
					}
				}
				// The model's selection is replaced, not extended, even when no line matched.
				sampleModel.setSelectedSamples(selectedSamples);
				// removeAll drops every copy of a matched value, so repeated lines are reported at
				// most as unmatched, never as matched twice.
				values.removeAll(valueSet);
				if (!values.isEmpty()) {
					DialogUtils.showTextDialog(ApplicationUi.getInstance().getMainFrame(), 
							"Following values were not found in the \"" + sampleModel.getColumnName(columnIndex) + "\" column.",
							Strings.join(values, "\n"), "Warning");
				}
			}
			values.clear();
		}
	};
	
	// -- visibility actions of the factor columns
	private List<ColumnVisibilityAction> factorVisibilityActions;
	
	// -- list of event call columns
	List<ColumnVisibilityAction> eventCallActions;
	
	// -- list of oschp params
	List<ColumnVisibilityAction> oschpActions;
	
	// -- parent selection dialog
	private class ParentSelectDialog extends JDialog {
		private String sampleName;
		private String columnName;
		private String[] candidates;
		JList candidateList;
		
		/**
		 * The dialog is modal, so chooseParent's setVisible blocks until a choice is confirmed or
		 * cancelled.
		 */
		public ParentSelectDialog(Frame owner, String sampleName, 
				String columnName, String[] candidates) {
			super(owner);
			this.sampleName = sampleName;
			this.columnName = columnName;
			this.candidates = candidates;
			buildUi();
			this.pack();
			this.setSize(getPreferredDialogSize());
			DialogUtils.centerWindowOver( (Window)SampleTablePanel.this.getTopLevelAncestor(), this );
			this.setModal(true);
		}
		
		/**
		 * Width comes from the packed preferred size; height comes from the clamped screen size.
		 */
		private Dimension getPreferredDialogSize() {
			Dimension preferredSize = this.getPreferredSize();
			Dimension size = DialogUtils.getClampedScreenSize(0.5, 0.3);
			return new Dimension(preferredSize.width, size.height);
		}
		
		/**
		 * The title follows the column: "Father Sample Name" gives "Select father", anything else
		 * "Select mother". A double click confirms like OK.
		 */
		private void buildUi() {
			this.setTitle( this.columnName.equals( "Father Sample Name" ) ? "Select father" : "Select mother" );
			this.candidateList = new JList(this.candidates);
			this.candidateList.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent evt) {
					if (evt.getClickCount() == 2) {
						confirmSelection();
					}
				}
			});
			Box buttonBox = Box.createHorizontalBox();
			buttonBox.add(ButtonBar.createActionBar(
					new Action[]{
						new AbstractAction("OK") {
							public void actionPerformed(ActionEvent e) {
								confirmSelection();
							}
						},
						new AbstractAction("Cancel") {
							public void actionPerformed(ActionEvent e) {
								dispose();
							}
						}
					}, true, 5));
			this.getContentPane().add(new JScrollPane(this.candidateList), BorderLayout.CENTER);
			this.getContentPane().add(buttonBox, BorderLayout.SOUTH);
		}
		
		/**
		 * With nothing selected the value is null, which clears the parent just as choosing
		 * "Unknown" does.
		 */
		private void confirmSelection() {
			setFactorValue(this.sampleName, 
					(String)this.candidateList.getSelectedValue(), this.columnName);
			this.dispose();
		}
	}
	
	// -- adds the father and mother factors
	private class TrioFactorAction extends BaseAction {
		public TrioFactorAction() {
			super("Make Trio factors");
		}
		
		@Override
		protected boolean isApplicable() {
			// Stays applicable while either parent factor is missing. Parent factors that already
			// exist are skipped. BaseAction also asks after the project has closed.
			return ProjectManager.getInstance().getProject() != null &&
				((ProjectManager.getInstance().getProject().getFactor("Father Sample Name") == null) || 
				(ProjectManager.getInstance().getProject().getFactor("Mother Sample Name") == null));
		}
		
		/**
		 * A parent factor that already exists is left alone. A new one is added to every sample
		 * through the controller first, then as a column of the table model.
		 */
		private void addParentFactor(String factorName) {
			if (ProjectManager.getInstance().getProject().getFactor(factorName) != null) {
				return;
			}
			ProjectManager.getInstance().getController().addFactorToAll(factorName, new NullTaskMonitor());
			ProjectManager.getInstance().getController().getTableModel().addFactor(factorName);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			addParentFactor("Father Sample Name");
			addParentFactor("Mother Sample Name");
			// The link highlighter is rebuilt so the new parent columns get blue text. The layout
			// pass refits the columns.
			updateLinkHighlighter();
			doLayout();
		}
	}
	
	/**
	 * Column-control menu for this table: it offers the column-selection toggle and the factor
	 * ordering action, trims the visibility list to the basic columns, and drops stored state when
	 * a column is removed.
	 */
	class FactorColumnControl extends ColumnControl {
		JXTable controlledTable;
		
		public FactorColumnControl(JXTable table) {
			super(table);
			this.controlledTable = table;
		}
		
		/**
		 * Before the popup opens, each visibility item is ticked exactly when the table currently
		 * has a column of that name, because columns can be hidden outside this menu.
		 */
		@Override
		protected ColumnControlPopup getColumnControlPopup() {
			if (this.controlledTable == null) {
				return super.getColumnControlPopup();
			}
			List<ColumnVisibilityAction> actions = this.getColumnVisibilityActions();
			for (ColumnVisibilityAction action : actions) {
				String columnName = action.getName();
				boolean selected = 
					((ColumnStateTable)this.controlledTable).hasColumn(columnName);
				action.setSelected(selected);
			}
			return super.getColumnControlPopup();
		}
		
		/**
		 * The single toggle switches column selection on the table, and the factor popup in the
		 * panel's mouse listener requires it.
		 */
		@Override
		protected List<ColumnControl.ColumnControlItem> createItems() {
			ColumnControl.ColumnControlItem option = new ColumnControl.ColumnControlItem("Allow Column Selection") {
				@Override
				public void onToggle(boolean selected) {
					FactorColumnControl.this.controlledTable.setColumnSelectionAllowed(selected);
				}
			};
			List<ColumnControl.ColumnControlItem> options = new ArrayList<ColumnControl.ColumnControlItem>();
			options.add(option);
			return options;
		}
		
		// -- keeps only the basic columns in the "columns menu"
		@Override
		protected List<ColumnVisibilityAction> getColumnVisibilityActions() {
			// When there are fewer visibility actions than model columns, the list is returned
			// unchanged. Otherwise only the six basic column names stay, and all other columns are
			// managed through Modify View.
			List<ColumnVisibilityAction> actions = super.getColumnVisibilityActions();
			if (actions.size() < SampleTablePanel.this.sampleModel.getColumnCount()) {
				return actions;
			}
			List<String> visibleColumns = new ArrayList<String>();
			visibleColumns.add("Sample");
			visibleColumns.add("Data Type");
			visibleColumns.add("Status");
			visibleColumns.add("Seq. Variation Data Type");
			visibleColumns.add("Seq. Variation Status");
			visibleColumns.add("Expression Data Type");
			List<ColumnVisibilityAction> newActions = new ArrayList<ColumnVisibilityAction>();
			for (ColumnVisibilityAction action : actions) {
				if (visibleColumns.contains(action.getName())) {
					newActions.add(action);
				}
			}
			return newActions;
		}
		
		// -- A method to split the visibility actions into factors, ...
		protected List<ColumnVisibilityAction> splitVisibilityActions() {
			List<ColumnVisibilityAction> actions = super.getColumnVisibilityActions();
			if (actions.size() < SampleTablePanel.this.sampleModel.getColumnCount()) {
				return actions;
			}
			List<String> factors = SampleTablePanel.this.sampleModel.getFactorColumns();
			SampleTablePanel.this.factorVisibilityActions = new ArrayList<ColumnVisibilityAction>(factors.size());
			SampleTablePanel.this.eventCallActions = new ArrayList<ColumnVisibilityAction>();
			SampleTablePanel.this.oschpActions = new ArrayList<ColumnVisibilityAction>();
			List<ColumnVisibilityAction> newActions = new ArrayList<ColumnVisibilityAction>(actions.size() - factors.size());
			for (ColumnVisibilityAction action : actions) {
				String actionName = action.getName();
				// QC non-factor columns and OSCHP parameter columns are left out. ExperimentFactor columns
				// go to factorVisibilityActions, and unnamed columns are dropped.
				if (SampleQcMetrics.ALL_KEYS.contains(actionName) || SampleQcMetrics.findField(actionName) != null) {
					continue;
				}
				if (factors.contains(actionName)) {
					SampleTablePanel.this.factorVisibilityActions.add(action);
					continue;
				}
				// Only columns that are neither QC nor factor columns, and have a non-empty name,
				// stay in the returned list.
				if (!action.getName().isEmpty()) {
					newActions.add(action);
				}
			}
			return newActions;
		}
		
		@Override
		protected List<Action> createActions() {
			List<Action> actions = new ArrayList<Action>();
			actions.add(new AbstractAction("Order Factor Columns") {
				public void actionPerformed(ActionEvent e) {
					// Ordering is done by sending the table a SortEvent that carries the model's
					// factor column names, not by sorting rows.
					controlledTable.tableChanged(new ColumnStateTable.SortEvent(controlledTable.getModel(),
							SampleTablePanel.this.sampleModel.getFactorColumns()));
				}
			});
			return actions;
		}
		
		/**
		 * Factor Visibility shows the factor columns sorted in a check list. Ticks are applied to
		 * the columns only when the dialog closes without cancel.
		 */
		protected List<Action> createFactorMenuActions() {
			List<Action> actions = new ArrayList<Action>(1);
			actions.add(new AbstractAction("Order Factor Columns") {
				public void actionPerformed(ActionEvent e) {
					FactorOrderAction orderAction = new FactorOrderAction();
					orderAction.setModel(SampleTablePanel.this.sampleModel);
					orderAction.setTable(SampleTablePanel.this.table);
					orderAction.actionPerformed(e);
				}
			});
			actions.add(new AbstractAction("Factor Visibility") {
				// Nothing opens until splitVisibilityActions has filled the factor list with at
				// least one entry.
				public void actionPerformed(ActionEvent e) {
					if (factorVisibilityActions == null || 
							factorVisibilityActions.isEmpty()) {
						return;
					}
					final List<ColumnControl.ColumnVisibilityItem> langSelectControls = 
						new ArrayList<ColumnControl.ColumnVisibilityItem>(factorVisibilityActions.size());
					CheckListDialog dlg =
						new CheckListDialog() {
							@Override
							public void close(boolean canceled) {
								if (!canceled) {
									for (ColumnControl.ColumnVisibilityItem control : langSelectControls) {
										control.setChecked(isItemChecked(control));
									}
								}
								super.close(canceled);
							}
						};
					dlg.setSorted(true);
					for (ColumnVisibilityAction action : factorVisibilityActions) {
						ColumnControl.ColumnVisibilityItem control = new ColumnControl.ColumnVisibilityItem(action);
						dlg.addItem(control, action.isSelected());
						langSelectControls.add(control);
					}
					dlg.show(columnControl, "Factor Visibility");
				}
			});
			actions.add(new FactorActionGroup("Event calls") {
				@Override
				protected List<ColumnVisibilityAction> getActions() {
					return eventCallActions;
				}
			});
			actions.add(new FactorActionGroup("OSCHP parameters") {
				@Override
				protected List<ColumnVisibilityAction> getActions() {
					return oschpActions;
				}
			});
			return actions;
		}
		
		/**
		 * Like Factor Visibility but unsorted: the subclass supplies the list, and each item's
		 * check is written back only when the dialog is confirmed.
		 */
		abstract class FactorActionGroup extends AbstractAction {
			FactorActionGroup(java.lang.String caption) {
				super(caption);
			}
			
			@Override
			public void actionPerformed(ActionEvent e) {
				List<ColumnVisibilityAction> actions = this.getActions();
				if (actions == null || actions.isEmpty()) {
					return;
				}
				final List<ColumnControl.ColumnVisibilityItem> controls = 
					new ArrayList<ColumnControl.ColumnVisibilityItem>(actions.size());
				CheckListDialog dlg =
					new CheckListDialog() {
						@Override
						public void close(boolean canceled) {
							if (!canceled) {
								for (ColumnControl.ColumnVisibilityItem control : controls) {
									control.setChecked(isItemChecked(control));
								}
							}
							super.close(canceled);
						}
					};
				dlg.setSorted(false);
				for (ColumnVisibilityAction action : actions) {
					ColumnControl.ColumnVisibilityItem control = new ColumnControl.ColumnVisibilityItem(action);
					dlg.addItem(control, action.isSelected());
					controls.add(control);
				}
				dlg.show(columnControl, FactorColumnControl.this.getName());
			}
			
			protected abstract List<ColumnVisibilityAction> getActions();
		}
		
		/**
		 * Removing a column also drops its stored visibility state, keyed by header text, so the
		 * next load doesn't restore it.
		 */
		@Override
		protected void columnRemoved(TableColumn tc) {
			String columnKey = (String)tc.getHeaderValue();
			StateRegistry columnSelection = SampleTablePanel.this.dataset.getSettings().getTableState();
			columnSelection.removeState(columnKey);
		}
		
	}
	
	/**
	 * The same instance the controller hands out, so changes made through the controller and
	 * through this panel meet in one model.
	 */
	protected ProjectSampleTableModel sampleModel;
	private Action selectAction;
	private ColumnStateTable table;

	protected Project dataset;
	private SortableTableModel modelWrapper;
	
	// -- action buttons
	private Action deleteSamplesAction;
	private Action resetAction;
	private Action duplicateAction;
	private Action loadDataAction;
	
	// -- special panels
	private JLabel selectionLabel;
	private ColumnControl columnControl;
	private ExternalLinkHighlighter linkHighlighter;
	
	private List<Frame> ownerFrames;
	/**
	 * One enrichment object shared by every factor enrichment panel this panel opens.
	 */
	private final app.bratetix.ui.FactorEnrichment enrichmentWindows = new app.bratetix.ui.FactorEnrichment();
	
	private static class ExternalLinkHighlighter extends ColorHighlighter {

		ExternalLinkHighlighter(int... columnIndexes) {
			super( new HighlightPredicate.ColumnHighlightPredicate(columnIndexes) {
				@Override
				public boolean isHighlighted(Component component, ComponentAdapter adapter) {
					if (super.isHighlighted(component, adapter)) {
						// The adapter's view column is mapped to the model column before its name
						// is compared, so moving columns in the view does not affect the parent
						// check.
						String columnName = adapter.getColumnName(adapter.viewToModel(adapter.column));
						if (columnName.equals("Father Sample Name") || columnName.equals("Mother Sample Name")) {
							return true;
						}
						Object value = adapter.getValue();
						if (value != null && (value instanceof String)) {
							String s = ((String)value).toLowerCase();
							if (s.startsWith("http://") || s.startsWith("https://") || s.startsWith("www.")) {
								((JLabel)component).setText("External Link");
								((JLabel)component).setToolTipText(s); 
								return true;
							}
						}
					}
					return false;
				}
			}, null, Color.blue);
		}
		
	}
	
	/**
	 * A class that implements a cell editor for a text cell.
	 */
	private static class TextCellEditor extends DefaultCellEditor {
        
		 /**
		  * The text field editor returns the typed text as a String, so Number columns receive the
		  * raw input with no parsing here.
		  */
		 public TextCellEditor() {
			super(new JTextField());
		 }
		 
		 @Override
		 public Object getCellEditorValue() {
			 return ((JTextComponent)this.getComponent()).getText();
		 }
    }
	
	/**
	 * Orders sample names by their position in a given sample list;
	 * unknown names go to the end.
	 */
	private class SampleOrderComparator implements Comparator<String>
	{
		/**
		 * Maps each sample name to its index in the given list. For a duplicate name, the later
		 * index wins.
		 */
		private Map<String, Integer> positions = new HashMap<String, Integer>();
		
		private SampleOrderComparator( List<Sample> order )
		{
			int i = 0;
			for( Sample sample : order ) {
				positions.put( sample.getName(), i++ );
			}
		}
		
		/**
		 * A name missing from the map sorts after the other name. With order [B, A], positions are
		 * B=0 and A=1, so compare("A", "B") returns 1 and A sorts after B. Two null arguments
		 * compare equal.
		 */
		@Override
		public int compare(String o1, String o2) {
			if (!(o1 instanceof String) || !(o2 instanceof String)) {
				return 0;
			}
			Integer pos1 = positions.get(o1);
			if (pos1 == null) {
				return 1;
			}
			Integer pos2 = positions.get(o2);
			if (pos2 == null) {
				return -1;
			}
			if (pos1 < 0 && pos2 < 0 ) {
				return 1;
			}
			if( pos1 < 0 && pos2 >= 0 ) {
				return 1;
			}
			if( pos1 >= 0 && pos2 < 0 ) {
				return -1;
			}
			if( pos1 > pos2 ) {
				return 1;
			}
			else if( pos1 < pos2 ) {
				return -1;
			} else {
				return 0;
			}
		}
	}
	
	  /**
	   * A non-text clipboard is rejected before the column is checked. Without a selected column
	   * the paste quietly does nothing.
	   */
	  private void pasteFromClipboard() {
		  Transferable transferable = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null);
		  if( !transferable.isDataFlavorSupported(DataFlavor.stringFlavor) ) {
			  throw new UserException("Clipboard contents are not text and cannot be pasted in the table.");
		  }
		  try {
			  int selectedColumn = table.getSelectedColumn();
			  if( selectedColumn < 0 ) {
				  return;
			  }
			  TableColumnExt columnExt = table.getColumnExt( selectedColumn );
			  
			  // The column identifier is the factor name; a column that is not a project factor is
			  // rejected.
			  String columnKey = ( String )columnExt.getIdentifier();
			  
			  if( dataset.getFactor( columnKey ) == null ) {
				  throw new UserException("Clipboard data can only be pasted into a factor column.");
			  }
			  
			  String contents = (String)transferable.getTransferData(DataFlavor.stringFlavor);
			  BufferedReader r = new BufferedReader( new StringReader( contents ));
			  String line = null;
			  List<String> values = new ArrayList<String>();
			  // Each line is one value. A trailing newline adds no empty value, so "x\ny\n" gives
			  // two values.
			  while(( line  = r.readLine() ) != null ) {
				  values.add( line );
			  }
			  r.close();
			  
			  int[] modelRows = this.getSelectedModelRows();
			  // The value count must match the selected row count exactly. Three lines against two
			  // selected rows is an error, and nothing is written.
			  if( values.size() != modelRows.length ) {
				  throw new UserException(
					"Clipboard data does not match the number of cells selected.\n" +
					"Clipboard contains " + values.size() + " value(s) while number of cells selected is " + modelRows.length + "." );
			  }
			  
			  int valueIndex = 0;
			  // Values go in the order of the selected rows, and each one is written straight to
			  // the model. A single data-changed event follows at the end.
			  for( int modelRowIndex : modelRows ) {
				  sampleModel.setValueAt( values.get(valueIndex++), modelRowIndex, columnExt.getModelIndex());
			  }
			  sampleModel.fireTableDataChanged();
		  }
		  catch (UnsupportedFlavorException e) {
			  throw new UserException(e, "Clipboard contents could not be pasted in the table." );
		  }
		  catch (IOException e) {
			  throw new UserException(e, "Clipboard contents could not be pasted in the table." );
		  }
	  }
	
	/**
	 * Only for product code "NM": the hidden QC columns are removed from the table's view when
	 * present. The model still holds them.
	 */
	private void removeExcludedColumns() {
		if( "NM".equals( ProductInfo.getProductCodeStatic())) {
			for (String identifier : SampleQcMetrics.HIDDEN_KEYS) {
				TableColumnExt columnExt = table.getColumnExt(identifier);
				if( columnExt != null ) {
					table.removeColumn(columnExt);
				}
			}
		}
	}
	
	/**
	 * The order comparator is swapped in for String columns only while the sort on model column 1,
	 * the sample names, fires its data-changed event. The previous comparator is then restored and
	 * sorting is switched back on, having been switched off by the list listener.
	 */
	protected void sortSamples( List<Sample> orderedSamples ) {
		SampleOrderComparator comparator = new SampleOrderComparator( orderedSamples );

		modelWrapper.clearSort();
		Comparator oldComparator = modelWrapper.getComparator( String.class );
		modelWrapper.setComparator( String.class, comparator );
		modelWrapper.setSortKey(1, 1);
		modelWrapper.fireTableDataChanged();
		modelWrapper.clearSort();
		modelWrapper.setComparator( String.class, oldComparator );
		modelWrapper.setSortingEnabled( true );
	}
	
	/**
	 * For Clear Value the value is an empty string. For Set Value a null or blank answer cancels.
	 */
	private void setFactorValues(
			boolean removeAssociation )
	{
		String associatedValue = "";
		
		if( !removeAssociation ) {
			associatedValue = ApplicationUi.getInstance().promptText( "Factor Value", null );
			if( associatedValue == null || "".equals( associatedValue.trim() )) {
				return;
			}
		}
		int[] modelRows = getSelectedModelRows();
		List<Sample> samples = new ArrayList<Sample>( modelRows.length );
		for( int i=0; i<modelRows.length; i++ ) {
			samples.add( sampleModel.getSampleAt(modelRows[i]));
		}
		
		// The target column is the single selected view column, mapped to its model index. That is
		// the one the popup's conditions required.
		int columnIndex = table.getColumnExt( table.getSelectedColumn()).getModelIndex();
		String factorName = sampleModel.getColumnName( columnIndex );
		ProjectManager.getInstance().getController().setAttributeForAll( samples, factorName, associatedValue );
		// After the values are stored, the controller updates the factor's type and the model
		// fires one data-changed event.
		ProjectManager.getInstance().getController().updateFactorType( factorName );
		sampleModel.fireTableDataChanged();
	}
	
	/**
	 * Maps the view row indexes to the model row indexes.
	 */
	private int[] getSelectedModelRows() {
		int[] selectedRows = table.getSelectedRows();
		int[] modelRows = new int[selectedRows.length];
		FilterPipeline filters = table.getFilters();
		
		for( int i=0; i<selectedRows.length;i++ ) {
			// Each selected view row is converted by the table's filter pipeline and then by the
			// sort wrapper, giving the index into the sample model.
			modelRows[i] =  modelWrapper.toModelRow( filters.convertRowIndexToModel( selectedRows[i]));
		}
		return modelRows;
	}
	
	/**
	 * Only factor columns currently in the table's view are returned. Hidden factors and
	 * non-factor columns are left out.
	 */
	public Set<String> getVisibleColumnNames() {
		Set<String> visibleColumnNames = new HashSet<String>();
		List<String> factorNames = this.sampleModel.getFactorColumns();
		for (int i = 0; i < this.table.getColumnCount(); i++) {
			if (factorNames.contains(this.table.getColumnName(i))) {
				visibleColumnNames.add(this.table.getColumnName(i));
			}
		}
		return visibleColumnNames;
	}
	
	private void loadSampleDescriptor() {
		FileFilter fileFilter = new FileFilter() {
			@Override
			public boolean accept(File file) {
				// Directories stay so the user can browse. Files must end in ".txt", in any case.
				// The chosen file goes to TaskLauncher.importFile with false.
				return file.isDirectory() || 
					file.getPath().toLowerCase().endsWith(".txt");
			}

			@Override
			public String getDescription() {
				return "Sample Set Descriptor (*.txt)";
			}
		};
		File file = FileDialogs.chooseFile(
				getOwnerFrame(), true, fileFilter, "Select Sample Descriptor");
		if (file != null) {
			TaskLauncher.importFile(file, false);
		}
	}
	
	/**
	 * Each call adds one more listener to the results view's list model. Only content changes
	 * re-sort the table; added or removed intervals are ignored.
	 */
	final void listenForFactorChanges() {
		final ResultsViewController sampleOrder = ProjectManager.getInstance().getController().getResultsView();
		ListDataListener list = new ListDataListener() {
			
			@Override
			public void intervalRemoved(ListDataEvent e) {
				
			}
			
			@Override
			public void intervalAdded(ListDataEvent e) {
			
			}
			
			@Override
			public void contentsChanged(ListDataEvent e) {
				modelWrapper.setSortingEnabled( false );
				sortSamples( sampleOrder.getEntries() );
			}
		};
		sampleOrder.getListModel().addListDataListener( list );
		sampleModel.fireTableDataChanged();
	}
	
	private void deleteSamples() {
		// Names that no longer match a project sample are skipped, so they add no kind of data to
		// delete.
		List<String> selectedSamples = getSelectedSampleNames();
		Project project = ProjectManager.getInstance().getController().getProject();
		boolean needCopyNumberDeletion = false;
		boolean needSeqVariationDeletion = false;
		boolean needExpressionDeletion = false;
		for (String sampleName : selectedSamples) {
			Sample sample = project.getSampleByName(sampleName);
			if (sample == null) {
				continue;
			}
			// Each flag records whether any selected sample holds that kind of data, and the
			// dialog offers only those kinds.
			needCopyNumberDeletion |= sample.hasProcessingType();
			needSeqVariationDeletion |= !sample.getMutationProcessingType().isEmpty();
			needExpressionDeletion |= ExpResults.descriptorExists(sample);
		}
		DeleteSamplesDialog dialog = new DeleteSamplesDialog( 
				ApplicationUi.getInstance().getMainFrame(), 
				needCopyNumberDeletion, 
				needSeqVariationDeletion, 
				needExpressionDeletion);
		dialog.pack();
		dialog.setLocation( DialogUtils.getCenteredOverLocation( 
				ApplicationUi.getInstance().getMainFrame(), dialog ));
		dialog.setModal( true );
		dialog.setVisible( true );
		if( !dialog.confirmed ) {
			return;
		}
		modelWrapper.setSortingEnabled(false);
		// Only when every kind of data the samples hold is chosen are the samples removed
		// entirely. Otherwise only the chosen kinds of data are deleted.
		if (dialog.deleteCopyNumber && (dialog.deleteSeqVariation || !needSeqVariationDeletion)
				&& (dialog.deleteExpression || !needExpressionDeletion)) {
			ProjectManager.getInstance().getController().removeSamples(selectedSamples, new NullTaskMonitor());
		}
		else {
			for (int i = 0; i < selectedSamples.size(); i++) {
				// Expression results are removed only for names still found in the project.
				if (dialog.deleteExpression && project.getSampleByName(selectedSamples.get(i)) != null) {
					ExpResults.removeResultsFile(project.getSampleByName(selectedSamples.get(i)));
				}
				if (dialog.deleteCopyNumber) {
					project.refreshSample(selectedSamples.get(i));
				}
				if (dialog.deleteSeqVariation) {
					project.updateSample(selectedSamples.get(i), true);
				}
			}
		}
		// Columns are reloaded in both branches, so the table reflects whichever path ran.
		ProjectManager.getInstance().getController().getTableModel().reloadColumns( false, true);
	}
	
	private List<JButton> createToolbarButtons() {
		AbstractAction loadDescAction = new AbstractAction("Load Descriptor") {
			public void actionPerformed(ActionEvent e) {
				loadSampleDescriptor();
			}
		};
		
		this.loadDataAction = new AbstractAction("Load Data") { 
			public void actionPerformed(ActionEvent e) {
				SampleDataDialog.showDialog();
			}
		};
		
		this.selectAction = new AbstractAction("Select") {
			public void actionPerformed(ActionEvent e) {
				applySelection();
			}
		};
		
		this.deleteSamplesAction = new AbstractAction("Delete") {
			public void actionPerformed(ActionEvent e) {
				deleteSamples();
			}
		};
		
		this.resetAction = new AbstractAction("Reset") {
			public void actionPerformed(ActionEvent e) {
				new SampleResetDialog().resetSamples(getSelectedSampleNames());
			}
		};
		
		this.duplicateAction = new AbstractAction("Duplicate") {
			public void actionPerformed(ActionEvent e) {
				final ProjectController controller = 
					ProjectManager.getInstance().getController();
				// Names are taken before the task starts, so a later selection change doesn't
				// affect the copy. Samples and columns are reloaded once it finishes.
				final List<String> selectedSamples = getSelectedSampleNames();
				(new BackgroundTask() {
					@Override
					protected Object doWork(ProgressHandler monitor) {
						controller.getProject().copySamples( selectedSamples, monitor );
						return null;
					}
					@Override
					protected void onFinished(boolean canceled) {
						controller.getProject().reloadSamples();
						controller.getTableModel().reloadColumns( false, false );
					}
				}).start( false );

			}
		};
		
		FilterAction filterAllRowsAction = new FilterAction("Filter Samples", this.table) {
			@Override
			public void actionPerformed(ActionEvent e) {
				super.actionPerformed(e);
				// A cancelled filter dialog changes nothing. When the filter leaves fewer visible
				// rows than the model holds, the model is told not to show all rows.
				if (cancelled) return;
				if (table.getRowCount() != sampleModel.getRowCount()) {
					sampleModel.setShowAll( false );
				}
			}

			@Override
			public String[] getFilterColumns() {
				// Only factor columns are offered as filter criteria.
				return sampleModel.getFactorColumns().toArray(new String[0]);
			}
		};

		List<JButton> buttons = new ArrayList<JButton>();
		
		JPopupMenu sampleLoadMenu = new JPopupMenu();
		sampleLoadMenu.add( new JMenuItem( loadDescAction ));
		sampleLoadMenu.add( new JMenuItem( this.loadDataAction ));
		PopupButton loadButton = new PopupButton( "Load", null, sampleLoadMenu );
		// Without edit rights the Load, Delete, Reset, Duplicate and Factors buttons are left out.
		// Select, View, Modify View, the query button and Tools are always added.
		if( License.canEdit() ) {
			buttons.add( loadButton );
		}
		
		buttons.add(new JButton(this.selectAction));
		buttons.add(new JButton(new ViewAction(this.modelWrapper)));
		if( License.canEdit() ) {
			buttons.add(new JButton(this.deleteSamplesAction));
			buttons.add(new JButton(this.resetAction));
			buttons.add(new JButton(this.duplicateAction));
		}
		
		FactorOrderAction orderButtonAction = new FactorOrderAction();
		orderButtonAction.setModel( sampleModel );
		orderButtonAction.setTable( this.table );
		TrioFactorAction trioFactorAction = new TrioFactorAction();
		JPopupMenu factorsPopupMenu = new JPopupMenu();
		factorsPopupMenu.add( new JMenuItem( new AddFactorAction()));
		factorsPopupMenu.add( new JMenuItem( new LoadFactorsAction())); 
		MakeFactorAction makeFactorAction = new MakeFactorAction();
		makeFactorAction.setLoader( sampleModel );
		factorsPopupMenu.add( new JMenuItem( makeFactorAction ));
		if( License.hasFactorOrdering() ) {
			factorsPopupMenu.add(new JMenuItem(orderButtonAction));
		}
		if( License.hasTrioAnalysis() ) {
			factorsPopupMenu.add(new JMenuItem(trioFactorAction));
		}
		factorsPopupMenu.add( new JMenuItem( new ExportFactorsAction()));
		factorsPopupMenu.add(new JMenuItem( new AbstractAction("Delete Empty Factors") {
			@Override
			public void actionPerformed( ActionEvent e )
			{
				if( JOptionPane.showConfirmDialog( getOwnerFrame(),
												   "Are you sure?",
												   "Confirm",
												   JOptionPane.YES_NO_OPTION ) != JOptionPane.YES_OPTION ) {
					return;
				}
				// A factor counts as empty when every sample's value for it is null or only
				// whitespace. One non-blank value keeps it.
				final List<String> emptyFactors = new ArrayList<String>();
				
				for( String factorName : dataset.getFactorNames()) {
					boolean empty = true;
					for( Sample sample : dataset.getSamples()) {
						String associatedValue = sample.getAttribute( factorName );
						if( associatedValue != null && !"".equals( associatedValue.trim() )) {
							empty = false;
							break;
						}
					}
					if( empty ) {
						emptyFactors.add( factorName );
					}
				}
				(new BackgroundTask() {

					@Override
					protected Object doWork(ProgressHandler monitor) {
						ProjectManager.getInstance().getController().deleteSamples( emptyFactors.toArray( new String[0]), 
								monitor );
						return null;
					}

					@Override
					protected void onFinished(boolean canceled) {
						// The background task runs even with no empty factors, but the columns are
						// reloaded only if something was deleted.
						if( !emptyFactors.isEmpty() ) {
							ProjectManager.getInstance().getController().getTableModel().reloadColumns(true, true);
						}
					}
					
				}).start(false);
			}
		}));
		PopupButton factorsButton = new PopupButton( "Factors", null, factorsPopupMenu );
		if( License.canEdit() ) {
			buttons.add( factorsButton );
		}
		
		buttons.add(new JButton(new AbstractAction("Modify View")
		{
			@Override
			public void actionPerformed( ActionEvent e )
			{
				showColumnChooser();
			}
		}));
		
		buttons.add( new JButton(new QueryAction()));
		
		JPopupMenu toolsMenu = new JPopupMenu();

		// Tools gets the GISTIC and concordance entries only with their licences. Filter and text
		// export are always there.
		JMenuItem calc = null;
		if( License.hasProfiles()) {
			calc = new JMenuItem( new GisticAction( this, ownerFrames ));
			toolsMenu.add(calc);
		}
		if( License.hasConcordance() ) {
			Action action = new AbstractAction("Concordance function") {
				@Override
				public void actionPerformed(ActionEvent e) {
					showConcordanceFunction();
				}
			};
			calc = new JMenuItem(action);
			toolsMenu.add(calc);
		}
		calc = new JMenuItem(filterAllRowsAction);
		toolsMenu.add(calc);
		calc = new JMenuItem(new ExportTxtAction(this.table));
		toolsMenu.add(calc);
		buttons.add( new PopupButton("Tools", null, toolsMenu) );
		
		return buttons;
	}

	/**
	 * The chooser's flags live in a Properties object under "show-" plus group name plus column. A
	 * factor "Age" in "Factors" becomes "show-FactorsAge".
	 */
	private void showColumnChooser() {
		final StateRegistry states = this.dataset.getSettings().getTableState();
		final Properties shown = new Properties();
		final ColumnSpec chooser = new ColumnSpec("show-", shown);
		final Map<String, String[]> groups = new LinkedHashMap<String, String[]>();
		groups.put("Basic columns", ProjectSampleTableModel.getHeaderNames());
		
		// -- Open dialog to allow user to decide about "Column Selection"
		int qcLength = SampleQcMetrics.QC_KEYS.length;
		// The QC keys are followed by four extra columns, so the array is four longer than
		// QC_KEYS.
		String[] qcAndOthers = new String[qcLength + 4];
		System.arraycopy(SampleQcMetrics.QC_KEYS, 0, qcAndOthers, 0, qcLength);
		qcAndOthers[qcLength++] = "Owner";
		qcAndOthers[qcLength++] = "Database Sample Id";
		qcAndOthers[qcLength++] = "Agilent SNP Reference";
		qcAndOthers[qcLength++] = "BAM Reference File";
		groups.put("QC & Misc.columns", qcAndOthers);
		
		groups.put("Event calls", SampleQcMetrics.CN_ABERRATION_NAMES );
		
		String[] dbgParamNames = new String[SampleQcMetrics.CHIP_SUMMARY_FIELDS.length];
		for( int i=0; i<SampleQcMetrics.CHIP_SUMMARY_FIELDS.length ;i++ ) {
			dbgParamNames[i] = SampleQcMetrics.CHIP_SUMMARY_FIELDS[i].label;
		}
		groups.put("OSCHP Parameters", dbgParamNames );
		
		// Factor names are copied and sorted case-insensitively so the Factors group lists them
		// alphabetically.
		String[] factorsList = new String[Project.getCurrent().getFactorNames().size()];
		int i = 0;
		for( String factor : Project.getCurrent().getFactorNames() ) {
			factorsList[i++] = factor;
		}
		Arrays.sort(factorsList,Comparators.CASE_INSENSITIVE);
		groups.put("Factors", factorsList);
		
		// A column starts checked unless its stored state hides it.
		for (Map.Entry<String, String[]> group : groups.entrySet()) {
			for (String column : group.getValue()) {
				// A column with no stored state starts checked. Only stored hide states leave it
				// unchecked.
				if (!isHiddenState(states.getState(column))) {
					shown.setProperty("show-" + group.getKey() + column, "true");
				}
			}
			chooser.addGroup(Arrays.asList(group.getValue()), group.getKey(), (byte)1);
		}
		chooser.addListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				applyColumnSelection(chooser, groups);
			}
		});
		// The chooser is bound to the model and edited in an options panel. Each change runs
		// applyColumnSelection at once.
		this.sampleModel.bind(chooser);
		OptionsPanel.edit(this.sampleModel, this);
	}
	
	/**
	 * Two hide states count as hidden. Any other state, or none, counts as shown.
	 */
	private static boolean isHiddenState(Integer state) {
		return state != null && (state == ColumnStateTable.Visibility.HIDE_ALWAYS.ordinal()
				|| state == ColumnStateTable.Visibility.HIDE_PERMANENT.ordinal());
	}
	
	private void applyColumnSelection(ColumnSpec chooser, Map<String, String[]> groups) {
		StateRegistry states = dataset.getSettings().getTableState();
		// chosen columns combined with the states of the current selection: a column keeps its
		// state unless it was hidden and is now checked, or shown and now unchecked
		List<String> newlyShown = new ArrayList<String>();
		// A column stored as HIDE_ALWAYS and now checked becomes SHOW_ALWAYS and is highlighted
		// green. A shown one now unchecked becomes HIDE_ALWAYS. A column listed in two groups is
		// checked once per group.
		for (Map.Entry<String, String[]> group : groups.entrySet()) {
			for (String column : group.getValue()) {
				boolean hidden = isHiddenState(states.getState(column));
				boolean checked = chooser.isFlagSet(group.getKey(), column);
				if (hidden && checked) {
					states.setState(column, ColumnStateTable.Visibility.SHOW_ALWAYS.ordinal());
					newlyShown.add(column);
				} else if (!hidden && !checked) {
					states.setState(column, ColumnStateTable.Visibility.HIDE_ALWAYS.ordinal());
				}
			}
		}
		// The highlight list holds only the columns shown in this pass, so columns highlighted
		// earlier lose their green header.
		this.sampleModel.setHighlightedColumns(newlyShown);
	}

	private void applyLayout(StateRegistry layout, boolean massCall) {
		this.sampleModel.applyColumnStates(layout, massCall);
	}
	
	private void showConcordanceFunction() {
		new ConcordanceQueryTool().openQueryDialog();
	}
	
	/**
	 * Dialogs open over the application's main frame, not over the frames in ownerFrames.
	 */
	protected JFrame getOwnerFrame() {
		return ApplicationUi.getInstance().getMainFrame();
	}

	/**
	 * Rebuilds the model's sample list in the table's current row order. With [A, B, C] given and
	 * the table showing C then A, the result is C, A, B.
	 */
	private List<Sample> orderSamples( List<Sample> value )
	{
		Map<String, Sample> lookupTable = new HashMap<String, Sample>();
		for( Sample s : value ) {
			lookupTable.put( s.getName(), s );
		}
		List<Sample> samples = new ArrayList<Sample>( value.size() );
		// loop through the view indexes to allow ordering to be applied to the samples.
		for( int i=0, size = table.getRowCount(); i<size; i++ ) {
			int modelIndex = modelWrapper.toModelRow( i );
			String name = (( String ) sampleModel.getValueAt( modelIndex, 1 ));
			// Names in the table but not in the given list are skipped. Removing each name after
			// use means a repeated name is added only once.
			Sample s = lookupTable.get( name );
			if( s == null ) {
				continue;
			}
			
			samples.add( s );
			lookupTable.remove( name );
		}
		// Samples missing from the table rows are added at the end, in the map's unspecified
		// order.
		samples.addAll( lookupTable.values() );
		return samples;
	}

	public ProjectSampleTableModel getModel() {
		return this.sampleModel;
	}
	
	/**
	 * Counts come from the model's sample selection and row count, for example "Selected Samples:
	 * 3 / 20", not from the rows selected in the table.
	 */
	protected final void updateSelectionLabel() {
		this.selectionLabel.setText("Selected Samples: " + 
				this.sampleModel.countSelectedSamples() + " / " + this.sampleModel.getRowCount());
	}
	
	/**
	 * The previous highlighter is removed first so only one is ever installed. The indexes are
	 * looked up by factor name at call time, so callers rebuild after columns change.
	 */
	private void updateLinkHighlighter() {
		if( linkHighlighter != null ) {
			table.removeHighlighter( linkHighlighter );
		}
		int length = sampleModel.getFactorColumns().size();
		int[] columnIndexes = new int[length];
		for( int i=0; i<length; i++ ) {
			columnIndexes[i] = sampleModel.findColumn( sampleModel.getFactorColumns().get(i));
		}
		linkHighlighter = new ExternalLinkHighlighter( columnIndexes );
		table.addHighlighter( linkHighlighter );
	}
	
}
