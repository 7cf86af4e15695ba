/*
 * Shows the project's sample table, where each row is a sample and the columns after the first two
 * are factors, and lets the user load, add, rename, delete, fill and analyse those factors. The
 * panel wraps the shared SampleTableModel in a SortableTableModel, so view rows must be mapped
 * through toModelRow before any write to the sample model. Every table model change refreshes the
 * two count labels and rebuilds the per-column header menus through updateHighlighting. Factor and
 * computed column changes go through the project model and are then propagated with refreshFactors
 * and fireTableStructureChanged. Column widths are packed only on the first doLayout, guarded by
 * layoutDone.
 */
package bd.norvitia.samplesheet;

import app.math.datamatrix.Matrix;
import app.bratetix.enrichment.EnrichmentCalculator;
import app.bratetix.enrichment.EnrichmentResult;
import app.bratetix.ui.EnrichmentPanel;
import app.bratetix.ui.FactorEnrichment;
import app.bratetix.ui.KaplanMeierPlot;
import app.norvitia.Project;
import app.norvitia.ProjectTabbedPane;
import norvitia.analysis.SignatureFile;
import bd.norvitia.data.ComparisonData;
import app.norvitia.model.Sample;
import app.norvitia.model.SampleTableModel;
import app.norvitia.settings.AppSettings;
import bd.norvitia.ui.results.computedcolumns.ComputedColumnEntry;
import bd.norvitia.ui.results.computedcolumns.CoxRegressionColumn;
import app.ui.ApplicationUi;
import app.ui.BackgroundTask;
import app.ui.ButtonBar;
import app.ui.CheckListDialog;
import app.ui.ColumnControl;
import app.ui.ColumnLayout;
import app.ui.DialogUtils;
import app.ui.FileDialogs;
import app.ui.ProgressHandler;
import app.ui.table.SortableTableModel;
import app.util.AppException;
import app.util.Comparators;
import app.util.CsvReader;
import app.util.MouseUtils;
import app.util.Pair;
import app.util.TextUtil;

import java.awt.Color;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultCellEditor;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.text.JTextComponent;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.Highlighter;
import org.jdesktop.swingx.decorator.HighlighterFactory;
import org.jdesktop.swingx.table.ColumnControlButton;
import org.jdesktop.swingx.table.TableColumnExt;

public class SampleFactorPanel extends JPanel {
	private static final String SAMPLE_COUNT_TEXT = "No. of samples: ";
	private static final String SELECTED_COUNT_TEXT = "No. of selected samples: ";

	/**
	 * Displays tableModel, so its row and column indexes are view indexes that can differ from
	 * sampleModel's once sorting is applied.
	 */
	private JXTable table;
	private SampleTableModel sampleModel;
	/**
	 * Sorting wrapper around sampleModel; also carries the header menus that updateHighlighting
	 * attaches to each column.
	 */
	private SortableTableModel tableModel;
	private Project analysis;
	private JLabel sampleCountLabel;
	private JScrollPane scrollPane;
	/**
	 * Header menu actions offered on every factor column; numeric columns also get the Cox
	 * regression action in updateHighlighting.
	 */
	private List<Action> actions;
	private JLabel selectedCountLabel;
	/**
	 * Passed to every EnrichmentPanel this panel opens, so those windows share one registry.
	 */
	private FactorEnrichment windowRegistry;
	/**
	 * Set after the first packColumns so later doLayout calls keep the user's column widths.
	 */
	private boolean layoutDone;
	/**
	 * Column layout settings taken from the project; the table is registered with it at the end of
	 * initLayout, and the column control actions snapshot into it.
	 */
	private ColumnLayout columnStateStore;
	
