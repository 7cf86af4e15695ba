package bd.nexus.ui;

import genome.valregs.GenomicRange;
import genome.valregs.Region;
import genome.valregs.RegionMap;
import genome.model.RegionList;
import app.framework.license.LicenseManager2;
import app.math.MathUtil;
import app.math.TagScorer;
import bd.bratetix.annotations.AnnotationTable;
import app.bratetix.ui.TermPopupMenu;
import app.nexus.ProviderRegistry;
import nexus.data.BuildSource;
import nexus.data.Project;
import nexus.externaldata.ExternalDataSet;
import nexus.externaldata.ExternalDataSource;
import bd.nexus.significance.GroupSignificance;
import app.ui.TabbedTableView;
import app.ui.table.TableSorter;
import app.util.MapUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.ColorHighlighter;
import org.jdesktop.swingx.decorator.ComponentAdapter;
import org.jdesktop.swingx.decorator.HighlightPredicate;
import org.jdesktop.swingx.decorator.Highlighter;
import org.jdesktop.swingx.decorator.HighlighterFactory;
import org.jdesktop.swingx.decorator.PatternPredicate;

/**
 * A view displaying tables of term enrichment P-values for the genes found
 * in a set of regions. The table subpanels show
 * <ul>
 * <li>The three gene ontology categories
 * <li>External data sets
 * <li>Supplemental term tables
 * </ul>
 */
public abstract class EnrichmentView extends TabbedTableView {
    private static final String MP_P_VALUE_COLUMN = "MP P-Value";
    private static final String P_VALUE_COLUMN = "P-Value";
    /**
     * The demo check runs once, when the class is loaded.
     */
    private static final boolean DEMO_MODE = LicenseManager2.isDemo();
    
    /**
     * This map is filled only by collectGenes. With a non-zero flank, the constructor's gene
     * search does not add to it; only external data tables do.
     */
    protected Map<String, Set<String>> geneToCategories = new HashMap<String, Set<String>>();

    /** The data source for resolving annotation list. */
    private BuildSource source;
    private GroupSignificance significance;
    protected final double flank;
    protected GenomicRange[] regions;
    protected String[] bands;
    

    /**
     * A model for determining row attributes from arbitrary table models.
     */
    public interface RowsModel extends TableModel {
        String getGeneName(int i);
        GenomicRange getLocation(int i);
        List<GenomicRange> getLocations();
        List<String> getGeneNames();
    }

    /**
     * Table model listing the genes of a gene region list.
     */
    protected static class AnnotationRowsModel extends AbstractTableModel
    implements RowsModel {
        /** The gene list. */
        private RegionList<String> geneList;

        /**
         * Create a model from the given gene list.
         * @param geneList the gene list.
         */
        public AnnotationRowsModel(RegionList<String> geneList) {
            this.geneList = geneList;
        }

        /*
         * TableModel methods.
         */

        public int getRowCount() {
            return geneList.size();
        }
        public int getColumnCount() { return 2; }
        public String getColumnName(int col) {
            switch (col) {
            case 0: return "Gene";
            case 1: return "Location";
            default: throw new IllegalArgumentException();
            }
        }
        public Class<?> getColumnClass(int col) {
            return col == 1 ? GenomicRange.class : String.class;
        }
        public Object getValueAt(int row, int col) {
            switch (col) {
            // In demo mode, gene names are masked in the Gene column only. getGeneName still
            // returns the real name.
            case 0: return DEMO_MODE ? "xxxxx" : getGeneName(row);
            case 1: return getLocation(row);
            default: throw new IllegalArgumentException();
            }
        }

        @Override
        public String getGeneName(int row) {
            return geneList.get(row).getValue();
        }
        @Override
        public List<String> getGeneNames() {
            return geneList.getValues();
        }
        @Override
        public GenomicRange getLocation(int row) {
            return geneList.get(row).getRange();
        }
        @Override
        public List<GenomicRange> getLocations() {
            List<GenomicRange> list = new ArrayList<GenomicRange>();
            for (int i = 0; i < getRowCount(); i++)
                list.add(getLocation(i));
            return list;
        }
    }

