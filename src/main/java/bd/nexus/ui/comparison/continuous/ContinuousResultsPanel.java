/*
 * Shows a continuous comparison's results in a sortable table and turns selected or clicked rows
 * into further queries. The constructor wraps the comparison's table model in a
 * SortableTableModel, binds column settings from project properties, refreshes the model on the UI
 * thread, then sets up renderers and a click handler on the first column. Selection changes enable
 * the toolbar actions built by createActions. Those actions and the row popup convert view rows to
 * model rows before asking the results model for regions, section labels and sample sets.
 * Subclasses supply onRegionAction, which the popup's "Nexus" item calls.
 */
package bd.nexus.ui.comparison.continuous;

import nexus.data.Project;
import nexus.data.Sample;
import nexus.data.SampleResults;
import app.nexus.ui.CnvQueryView;
import app.nexus.ui.GeneTableDialog;
import app.nexus.ui.PropertyMenuListener;
import app.nexus.ui.QueryMenuItem;
import app.nexus.ui.DatabaseQueryMenuItem;
import bd.nexus.ui.loader.ProjectSampleTableModel;
import app.ui.ButtonBar;
import app.ui.TablePanel;
import bd.ui.UiInvoker;
import app.ui.table.ArrayCellRenderer;
import app.ui.table.ColumnClickHandler;
import app.ui.table.ColumnSpec;
import app.ui.table.TableCellSupport;
import app.ui.table.OptionsPanel;
import app.ui.table.SortableTableModel;
import app.ui.util.RendererFactory;
import app.util.Pair;
import genome.valregs.GenomicRange;
import app.framework.license.LicenseManager2;

import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import org.jdesktop.swingx.table.TableColumnExt;

public abstract class ContinuousResultsPanel extends TablePanel {
   private PropertyMenuListener enrichmentHelper;
   private Action annotationsAction;
   private Action enrichmentAction;
   private Action factorAction;
   private SampleResults dataset;
   private ProjectSampleTableModel loader;
   private ContinuousComparisonTableModel resultsModel;
   
   public ContinuousResultsPanel(ContinuousComparison model, ProjectSampleTableModel loader) {
      // The comparison's mode is the table model the private constructor wraps and keeps as
      // resultsModel.
      this(model.getDataSource(), model.getMode(), loader);
   }
   
   @SuppressWarnings("unchecked")
   private ContinuousResultsPanel(SampleResults dataset, ContinuousComparisonTableModel results, ProjectSampleTableModel loader) {
      super(new SortableTableModel(results));
      // The column settings are bound before the refresh, and release comes only after
      // invokeAndWait has returned, so the refresh has already run on the UI thread by then.
      results.bind(new ColumnSpec("show-", Project.getCurrent().getSettings().getGeneralProperties()));
      UiInvoker.invokeAndWait(new Runnable() {
         public void run() {
            results.refresh();
         }
      });
      results.release();

      this.loader = loader;
      resultsModel = results;
      this.dataset = dataset;
      enrichmentHelper = new PropertyMenuListener(dataset.getSource());
      TableColumnExt label = table.getColumnExt(0);
      label.setPrototypeValue(ButtonBar.createPrototype(40));
      // Doubles show at most four decimals, so 0.123456 displays as 0.1235.
      table.setDefaultRenderer(Double.class, RendererFactory.createPatternRenderer("0.####"));
      TableCellSupport.installDoubleRenderer(table);
      table.setDefaultRenderer(String[].class, new ArrayCellRenderer(2));  
      // With auto-resize off, the widths from packAll are kept and the table can grow wider than
      // its viewport.
      table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
      table.packAll();
      // Only clicks in column 0 reach handleRowClick, which gets the view row index.
      new ColumnClickHandler(table, 0) {
         protected void onRowClicked(int row, MouseEvent e) {
            handleRowClick(row, e);
         }
      };
  }
   
  @Override
   public void doLayout() {
      // Columns are fitted before the superclass lays out the panel.
      fitColumns();
      super.doLayout();
   }
   