	/**
	 * Like the other per-column actions, this reads the target model column from the action's
	 * "ColumnIndex" value, which must hold an Integer when the action fires.
	 */
	private Action deleteAction = new AbstractAction("Delete") {
		public void actionPerformed(ActionEvent e) {
			int r = ApplicationUi.getInstance().askChoice("Are you sure, you want to delete this factor?", "Question", new String[]{"Yes", "No"});
			// Any answer other than the first choice, "Yes", aborts the deletion.
			if(r != 0) return;
			// remove factor column
			int modelColumn = (Integer) getValue("ColumnIndex");
			tableModel.removeColumn(modelColumn);

			// update the model
			String columnName = sampleModel.getColumnName(modelColumn);
			analysis.getModel().removeSample(columnName);
			// After the structure change doLayout does not repack, because layoutDone is already
			// true; only the normal Swing layout runs.
			refreshFactors();

			// update the factor model
			sampleModel.fireTableStructureChanged();
			doLayout();
		}
	};

	private Action renameAction = new AbstractAction("Rename") {
		public void actionPerformed(ActionEvent e) {
			int modelColumn = (Integer) getValue("ColumnIndex");
			String oldName = sampleModel.getColumnName(modelColumn);
			String newName = ApplicationUi.getInstance().askText("Specify factor name", oldName);
			// Cancel (null), a blank entry or an unchanged name does nothing; a non-blank name is
			// passed on untrimmed.
			if(newName == null || "".equals(newName.trim()) || oldName.equals(newName)) return;

			// update the model
			analysis.getModel().renameSample(oldName, newName);
		}
	};
	
	private Action kmPlotAction = new AbstractAction("KM-Plot") {
		@Override
		public void actionPerformed(ActionEvent e) {
			int modelColumn = (Integer) getValue("ColumnIndex");
			showKaplanMeier(modelColumn);
		}
	};
	
	private Action coxRegressionAction = new AbstractAction("Cox Regression") {
		@Override
		public void actionPerformed(ActionEvent e) {
			int modelColumn = (Integer) getValue("ColumnIndex");
			editComputedColumn(modelColumn);
		}
	};
	
	private Action factorEnrichmentAction = new AbstractAction("Factor Enrichment") {
		@Override
		public void actionPerformed(ActionEvent e) {
			int modelColumn = (Integer) getValue("ColumnIndex");
			showFactorEnrichment(modelColumn);
		}
	};
	
	private Action selectFromFileAction = new AbstractAction("Select From File") {
		@Override
		public void actionPerformed(ActionEvent e) {
			// Identifiers come back lowercased, and each cell value is lowercased below, so
			// matching ignores case: a file entry "ABC" selects a row whose cell holds "Abc".
			ArrayList<String> list = SampleFactorPanel.this.loadIdentifierFile(true);
			if(list.isEmpty()) return;
			
			int modelColumn = (Integer) getValue("ColumnIndex");
			String columnName = sampleModel.getColumnName(modelColumn);
			if(columnName == null) return;
			
			HashSet<String> found = new HashSet<String>();
			List<String> samples = new ArrayList<String>();
			for(int i = 0; i < sampleModel.getRowCount(); i++) {
				Object obj = sampleModel.getValueAt(i, modelColumn);
				if(obj != null) {
					int index = list.indexOf(obj.toString().toLowerCase());
					if (index != -1) {
						// Model column 1 holds the sample name that selectNames expects, whichever
						// factor column was matched.
						samples.add((String) sampleModel.getValueAt(i, 1));
						found.add(list.get(index));
					}
				}
			}
			sampleModel.selectNames(samples);
			// What remains are file entries that matched no cell in this column; removeAll also
			// drops duplicates of a matched entry.
			list.removeAll(found);
			if (!list.isEmpty()) {
				DialogUtils.showTextDialog(ApplicationUi.getInstance().getFrame(), "Following values were not found in the \"" + sampleModel.getColumnName(modelColumn) + "\" column.", TextUtil.joinObjects(list, "\n"), "Warning");
			}
			list.clear();
		}
	};
	

