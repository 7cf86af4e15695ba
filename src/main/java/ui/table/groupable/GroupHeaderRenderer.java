/*
 * Renders a JTable header in which some columns are split into sub-columns under a shared title,
 * each cell carrying an arrow icon for its sort direction and sort depth. The constructor installs
 * this renderer on the header, keeps the header's previous default renderer, sizes rows to twice a
 * sample label's height, and listens for model swaps so the header repaints. Ungrouped columns
 * render as this label itself. Grouped columns get a new vertical box with the title above a row
 * of sub-column labels. Clicks are mapped to a model column, and for grouped columns to a
 * sub-column through getGroupBounds, and then a background task updates the model's sort keys.
 */
package ui.table.groupable;

import app.ui.BackgroundTask;
import app.ui.ButtonBar;
import app.ui.ProgressHandler;
import app.ui.table.Sortable;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;

import org.jdesktop.swingx.table.TableColumnExt;

public class GroupHeaderRenderer extends DefaultTableCellRenderer implements TableCellRenderer,
        Sortable.SwapListener {
    /**
     * Shared handler added to the row box of sub-column labels built in createGroupHeader.
     */
    private HeaderMouseHandler headerMouseHandler = new HeaderMouseHandler();
    /**
     * Used both as the column value that selects lookup by header value and as the group index of
     * sort keys on ungrouped columns.
     */
    private static final int        NO_GROUP      = -1;
    private TableCellRenderer       defaultRenderer;
    private SortState               groupLayout;
    private JTableHeader            header;
    private GroupableTableModel     model;
    /**
     * Twice the sample label's preferred height; the click handler and the tooltip code split the
     * header at half of this into a title half and a sub-column half.
     */
    int                             headerHeight;

    public GroupHeaderRenderer(JTableHeader header, GroupableTableModel model) {
        this.header = header;
        groupLayout = model.getSortState();
        defaultRenderer = header.getDefaultRenderer();
        header.setDefaultRenderer(this);
        // Sizing uses this label with the text "Pp" and an unsorted arrow icon, so the measured
        // height covers tall and descending glyphs as well as the icon.
        JLabel pp = this;
        pp.setHorizontalTextPosition(SwingConstants.RIGHT);
        pp.setText("Pp");
        pp.setIcon(new ArrowIcon(null, pp.getFont().getSize()));
        Dimension ppDim = pp.getPreferredSize();
        // Doubling leaves room for a title row above a sub-column row, and ungrouped headers get
        // the same height so all cells line up.
        headerHeight = ppDim.height * 2;
        pp.setPreferredSize(new Dimension(ppDim.width, headerHeight));
        setBorder(UIManager.getBorder("TableHeader.cellBorder"));
        this.header.addMouseListener(new HeaderMouseHandler());
        this.model = model;
        this.model.addSwapListener(this);
    }

    @Override
    public void onSwap(int fromRow, int toRow) {
        // Arrow icons are rebuilt from the sort state on every render, so a repaint is enough to
        // show the new order.
        header.repaint();
    }

    public Component getTableCellRendererComponent(JTable table, Object value,
            boolean isSelected, boolean hasFocus, int row, int columnIndex) {
        int column = columnIndex;
        GroupableColumn.GroupInfo groupInfo;
        // For column value -1 the view index is found by passing the header value to
        // getColumnIndex as an identifier, and findGroupInfo is used instead of getGroupInfo.
        if (column == NO_GROUP) {
            column = table.getColumnModel().getColumnIndex(value);
            groupInfo = ((GroupableTable) table).findGroupInfo(column);
        } else {
            groupInfo = ((GroupableTable) table).getGroupInfo(column);
        }
        if (groupInfo == null) {
            JLabel label = this;
            label.setHorizontalTextPosition(SwingConstants.RIGHT);
            label.setText(value.toString());
            // Sort keys are stored by model index, so arrows stay with their column when view
            // columns are moved.
            int mCol = table.convertColumnIndexToModel(column);
            SortState.SortKey sortKey = groupLayout.findSortKey(mCol, NO_GROUP);
            Icon icon = new ArrowIcon(sortKey, label.getFont().getSize());
            label.setIcon(icon);
            label.setToolTipText(value.toString());

            return label;
        } else {
            // Grouped headers need a String value, because of the cast.
            return createGroupHeader((GroupableTable) table, (String) value, groupInfo, column);
        }
    }

    private Component createGroupHeader(GroupableTable table, String value,
            GroupableColumn.GroupInfo groupInfo, int column) {
        TableColumnExt columnExt = table.getColumnExt(column);
        // One tooltip slot per sub-column; a slot stays null when the group has no subtitles, and
        // then that sub-column shows no tooltip.
        GroupHeaderBox header = new GroupHeaderBox(groupInfo.titles.length);
        header.column = column;
        // Glue above and below the title centres it vertically in the upper part of the box.
        header.add(Box.createVerticalGlue());
        JComponent titleLabel = ButtonBar.createLabel(value, SwingConstants.CENTER);
        titleLabel.setBorder(UIManager.getBorder("TableHeader.cellBorder"));
        header.add(titleLabel);
        header.tooltip = value;
        header.add(Box.createVerticalGlue());
        Box groupBox = Box.createHorizontalBox();
        Rectangle r = table.getTableHeader().getHeaderRect(column);
        JLabel[] labels = new JLabel[groupInfo.titles.length];
        float totalWidth = 0;
        int maxMinimumWidth = 0;
        // Each sub-column label gets half of the header cell's height.
        int labelHeight = r.height / 2;
        // First pass builds the labels and adds up the pixel widths of fixed-size sub-columns;
        // widths above 1 count as pixels here.
        for (int i = 0; i < groupInfo.titles.length; i++) {
            JLabel label = new JLabel(groupInfo.titles[i]);

            if (groupInfo.subtitles != null)
                header.labelTexts[i] = groupInfo.subtitles[i];

            int mCol = table.convertColumnIndexToModel(column);
            SortState.SortKey sortKey = groupLayout.findSortKey(mCol, i);
            label.setHorizontalAlignment(SwingConstants.CENTER);
            Icon icon = new ArrowIcon(sortKey, label.getFont().getSize());
            label.setIcon(icon);
            label.setForeground(this.header.getForeground());
            label.setFont(this.header.getFont());
            // A JLabel paints its background only when opaque, so the group colours show, while
            // the header background set in the other branch is not painted.
            if (groupInfo.colors != null) {
                label.setOpaque(true);
                label.setBackground(groupInfo.colors[i]);
            } else {
                label.setBackground(this.header.getBackground());
            }
            label.setBorder(UIManager.getBorder("TableHeader.cellBorder"));
            if (groupInfo.widths[i] > 1) {
                Dimension minLabelSize = label.getMinimumSize();
                if (minLabelSize.width > maxMinimumWidth) {
                    maxMinimumWidth = minLabelSize.width;
                }

                totalWidth += groupInfo.widths[i];
            }
            labels[i] = label;
        }
        // Pixels left for fractional sub-columns. Example: a 200-pixel column with widths {50,
        // 0.25, 0.75} leaves 150, so the fractional labels are 37 and 112 wide.
        int totalFullWidth = columnExt.getWidth() - (int) totalWidth;
        for (int i = 0; i < groupInfo.titles.length; i++) {
            JLabel label = labels[i];
            // Fixed sub-columns get the same preferred, minimum and maximum size so BoxLayout
            // never stretches or shrinks them.
            if (groupInfo.widths[i] > 1) {
                Dimension dim = new Dimension((int) groupInfo.widths[i], labelHeight);
                label.setPreferredSize(dim);
                label.setMinimumSize(dim);
                label.setMaximumSize(dim);
            } else {
                Dimension dim = new Dimension((int) (groupInfo.widths[i] * totalFullWidth),
                        labelHeight);
                label.setPreferredSize(dim);
                label.setMinimumSize(dim);
                // The large maximum lets BoxLayout widen fractional labels; with a share of 0.25
                // and a 200-pixel cell it is 500 × 50 = 25000.
                int max = (int) (1000.0f / 2 * (groupInfo.widths[i] * r.width));
                label.setMaximumSize(new Dimension(max, labelHeight));
            }
            groupBox.add(label);
        }
        header.add(groupBox);
        groupBox.addMouseListener(headerMouseHandler);
        Dimension preferredSize = header.getPreferredSize();
        // The box keeps its preferred width but takes the shared header height.
        header.setPreferredSize(new Dimension(preferredSize.width, headerHeight));
        return header;
    }

    /**
     * Adds the widths of all view columns left of the given one, giving its left edge in header
     * coordinates; for -1 the loop does nothing and 0 is returned.
     */
    private int getColumnStartX(int columnIndex) {
        int x = 0;
        TableColumnModel columnModel = header.getColumnModel();
        for (int i = 0; i < columnIndex; i++) {
            x += columnModel.getColumn(i).getWidth();
        }
        return x;
    }

    /**
     * Returns the right edge of each sub-column relative to the column start. Widths above 2 are
     * absolute pixels, the others are fractions of the remaining width.
     */
    public int[] getGroupBounds(int column) {
        // column is a view index here, both for the column model and for getGroupInfo.
        int totalWidth = header.getColumnModel().getColumn(column).getWidth();
        GroupableColumn.GroupInfo groupInfo = ((GroupableTable) header.getTable())
                .getGroupInfo(column);
        if (groupInfo == null)
            return null;
        float[] widths = groupInfo.widths;
        int absoluteSize = 0;
        float relativeSize = 0;
        int relativeIndex = -1;
        // First pass adds pixel widths and fractions apart, and records the last fractional index,
        // which later takes the rounding remainder.
        for (int i = 0; i < widths.length; i++) {
            if (widths[i] > 2) {
                absoluteSize += (int) widths[i];
            } else {
                relativeSize += widths[i];
                relativeIndex = i;
            }
        }
        // Fixed widths must fit into the column, and when any fractional sub-column exists the
        // fractions must add up to 1 within 0.001.
        if (absoluteSize > totalWidth)
            throw new IllegalStateException("" + absoluteSize + " > " + totalWidth);
        if (relativeIndex != -1 && Math.abs(relativeSize - 1) > 0.001)
            throw new IllegalStateException("sum=" + relativeSize);
        totalWidth -= absoluteSize;
        int relativeUsed = 0;
        int offset = 0;
        int[] result = new int[widths.length];
        for (int i = 0; i < result.length; i++) {
            if (widths[i] > 2) {
                offset += (int) widths[i];
            } else {
                int w = (int) (widths[i] * totalWidth);
                if (i == relativeIndex) {
                    // the last relative sub-column takes the rounding remainder
                    w = totalWidth - relativeUsed;
                    // Truncating each share and handing the remainder to the last one may differ
                    // from its own share only by a few pixels. Example: width 101 with {0.5, 0.5}
                    // gives 50, then 51, so the bounds are {50, 101}.
                    int delta = (int) (widths[i] * totalWidth) - w;
                    if (Math.abs(delta) > widths.length)
                        throw new IllegalStateException("delta=" + delta);
                    offset += w;
                } else {
                    w = (int) (widths[i] * totalWidth);
                    offset += w;
                    relativeUsed += w;
                }
            }
            // Bounds are cumulative right edges, so each entry is at least the one before it.
            result[i] = offset;
        }
        return result;
    }

    /**
     * Returns the sub-column that holds localX with more than 3 pixels to either edge, or -1 near
     * a boundary or past the last bound. Example with bounds {50, 101}: x 30 gives 0, x 52 gives
     * -1, and x 55 gives 1. Only grouped columns may be passed, since getGroupBounds returns null
     * for others.
     */
    private int findSplitIndex(int column, int localX) {
        int splitIndex = -1;
        int[] bounds = getGroupBounds(column);
        int lastStart = 0;
        for (int i = 0; i < bounds.length; i++) {
            if (localX < bounds[i]) {
                if (localX > lastStart + 3 && localX < bounds[i] - 3)
                    splitIndex = i;
                break;
            } else {
                lastStart = bounds[i];
            }
        }
        return splitIndex;
    }

    /**
     * Runs applyToggle inside a BackgroundTask tied to the header.
     */
    private void toggleGroup(final int column, final int group, final boolean clearOld,
            final boolean firstStageOnly) {

        // doWork stores whether anything changed, and onFinished fires a table refresh only in
        // that case.
        new BackgroundTask(header, false) {
            private boolean repaint;

            @Override
            protected Object doWork(ProgressHandler ph) {
                repaint = applyToggle(column, group, clearOld, firstStageOnly);
                return repaint;
            }

            @Override
            protected void onFinished(boolean cancelled) {
                if (repaint)
                    model.fireTableDataChanged();
            }
        }.start(false);
    }

    /**
     * Reads the current direction of the column or sub-column and asks the sort state for the next
     * one, with firstStageOnly passed on to cycleDirection.
     */
    private boolean applyToggle(final int column, final int group, final boolean clearOld,
            final boolean firstStageOnly) {
        boolean repaint = false;
        int oldState = groupLayout.getDirection(column, group);
        int dir = groupLayout.cycleDirection(oldState, firstStageOnly);
        // Replacing always counts as a change, while adding a key counts only when
        // canUpdateSortKey allows it.
        if (clearOld) {
            model.replaceSortKey(column, dir, group);
            repaint = true;
        } else if (groupLayout.canUpdateSortKey(column, dir, group)) {
            model.addSortKey(column, dir, group);
            repaint = true;
        }
        return repaint;
    }

    private class HeaderMouseHandler extends MouseAdapter {
        @Override
        public void mouseClicked(final MouseEvent mouseEvent) {
            final TableColumnModel columnModel = ((JTableHeader) mouseEvent.getSource())
                    .getColumnModel();
            // The x position is made relative to the column's left edge so it can be compared with
            // getGroupBounds.
            int viewColumn = columnModel.getColumnIndexAtX(mouseEvent.getX());
            int base = getColumnStartX(viewColumn);
            int localX = mouseEvent.getX() - base;
            int column = -1;
            if (viewColumn != -1)
                column = columnModel.getColumn(viewColumn).getModelIndex();

            if (column != -1) {
                // A plain click replaces the sort keys, and a click with Ctrl held adds a further
                // key.
                boolean clearOld = (mouseEvent.getModifiers() & MouseEvent.CTRL_MASK) == 0;
                GroupableColumn.GroupInfo groupInfo = ((GroupableTable) header.getTable())
                        .getGroupInfo(viewColumn);
                if (groupInfo == null) {
                    // Columns whose name is among the model's group columns cycle with
                    // firstStageOnly set.
                    toggleGroup(column, NO_GROUP, clearOld,
                            model.getGroupColumns().contains(model.getColumnName(column)));
                } else {

                    // Only clicks more than 2 pixels below the middle of the header reach a
                    // sub-column, and clicks on the title row do nothing.
                    if (mouseEvent.getY() > headerHeight / 2 + 2) {
                        int group = findSplitIndex(viewColumn, localX);
                        // A sub-column also cycles with firstStageOnly set when its group marks it
                        // as selected.
                        if (group != -1)
                            toggleGroup(column, group, clearOld, model.getGroupColumns().contains(
                                    model.getColumnName(column))
                                    || (groupInfo.selected != null && groupInfo.selected[group]));
                    }
                }
            }
        }

        @Override
        public void mouseDragged(final MouseEvent mouseEvent) {
            JTableHeader h = ((JTableHeader) mouseEvent.getSource());
            TableColumnModel columnModel = h.getColumnModel();
            JTable table = h.getTable();
            int viewColumn = columnModel.getColumnIndexAtX(mouseEvent.getX());
            Rectangle r = table.getTableHeader().getHeaderRect(viewColumn);
            // Middle of the column's header cell, the same split as the title row and the
            // sub-column row.
            int middleY = r.y + (r.height / 2);
            // drags in the lower (sub-column) half of the header are swallowed
            if (mouseEvent.getY() > middleY)
                mouseEvent.consume();
        }
    }

    /**
     * Built anew on each render of a grouped column, and holds the column index and tooltips that
     * getToolTipText needs.
     */
    private class GroupHeaderBox extends Box {
        private String tooltip;
        private String[] labelTexts;
        private int column;

        private GroupHeaderBox(int length) {
            super(BoxLayout.Y_AXIS);
            labelTexts = new String[length];
        }

        @Override
        public String getToolTipText(MouseEvent e) {
            int localX = e.getX();
            int localY = e.getY();
            int[] bounds = getGroupBounds(column);
            // The title half gives the group title, using the same threshold as clicks.
            if (localY < headerHeight / 2 + 2)
                return tooltip;
            // The first right edge past the pointer picks the sub-column's tooltip, and past the
            // last edge there is none.
            for (int i = 0; i < labelTexts.length; i++) {
                if (localX < bounds[i])
                    return labelTexts[i];
            }
            return null;
        }
    }

    /**
     * Square icon; direction 0, which is the value when there is no sort key, paints nothing but
     * keeps the space.
     */
    private static class ArrowIcon implements Icon {
        private int size;
        private int depth;
        private int direction;

        public ArrowIcon(SortState.SortKey sortKey, int size) {
            // Size is the font size plus three quarters of it in integer math, so font 12 gives 12
            // + 9 = 21.
            this.size = size + 6 * size / 8;
            if (sortKey != null) {
                this.direction = sortKey.direction;
                this.depth = sortKey.position;
            }
        }

        public void paintIcon(Component c, Graphics g, int x, int y) {
            if (direction == 0)
                return;

            x += 4;
            boolean ascending = direction == -1;
            Color back = (c == null) ? Color.gray : c.getBackground();
            // The triangle shrinks by 0.8 for each level of depth: with size 21, half is 10,
            // giving 10 at depth 0, 8 at depth 1 and 6 at depth 2.
            int s = (int) (size / 2 * Math.pow(0.8, depth));
            // For direction -1 the flat edge is at y 0 and the tip s pixels lower, so yOffset is
            // raised by s; otherwise the tip points s pixels up. Each slope is drawn twice, one
            // pixel apart, and in darker and brighter shades for a bevelled look.
            int yOffset = 5 * size / 6;
            if (ascending)
                yOffset -= s;
            int h1 = ascending ? 1 : -1;
            g.translate(x, y + yOffset);
            if (ascending) {
                g.setColor(back.darker());
                g.drawLine(s / 2, s, 0, 0);
                g.drawLine(s / 2, s + h1, 0, h1);
                g.setColor(back.brighter());
                g.drawLine(s / 2, s, s, 0);
                g.drawLine(s / 2, s + h1, s, h1);

                g.setColor(back.darker().darker());
                g.drawLine(s, 0, 0, 0);
            } else {
                g.setColor(back.darker());
                g.drawLine(s / 2, -s, 0, 0);
                g.drawLine(s / 2, -s + h1, 0, h1);
                g.setColor(back.brighter());
                g.drawLine(s / 2, -s, s, 0);
                g.drawLine(s / 2, -s + h1, s, h1);

                g.setColor(back.brighter().brighter());
                g.drawLine(s, 0, 0, 0);
            }
            g.setColor(back);
            // The translation is undone so later painting on the same Graphics keeps its origin.
            g.translate(-x, -(y + yOffset));
        }

        public int getIconWidth() {
            return size;
        }

        public int getIconHeight() {
            return size;
        }
    }
}