    /**
     * Represent dataSet data as a <code>TableModel</code>.
     */
    protected static class ExternalRowsModel extends AbstractTableModel
    implements RowsModel {
        RegionList<String> geneList;
        ExternalDataSet dataSet;

        public ExternalRowsModel(ExternalDataSet dataSet,
                RegionList<String> geneList) {
            this.dataSet = dataSet;
            this.geneList = geneList;
        }
        public int getRowCount() { return geneList.size(); }
        public int getColumnCount() { return 3; }
        public String getColumnName(int col) {
            switch (col) {
            case 0: return "Gene";
            case 1: return "Location";
            case 2: return "Regulation";
            default: throw new IllegalArgumentException();
            }
        }
        public Class<?> getColumnClass(int col) {
            return col == 1 ? GenomicRange.class : String.class;
        }
        public Object getValueAt(int row, int col) {
            switch (col) {
            case 0: return DEMO_MODE ? "xxxxx" : getGeneName(row);
            case 1: return getLocation(row);
            // The regulation column reads the data set entry by gene name for each cell.
            case 2: return dataSet.getEntry(getGeneName(row)).getRegulation();
            default: throw new IllegalArgumentException();
            }
        }

        @Override
        public String getGeneName(int row) {
            return geneList.get(row).getValue();
        }
        @Override
        public GenomicRange getLocation(int row) {
            return geneList.get(row).getRange();
        }
        @Override
        public List<GenomicRange> getLocations() {
            List<GenomicRange> list = new ArrayList<GenomicRange>();
            for (int i = 0; i < getRowCount(); i++)
                list.add(getLocation(i));
            return list;
        }
        @Override
        public List<String> getGeneNames() {
            return geneList.getValues();
        }
    }
    
    private static final int GENE_COLUMN = 0,
    							 LOCATION_COLUMN = 1, 
    							 REGULATION_COLUMN = 2,
    							 TERM_COLUMN = 3,
    							 SAMPLE_COLUMN = 4,
    							 TOTAL_COLUMN = 5;

    /**
     * Create a new panel for displaying enrichment results.
     * @param source the data source for getting data about the genes.
     * @param regions the regions to search for genes.
     * @param bands the category name for each region.
     */
    protected EnrichmentView(BuildSource source,
    		GenomicRange[] regions, String[] bands) 
    {
        super("Enrichment - " + describeRegions(regions));
        this.source = source;
        // A flank of exactly 0.0 selects plain overlap. Any other value selects the nearby-gene
        // search and widens the regions in expandRegions.
        flank = ProviderRegistry.getProvider().getDefaultValue();
        // significance must exist before any table is added, because mpPValues uses it for every
        // table when MP is enabled.
        significance = new GroupSignificance(source, regions);

        this.regions = regions;
        this.bands = bands;
        
        Set<String> genes;
        RegionMap<String> map = source.getSymbols();
        // The same location map is shared by the ontology and supplemental tables. External tables
        // build their own from the data set's symbols.
        Map<String, GenomicRange> locs = locationsByName(map);
        // Compute genes from exact match or overlap, depending on
        // whether a nearby-gene flank is used.
        if (flank == 0.0) {
            // bands must be assigned before this call, because collectGenes reads it.
            genes = collectGenes(map, regions);
        } else {
            RegionList<String> overlap = map.regionsIn(
                    expandRegions(java.util.Arrays.asList(regions)).toArray(new GenomicRange[0]));
            genes = new HashSet<String>(overlap.size());
            for (Region<String> r : overlap)
                genes.add(r.getValue());
        }

        // Construct table panels
        addTermTable("Biological Process", locs, genes);
        addTermTable("Cellular Component", locs, genes);
        addTermTable("Molecular Function", locs, genes);
        addDatabaseTables(regions);
        addSupplementalTables(locs, genes);
        
    }
    
