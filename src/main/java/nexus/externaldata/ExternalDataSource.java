/*
 * Contract that each tab of the external data panel works through. It covers the row actions add,
 * delete, edit and select, table models for the main view and for comparisons against annotation
 * regions, and lookups of entries, symbols and value summaries per region or genomic range.
 */
package nexus.externaldata;

import genome.model.RegionList;
import genome.valregs.GenomicRange;
import genome.valregs.Region;
import genome.valregs.RegionMap;
import app.util.Pair;

import java.util.List;
import java.util.Map;

import javax.swing.ListModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableModel;

public interface ExternalDataSource
{
    void addEntry();

    /**
     * The panel passes the selected row indices of this source's table, after the user confirms.
     */
    void deleteRows(final int[] selectedRows);

    void editRow(final int selectedRow);

    void selectRows(final int[] rows);

    TableModel createTableModel();

    TableModel createComparisonModel(RegionList<String> annotations);

    TableModel createComparisonModel(RegionList<String> annotations, Map<String, Double> links, boolean distal);

    TableModel tableModelFor(List<String> entityList);

    String getTabTitle();

    String getDescription();

    void configureHeader(final JTableHeader header);

    ListModel getListModel();

    List<String> getColumnNames();

    boolean isEditable();

    ExternalDataSet getEntry(String entryName);

    RegionMap<String> getSymbols();

    <T> Map<Region<T>,Map<String,Pair.SamePair<Double>>> summarize(final RegionList<T> regions);

    Map<GenomicRange,Map<String,Pair.SamePair<Double>>> summarize(final GenomicRange[] genomicRanges);

    boolean isReady();
}
