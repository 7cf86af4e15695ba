/*
 * Turns a QueryResult into the query results window. buildResult walks every term against every
 * sample, collecting labels from the sample's call, zygosity and mutation region maps. It fills
 * both a flat table model and a term-by-sample matrix. The constructor hands both to a
 * SampleTabbedPane and lists missed terms in the status bar. runQuery and QueryPanel feed it,
 * picking a strategy from getQueryTypes by its display name.
 */
package app.nexus.query;

import genome.model.RegionList;
import genome.valregs.GenomicRange;
import genome.valregs.Region;
import genome.valregs.RegionMap;
import nexus.data.CnvStates;
import nexus.data.Sample;
import nexus.data.SampleDetail;
import nexus.data.SampleResults;
import app.nexus.collections.MutationType;
import app.ui.StatusBar;
import app.ui.WatermarkDialog;
import app.util.TwoKeyMap;

import java.awt.BorderLayout;
import java.awt.Window;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;

/**
 * Runs a query over the samples of a result set and shows, per matched term and sample, the
 * events the sample has in the term's range.
 */
public class QueryDialog
{
    private final JDialog dialog;

    private <T> QueryDialog(QueryResult<T> query, SampleResults resolver, Window parent)
    {
        dialog = new WatermarkDialog(parent);
        dialog.setTitle("Query Results");
        dialog.setLayout(new BorderLayout());
        // Filled by buildResult, with the term as first key and the sample name as second key.
        TwoKeyMap<T, String, TreeSet<String>> matrix = new TwoKeyMap<T, String, TreeSet<String>>();
        // Every sample gets an empty map, so the matrix model built from it has no value columns.
        HashMap<String, Map<String, String>> valuesByRow = new HashMap<String, Map<String, String>>();
        for (Sample sample : resolver.samples)
            valuesByRow.put(sample.getName(), new HashMap<String, String>());
        // This must run before SampleMatrixModel is built, since that constructor reads the matrix
        // keys once to fix its rows and columns.
        QueryResultTableModel model = buildResult(query, resolver, matrix);
        StatusBar statusBar = new StatusBar();
        dialog.add(new SampleTabbedPane<T>(dialog, statusBar, resolver, new SampleMatrixModel<T>(matrix, valuesByRow),
                model, query), BorderLayout.CENTER);
        dialog.add(statusBar, BorderLayout.SOUTH);
        if (!query.invalid.isEmpty())
            statusBar.add(new JLabel("Not found: " + query.invalid));
        dialog.setSize(600, 400);
        dialog.setLocationRelativeTo(parent);
    }

    public JDialog getDialog()
    {
        return dialog;
    }

    /**
     * The query types by the name shown to the user.
     */
    public static Map<String, QueryStrategy> getQueryTypes()
    {
        // A LinkedHashMap keeps the gene query first and the region query second, which is the
        // order the type combo box shows. New strategy instances are made on each call.
        Map<String, QueryStrategy> types = new LinkedHashMap<String, QueryStrategy>();
        for (QueryStrategy strategy : new QueryStrategy[]{new GeneQuery(), new RegionQuery()})
            types.put(strategy.toString(), strategy);
        return types;
    }

    /**
     * One row per matched term and sample of the resolver, with the labels of the sample's calls,
     * allelic events and sequence variants in the term's range (covering the whole range when
     * the query asks for complete coverage).
     */
    public static <T> QueryResultTableModel buildResult(QueryResult<T> query, SampleResults resolver)
    {
        // The matrix here is thrown away, and only the table model is returned.
        return buildResult(query, resolver, new TwoKeyMap<T, String, TreeSet<String>>());
    }