    /**
     * Extend the given regions by the flank on their start and ends,
     * clipped to the chromosome bounds.
     * 
     * @param orig the list of base regions
     * @return a list with the same number of regions as <code>orig</code>.
     */
    protected List<GenomicRange> expandRegions(List<GenomicRange> orig) {
		// With no flank, the same list instance is returned, not a copy.
		if (flank == 0.0) return orig;
    	
    	List<GenomicRange> modified = new ArrayList<GenomicRange>(orig.size());
    	for (GenomicRange r : orig) {
    		// Starts are clipped at 0 and ends at the chromosome length. For example, start 100
    		// with flank 500 becomes 0.
    		double start = Math.max(r.getStart() - flank, 0.0);
    		double end = Math.min(r.getEnd()+flank, source.getChromosomes()[r.getChromosome()].size);
    		modified.add(new GenomicRange(r.getChromosome(), start, end));
    	}
    	return modified;
    }

    /**
     * Determine name list from the amplified/deleted genes.
     * @param map the region map to search
     * @param regions the search regions to consider
     * @return the gene names
     */
    private Set<String> collectGenes(RegionMap<String> map,
    		GenomicRange[] regions) 
    {
        // A missing map yields no genes and adds nothing to geneToCategories.
        if (map == null) return new HashSet<String>();

        Set<String> genes = new HashSet<String>();
        for (int i = 0; i < regions.length; i++) {
        	for (Region<String> reg : map.regionsOverlapping(regions[i])) {
        		genes.add(reg.getValue());
        		
        		Set<String> geneCat = geneToCategories.get(reg.getValue()); 
        		if (geneCat == null) geneCat = new HashSet<String>();           		
        		// bands is indexed in step with regions, so it needs at least as many entries as
        		// regions. A gene overlapping several regions collects every matching band.
        		geneCat.add(bands[i]);
        		geneToCategories.put(reg.getValue(), geneCat);
        	}
        }
        
        return genes;
    }

    /**
     * Construct term panels for all external data sources that have entries.
     * @param regions the search regions to consider
     */
    private void addDatabaseTables(GenomicRange[] regions) {
        List<ExternalDataSource> sources = Project.getCurrent()
        .getExternalDataHandler().getSources();
        for (ExternalDataSource source : sources) {
            // Sources whose list model is empty get no table.
            if (source.getListModel().getSize() > 0)
                addDataTable(regions, source);
        }
    }

    /**
     * Add the external dataSet to the enrichment panel as a GO Table.
     * @param regions the search regions to consider
     * @param dataSet the external data source
     */
    private void addDataTable(GenomicRange[] regions,
            ExternalDataSource dataSet) {
        Map<String, Set<String>> byGene = genesByRegulator(dataSet);
        // This also records bands for the external symbols in geneToCategories.
        Set<String> genes = collectGenes(dataSet.getSymbols(), regions);
        // Add results to table.
        addTable(dataSet.getDescription(),
                byGene,
                locationsByName(dataSet.getSymbols()), genes);
    }

    /**
     * Add a term table for each supplemental term map.
     */
    private void addSupplementalTables(Map<String, GenomicRange> locs,
            Set<String> genes)
    {
        for (Map.Entry<String, Map<String, Set<String>>> entry :
            source.getUserSets().getLoadedSets().entrySet())
        {
            Map<String, Set<String>> toTerm = entry.getValue();
            MapUtils.invertMultimap(toTerm);
            addTable(entry.getKey(), toTerm, locs, genes);
        }
    }

