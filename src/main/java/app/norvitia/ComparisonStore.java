/*
 * Keeps the comparisons of one file in memory, together with a table model that views them. Every
 * add, remove and rename writes the whole list back to the file, while reload replaces the list
 * from the file without saving. Each change fires a full table refresh.
 */
package app.norvitia;

import app.bratetix.data.Comparison;
import app.norvitia.model.ComparisonTableModel;
import app.ui.ApplicationUi;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ComparisonStore {
    private List<Comparison> comparisons;
    private File file;
    private ComparisonTableModel model;

    public ComparisonStore(File file) {
        this.file = file;
        comparisons = new ArrayList<Comparison>();
        model = new ComparisonTableModel(this);
    }

    public List<Comparison> getComparisons() {
        // Callers get a read-only view and must change the list through this class so that saving
        // and the table refresh happen.
        return Collections.unmodifiableList(comparisons);
    }

    public ComparisonTableModel getModel() {
        return model;
    }

    public void addComparisons(List<Comparison> comps) {
        comparisons.addAll(comps);
        model.fireTableDataChanged();
        save();
    }

    public void removeComparisons(List<Comparison> comps) {
        comparisons.removeAll(comps);
        model.fireTableDataChanged();
        save();
    }

    /**
     * The name check ignores case and includes the renamed comparison itself, so changing "Ctrl"
     * to "CTRL" is refused as a duplicate.
     */
    public void renameComparison(Comparison comparison, String newName) {
        for (Comparison c : comparisons) {
            if (newName.equalsIgnoreCase(c.getName())) {
                ApplicationUi.getInstance().showMessageLater("Comparison " + newName + " already exists.\n" +
                        "Please specify a different name.");
                return;
            }
        }
        comparison.setName(newName);
        save();
        model.fireTableDataChanged();
    }

    public void reload() {
        comparisons.clear();
        comparisons.addAll(Comparison.loadAll(file));
        model.fireTableDataChanged();
    }

    public void save() {
        Comparison.saveAll(file, comparisons);
    }
}
