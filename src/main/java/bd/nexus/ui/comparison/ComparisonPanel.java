/*
 * Shows a comparison table sorted by p-value, with actions for export, annotations, enrichment,
 * view options and row selection, plus a strip for recomputing probe-level p-values. The
 * constructor wraps the ComparisonTableModel in a sorted view model, so every method that reads
 * selected rows converts view rows with SortedTableModel.toModelRow before querying
 * comparisonModel. A click in the region column opens either a popup of region, copy and query
 * items (right button) or the annotation view (other buttons). Recomputation runs on a SwingWorker
 * that reuses the ProgressPanel's single ProgressHandler; runningTask is non-null while a run is
 * in progress, and done() clears it. Subclasses supply showRegion for the popup's "Nexus" item.
 */
package bd.nexus.ui.comparison;

import genome.valregs.GenomicRange;
import app.framework.license.LicenseManager2;
import app.bratetix.data.Comparison;
import app.nexus.ui.CnvQueryView;
import app.nexus.ui.PropertyMenuListener;
import app.nexus.ui.QueryMenuItem;
import app.nexus.ui.DatabaseQueryMenuItem;
import app.ui.BackgroundTask;
import app.ui.NullTaskMonitor;
import app.ui.ProgressHandler;
import app.ui.TablePanel;
import app.ui.table.ArrayCellRenderer;
import app.ui.table.OptionsPanel;
import app.ui.table.SortedTableModel;
import app.ui.util.RendererFactory;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableModel;

import org.jdesktop.swingworker.SwingWorker;
import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.ColorHighlighter;
import org.jdesktop.swingx.decorator.HighlightPredicate;

public abstract class ComparisonPanel extends TablePanel {
	private ComparisonTableModel comparisonModel;
	private Action viewAnnotationsAction, enrichmentAction, selectAction;
	private ProfileComparison profile;
	private PropertyMenuListener regionMenuBuilder;
	/**
	 * Non-null only while a recomputation runs; startCalculation uses it as the running flag, and
	 * the worker's done() sets it back to null.
	 */
	private ProgressHandler runningTask;
	private boolean showSelect;
	private ProgressPanel progressPanel = new ProgressPanel();