    /**
     * Return a map from symbol to the regulators that contain that symbol.
     * @param dataSet the annotation set
     * @return the map
     */
    private static Map<String, Set<String>> genesByRegulator(
            ExternalDataSource dataSet) {
        Set<String> genes = dataSet.getSymbols().getRegionSet();
        Map<String, Set<String>> ret =
        	new HashMap<String, Set<String>>(genes.size() * 2);
        // Every symbol starts with an empty set, so symbols with no regulator still have a key.
        for (String symbol : genes)
        	ret.put(symbol, new HashSet<String>(0));
        // Fill in the regulators.
        for (String regulator : dataSet.getColumnNames()) {
            for (String symbol :
                    dataSet.getEntry(regulator).getGeneSymbols()) {
            	if (ret.get(symbol) == null) {
            		System.err.println("bad gene: "+symbol);
            		continue;
            	}
                ret.get(symbol).add(regulator);
            }
        }
        return ret;
    }

    /**
     * Get genomic span of a set of regions keyed by symbol.
     * @param regions the regions to process
     * @return a map from symbol to range
     */
    private static Map<String, GenomicRange> locationsByName(
            RegionMap<String> regions)
    {
        Map<String, GenomicRange> locs =
            new HashMap<String, GenomicRange>();
        for (Region<String> r : regions.allRegions()) {
            GenomicRange loc = r.getRange();
            // A gene name that appears in more than one region keeps whichever range is put last.
            locs.put(r.getValue(), loc);
        }
        return locs;
    }

    /**
     * Add a standard gene ontology term table.
     * @param coll the type of the term, also used as the table name
     * @param locs a map of symbol to location
     * @param genes the set of genes to get the significance of
     */
    private void addTermTable(String coll, Map<String, GenomicRange> locs,
            Set<String> genes) {
        // Annotations are requested only for genes that have a location in the region map.
        Map<String, Set<String>> byGene = source.getAnnotations().
        getAttributeValues(coll, locs.keySet());
        addTable(coll, byGene, locs, genes);
    }