	public SampleFactorPanel(Project analysis) {
		this.analysis = analysis;
		windowRegistry = new FactorEnrichment();
		// Must be assigned before initLayout, which registers the table with this store as its
		// last step.
		columnStateStore = analysis.getSettings().getSampleTable();
		initLayout();
	}

	private void initLayout() {
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		AbstractAction loadAction = new AbstractAction("Load Factors") {
			public void actionPerformed(ActionEvent e) {
				loadFactors();
			}
		};

		AbstractAction viewAction = new AbstractAction("View") {
			public void actionPerformed(ActionEvent e) {
				ProjectTabbedPane.getInstance().addHeatMap(getSelectedSamples());
			}
		};

		AbstractAction selectAction = new AbstractAction("Select") {
			public void actionPerformed(ActionEvent e) {
				applySelection();
			}
		};

		AbstractAction addFactorAction = new AbstractAction("Add Factor") {
			public void actionPerformed(ActionEvent e) {
				addFactor();
			}
		};
		
		AbstractAction calcDistancesAction = new AbstractAction("Calc Distances") {
			public void actionPerformed(ActionEvent e) {
				computeSignatureDistances();
			}
		};
		
		// Buttons appear in this array's order.
		Action[] buttons = new Action[] { loadAction, viewAction, selectAction, addFactorAction, calcDistancesAction };

		this.add(ButtonBar.build(buttons, false, 4));

		sampleModel = this.analysis.getModel().getTableModel();
		tableModel = new SortableTableModel(sampleModel);
		// String columns sort with nulls placed last, so samples without a factor value sit at the
		// end.
		tableModel.setColumnComparator(String.class, Comparators.NULLS_LAST_STRING);
		// The order here is the order of the factor header menu items.
		actions = new ArrayList<Action>();
		actions.add(deleteAction);
		actions.add(renameAction);
		actions.add(factorEnrichmentAction);
		actions.add(kmPlotAction);
		actions.add(selectFromFileAction);

		table = new JXTable(tableModel);
		TextCellEditor editor = new TextCellEditor();
		// Double cells are edited as plain text; TextCellEditor hands the raw String to the model
		// rather than a parsed number.
		table.setDefaultEditor(Double.class, editor);
		
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		// JXTable's own sorting is turned off; sorting is done by the SortableTableModel through
		// the header it is attached to below.
		table.setSortable(false);

		((SortableTableModel) table.getModel()).attachHeader(table.getTableHeader());
		table.setHighlighters(new Highlighter[] { HighlighterFactory.createSimpleStriping(HighlighterFactory.QUICKSILVER) });
		table.getModel().addTableModelListener(new TableModelListener() {
			public void tableChanged(TableModelEvent e) {
				// The labels are assigned further down in initLayout, so this listener depends on
				// model events arriving only after construction. The selected count is the size of
				// getSamples(), which can differ from the row count.
				sampleCountLabel.setText(SAMPLE_COUNT_TEXT + sampleModel.getRowCount());
				int selected = sampleModel.getSamples().size();
				selectedCountLabel.setText(SELECTED_COUNT_TEXT + selected);
				viewAction.setEnabled(selected > 0);
				// Header menus are rebuilt on every change because added, removed or reloaded
				// columns can change which columns are numeric.
				updateHighlighting();
			}
		});

		table.setDropTarget(new DropTarget() {
			public void drop(DropTargetDropEvent event) {
				// Accept copy or move drops
				try {
					Transferable tr = event.getTransferable();
					// Only file lists are accepted; text or other flavours are rejected.
					if (tr.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
						event.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);

						@SuppressWarnings("unchecked")
						List<File> fileList = (List<File>) tr.getTransferData(DataFlavor.javaFileListFlavor);

						// The drop is reported complete before the files are loaded, and each file
						// then goes through loadSampleFile in turn.
						event.getDropTargetContext().dropComplete(true);
						for(File file : fileList) {
							System.out.println("Loading sample descriptor file: " + file.getName());
							loadSampleFile(file);
						}
					} else {
						event.rejectDrop();
					}
				} catch (UnsupportedFlavorException e) {
					event.rejectDrop();
				} catch (IOException e) {
					event.rejectDrop();
				}
			}
		});

