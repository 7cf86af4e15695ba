/*
 * Swing table model that shows variant rows from a TrackTable.TableView. The columns are a fixed,
 * ordered list of variant headers reduced to those present in the view's header set, and each cell
 * holds the row's value for that header. Whether a cell is text or an integer depends on its
 * column position, and integer cells are parsed leniently, with bad text giving null.
 */
package nexus.data;

import genome.valregs.GenomicRange;
import bd.bratetix.annotations.AnnotationTable;
import javax.swing.table.AbstractTableModel;
import app.util.ArrayUtils;

import java.util.ArrayList;
import java.util.Arrays;

public class VariantTableModel extends AbstractTableModel {

    public final static String PUBMED_ID_COLUMN = "PubMedID";
    public final static String VARIATION_ID_COLUMN = "VariationID";
    public final static String REFERENCE_COLUMN = "Reference";
    public final static String METHOD_PLATFORM_COLUMN = "Method/platform";
    public final static String GAIN_COLUMN = "Gain";
    public final static String LOSS_COLUMN = "Loss";
    public final static String TOTAL_GAIN_LOSS_INV_COLUMN = "TotalGainLossInv";
    public final static String SAMPLE_SIZE_COLUMN = "SampleSize";

    public final static String PUBMED_ID_KEY = "pubmedid";
    public final static String VARIANT_ACCESSION_KEY = "variantaccession";
    public final static String REFERENCE_KEY = "reference";
    public final static String METHOD_KEY = "method";
    public final static String OBSERVED_GAINS_KEY = "observedgains";
    public final static String OBSERVED_LOSSES_KEY = "observedlosses";
    public final static String TOTAL_GAIN_LOSS_INV_KEY = "TotalGainLossInv";
    public final static String SAMPLE_SIZE_KEY = "samplesize";

    private String[] columnNames;
    private ArrayList<String> columnList;

    private TrackTable.TableView tableView;

    public VariantTableModel(AnnotationTable<GenomicRange> annotationTable, final TrackTable.TableView tableView) {
        this.tableView = tableView;

        columnList = new ArrayList<String>();
        String[] headers = {"VariationID", "Reference", "Method/platform", "Gain",
            "Loss", "TotalGainLossInv", "SampleSize", "PubMedID"};
        columnList.addAll(Arrays.asList(headers));
        // retainAll keeps the fixed order but drops headers that the view lacks, so later indexes
        // shift; without Reference, Method/platform moves to index 1.
        columnList.retainAll(this.tableView.headers);
        columnNames = columnList.toArray(new String[0]);
    }

    @Override
    public int getRowCount() {
        return tableView.rows.size();
    }

    @Override
    public int getColumnCount() {
        return columnNames.length;
    }

    @Override
    public String getColumnName(int index) {
        return columnNames[index];
    }

    @Override
    public Class<?> getColumnClass(int column) {
        // The type is chosen by position alone: indexes 0 to 2 and 6 are String and all others
        // Integer, and with all eight headers present these are VariationID, Reference,
        // Method/platform and SampleSize.
        if (column <= 2 || column == 6) {
            return String.class;
        }
        else {
            return Integer.class;
        }
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        // A missing view or an out-of-range index yields null instead of an exception.
        if (tableView == null || rowIndex < 0 || rowIndex >= tableView.rows.size()
            || columnIndex < 0 || columnIndex >= columnNames.length) {
            return null;
        }
        String value = tableView.rows.get(rowIndex).getValue().values.get(columnNames[columnIndex]);
        if (columnIndex <= 2 || columnIndex == 6) {
            return value;
        }
        else {
            // Missing or blank text in an integer column gives null; otherwise parseInteger
            // decides, so " 12% " gives 12.
            return (value == null || "".equals(value.trim())) ? null : parseInteger(value);
        }
    }

    // Parses an integer, accepting an optional trailing percent sign.
    private Integer parseInteger(String s) {
        String number = s.trim();
        if (number.endsWith("%")) {
            number = number.substring(0, number.length()-1);
        }
        // Text that still fails to parse, such as "3.5" or "1,200", gives null instead of
        // throwing.
        try {
            return Integer.parseInt(number);
        } catch(NumberFormatException e) {
            return null;
        }
    }

    /**
     * Returns the position of the name in the filtered column list, as ArrayUtils.indexOf reports
     * it.
     */
    public int columnIndex(String colName) {
        return ArrayUtils.indexOf(columnNames, colName);
    }
}