    /**
     * As buildResult, also putting the labels of each term and sample into the matrix.
     */
    private static <T> QueryResultTableModel buildResult(QueryResult<T> query, SampleResults resolver,
            TwoKeyMap<T, String, TreeSet<String>> matrix)
    {
        QueryResultTableModel model = new QueryResultTableModel();
        for (Map.Entry<T, GenomicRange> term : query.results.entrySet())
        {
            GenomicRange range = term.getValue();
            for (Sample sample : resolver.samples)
            {
                SampleDetail detail = resolver.sampleDetails.get(sample);
                // A LinkedHashSet drops a label seen twice, for example from two loss regions. It
                // keeps first-seen order: calls, then zygosity, then mutations.
                Set<String> events = new LinkedHashSet<String>();
                // A sample without detail still gets a row, with empty events.
                if (detail != null)
                {
                    for (Region<Integer> r : hits(detail.callRegions, range, query.completeOnly))
                    {
                        int code = r.getValue();
                        // Codes that are neither gains nor negative add no label.
                        if (CnvStates.isGain(code))
                            events.add(CnvStates.getGainLabel());
                        else if (code < 0)
                            events.add(CnvStates.getLossLabel());
                    }
                    for (Region<Integer> r : hits(detail.zygosityRegions, range, query.completeOnly))
                    {
                        int code = r.getValue();
                        // Code 3 adds imbalance, codes 0 and 1 add LOH, and any other code adds
                        // nothing.
                        if (code == 3)
                            events.add("Allelic Imbalance");
                        else if (code == 0 || code == 1)
                            events.add("LOH");
                    }
                    for (Region<Integer> r : hits(detail.mutationRegions, range, query.completeOnly))
                        events.add(MutationType.labelForId(r.getValue()));
                }
                StringBuilder text = new StringBuilder();
                for (String event : events)
                    text.append(text.length() == 0 ? "" : ", ").append(event);
                model.addRow(term.getKey().toString(), sample.getName(), text.toString());
                // The matrix gets a sorted copy, so its cells list labels alphabetically while the
                // table keeps the order they were found in.
                matrix.put(term.getKey(), sample.getName(), new TreeSet<String>(events));
            }
        }
        return model;
    }

    private static List<Region<Integer>> hits(RegionMap<Integer> values, GenomicRange range, boolean completeOnly)
    {
        List<Region<Integer>> found = new ArrayList<Region<Integer>>();
        // A sample lacking this map contributes no hits.
        if (values == null)
            return found;
        RegionList<Integer> overlapping = values.regionsOverlapping(range);
        for (int i = 0; i < overlapping.size(); i++)
        {
            Region<Integer> region = overlapping.get(i);
            // With complete coverage, a region 50-150 that overlaps a query of 100-200 is dropped,
            // since it does not contain the whole range. Without it, any overlap counts.
            if (!completeOnly || region.getRange().contains(range))
                found.add(region);
        }
        return found;
    }

    /**
     * Builds the dialog for a query's results, or returns null when no term matched.
     */
    public static QueryDialog showResultDialog(QueryResult<?> query, SampleResults resolver, Window parent)
    {
        if (query.results.isEmpty())
            return null;
        return new QueryDialog(query, resolver, parent);
    }

    /**
     * Queries the values of the given column in the table's selected rows (all rows when none is
     * selected) as terms of the given query type, and shows the results.
     */
    public static void runQuery(String queryType, String column, JTable table, SampleResults context, Window owner)
    {
        int col = 0;
        // Finds the column by name but stops at the last column, so an unmatched name reads the
        // last one. With three columns, col ends at 2.
        while (col < table.getColumnCount() - 1 && !column.equals(table.getColumnName(col)))
            col++;
        int[] rows = table.getSelectedRows();
        // No selection means every row is queried.
        if (rows.length == 0)
        {
            rows = new int[table.getRowCount()];
            for (int i = 0; i < rows.length; i++)
                rows[i] = i;
        }
        List<String> terms = new ArrayList<String>();
        for (int row : rows)
        {
            Object value = table.getValueAt(row, col);
            if (value != null)
                terms.add(value.toString());
        }
        // completeOnly is left as the strategy set it.
        QueryDialog queryDialog = showResultDialog(getQueryTypes().get(queryType).run(terms), context, owner);
        if (queryDialog != null)
            queryDialog.getDialog().setVisible(true);
        else
            JOptionPane.showMessageDialog(owner, "Query returned no results.");
    }
}
