package app.ui.table;

import app.ui.CellFormatter;

import java.awt.Component;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.NumberFormat;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

import org.jdesktop.swingx.JXTable;

/**
 * Allows a table or model to be exported to a file
 */
public class TableExporter
{
    private String headerPrefix;

    public static final CellFormatter defaultRenderer = new CellFormatter()
    {
        public String format(Object value)
        {
            if (value == null) return "";
            return value.toString();
        }
    };

    /**
     * Formats only values whose class is exactly Double[]. Any other value, including other array
     * types, gives an empty string. Uses the default locale with up to 12 fraction digits and
     * grouping, so in an English locale {1.5, 1234.25} gives "1.5, 1,234.25". A null element makes
     * NumberFormat throw.
     */
    public static final CellFormatter arrayRenderer = new CellFormatter()
    {
        NumberFormat numberFormat = NumberFormat.getInstance();
        {
            numberFormat.setMaximumFractionDigits(12);
        }

        public String format(Object value)
        {
            if (value == null || value.getClass() != Double[].class) return "";
            Object[] array = (Object[]) value;
            StringBuffer sb = new StringBuffer();

            for (int j = 0; j < array.length; j++)
            {
                if (j > 0) sb.append(", ");
                sb.append(numberFormat.format(array[j]).toString());
            }

            return sb.toString();
        }
    };

    /**
     * Keyed by exact column class with no superclass lookup, so a formatter set for Number is not
     * used for a Double column.
     */
    private Map<Class, CellFormatter> renderers = new HashMap<Class, CellFormatter>(8);
    
    /**
     * Set the format for values of this class. All values will be
     * converted with the java.util.Formatter#format(format, value)
     * method.
     * @param aClass
     * @param format
     */
    public void setFormat(Class aClass, final String format)
    {
        // A new Formatter per value, in the default locale. A pattern that does not fit the class
        // fails only at export, with an IllegalFormatException. For example, "%.3f" on 2.0 gives
        // "2.000".
        CellFormatter formatter = new CellFormatter()
        {
            public String format(Object value)
            {
                if (value == null) return "";
                return new Formatter().format(format, value).toString();
            }
        };
        renderers.put(aClass, formatter);
    }

    /**
     * Set the formatter to use for this class. It overrides any previously set
     * formatter or pattern for the class.
     * @param aClass
     * @param cf
     */
    public void setRenderer(Class aClass, CellFormatter cf)
    {
        renderers.put(aClass, cf);
    }

    /**
     * Set a line that is written before the column header line.
     * @param headerPrefix
     */
    public void setHeaderPrefix(String headerPrefix)
    {
        this.headerPrefix = headerPrefix;
    }

    /**
     * Export the table to a file in tab-delimited format. Each value is formatted
     * with the formatter for its column class, except for String[] values which are
     * first joined with commas. Column titles are used for the column names.
     *
     * @param file
     * @param table
     * @throws IOException if the file could not be written
     */
    public void exportTable(File file, JXTable table) throws IOException
    {
        TableModelAdapter adaptor = new TableModelAdapter(table);
        exportModel(file, adaptor);
    }

    /**
     * Export the table model to a file in tab-delimited format. Each value is formatted
     * with the formatter for its column class, except for String[] values which are
     * first joined with commas.
     *
     * @param file
     * @param model
     * @throws IOException if the file could not be written
     */
    public void exportModel(File file, TableModel model) throws IOException
    {
        // FileWriter uses the platform default charset. The close in finally flushes the buffer
        // and releases the file even when writing fails, which leaves a partial file.
        Writer writer = new BufferedWriter(new FileWriter(file));
        try
        {
            writeModel(writer, model);
        }
        finally
        {
            writer.close();
        }
    }

    /**
     * Export the table to a file in plain format. The cell renderer is used to
     * determine the value that will be written. Any tabs in the original cell
     * value will generate tabs in the file without any escapes or quotes.
     *
     * @param file
     * @param table
     * @throws IOException if the file could not be written
     */
    public void exportPlainTable(File file, JXTable table) throws IOException
    {
        Writer writer = new BufferedWriter(new FileWriter(file));
        try
        {
            writePlainTable(writer, table);
        }
        finally
        {
            writer.close();
        }
    }