   private void fitColumns() {
      int width = table.getParent().getWidth();
      // A zero width means the parent has not been sized yet, so doLayout is queued again, and
      // this repeats until a width is known.
      if (width == 0) {
         // Not laid out yet; try again later
         SwingUtilities.invokeLater(new Runnable() {
            public void run() {
               ContinuousResultsPanel.this.doLayout();
            }
         });
      }
      else if (table.getColumnModel().getTotalColumnWidth() < width) {
         table.setHorizontalScrollEnabled(false);
         table.packAll();
         table.setHorizontalScrollEnabled(true);
      }
   }

   protected Action[] createActions() {
      // The annotations, enrichment and factor action fields are assigned only here, and
      // onSelectionChanged uses them, so this must run before any selection event.
      return new Action[] {createExportAction(), createAnnotationsAction(), createEnrichmentAction(), createFactorAction(), createModifyViewAction()};
   }
   
   
   private Action createAnnotationsAction() {
      annotationsAction = new AbstractAction("View Annotations") {
         public void actionPerformed(ActionEvent e) {
            // Gives one region per selected row, in selection order.
            GenomicRange[] ranges = getSelectedRegions();
            CnvQueryView.show((JFrame) getTopLevelAncestor(), ranges, dataset);
         }
      };
      annotationsAction.setEnabled(false);
      return annotationsAction;
   }

   private Action createModifyViewAction() {
      return new AbstractAction("Modify View") {
         public void actionPerformed(ActionEvent e) {
            OptionsPanel.edit(resultsModel, table);
         }
      };
   }
   
   private Action createEnrichmentAction() {
      enrichmentAction = new AbstractAction("Enrichment") {
         public void actionPerformed(ActionEvent e) {
            GenomicRange[] ranges = getSelectedRegions();
            // Events run parallel to ranges: index i of both arrays comes from the same selected
            // row.
            String[] events = getSelectedEvents();
            GeneTableDialog.showDialog((JFrame) getTopLevelAncestor(), dataset, ranges, events);
         }
      };
      enrichmentAction.setEnabled(false);
      return enrichmentAction;
   }

   private Action createFactorAction() {
      factorAction = new AbstractAction("Add as Factor") {
         public void actionPerformed(ActionEvent e) {
            int[] selectedRows = getSelectedModelRows();
            // Only the first selected row is used; the action is enabled only when exactly one row
            // is selected.
            Pair<Set<Sample>, Set<Sample>> sampleSets = getResultsModel().getSampleSets(selectedRows[0]);
            // The factor label is the row's section label plus its location text, with each colon
            // replaced by an underscore.
            String coords = getResultsModel().getRegion(selectedRows[0]).getLocation().toString().replace(':', '_');
            String label = getResultsModel().getSectionLabel(selectedRows[0]) + " " + coords;
            Set<Sample> samples1 = sampleSets.first;
            Set<Sample> samples2 = sampleSets.second;

            // Every project sample gets the attribute: "Yes" if it is in the first set, "No" if it
            // is only in the second, and an empty string otherwise.
            for (Sample sample : Project.getCurrent().getSamples()) {
               String val = "";
               if (samples1.contains(sample)) {
                  val = "Yes";
               }
               else if (samples2.contains(sample)) {
                  val = "No";
               }
               sample.putAttribute(label, val);
            }
            // The factor is registered before the columns are reloaded, so the reload can include
            // it.
            loader.addFactor(label);
            loader.reloadColumns(false, false);
         }
      };
      factorAction.setEnabled(false);
      return factorAction;
   }

   public ContinuousComparisonTableModel getResultsModel() {
      return resultsModel;
   }
   
   public void resizeColumnWidth(int modelIndex, int size) {
      ((SortableTableModel) table.getModel()).setSortingStatus(modelIndex, size);
      table.packAll();
   }