	ComparisonPanel(ProfileComparison profile, ComparisonTableModel model, boolean showSelect) {
		this.comparisonModel = model;
		this.profile = profile;
		this.showSelect = showSelect;
		// The table holds the sorted wrapper, not comparisonModel, so row indexes from the table
		// are view indexes that must be mapped to model rows.
		this.model = new ViewTableModel(model);
		// The lines below use table, so this call must come after model is set and before them.
		initTable();
		
		regionMenuBuilder = new PropertyMenuListener(profile.options);
		
		// Resolves the model index of the region column; the predicate below paints that column's
		// text blue, the same column handleMouseClick reacts to.
		int column = table.getColumn(table.getColumnName(model.getRegionColumn())).getModelIndex();
		HighlightPredicate predicate = new HighlightPredicate.ColumnHighlightPredicate(new int[] { column });
		ColorHighlighter h = new ColorHighlighter(predicate, null, Color.BLUE);
		table.addHighlighter(h);
		
		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				handleMouseClick(e);
			}
		});
		
		table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				// Select tracks the table selection directly, while View Annotations and
				// Enrichment are toggled in onSelectionChanged.
				selectAction.setEnabled(table.getSelectedRowCount() > 0);
			}
		});

		// Doubles such as p-values use scientific notation, e.g. 0.000123 is shown as 1.23E-04.
		table.setDefaultRenderer(String[].class, new ArrayCellRenderer(2));
		table.setDefaultRenderer(Double.class, RendererFactory.createPatternRenderer("0.00E00"));
		
		// With auto-resize off, column widths are set only by fitColumns.
		table.setAutoResizeMode(JXTable.AUTO_RESIZE_OFF);
	}
	

	@Override
	protected Action[] createActions() {
		Action exportAction = createExportAction();
		createAnnotationsAction();
		createEnrichmentAction();
		createSelectAction();
		
		List<Action> actions = new ArrayList<Action>();
		actions.add(exportAction);
		actions.add(viewAnnotationsAction);
		
		if (LicenseManager2.isReportAllowed()) {
			actions.add(new AbstractAction("Modify view") {
				@Override
				public void actionPerformed(ActionEvent e) {
					OptionsPanel.edit(comparisonModel, ComparisonPanel.this);
				}
			});
		}
		
		if (LicenseManager2.isEnrichmentEnabled())
			actions.add(enrichmentAction);
		
		if (showSelect)
			actions.add(selectAction);
		
		return actions.toArray(new Action[0]);
	}
	
	@Override
	public void doLayout() {
		// Columns are fitted on each layout pass before the normal layout runs.
		fitColumns();
		super.doLayout();
	}
	
	/**
	 * When the parent has no width yet, doLayout is queued again on the event thread; when columns
	 * are narrower in total than the parent, all columns are packed with horizontal scrolling
	 * briefly off, and columns already at least as wide are left as they are.
	 */
	private void fitColumns() {
		int w = table.getParent().getWidth();
		if (w == 0) {
			// not laid out yet; retry once the parent has a size
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					doLayout();
				}
			});
		} else if (table.getColumnModel().getTotalColumnWidth() < w) {
			table.setHorizontalScrollEnabled(false);
			table.packAll();
			table.setHorizontalScrollEnabled(true);
		}
	}
	
	private void createEnrichmentAction() {
		enrichmentAction = new AbstractAction("Enrichment") {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The selection is read here, before the task starts, and handed to the task as
				// final arrays.
				final GenomicRange[] regions = getSelectedRegions();
				final String[] values = getSelectedValues();
				
				BackgroundTask<ComparisonResultTable, Object> task = 
						new BackgroundTask<ComparisonResultTable, Object>((Window)getTopLevelAncestor(), false) {
					@Override
					protected ComparisonResultTable doWork(ProgressHandler progress) {
						return new ComparisonResultTable(profile, regions, values);
					}
					@Override
					protected void onFinished(boolean canceled) {
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
							ComparisonResultTable view = getResult();
							// The result view is shown in a dialog scaled to 0.7 of the owning
							// frame, posted to the event thread.
							view.showInDialogScaled((JFrame)ComparisonPanel.this.getTopLevelAncestor(), .7);
							view.showDialog(false);
							}
						});
					}
				};
				task.start(false);
			}
		};
		// Stays disabled until onSelectionChanged sees a non-empty selection.
		enrichmentAction.setEnabled(false);
	}
	
	private void createSelectAction() {
		selectAction = new AbstractAction("Select") {
			@Override
			public void actionPerformed(ActionEvent e) {
				int[] rows = table.getSelectedRows();
				// Builds a mask indexed by model row, sized by the table's row count: selecting
				// view rows 0 and 2 that map to model rows 5 and 1 sets rboo[5] and rboo[1].
				boolean[] rboo = new boolean[table.getRowCount()];
				for (int i = 0; i < rows.length; ++i) {
					rboo[((SortedTableModel)table.getModel()).toModelRow(rows[i])] = true;
				}
				comparisonModel.setSelectedRows(rboo);
			}
		};
		selectAction.setEnabled(false);
	}
	
	private void createAnnotationsAction() {
		viewAnnotationsAction = new AbstractAction("View Annotations") {
			@Override
			public void actionPerformed(ActionEvent e) {
				GenomicRange[] regions = getSelectedRegions();
				CnvQueryView.show((JFrame)getTopLevelAncestor(), regions);
			}
		};
		viewAnnotationsAction.setEnabled(false);
	}
	
	/**
	 * Returns regions in the order of the selected view rows, each looked up by its model row; an
	 * empty selection gives an empty array.
	 */
	private GenomicRange[] getSelectedRegions() {
		int[] rows = table.getSelectedRows();
		GenomicRange[] regions = new GenomicRange[rows.length];
		int i = 0;
		for (int row : rows) {
			row = ((SortedTableModel)table.getModel()).toModelRow(row);
			regions[i++] = comparisonModel.getRow(row);
		}
		return regions;
	}
	
	/**
	 * Parallel to getSelectedRegions: values[k] is the event-column string of the same row as
	 * regions[k], and both arrays go to ComparisonResultTable together.
	 */
	private String[] getSelectedValues() {
		int[] rows = table.getSelectedRows();
		String[] values = new String[rows.length];
		int c = comparisonModel.getEventColumn();
		int i = 0;
		for (int row : rows) {
			row = ((SortedTableModel)table.getModel()).toModelRow(row);
			values[i++] = (String)comparisonModel.getValueAt(row, c);
		}
		return values;
	}

	@Override
	protected void onSelectionChanged(ListSelectionModel selModel) {
		boolean enable = !selModel.isSelectionEmpty();
		viewAnnotationsAction.setEnabled(enable);
		enrichmentAction.setEnabled(enable);
	}
	
	@Override
	protected String getExportTitle() {
		// Header lines are separated by the platform line separator.
		String entry = System.getProperty("line.separator");

		Comparison comp = comparisonModel.getAnalysis().getProfile().getSource();
		String name = comp.getName();
		ProfileComparison _p1p2 = comparisonModel.getAnalysis().getProfile();
		// The group labels come from the comparison's string form, e.g. "A vs. B" labels the first
		// sample list A and the second B, so the header expects that separator to be present.
		String[] samples = comp.toString().split(" vs. ");

		StringBuffer buf = new StringBuffer();
		buf.append("<Begin Header>");
		buf.append(entry);
		buf.append("Comparison: " + name);
		buf.append(entry);
		buf.append(samples[0]).append(" Samples (");
		buf.append(_p1p2.getFirstSamples().size()).append(") = ")
		   .append(_p1p2.getFirstSamples().toString());
		buf.append(entry);
		buf.append(samples[1]).append(" Samples (");
		buf.append(_p1p2.getSecondSamples().size()).append(") = ")
		   .append(_p1p2.getSecondSamples().toString());
		buf.append(entry);
		buf.append("p-value Threshold = ");
		buf.append(Double.toString(comparisonModel.getDiffThreshold()));
		buf.append(entry);
		buf.append("Differential  Threshold = ");
		buf.append(Double.toString(comparisonModel.getPValueThreshold()));
		buf.append("%");
		buf.append(entry);
		buf.append("<End Header>");
		return buf.toString();
	}

	private void handleMouseClick(MouseEvent e) {
		int column = table.columnAtPoint(e.getPoint());
		// Compares model indexes, so only clicks on the region column continue even after columns
		// are moved.
		if (table.getColumnModel().getColumn(column).getModelIndex() != comparisonModel.getRegionColumn())
			return;

		final int row = table.rowAtPoint(e.getPoint());
		// rowAtPoint gives -1 for a point below the last row, which is ignored here.
		if (row < 0 || row >= table.getRowCount())
			return;
		// The clicked row becomes the only selection, which also updates the selection-driven
		// actions.
		table.setRowSelectionInterval(row, row);

		int i = ((SortedTableModel)table.getModel()).toModelRow(row);
		
		// Row data is read from the sorted wrapper's source model, using the model row computed
		// above.
		final ComparisonTableModel m = (ComparisonTableModel)((SortedTableModel)table.getModel()).getSourceModel();
		
		final GenomicRange r = m.getRow(i);
		final String value = (String)m.getValueAt(i, m.getEventColumn());
		boolean significant = m.isRowSignificant(i);
		
		// The right button opens the popup; any other button opens the annotation view for the
		// region with that row's values.
		if (e.getButton() == MouseEvent.BUTTON3) {
			JPopupMenu popupMenu = new JPopupMenu();

			JMenu subMenu = new JMenu("Show Region");
			popupMenu.add(subMenu);
			
			JMenuItem ucscMenuItem = new JMenuItem("Nexus");
			subMenu.add(ucscMenuItem);
			ucscMenuItem.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					showRegion(r, value);
				}
			});
			
			// Further "Show Region" entries are appended after the Nexus item, built from the
			// profile's options.
			regionMenuBuilder.populateMenu(subMenu, r);
			
			JMenuItem exportMenuItem = new JMenuItem(new AbstractAction("Copy") {
				@Override
				public void actionPerformed(ActionEvent e) {
					StringSelection ss = new StringSelection(r.toString());
					Toolkit.getDefaultToolkit().getSystemClipboard().setContents(ss, null);
				}
			});
			popupMenu.add(exportMenuItem);

			String title = "Query Results: " + m.getColumnName(m.getRegionColumn()) + "=" + r.toString();
			
			JMenuItem queryDBMenuItem = new QueryMenuItem(r, title, (Window)getTopLevelAncestor());
			popupMenu.add(queryDBMenuItem);
			
			if (LicenseManager2.isDbEnabled()) {
				String probe = (String)m.getValueAt(i, m.getEventColumn());
				// This database item is overridden to report itself available whenever the license
				// check above passes.
				JMenuItem queryDBMenuItem2 = new DatabaseQueryMenuItem(r, probe, significant, title, (Window)getTopLevelAncestor()) {
					@Override
					protected boolean isAvailable() {
						return true;
						}
					};
				popupMenu.add(queryDBMenuItem2);
			}
			
			popupMenu.show(table, e.getX(), e.getY());
		} else {
			CnvQueryView.show((JFrame)getTopLevelAncestor(), r, m.getRowValues(i));
		}
	}
	
	/**
	 * Does nothing when no recomputation is running.
	 */
	public void cancelCalculation() {
		if (runningTask != null)
			runningTask.cancel(true);
	}
	
	/**
	 * Acts as a toggle: the first call starts a run, and a call while one runs cancels it instead.
	 */
	private void startCalculation() {
		if (runningTask == null) {
			runningTask = progressPanel.startTask();
			SwingWorker<Object, Object> worker = new SwingWorker<Object, Object>() {
				@Override
				protected Object doInBackground() {
					try {
						SortedTableModel m = (SortedTableModel)table.getModel();
						// Model rows are collected in current view order, so recomputeDirections
						// receives them as the table shows them.
						int[] rows = new int[m.getRowCount()];
						for (int i = 0; i < rows.length; ++i) {
							rows[i] = m.toModelRow(i);
						}
						comparisonModel.recomputeDirections(rows, runningTask);
					} catch (RuntimeException e) {
						// Runtime failures are printed and the worker still finishes, so done()
						// always resets the panel.
						e.printStackTrace();
					}
					return null;
				}
				
				@Override
				protected void done() {
					// On the shared handler this resets the progress bar to 0, disables Cancel and
					// re-enables Calculate.
					runningTask.setCancelable(true);
					runningTask = null;
				}
			};
			worker.execute();
		} else
			runningTask.cancel(true);
	}

	/**
	 * Opens the given region with its event-column value; called from the popup's "Nexus" item.
	 */
	abstract public void showRegion(GenomicRange r, String value);

	public JPanel getProgressPanel() {
		return progressPanel;
	}

	/**
	 * Holds one ProgressHandler reused by every run; setValue maps a fraction to the bar, e.g.
	 * 0.42 becomes 42.
	 */
	private class ProgressPanel extends JPanel {
		private JProgressBar progressBar;
		private ProgressHandler task;
		private Action calculateAction, cancelAction;
		boolean running;
		
		private ProgressPanel() {
			setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
			
			add(Box.createHorizontalStrut(10));
			
			add(new JLabel("Probe-level p-values"));
			
			calculateAction = new AbstractAction("Calculate") {
				@Override
				public void actionPerformed(ActionEvent e) {
					startCalculation();
					setEnabled(false);
					cancelAction.setEnabled(true);
				}
			};
			add(Box.createHorizontalStrut(3));
			add(new JButton(calculateAction));

			add(Box.createHorizontalStrut(3));
			progressBar = new JProgressBar(0, 100);
			progressBar.setMaximumSize(new Dimension(100, progressBar.getPreferredSize().height));
			add(progressBar);

			cancelAction = new AbstractAction("Cancel") {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Cancels through the same handler that startCalculation stored in
					// runningTask.
					task.cancel(true);
				}
			};
			add(Box.createHorizontalStrut(3));
			add(new JButton(cancelAction));

			task = new NullTaskMonitor() {
				@Override
				public void setValue(double value) {
					progressBar.setValue((int)(value * 100));
				}
				@Override
				public void setCancelable(boolean cancelable) {
					progressBar.setValue(0);
					cancelAction.setEnabled(false);
					calculateAction.setEnabled(true);
				}
			};

			cancelAction.setEnabled(false);
			
			setBorder(BorderFactory.createEmptyBorder(1, 10, 2, 1));
		}
		
		private ProgressHandler startTask() {
			// cancel(false) is called on the shared handler before it is handed out, then only
			// Cancel is left enabled.
			task.cancel(false);
			calculateAction.setEnabled(false);
			cancelAction.setEnabled(true);
			return task;
		}
	}
	
	private static class ViewTableModel extends SortedTableModel {
		ViewTableModel(TableModel _model) {
			super(_model);
			// Rows start sorted by the p-value column, and listeners are told the whole table
			// changed.
			sortBy(new int[] { ((ComparisonTableModel)_model).getPValueColumn() }, 1);
			fireTableDataChanged();
		}
	}
}