		ColumnControl cc = new ColumnControl(table) {

			private List<ColumnVisibilityAction> factorActions;

			@Override
			protected List<ColumnControlItem> createItems() {
				ColumnControlItem ci = new ColumnControlItem("Allow Column Selection") {
					@Override
					public void onToggle(boolean selected) {
						// Column selection must be on for the right-click factor menu below to
						// appear.
						SampleFactorPanel.this.table.setColumnSelectionAllowed(selected);
					}
				};
				ArrayList<ColumnControlItem> items = new ArrayList<ColumnControlItem>();
				items.add(ci);
				return items;
			}

			@Override
			protected List<ColumnVisibilityAction> getColumnVisibilityActions() {
				List<ColumnVisibilityAction> list = super.getColumnVisibilityActions();
				// When there are fewer visibility actions than model columns, the list is returned
				// unsplit and factorActions keeps its previous value.
				if(list.size() < sampleModel.getColumnCount())
					return list;
				
				int factorCnt = analysis.getModel().getSampleCount();
				factorActions = new ArrayList<ColumnControlButton.ColumnVisibilityAction>(factorCnt);
				List<ColumnVisibilityAction> others = new ArrayList<ColumnControlButton.ColumnVisibilityAction>(list.size()-factorCnt);
				for(ColumnVisibilityAction cva : list) {
					// Factor columns are held back for the "Factor Visibility" dialog; only the
					// remaining columns stay in the standard column menu.
					if(analysis.getModel().hasSample(cva.getName()))
						factorActions.add(cva);
					else
						others.add(cva);
				}

				return others;
			}

			protected List<Action> createActions() {
				List<Action> extra = new ArrayList<Action>(1);
				AbstractAction moveFactorsAction = new AbstractAction("Order Factor Columns") {
					@Override
					public void actionPerformed(ActionEvent e) {
						columnStateStore.reorderColumns(2);
						// The new column order is saved to the settings store right after
						// reordering.
						columnStateStore.snapshotColumns();
					}
				};
				
				AbstractAction toggleFactorAction = new AbstractAction("Factor Visibility") {
					@Override
					public void actionPerformed(ActionEvent e) {
						// factorActions stays null until getColumnVisibilityActions has split the
						// column list, and then this action does nothing.
						if(factorActions == null || factorActions.isEmpty())
							return;
						
						final ArrayList<ColumnVisibilityItem> items = new ArrayList<ColumnVisibilityItem>(factorActions.size());
						CheckListDialog tcd = new CheckListDialog() {
							@Override
							public void close(boolean canceled) {
								// On cancel, each item's name is reset from the dialog's original
								// name before closing.
								if (canceled) {
									for(ColumnVisibilityItem it : items) {
										it.restoreName(getOriginalName(it));
									}
								}
								super.close(canceled);
							}
						};
						tcd.setSorted(true);
						
						for(ColumnVisibilityAction cva : factorActions) {
							ColumnVisibilityItem cvi = new ColumnVisibilityItem(cva);
							tcd.addItem(cvi, cva.isSelected());
							items.add(cvi);
						}
						tcd.show(SampleFactorPanel.this.table.getColumnControl(), "Factor Visibility");
						// Column state is snapshotted once tcd.show returns.
						columnStateStore.snapshotColumns();
					}
				};
				extra.add(moveFactorsAction);
				extra.add(toggleFactorAction);

				return extra;
			}
		};

