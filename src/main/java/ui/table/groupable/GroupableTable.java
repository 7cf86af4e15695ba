/*
 * Attaches a GroupInfo to every column whose model class implements GroupableColumn, storing it as
 * a TableColumnExt client property under GROUP_PROPERTY. The info comes from the supplied map
 * keyed by column class, or else from a new instance of that class. It is attached at construction
 * and again after model structure changes. Built-in sorting is turned off, and a
 * GroupHeaderRenderer is created on the header. The width helpers read and change the stored
 * info's widths array.
 */
package ui.table.groupable;

import java.util.Map;

import javax.swing.event.TableModelEvent;
import javax.swing.table.TableModel;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.table.TableColumnExt;

/**
 * The table containing group headers.
 */
public class GroupableTable extends JXTable {

    public static final String GROUP_PROPERTY = "GPROUP";

    Map<Class, GroupableColumn.GroupInfo> groupInfos;

    public GroupableTable(GroupableTableModel model, Map<Class, GroupableColumn.GroupInfo> groupInfos) {

        super(model);
        this.groupInfos = groupInfos;
        installGroupInfo();

        // Disable the built-in column sorting
        this.setSortable(false);

        // Create the group header renderer
        new GroupHeaderRenderer(this.getTableHeader(), model);
    }

    public GroupableColumn.GroupInfo getGroupInfo(int column) {
        TableColumnExt tca = this.getColumnExt(column);
        return (GroupableColumn.GroupInfo) tca.getClientProperty(GROUP_PROPERTY);
    }

    /**
     * Treats each per-stage width as pixels, so any value of 1 or less is rejected. For example,
     * {40, 60} fixes the column at 100 and makes it non-resizable. After equalizeColumnWidths has
     * run, the widths are fractions, so this method throws.
     */
    public void fixColumnWidth(int column) {
        float[] widths = getGroupInfo(column).widths;
        int fullWidth = 0;
        for (int i = 0; i < widths.length; i++) {
            if (!(widths[i] > 1))
                throw new IllegalStateException();
            fullWidth += widths[i];
        }
        TableColumnExt tca = this.getColumnExt(column);
        tca.setPreferredWidth(fullWidth);
        tca.setMaxWidth(fullWidth);
        tca.setMinWidth(fullWidth);
        tca.setResizable(false);
    }

    /**
     * Overwrites the stored widths with equal fractions, for example 0.25 each for 4 stages. Info
     * taken from the map is shared by every column of the same class. The max width is the larger
     * of stages × minWidthPerStage and minColumnWidth: 4 × 30 = 120 beats 100.
     */
    public void equalizeColumnWidths(int column, int minWidthPerStage, int minColumnWidth) {
        float[] widths = getGroupInfo(column).widths;
        for (int i = 0; i < widths.length; i++)
            widths[i] = 1f / widths.length;
        if (minWidthPerStage != 0) {
            getColumnExt(column).setMaxWidth(
                Math.max(widths.length * minWidthPerStage, minColumnWidth));
        }
    }

    private void installGroupInfo() {
        if (groupInfos == null)
            return;

        // Set group info for each column
        TableModel model = this.getModel();
        for (int i = 0; i < model.getColumnCount(); i++) {
            Class cls = model.getColumnClass(i);
            // Columns of any other class get no property, so getGroupInfo returns null for them.
            if (GroupableColumn.class.isAssignableFrom(cls)) {
                TableColumnExt tca = this.getColumnExt(i);
                // newInstance needs an accessible no-argument constructor. Failures are rethrown
                // as IllegalStateException.
                try {
                    // Find the group info associated with the column class
                    GroupableColumn.GroupInfo info = groupInfos.get(cls);
                    // Otherwise, get the group info from column instance
                    if (info == null)
                        info = ((GroupableColumn) cls.newInstance()).getGroupInfo();
                    tca.putClientProperty(GROUP_PROPERTY, info);
                } catch (InstantiationException ex) {
                    System.err.println("Offending class: " + cls);
                    throw new IllegalStateException(ex);
                } catch (IllegalAccessException ex) {
                    throw new IllegalStateException(ex);
                }
            }
        }
    }

    /**
     * Looks only in the map, so columns whose info came from a new instance give null here.
     */
    public GroupableColumn.GroupInfo findGroupInfo(int col) {
        Class cls = getModel().getColumnClass(col);
        return groupInfos == null ? null : groupInfos.get(cls);
    }

    @Override
    public void tableChanged(TableModelEvent e) {
        super.tableChanged(e);
        // A structure change can rebuild the column objects and drop their client properties, so
        // the info is attached again.
        if (isStructureChanged(e))
            installGroupInfo();
    }
}
