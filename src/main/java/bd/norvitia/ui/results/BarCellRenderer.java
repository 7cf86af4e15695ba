/*
 * Renders a table cell as a row of coloured bars, one per group of a TriStateRow value.
 * getTableCellRendererComponent stores the column's group info, the column and the row value in
 * fields. paint reads those fields, so it relies on that call having come first for the same cell.
 */
package bd.norvitia.ui.results;

import ui.table.groupable.GroupableColumn;
import ui.table.groupable.GroupableTable;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import org.jdesktop.swingx.table.TableColumnExt;

public class BarCellRenderer extends DefaultTableCellRenderer {
    private GroupableColumn.GroupInfo columnGroup;
    private TriStateRow row;
    private TableColumnExt column;
    int rowHeight;

    int unused=0;

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int col) {

        JLabel comp= (JLabel) this;
        columnGroup= ((GroupableTable) table).getGroupInfo(col);
        column=((GroupableTable) table).getColumnExt(col);
        this.row= (TriStateRow)value;
        if (isSelected) {
            comp.setBackground(table.getSelectionBackground());
            comp.setForeground(table.getSelectionForeground());
        }
        rowHeight= table.getRowHeight();
        return comp;
    }

    @Override
    public void paint(Graphics g) {
        super.paint(g);
        int total= column.getWidth();
        float[] widths= columnGroup.widths;
        Color[] colors= columnGroup.colors;
        int x=0;
        int lastx=0;
        // Every bar uses the width of the first group fraction; for example, a 200-pixel column
        // with widths[0]=0.25 gives 50-pixel bars, with dividers at x=50, 100 and so on. An empty
        // widths array gives one bar the width of the whole column.
        int subWidth= widths.length>0? (int)(widths[0]*total): total;
        for (int i=0;i<row.getGroupCount();i++) {
            x+=subWidth;

            g.setColor(Color.lightGray);
            // The grey divider is drawn at the right edge of each bar.
            g.drawLine(x,0,x,rowHeight);
            byte b = row.getGroupValue(i);
            // A group value of 0 paints white, 1 paints red, and any other value paints green.
            g.setColor(b==0? Color.WHITE:(b==1? Color.RED:Color.GREEN));
            // The fill is inset by 2 pixels on every side, so the dividers stay visible between
            // bars.
            g.fillRect(lastx+2,2,subWidth-4,rowHeight-4);
            lastx=x;
        }
    }
}
