/*
 * Shows enrichment tables in a tabbed dialog, with one tab per annotation grouping from the gene
 * set mappings. A call to show converts the given ids and the constructor's selected ids into gene
 * symbols, rebuilds every tab, and then opens the dialog modally. Each tab scores the symbols
 * against one group map. A click in a table's first column passes the clicked term to the subclass
 * through onRowSelected.
 */
package bd.norvitia.ui.results;

import bd.bratetix.annotations.GeneSetMappings;
import app.bratetix.ui.TermScoreTableModel;
import app.math.TagScorer;
import app.ui.TabbedTableView;
import app.ui.table.ColumnClickHandler;
import app.ui.table.TableSorter;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.swing.JDialog;
import javax.swing.JFrame;

import org.jdesktop.swingx.JXTable;

public abstract class EnrichmentDialog extends TabbedTableView {
  protected GeneSetMappings source;
  protected Collection<String> selected;

  public EnrichmentDialog(GeneSetMappings source, Collection<String> selected) {
    super("Enrichment");
    this.source = source;
    this.selected = selected;
  }

  /**
   * Ids with no entry in the symbol map are dropped, and ids that share a symbol collapse into one
   * name, so the result can be smaller than the input.
   */
  private Set<String> mapToNames(Collection<String> ids) {
    Set result = new HashSet();
    Map nameMap = source.getGeneSymbols();
    Iterator iter = ids.iterator();
    while (iter.hasNext()) {
      String id = (String) iter.next();
      String name = (String) nameMap.get(id);
      if (name != null) {
        result.add(name);
      }
    }
    return result;
  }

  private void buildTables(JFrame parent, Set<String> ids, boolean modal) {
    Set names = mapToNames(ids);
    Set selectedNames = mapToNames(selected);
    // Tabs are cleared first so that repeated calls to show don't stack tables from earlier runs.
    clearTables();
    createTable("Biological Process", names, selectedNames, source.getProcessMappings());
    createTable("Molecular Function", names, selectedNames, source.getFunctionMappings());
    createTable("Cellular Component", names, selectedNames, source.getComponentMappings());
    // Each user-defined set adds one more tab after the three fixed ones, titled by its key.
    for (String s : source.getUserSetMappings().keySet()) {
      createTable(s, names, selectedNames, source.getUserSetMappings().get(s));
    }
    showInDialogScaled(parent, 0.7);
    showDialog(modal);
  }

  public void show(JFrame parent, Set<String> ids) {
    buildTables(parent, ids, true);
  }

  private JXTable createTable(final String title,
      final Set<String> names,
      Set<String> selectedNames,
      final Map<String, Set<String>> groups) {
    // The scorer is built from the group map and the selected names and then scores the shown
    // names; its tag count goes to the table model along with the scores.
    TagScorer<String, String> scorer = new TagScorer<String,String>(groups, selectedNames);
    Map scores = scorer.score(names);
    int index = addTable(title, new TermScoreTableModel(scores, scorer.getTagCount()));
    final JXTable table = tables.get(index);
    // The handler watches column 0 and casts the clicked cell to String before forwarding it with
    // this tab's group map and names.
    new ColumnClickHandler(table, 0) {
      @Override
      protected void onCellClicked(Object cell) {
        onRowSelected(title, (String) cell, groups, names, (JDialog) table.getTopLevelAncestor());
      }
    };
    TableSorter model = (TableSorter) table.getModel();
    // The initial sort is on column 1, and the data-changed event makes the view apply it.
    model.setSortKey(1, 1);
    model.fireTableDataChanged();
    return table;
  }

  protected abstract void onRowSelected(String title, String selected,
      Map<String, Set<String>> groupMappings,
      Set<String> names, JDialog dialog);
}