   private void handleRowClick(final int row, final MouseEvent e) {
      // Clicks arrive as view rows; converting them keeps the lookup correct after the table is
      // sorted.
      final int rowIndex = ((SortableTableModel) table.getModel()).toModelRow(row);

      final GenomicRange range = getResultsModel().getRegion(rowIndex).getLocation();
      // The group label is the text in model column 1 of the clicked row.
      final String groupLabel = getResultsModel().getValueAt(rowIndex, 1).toString();
      final boolean first = getResultsModel().isFirstSectionRow(rowIndex);
      // Any button other than the right one opens the query view at once; the right button builds
      // the popup instead.
      if (e.getButton() != MouseEvent.BUTTON3) {
         CnvQueryView.show((JFrame) getTopLevelAncestor(), new GenomicRange[] { range });
      }
      else {
         JPopupMenu menu = new JPopupMenu();

         JMenu show = new JMenu("Show Region");
         menu.add(show);
         JMenuItem freq = new JMenuItem("Nexus");
         show.add(freq);
         freq.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
               onRegionAction(range, groupLabel);
            }
         });
         // The helper adds more entries for the same range to the "Show Region" submenu, after the
         // "Nexus" item.
         enrichmentHelper.populateMenu(show, range);
         
         menu.add(new JMenuItem(new AbstractAction("Copy") {
            public void actionPerformed(ActionEvent ae) {
               StringSelection ss = new StringSelection(range.toString());
               Toolkit.getDefaultToolkit().getSystemClipboard().setContents(ss, null);
            }    
         }));

         // The source text joins the wrapped model's first column name with the range, and both
         // query items use it.
         ContinuousComparisonTableModel tableModel = (ContinuousComparisonTableModel) (((SortableTableModel) model)).getWrappedModel();
         String source = "Query Results: " + tableModel.getColumnName(0) + "=" + range.toString();
         menu.add(new QueryMenuItem(range, source, (Window) getTopLevelAncestor()));
         // The database item is added only when the license check allows it, and it then reports
         // itself as always available.
         if (LicenseManager2.isDbEnabled()) {
            menu.add(new DatabaseQueryMenuItem(range, groupLabel, first, source, (Window) getTopLevelAncestor()) {
               @Override
               protected boolean isAvailable() {
                  return true;
               }
            });
         }
         menu.show(table, e.getX(), e.getY());
      }
   }

   /**
    * Called from the popup's "Nexus" item with the clicked row's range and its text from column 1.
    */
   protected abstract void onRegionAction(GenomicRange range, String group);

   /**
    * An empty selection gives an empty array.
    */
   private GenomicRange[] getSelectedRegions() {
      int[] rows = getSelectedModelRows();
      GenomicRange[] ranges = new GenomicRange[rows.length];
      int j = 0;

      ContinuousComparisonTableModel tableModel = getResultsModel();
      for (int row : rows) {
         ranges[j++] = tableModel.getRegion(row).getLocation();
      }
      
      return ranges;
   }

   private String[] getSelectedEvents() {
      int[] rows = getSelectedModelRows();
      String[] events = new String[rows.length];
      int j = 0;

      for (int row : rows) {
         events[j++] = getResultsModel().getSectionLabel(row);
      }
      
      return events;
   }

   private int[] getSelectedModelRows() {
      // getSelectedRows returns view indices, so each is mapped through the sorting model before
      // the results model is used.
      int[] rows = table.getSelectedRows();
      int[] modelRows = new int[rows.length];
      SortableTableModel tableModel = ((SortableTableModel) table.getModel());
      for (int j = 0; j < rows.length; j++) {
         int row = rows[j];
         int modelRow = tableModel.toModelRow(row);
         modelRows[j] = modelRow;
      }
      return modelRows;
   }
   
   @Override
   protected void onSelectionChanged(ListSelectionModel model) {
      annotationsAction.setEnabled(!model.isSelectionEmpty());
      enrichmentAction.setEnabled(!model.isSelectionEmpty());
      // Equal minimum and maximum selection indexes mean exactly one row is selected.
      factorAction.setEnabled(!model.isSelectionEmpty() && model.getMinSelectionIndex() == model.getMaxSelectionIndex());
   }

}
