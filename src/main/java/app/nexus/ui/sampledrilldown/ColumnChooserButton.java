/*
 * Supplies a lazily built button that opens a checkable menu of report columns and passes the
 * confirmed choice back to a ColumnSource. The menu lists the source's selected columns as items
 * and every column as an option. On confirm, if anything changed, both lists are rebuilt from the
 * menu's checked state. When the registry's collectUnloaded returns true for the chosen names, a
 * background task runs loadProbeMappings; otherwise the choice is applied at once.
 */
package app.nexus.ui.sampledrilldown;

import app.ui.BackgroundTask;
import app.ui.CheckableMenu;
import app.ui.ProgressHandler;
import bd.nexus.data.organsim.ProbeMappingRegistry;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;

public class ColumnChooserButton {

    /**
     * Contract for the report: it provides the current columns and receives the rebuilt full list
     * plus the ordered selected names.
     */
    public interface ColumnSource{
        public List<ColumnEntry> getAllColumns();
        public List<ColumnEntry> getSelectedColumns();
        public void applyColumns(List<ColumnEntry> allColumns, List<String> selectedColumns);
    }

    public static class ColumnEntry{
        public final String name;
        public final boolean selected;

        public ColumnEntry(String name, boolean selected) {
            this.name = name;
            this.selected = selected;
        }

        @Override
        public String toString(){
            return name+"="+selected;
        }
    }

    private JButton button;
    private ColumnSource columnSource;
    private ProbeMappingRegistry model;

    public ColumnChooserButton(ColumnSource columnSource, ProbeMappingRegistry model) {
        this.columnSource = columnSource;
        this.model = model;
    }

    /**
     * Built on first call; showColumnDialog and the background task use this field as their anchor
     * component.
     */
    public JButton getButton(){
        if (button == null){
            button = new JButton(modifyAction);
        }
        return button;
    }

    private void showColumnDialog(){
        // Overriding close lets the selection be read from the menu before the base close runs.
        final CheckableMenu menu = new CheckableMenu(){
            @Override
            public void close(boolean ok){
                // apply the selection only when the dialog is confirmed
                if (ok){
                    applyColumnSelection(this);
                }
                super.close(ok);
            }
        };
        for (ColumnEntry entry : columnSource.getSelectedColumns()){
            menu.addItem(entry.name, entry.selected);
        }
        for (ColumnEntry entry : columnSource.getAllColumns()){
            menu.addOption(entry.name, entry.selected);
        }
        menu.setSorted(true);
        menu.show(button, "Select Columns");
    }

    private void applyColumnSelection(CheckableMenu menu){
        // An unchanged menu leads to no applyColumns call at all.
        if (menu.isModified()){
            final List<ColumnEntry> allColumns = columnSource.getAllColumns();
            final List<ColumnEntry> updatedColumns = new ArrayList<ColumnEntry>(allColumns.size());
            // Each column keeps its name and takes its flag from the menu, e.g. a checked "age"
            // becomes ColumnEntry("age", true).
            for (ColumnEntry entry : columnSource.getAllColumns()){
                updatedColumns.add(new ColumnEntry(entry.name, menu.isOptionSelected(entry.name)));
            }
            final List<String> selectedColumns = new ArrayList<String>();
            // Only previously selected columns still checked are kept, in their existing order.
            for (ColumnEntry entry : columnSource.getSelectedColumns()){
                if (menu.isOptionSelected(entry.name)){
                    selectedColumns.add(entry.name);
                }
            }
            if (model.collectUnloaded(selectedColumns)){
                BackgroundTask<Boolean, Object> task = new BackgroundTask<Boolean, Object>(button, true){
                    @Override
                    protected Boolean doWork(ProgressHandler handler) {
                        return model.loadProbeMappings(handler);
                    }
                    @Override
                    protected void onFinished(boolean success) {
                        if (!success){
                            columnSource.applyColumns(updatedColumns, selectedColumns);
                        }
                    }
                };
                task.execute(true);
            }
            else{
                columnSource.applyColumns(updatedColumns, selectedColumns);
            }
        }
    }

    /**
     * Field initializers run before the constructor body, so this action exists before getButton
     * uses it.
     */
    private Action modifyAction = new AbstractAction("Modify Report"){
        @Override
        public void actionPerformed(ActionEvent e) {
            showColumnDialog();
        }
    };
}
