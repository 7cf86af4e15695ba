/*
 * Draws a GroupableTable cell holding a RegulationValue in three sections: a direction icon, then
 * the log ratio and the p-value, each formatted to four decimals, right-aligned and separated by
 * light gray lines. getTableCellRendererComponent only stores the table, column, group info and
 * value and sets the colors; paintComponent draws from those fields, so it relies on the configure
 * call having run first. widths[0] is the x of the first divider, and widths[1] is the fraction of
 * the remaining width given to the log ratio.
 */
package bd.norvitia.ui.results;

import ui.table.groupable.GroupableColumn;
import ui.table.groupable.GroupableTable;

import java.awt.Color;
import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.util.Formatter;
import java.util.Locale;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import org.jdesktop.swingx.table.TableColumnExt;

public class ScoreCellRenderer extends DefaultTableCellRenderer
{
    private static ImageIcon upIcon;
    private static ImageIcon downIcon;
    private static ImageIcon noChangeIcon;

    /**
     * Loaded once when the class loads, through the system class loader; every renderer shares
     * them.
     */
    static
    {
        upIcon =
                new ImageIcon( ClassLoader.getSystemResource(
                        "bd/resources/red_up_arrow.gif" ), "UP" );

        downIcon =
                new ImageIcon( ClassLoader.getSystemResource(
                        "bd/resources/green_down_arrow.gif" ), "DN" );

        noChangeIcon =
                new ImageIcon( ClassLoader.getSystemResource(
                        "bd/resources/no_reg_icon.gif" ), "NO" );
    }

    /**
     * Written by getTableCellRendererComponent and read by paintComponent, so they describe the
     * cell most recently configured.
     */
    private GroupableColumn.GroupInfo columnInfo;
    private RegulationValue cellValue;
    private TableColumnExt column;
    private JTable table;

    @Override
    public Component getTableCellRendererComponent(
            JTable table, Object value, boolean isSelected,
            boolean hasFocus, int row, int column )
                {
        JLabel c = this;

        // The table must be a GroupableTable and the value a RegulationValue, or these casts throw
        // ClassCastException.
        columnInfo = ((GroupableTable) table).getGroupInfo( column );

        this.column = ((GroupableTable) table).getColumnExt( column );

        cellValue = (RegulationValue) value;

        if( isSelected )
        {
            c.setBackground( table.getSelectionBackground() );
            c.setForeground( table.getSelectionForeground() );
        }
        else
        {
            c.setBackground( table.getBackground() );
            c.setForeground( table.getForeground() );
        }

        this.table = table;

        return c;
    }

    @Override
    public void paintComponent( Graphics g )
    {
        // The superclass paints first, so the background set above lies under the custom drawing.
        super.paintComponent( g );

        Color foreground = g.getColor();

        int w = column.getWidth();

        float[] w2 = columnInfo.widths;

        ImageIcon icon = getIcon( (byte) cellValue.getDirection() );

        int w1 = icon.getIconWidth();

        int h = table.getRowHeight();

        // The icon is scaled into the cell's left edge with a 1-pixel margin on each side.
        g.drawImage( icon.getImage(), 1, 1, w1 - 2, h - 2, null );

        int cutOff = (int) w2[0];

        g.setColor( Color.lightGray );
        g.drawLine( cutOff, 0, cutOff, h );

        g.setColor( foreground );

        // Example: w 200 and widths {40, 0.5} give start1 41, remain1 160, remain2 80 and cutOff2
        // 119, so the ratio ends just left of 119, the second divider sits at 120 and the p-value
        // ends at 199.
        int start1 = cutOff + 1;

        int remain1 = w - start1 + 1;

        int remain2 = ((int) (w2[1] * remain1));
        int cutOff2 = start1 + remain2 - 2;

        Formatter formatter;

        formatter = new Formatter( Locale.US );

        // "%7.4f" pads to at least seven characters with four decimals; the US locale fixes '.' as
        // the decimal mark.
        String text = formatter.format( "%7.4f", cellValue.getLogRatio() )
                .toString();

        int space = cutOff2 - start1 - 1;

        FontMetrics font = g.getFontMetrics();

        text = truncateToWidth( font, text, space );

        int start2 = cutOff2 - g.getFontMetrics().stringWidth( text ) - 1;

        // Adding the ascent to the row height and halving gives a baseline that roughly centres
        // the text vertically.
        g.drawString( text, start2, (h + g.getFontMetrics().getAscent()) / 2 );

        g.setColor( Color.lightGray );
        g.drawLine( cutOff2 + 1, 0, cutOff2 + 1, h );
        g.setColor( foreground );

        formatter = new Formatter( Locale.US );

        text = formatter.format( "%7.4f", cellValue.getPValue() )
                .toString();

        font = g.getFontMetrics();

        space = w - cutOff2 - 1;

        text = truncateToWidth( font, text, space );

        start2 = w - g.getFontMetrics().stringWidth( text ) - 1;

        g.drawString( text, start2, (h + g.getFontMetrics().getAscent()) / 2 );
    }

    /**
     * Estimates the cut from the average character width, so the result may still be slightly
     * wider or narrower than width; for example, width 30, text width 60 and 7 characters keep 3,
     * and a negative width gives an empty string.
     */
    private String truncateToWidth( FontMetrics font, String text,
                                    int width )
    {

        int textWidth = font.stringWidth( text );

        if( width >= textWidth )
        {
            return text;
        }

        int truncatedSize = Math.max( 0, (int) (width / (double) textWidth * text.length()) );

        return text.substring( 0, truncatedSize );
    }

    /**
     * 1 selects the up arrow, -1 the down arrow, and every other value the no-change icon.
     */
    private static ImageIcon getIcon( byte regulation )
    {
        if( regulation == 1 )
        {
            return upIcon;
        }
        else if( regulation == -1 )
        {
            return downIcon;
        }
        else
        {
            return noChangeIcon;
        }
    }
}