    private void addTable(String name,
            Map<String, Set<String>> byTerm,
            Map<String, GenomicRange> locs, Set<String> genes)
    {
    	final TagScorer scorer = new TagScorer<String, String>(byTerm);
        final Map<String, TagScorer.Score> terms = scorer.score(genes);
        // Compute MP p-values if enabled.
        boolean mpEnabled = ProviderRegistry.getProvider().isEnabled();
        // This stays null when MP is disabled. ResultTableModel then reports one column fewer and
        // hides the MP column.
        final Map<String, Double> mpScores;
        if (mpEnabled) {
            mpScores = mpPValues(byTerm, locs, genes);
        } else {
            mpScores = null;
        }

        // The inner addTable returns the key under which tables holds the new JXTable.
        final JXTable table = tables.get(
                addTable(name, new ResultTableModel(terms, mpScores,
                        scorer.getTagCount())));
        int termColumn =
            table.getColumn("Term").getModelIndex();
        // An empty pattern matches every cell, so the whole term column is drawn in blue.
        ColorHighlighter hl = new ColorHighlighter(
                new PatternPredicate("", 0, termColumn),
                null, Color.BLUE);
        table.setHighlighters(new Highlighter[] {
                HighlighterFactory.createSimpleStriping(HighlighterFactory.QUICKSILVER),
                hl});
        TableSorter model =
            (TableSorter)table.getModel();

        final int sortColumn;
        // Sort by MP p-value if available, else by p-value.
        if (mpEnabled) {
            // The sort column is looked up by header and converted to a model index, because the
            // model sorts in model coordinates.
            sortColumn = table.getColumn(
                    MP_P_VALUE_COLUMN).getModelIndex();
        } else {
            sortColumn = table.getColumn(
                    P_VALUE_COLUMN).getModelIndex();
        }

        model.setSortKey(sortColumn, 1);
        // Force a table redraw
        model.fireTableDataChanged();
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Only clicks on model column GENE_COLUMN (0) get through onTermClicked, and in a
                // ResultTableModel that column is "Term". So the value handed to onGeneSelected is
                // the term name of the clicked row.
                onTermClicked(table, e.getPoint(), name, genes);
            }
        });
    }

    private Map<String, Double> mpPValues(Map<String, Set<String>> termsByName,
            Map<String, GenomicRange> locations, Set<String> queryGenes) {
        Map<String, Double> pvals = new HashMap<String, Double>();

        // Only process those terms represented in the query genes.
        Map<String, Integer> hits = countGeneHits(queryGenes, termsByName);
        Set<String> hitTerms = hits.keySet();

        // The result maps each hit term to every gene that carries it, not only the query genes.
        Map<String, Set<String>> termsByGene =
            invertRestricted(termsByName, hitTerms);

        for (String term : termsByGene.keySet()) {
            Set<String> genes = termsByGene.get(term);
            List<GenomicRange> ranges =
                new ArrayList<GenomicRange>(genes.size());
            // Genes without a known location are left out of the ranges but still count toward the
            // hit count.
            for (String gene : genes) {
                if (locations.get(gene) != null)
                    ranges.add(locations.get(gene));
            }

            // Sum the distribution tail from the observed hit count.
            double[] dist = significance.computeSignificance(ranges);

            int index = hits.get(term);
            double pval = 0.0;
            // The p-value is the tail of the distribution from the observed hit count upward. For
            // example, dist {0.5, 0.3, 0.15, 0.05} with 2 hits gives 0.15 + 0.05 = 0.2. A hit
            // count at or beyond dist.length leaves 0.0.
            for (int i = dist.length - 1; i >= index; i--) {
                pval += dist[i];
            }

            pvals.put(term, pval);
        }

        return pvals;
    }


    /**
     * Invert a multimap, keeping only the given set of values as keys of
     * the result.
     * @param m the original map
     * @param restrict the set of keys to keep
     * @return a restricted map
     */
    private Map<String, Set<String>> invertRestricted(
            Map<String, Set<String>> m, Set<String> restrict) {
        Map<String, Set<String>> o = new HashMap<String, Set<String>>();
        // Every restricted key gets a set, even if no entry of m lists it.
        for (String k : restrict) o.put(k, new HashSet<String>());

        for (String key : m.keySet()) {
            Set<String> vals = m.get(key);
            for (String val : vals) {
                if (restrict.contains(val))
                    o.get(val).add(key);
            }
        }
        return o;
    }

    private Map<String, Integer> countGeneHits(
            Set<String> queryGenes, Map<String, Set<String>> termsByGene) {
        Map<String, Integer> tally = new HashMap<String, Integer>();
        for (String gene : queryGenes) {
            Set<String> terms = termsByGene.get(gene);
            if (terms == null) continue;
            for (String term : terms) {
                // Terms are counted once per query gene that carries them. Genes with no entry are
                // skipped.
                if (tally.containsKey(term))
                    tally.put(term, tally.get(term) + 1);
                else
                    tally.put(term, 1);
            }
        }
        return tally;
    }

    /**
     * Convenience method for getting a highlighter for a model column.
     * @param index the index of the model column to match
     * @return a color highlighter for the column
     */
    protected Highlighter createHighlighter(int index) {
        return new ColorHighlighter(
                new PatternPredicate("", 0, index),
                null, Color.BLUE);
    }

    /**
     * Create a listener that shows the term popup for clicks on the term
     * column of a table.
     * @param termCol the header of the term column, used for identifying the
     * view location to apply the listener to
     * @return a mouse listener
     */
    protected MouseListener termClickListener(final String termCol) {
        return new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                JXTable table = (JXTable)e.getSource();
                int col = table.columnAtPoint(e.getPoint());
                // Clicks are honoured only on the column whose header equals termCol, wherever the
                // user has moved it.
                if (!table.getColumnModel().getColumn(col).getHeaderValue()
                        .equals(termCol))
                    return;
                // Check for legal row in the view coordinate space.
                int row = table.rowAtPoint(e.getPoint());
                // rowAtPoint returns -1 below the last row, so such clicks are ignored.
                if (row < 0 || row >= table.getRowCount())
                    return;
                Object term = table.getValueAt(row, col);
                TermPopupMenu popup = new TermPopupMenu(
                        source.getGeneBases(), term.toString());
                // Popup or click on the path node.
                if (e.getButton() == MouseEvent.BUTTON3) {
                    popup.show(table, e.getX(), e.getY());
                } else {
                    popup.applySelection();
                }
            }
        };
    }

    /**
     * Event handler for an external term being clicked.
     * @param table the table that was clicked on
     * @param location the location where the click occurred
     * @param typeName the name of the term type (if avail)
     * @param genes the full list of genes to search amongst
     */
    private void onTermClicked(JXTable table, Point location, String typeName,
            Set<String> genes)
    {
        int mouseCol = table.columnAtPoint(location);
        // Columns may be reordered in the view, so the clicked view column is mapped to its model
        // index before comparing.
        int trueCol = table.getColumnModel().getColumn(mouseCol).getModelIndex();
        if (trueCol != GENE_COLUMN) return;

        // Check for legal row in the view coordinate space.
        int row = table.rowAtPoint(location);
        if (row < 0 || row >= table.getRowCount())
            return;

        // The view may be sorted, so the view row is mapped to the model row before reading the
        // underlying model.
        int modModelRow = ((TableSorter)table.getModel()).toModelRow(row);
        ResultTableModel model =
            (ResultTableModel)((TableSorter)table.getModel()).getTableModel();
        Object t = model.getValueAt(modModelRow, trueCol);
        onGeneSelected(typeName, t.toString(), genes);
    }

    /**
     * Handle a gene being selected.
     * @param typeName the external source type (if any)
     * @param typeValue the type value
     * @param genes the list of genes to search amongst
     */
    protected abstract void onGeneSelected(String typeName, String typeValue,
            Set<String> genes);

    /**
     * Determine the relevant table model for a given typename and value. If no
     * external source is present, the underlying source is used.
     * @param name the name of the data source
     * @param value the term value to get row regions for
     * @return the most descriptive table model possible
     */
    protected RowsModel rowsFor(String name, String value) {
        RowsModel model;
        ExternalDataSource extern = Project.getCurrent()
        .getExternalSource(name);
        if (extern != null) {
            Set<String> symbols =
                extern.getEntry(value).getGeneSymbols();
            model = new ExternalRowsModel(extern.getEntry(value),
                    source.getSymbols().filterByKeys(symbols));
        } else {
            Set<String> symbols = new HashSet<String>();
            Map<String, Set<String>> attribs = source.getUserSets().getLoadedSets().get(name);
            if (attribs != null) {
                symbols = MapUtils.invertMultimap(attribs).get(value);
            } else { // Fall back to the term-based lookup.
                symbols = ((AnnotationTable)source.getAnnotations()).
                    findObjects(name, value);
            }
            model = new AnnotationRowsModel(source.getSymbols().
                        filterByKeys(symbols));
        }
        return model;
    }

    /**
     * Get a title for the table, describing the given regions: the first
     * region, followed by an ellipsis if there are more.
     * @param regions the regions to describe
     * @return the region title.
     */
    private static String describeRegions(GenomicRange[] regions) {
        // regions must hold at least one range, because regions[0] is read in both branches.
        if (regions.length > 1) {
            return regions[0].toString()+" ... ";
        } else return regions[0].toString();
    }
    private static class ResultTableModel extends AbstractTableModel {
        private Map<String, TagScorer.Score> terms;
        private List<String> termNames;
        private double[] qBounds;
        private Map<String, Double> mpValues;

        private ResultTableModel(
                Map<String, TagScorer.Score> terms,
                Map<String, Double> mpValues, int total) {
            this.terms = terms;
            Set<String> termSet = this.terms.keySet();
            termNames = new ArrayList<String>(termSet.size());
            // Filter out any terms not present in any genes.
            for (String term : termSet) {
                // Terms with zero frequency get no row. They are still present in terms.
                if (this.terms.get(term).frequency > 0)
                    termNames.add(term);
            }
            this.mpValues = mpValues;
            // This must run after termNames is filled, because computeQBounds reads termNames.
            qBounds = computeQBounds(total);
        }

        private boolean hasMp() {
            return mpValues != null;
        }

        private double[] computeQBounds(int total) {
            double[] pValues = new double[total];
            Arrays.fill(pValues, 1.0);
            // The first termNames.size() slots take the term scores, and the rest stay at 1.0. For
            // example, total 5 with scores 0.01 and 0.04 gives {0.01, 0.04, 1, 1, 1}. total must
            // be at least the number of kept terms, or this index runs past the array.
            for (int i = 0; i < termNames.size(); i++) {
                pValues[i] = terms.get(termNames.get(i)).score;
            }
            pValues = MathUtil.benjaminiHochberg(pValues);
            // Only the leading entries are kept, one per row, so qBounds[row] lines up with
            // termNames.get(row).
            double[] bounds = new double[termNames.size()];
            System.arraycopy(pValues, 0, bounds, 0, bounds.length);
            return bounds;
        }

        public int getRowCount() {
            return termNames.size();
        }

        public int getColumnCount() {
            // The six columns are Term, P-Value, MP P-Value, Q-Bound, Present and Total. Without
            // MP values, the MP column is dropped.
            return hasMp() ? 6 : 5;
        }

        /** Skip the MP p-value column when no MP p-values are present. */
        private int columnFor(int col) {
            // Without MP values, view columns from 2 upward shift by one to skip the MP column.
            // For example, 2 maps to 3 ("Q-Bound") and 4 maps to 5 ("Total").
            if (!hasMp() && col >= 2) {
                return col + 1;
            }
            return col;
        }

        public Object getValueAt(int row, int col) {
            col = columnFor(col);
            Object value;
            String name = termNames.get(row);
            TagScorer.Score score = terms.get(name);
            switch (col) {
                case 0: value = name; break;
                case 1: value = score.score; break;
                case 2:
                    Double p = mpValues.get(name);
                    // Terms absent from mpValues show 1.0.
                    if (p == null) p = 1.0;
                    value = p;
                    break;
                case 3: value = qBounds[row]; break;
                case 4: value = score.occurrences; break;
                case 5: value = score.frequency; break;
                default: throw new IllegalStateException();
            }
            return value;
        }

        @Override
        public String getColumnName(int col) {
            switch (columnFor(col)) {
                case 0: return "Term";
                case 1: return P_VALUE_COLUMN;
                case 2: return MP_P_VALUE_COLUMN;
                case 3: return "Q-Bound";
                case 4: return "Present";
                case 5: return "Total";
                default: throw new IllegalStateException();
            }
        }

        @Override
        public Class getColumnClass(int col) {
            switch (columnFor(col)) {
                case 0: return String.class;
                case 1: return Double.class;
                case 2: return Double.class;
                case 3: return Double.class;
                case 4: return Integer.class;
                case 5: return Integer.class;
                default: throw new IllegalStateException();
            }
        }
    }
    
    public class GeneHighlighter extends ColorHighlighter {
        public GeneHighlighter(final Set<String> genes) {
            super(Color.YELLOW, null);
            // Cells in GENE_COLUMN whose text is one of the given genes get a yellow background.
            setHighlightPredicate(new HighlightPredicate.ColumnHighlightPredicate(GENE_COLUMN) {
                @Override
                public boolean isHighlighted(Component c, ComponentAdapter a) {
                    return genes.contains(a.getString());
                }
            });
        }
    }
}