    public void writeModel(Writer writer, TableModel model) throws IOException
    {
        // Line ends follow the platform.
        String newLine = System.getProperty("line.separator");

        int rowCount = model.getRowCount();
        int colCount = model.getColumnCount();
        String plotHeaderPrefix = "";

        // A column named "gene" is written as "Gene Symbol" and the header line gets a "#" prefix
        String[] columnNames = new String[colCount];
        for (int i = 0; i < colCount; i++)
        {
            columnNames[i] = model.getColumnName(i);
            if (columnNames[i].equalsIgnoreCase("gene"))
            {
                columnNames[i] = "Gene Symbol";
                plotHeaderPrefix = "#";
            }
        }

        // The "#" from a gene column goes only on this prefix line and is lost when no prefix is
        // set. The column header line itself is never prefixed.
        if (headerPrefix != null)
        {
            writer.write(plotHeaderPrefix + headerPrefix);
            writer.write(newLine);
        }

        // Build a list of formatters for each column based on class.
        // If the formatter is null, then just use the text value
        CellFormatter[] formats = new CellFormatter[model.getColumnCount()];
        for (int i = 0; i < colCount; i++)
        {
            formats[i] = renderers.get(model.getColumnClass(i));
            if (formats[i] == null) formats[i] = TableExporter.defaultRenderer;
        }

        for (int i = 0; i < colCount; i++)
        {
            if (i > 0) writer.write('\t');
            writer.write(columnNames[i]);
        }

        writer.write(newLine);

        // Write the data rows
        for (int i = 0; i < rowCount; i++)
        {
            for (int j = 0; j < colCount; j++)
            {
                if (j > 0) writer.write('\t');
                Object value = model.getValueAt(i, j);
                // The array is joined before formatting, so a formatter registered for String[]
                // receives the joined String. Values are written without quotes or escapes, so a
                // tab or line break in a value shifts the columns.
                if (value instanceof String[]) value = TableExporter.joinArray(value);
                writer.write(formats[j].format(value));
            }

            writer.write(newLine);
        }
    }

    private String valueToString(Object value)
    {
        return value == null ? "" : value.toString();
    }

    private String cellText(JXTable table, int row, int col)
    {
        TableCellRenderer ren = table.getCellRenderer(row, col);
        Object value = table.getValueAt(row, col);
        if (value == null) return "";
        // Rendered as unselected and unfocused. A JLabel renderer yields the text the user sees.
        // Other renderers, such as check boxes, fall back to toString. Null values never reach the
        // renderer.
        Component cellComp = ren.getTableCellRendererComponent(table, value,
                false, false, row, col);

        if (cellComp instanceof JLabel)
        {
            JLabel label = (JLabel) cellComp;
            return label.getText();
        }
        else return valueToString(value);
    }

    public void writePlainTable(Writer writer, JXTable table) throws IOException
    {
        String newLine = System.getProperty("line.separator");
        // Assumes at least one column.
        StringBuilder sb = new StringBuilder(table.getColumnName(0));
        for (int i = 1; i < table.getColumnCount(); i++)
        {
            sb.append("\t");
            sb.append(table.getColumnName(i));
        }
        sb.append(newLine);
        writer.write(sb.toString());

        for (int i = 0; i < table.getRowCount(); i++)
        {
            sb = new StringBuilder(cellText(table, i, 0));
            for (int j = 1; j < table.getColumnCount(); j++)
            {
                sb.append("\t");
                sb.append(cellText(table, i, j));
            }
            sb.append(newLine);
            writer.write(sb.toString());
        }
    }

    public static String joinArray(Object value)
    {
        Object[] array = (Object[]) value;
        StringBuffer sb = new StringBuffer();

        for (int j = 0; j < array.length; j++)
        {
            if (j > 0) sb.append(", ");
            // A null element throws NullPointerException.
            sb.append(array[j].toString());
        }
        return sb.toString();
    }

    /**
     * Adapts a JXTable to the TableModel API
     */
    private static class TableModelAdapter extends AbstractTableModel
    {
        private JXTable table;

        private TableModelAdapter(JXTable table)
        {
            this.table = table;
        }

        public int getRowCount()
        {
            return table.getRowCount();
        }

        public int getColumnCount()
        {
            return table.getColumnCount();
        }

        public Class getColumnClass(int columnIndex)
        {
            // View column indices are mapped to model indices for the class. As a result,
            // exportTable follows the view's column order, leaves out hidden columns, and writes
            // rows in view order.
            return table.getModel().getColumnClass(table.getColumnExt(columnIndex).getModelIndex());
        }


        public String getColumnName(int column)
        {
            // The title is the header text, so the gene renaming in writeModel matches against
            // titles.
            return table.getColumnExt(column).getTitle();
        }

        public Object getValueAt(int rowIndex, int columnIndex)
        {
            return table.getValueAt(rowIndex, columnIndex);
        }
    }
    
}