		table.setColumnControlVisible(true);
		table.setColumnControl(cc);
		table.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (KeyEvent.VK_V == e.getKeyCode() && e.isControlDown()) {
					// paste from clipboard
					pasteFromClipboard();
				}
			}
		});
		
		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// The popup needs column selection allowed, exactly one selected column, at least
				// one selected row and a popup trigger click.
				if (table.getColumnSelectionAllowed() && table.getSelectedColumnCount() == 1 && table.getSelectedRowCount() > 0 && MouseUtils.isPopupTrigger(e)) {
					String factorName = table.getColumnExt(table.getSelectedColumn()).getIdentifier().toString();
					// Set and Clear are offered only when the selected column is a factor.
					if(sampleModel.containsSample(factorName)) {
						JPopupMenu menu = new JPopupMenu();
						menu.add(new AbstractAction("Set Value") {
							@Override
							public void actionPerformed(ActionEvent event) {
								setSelectedFactorValue(false);
							}
						});
						menu.add(new AbstractAction("Clear Value") {
							@Override
							public void actionPerformed(ActionEvent event) {
								setSelectedFactorValue(true);
							}
						});
						menu.show(e.getComponent(), e.getX(), e.getY());						
					}
				}
			}
		});

		// This local list shadows the actions field and is used only for the header of column 0.
		List<Action> actions = new ArrayList<Action>();
		actions.add(new AbstractAction("Export Selected Samples") {
			public void actionPerformed(ActionEvent e) {
				exportSelectedSamples();
			}
		});

		actions.add(new AbstractAction("Select From File") {
			public void actionPerformed(ActionEvent e) {
				selectFromFile();
			}
		});

		tableModel.setHeaderActions(0, actions, null);

		scrollPane = new JScrollPane(table);
		this.add(scrollPane);
		
		Box probeBox = Box.createHorizontalBox();
		selectedCountLabel = new JLabel(SELECTED_COUNT_TEXT + sampleModel.getRowCount());
		probeBox.add(selectedCountLabel);
		probeBox.add(Box.createHorizontalGlue());
		sampleCountLabel = new JLabel(SAMPLE_COUNT_TEXT + sampleModel.getRowCount());
		probeBox.add(sampleCountLabel);
		this.add(probeBox);
		// Builds the header menus once at startup, before any table model event has fired.
		updateHighlighting();
		
		columnStateStore.register(table, null);
	}

	/**
	 * Packs column widths to their contents only on the first layout pass; later passes keep
	 * user-resized widths.
	 */
	public void doLayout() {
		if(!layoutDone) {
			packColumns();
			layoutDone = true;
		}
		super.doLayout();
	}
	
	private void packColumns() {
		table.setHorizontalScrollEnabled(false);
		table.packAll();
		table.setHorizontalScrollEnabled(true);
	}

	/**
	 * With remove true no value is asked for, and the empty string is written to every selected
	 * row of the selected factor column. Otherwise a blank or cancelled entry aborts.
	 */
	private void setSelectedFactorValue(boolean remove) {
		String factorValue = "";
		if(!remove) {
			factorValue = ApplicationUi.getInstance().askText("Factor Value",null);
			if(factorValue == null || "".equals(factorValue.trim())) return;			
		}
		
		int [] rows = getSelectedModelRows();
		List<Sample> samples = new ArrayList<Sample>(rows.length);
		for(int i=0; i<rows.length; ++i) {
			samples.add(sampleModel.getSample(rows[i]));
		}
		
		TableColumnExt column = table.getColumnExt(table.getSelectedColumn());
		// The factor is found through the column's model index, so it still works when columns
		// were reordered in the view.
		String factorName = sampleModel.getColumnName(column.getModelIndex());
		sampleModel.annotateSamples(samples, factorName, factorValue);
	}

	private void loadFactors() {
		File sampleFile = FileDialogs.chooseOpenFile(ApplicationUi.getInstance().getFrame());
		if(sampleFile==null) return;
		FileDialogs.setCurrentDir(sampleFile.getParentFile());
		loadSampleFile(sampleFile);
	}

	private void addFactor() {
		String factorName = JOptionPane.showInputDialog(ApplicationUi.getInstance().getFrame(), "Factor Name");
		// The name is trimmed before both the duplicate check and the add.
		if(factorName == null || (factorName = factorName.trim()).length()==0) return;
		
		if(analysis.getModel().hasSample(factorName)) {
			// A duplicate name stops the addition with an AppException, leaving the model
			// unchanged.
			throw new AppException("Factor \"" + factorName + "\" already exists.");
		}
		analysis.getModel().addSampleName(factorName);

		refreshFactors();
		sampleModel.fireTableStructureChanged();
		doLayout();
	}

	private void loadSampleFile(File sampleFile) {
		sampleModel.loadFile(sampleFile);
		// Revalidates the panel so any columns added by the load are laid out.
		this.validate();
	}

	private void applySelection() {
		sampleModel.selectRows(getSelectedModelRows());
	}

	private void refreshFactors() {
		analysis.getModel().fireSampleChange();
	}

	/**
	 * Converts the table's selected view rows to sampleModel row indexes, keeping the order of the
	 * view selection.
	 */
	private int[] getSelectedModelRows() {
		int[] selected = table.getSelectedRows();
		int[] modelSelection = new int[selected.length];
		int ind = 0;
		for (int r : selected) {
			int modelRow = tableModel.toModelRow(r);
			modelSelection[ind++] = modelRow;
		}
		return modelSelection;
	}

	/**
	 * Returns the samples whose enabled flag is set, in the current sorted order; the highlighted
	 * table rows play no part.
	 */
	public List<Sample> getSelectedSamples() {
		List<Sample> selection = new ArrayList<Sample>();
		for (int r = 0; r < tableModel.getRowCount(); r++) {
			int modelRow = tableModel.toModelRow(r);
			Sample sample = sampleModel.getSample(modelRow);
			if (sample.isEnabled()) {
				selection.add(sample);
			}
		}
		return selection;
	}

	public SampleTableModel getSampleModel() {
		return sampleModel;
	}

	/**
	 * Returns the text field content as a String, so what the cell value becomes is left to the
	 * model's setValueAt.
	 */
	private class TextCellEditor extends DefaultCellEditor {
		public TextCellEditor() {
			super(new JTextField());
		}

		public Object getCellEditorValue() {
			return ((JTextComponent) getComponent()).getText();
		}
	}
	
	/**
	 * Cox coefficients for the factor are computed off the event thread by BackgroundTask; both
	 * computed entries of the returned pair are added when the task finishes.
	 */
	private void editComputedColumn(final int modelColumn) {
		
		BackgroundTask<Pair<ComputedColumnEntry, ComputedColumnEntry>, Boolean> task = new BackgroundTask<Pair<ComputedColumnEntry,ComputedColumnEntry>, Boolean>(false) {

			@Override
			protected Pair<ComputedColumnEntry, ComputedColumnEntry> doWork(ProgressHandler ph) {
				return CoxRegressionColumn.computeCoefficients(sampleModel.getColumnName(modelColumn));
			}

			@Override
			protected void onFinished(boolean canceled) {
				Pair<ComputedColumnEntry, ComputedColumnEntry> result = getResult();
				analysis.getComputedColumns().addColumn(result.first);
				analysis.getComputedColumns().addColumn(result.second);
			}
		};

		task.execute(false);

	}

		
	/**
	 * Uses the samples whose column 0 flag is true, taking names from column 1 in the current view
	 * order; with none flagged, no plot is shown.
	 */
	private void showKaplanMeier(int modelColumn) {
		String factorName = sampleModel.getColumnName(modelColumn);
		
		ArrayList<String> samples = new ArrayList<String>();
		for(int i = 0; i < tableModel.getRowCount(); i++) {
			if((Boolean) tableModel.getValueAt(i, 0)) {
				samples.add((String) tableModel.getValueAt(i, 1));
			}
		}
		if(samples.isEmpty()) {
			return;
		}
		
		ComparisonData cmpData = new ComparisonData(analysis, factorName, samples);
		// The plot is opened only if KaplanMeierPlot.validateFactors accepts the comparison data;
		// it then opens at 500 by 500 pixels, centred.
		if (KaplanMeierPlot.validateFactors(cmpData, "KM-Plot")) {
			KaplanMeierPlot kmp = new KaplanMeierPlot(cmpData, AppSettings.getInstance().getImageSavingSettings(), AppSettings.getInstance());
			kmp.setSize(500, 500);
			kmp.setLocation(DialogUtils.getCenteredLocation(kmp));
			kmp.setVisible(true);
		}
	}
	
	/**
	 * Compares the factor across every sample, with null passed as the sample list. Unlike
	 * editComputedColumn, the enrichment calculation runs directly in this call before the panel
	 * is shown.
	 */
	private void showFactorEnrichment(int column) {
		String factorName = sampleModel.getColumnName(column);
		
		ComparisonData cmpData = new ComparisonData(analysis, factorName, null);
		EnrichmentCalculator calculator = new EnrichmentCalculator(cmpData);
		Map<String, List<EnrichmentResult>> results = calculator.calculate();
		EnrichmentPanel ep = new EnrichmentPanel(cmpData, results, calculator.getGroupSizes(), windowRegistry);
		ep.showInDialogScaled((JFrame)getTopLevelAncestor(), 500.0);
		ep.showDialog(true);
	}
	
	/**
	 * Sets header menus for every column from index 2 on; columns 0 and 1, the selection flag and
	 * the sample name, are skipped. A column judged numeric gets the Cox action added and a tinted
	 * header; every other column gets only the shared factor actions.
	 */
	private void updateHighlighting() {
		int colCnt = tableModel.getColumnCount();
		List<Action> numericActions = new ArrayList<Action>();
		numericActions.addAll(actions);
		numericActions.add(coxRegressionAction);

		final ComparisonData comparisonData = new ComparisonData(analysis, "", analysis.getModel().getSampleNames());
		for(int i = 2; i < colCnt; ++i) {
			if(comparisonData.isNumericColumn(tableModel.getColumnName(i))) {
				tableModel.setHeaderActions(i, numericActions, new Color(250, 200, 150));
			} else {
				tableModel.setHeaderActions(i, actions, null);
			}
		}
	}
	
	private void pasteFromClipboard() {
		Transferable content = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null);
		// Only plain text can be pasted.
		if(!content.isDataFlavorSupported(DataFlavor.stringFlavor)) {
			throw new AppException("Clipboard contents are not text and cannot be pasted in the table.");
		}
		
		try {
			TableColumnExt ctempColumn = table.getColumnExt(table.getSelectedColumn());
			String factorName = (String) ctempColumn.getIdentifier();
			// Pasting is allowed only into a factor column; any other selected column is refused
			// with an AppException.
			if(!analysis.getModel().hasSample(factorName)) {
				throw new AppException("Clipboard data can only be pasted into a factor column.");
			}
			
			String text = (String) content.getTransferData(DataFlavor.stringFlavor);
			BufferedReader reader = new BufferedReader(new StringReader(text));
			String line = null;
			ArrayList<String> lines = new ArrayList<String>();
			while((line = reader.readLine()) != null) {
				lines.add(line);
			}
			reader.close();

			int[] rows = table.getSelectedRows();
			// Needs one line per selected row: for example, three copied lines need exactly three
			// selected rows, or nothing is written.
			if(lines.size() != rows.length) {
				throw new AppException("Clipboard data does not match the number of cells selected.\nClipboard contains " + lines.size() + " value(s) while number of cells selected is " + rows.length + ".");
			}
			
			int ind = 0;
			for(int i : rows) {
				// The n-th line goes to the n-th selected view row, mapped to its model row, in
				// the selected column.
				sampleModel.setValueAt(lines.get(ind++), tableModel.toModelRow(i), ctempColumn.getModelIndex());
			}
			// A single data change event is fired after all cells are written, rather than one per
			// cell.
			sampleModel.fireTableDataChanged();
		} catch (UnsupportedFlavorException e) {
			throw new AppException(e, "Clipboard contents could not be pasted in the table.");
		} catch (IOException e) {
			throw new AppException(e, "Clipboard contents could not be pasted in the table.");
		}
	}

	/**
	 * Reads the first field of each CSV row, skipping empty rows, blank first fields and lines
	 * starting with "#". Cancelling the file dialog returns an empty list, so callers treat a
	 * cancel and an empty file the same way.
	 */
	private ArrayList<String> loadIdentifierFile(boolean convertToLower) {
		ArrayList<String> identifiers = new ArrayList<String>();
		File file = FileDialogs.chooseFile(ApplicationUi.getInstance().getFrame(), true);
		if(file == null) return identifiers;
		
		try {
			CsvReader reader = new CsvReader(new FileReader(file));
			String [] line = null;
			while((line = reader.readNext()) != null) {
				if(line.length == 0 || line[0] == null || "".equals(line[0].trim()) || line[0].startsWith("#")) continue;
				identifiers.add(convertToLower ? line[0].toLowerCase() : line[0]);
			}
		} catch (IOException e) {
			throw new AppException(e);
		}
		return identifiers;
	}
	
	private void selectFromFile() {
		// Names are kept in their original case here, unlike the per-column "Select From File"
		// action.
		ArrayList<String> identifiers =  loadIdentifierFile(false);
		if(identifiers.isEmpty()) return;
		sampleModel.selectNames(identifiers);
	}

	private void exportSelectedSamples() {
		// Exports the samples in getSamples(), not the rows highlighted in the table.
		List<Sample> samples = sampleModel.getSamples();
		if(samples.isEmpty()) {
			ApplicationUi.getInstance().showMessage("No samples have been selected.");
			return;
		}
		
		File f = FileDialogs.chooseSaveFile(ApplicationUi.getInstance().getFrame(), ".txt", FileDialogs.txtFilter);
		if(f == null) return;
		List<String> sampleLabels = new ArrayList<String>();
		for(Sample sample : samples) {
			sampleLabels.add(sample.getLabel());
		}
		try {
			// Writes one sample label per line.
			FileDialogs.writeLines(f, sampleLabels);
		} catch (IOException e) {
			throw new AppException(e);
		}
	}
	
	private void computeSignatureDistances() {
		File file = FileDialogs.chooseFile(this, true, "Select a signature file");
		if(file == null) return;
		SignatureFile sf = new SignatureFile(file);
		Matrix matrix = Project.getInstance().getModel().getSampleMap();
		
		// result.first and result.second are indexed like the matrix's column keys: entry i gives
		// the nearest signature name and distance for the i-th sample.
		Pair<String[], double[]> result = sf.rankGenes(matrix);
		Map<String, String> nearestSig = new HashMap<String, String>();
		Map<String, String> distances = new HashMap<String, String>();
		
		String [] nearestSigNames = result.first;
		double [] distancesValues = result.second;
		
		for(int i=0; i<distancesValues.length; ++i) {
			String sampleName = ((Sample) matrix.columnKeys().get(i)).getLabel();
			// Distances are stored as text, for example 0.25 becomes "0.25", because computed
			// columns take string values.
			distances.put(sampleName, Double.toString(distancesValues[i]));
			nearestSig.put(sampleName, nearestSigNames[i]);
		}
		
		// Both column names include the signature file name, so files with different names create
		// separate columns.
		String nearestSigColumn = "Nearest Signature in " + file.getName();
		String distColumn = "Distance to Nearest Signature in " + file.getName();
		analysis.getModel().addComputedColumn(nearestSigColumn, nearestSig);
		analysis.getModel().addComputedColumn(distColumn, distances);
		refreshFactors();
		doLayout();
	}
}
