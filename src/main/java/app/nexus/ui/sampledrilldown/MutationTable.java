/*
 * A table model over call regions whose Integer value is a type code, with an Include checkbox on
 * each row. The columns are the fixed ones (three, plus Type once loadFile has matched
 * annotations), followed by extra columns chosen through a ColumnSpec. For each visible extra
 * column, extraColumnMap holds an index into a combined space: the annotation key names come first
 * and the gene table's columns follow. loadFile reads an annotation file and pairs each region
 * with at most one annotation at the same location. bind, refresh and release connect the column
 * chooser, and release applies the visible set. Selection changes notify both the table listeners
 * and the ChangeBroadcaster listeners.
 */
package app.nexus.ui.sampledrilldown;

import genome.valregs.GenomicRange;
import genome.valregs.Region;
import genome.valregs.RegionFactory;
import genome.model.RegionCollection;
import genome.model.RegionList;
import genome.model.RegionSet;
import app.nexus.ChangeBroadcaster;
import nexus.settings.mutation.MutationProcessing;
import nexus.settings.mutation.MutationProcessing.AnnotatedEffect;
import app.nexus.ui.GeneMappingTableModel;
import app.ui.table.ColumnSpec;
import app.util.TextUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.event.ChangeListener;
import javax.swing.table.AbstractTableModel;

/**
 *
 * <p>Table model listing the original regions, plus optional additional data associated with
 * matched regions parsed from an annotation file.</p><br />
 * <p>The table will have up to four fixed columns: checkbox (selected or not), genome position,
 * variant object type and, if additional data was found, the name of the mutated object
 * associated with the variant. Each remaining column will be a data element selected as
 * visible in a {@link ColumnSpec}.<p>
 */

public class MutationTable extends AbstractTableModel implements GeneMappingTableModel.RowSource, ColumnSpec.StateModel {

    public static final String CHROMOSOME_REGION_COLUMN = "Chromosome Region";

    public static final String SCORE_COLUMN = "score";

    public static final String ANNOTATION_COLUMN = "Annotation";

    /**
     * Row i of the table is region i; its value is the type code passed to getTypeName and
     * returned by getOriginalIndex.
     */
    private RegionList<Integer> regions = null;

    /**
     * Null until loadFile matches at least one region; afterwards it holds one name per row, taken
     * from the matched annotation's effect.
     */
    private String[] objectNames = null;

    /**
     * All annotated regions that were parsed from file.
     */
    private RegionList<AnnotatedEffect> annotations = null;

    /**
     * The annotations that correspond to the original regions in this object.
     */
    private List<Region<AnnotatedEffect>> filteredRows = null;

    /**
     * One flag per region, all true at construction; filterRegions splits the regions by these
     * flags.
     */
    private boolean[] selected = null;

    /**
     * addTypeColumn replaces this with a longer array, so getColumnCount and the getters see the
     * Type column from then on.
     */
    private String[] fixedColumns = {"Include", "Chromosome", "Event"};

    private ColumnSpec dataTable;

    /**
     * Empty until release runs, so a new table shows only the fixed columns.
     */
    private int[] extraColumnMap = {};

    private GeneMappingTableModel geneTableModel;

    /**
     * Its length is the offset where gene columns start in the mapped index space, so it must be
     * set before release maps columns.
     */
    private String[] extraColumnNames = {};

    private Class[] extraColumnClasses = {};

    // ================================================================================================
    // BEGINNING OF MEMBER METHODS
    // ================================================================================================

    private ChangeBroadcaster listeners = new ChangeBroadcaster();

    public MutationTable(RegionList<Integer> regions) {
        // Regions must not be null here, since its size sizes the selection array, and every row
        // starts selected.
        this.regions = regions;
        // The gene model reads its rows back through this table as its RowSource.
        geneTableModel = new GeneMappingTableModel(this, true);
        selected = new boolean[regions.size()];
        Arrays.fill(selected, true);
    }

    @Override
    public int getRowCount() {
        return regions == null? 0 : regions.size();
    }

    @Override
    public int getColumnCount() {
        return fixedColumns.length + extraColumnMap.length;
    }

    @Override
    public String getColumnName(int columnIndex) {
        if(columnIndex < fixedColumns.length) {
            return fixedColumns[columnIndex];
        } else {
            // Mapped indices below extraColumnNames.length are annotation keys, and the rest are
            // shifted into the gene table's columns. With 3 annotation names, mapped index 5 is
            // gene column 2.
            int i = extraColumnMap[columnIndex - fixedColumns.length];
            if(i < extraColumnNames.length) {
                return extraColumnNames[i];
            } else {
                return geneTableModel.getColumnName(i - extraColumnNames.length);
            }
        }
    }

    @Override
    public Class getColumnClass(int columnIndex) {
        if(columnIndex < fixedColumns.length) {
            // Column 3, the Type column, falls to String along with Event.
            return columnIndex==0? Boolean.class : columnIndex==1? GenomicRange.class : String.class;
        } else {
            int i = extraColumnMap[columnIndex - fixedColumns.length];
            if(i < extraColumnNames.length) {
                // presently we don't track the data type of extra columns
                return extraColumnClasses[i];
            } else {
                return geneTableModel.getColumnClass(i - extraColumnNames.length);
            }
        }
    }

    @Override
    public boolean isCellEditable(int rowIndex, int colIndex) {
        // Only the Include checkbox can be edited, and setValueAt ignores every other column.
        return colIndex == 0;
    }

    @Override
    public Object getValueAt(int rowIndex, int colIndex) {
        if(colIndex < fixedColumns.length) {
            Region r;

            r = regions.get(rowIndex);

            switch(colIndex) {

                case 0:
                    return selected[rowIndex];

                case 1:
                    return r.getLocation();

                case 2:
                    // The Event column shows the name of the region's integer type code.
                    return MutationProcessing.getTypeName((Integer) r.getValue());

                case 3:
                    // Reachable only after addTypeColumn has appended a fourth fixed column;
                    // objectNames then has one entry per row, which is null where no annotation
                    // matched.
                    return objectNames[rowIndex];
            }
        } else {

            // locate column mapping and get value
            int i = extraColumnMap[colIndex - fixedColumns.length];

            if(i < extraColumnNames.length) {
                return lookupAnnotation(rowIndex, colIndex);
            } else {
                return geneTableModel.getValueAt(rowIndex,
                                i - extraColumnNames.length);
            }
        }
        // Reached only for a fixed column index the switch does not cover.
        return null;
    }

    /**
     * Matches the given column to an annotation from the loaded annotation file and returns the
     * annotation value (or null if not found)
     */
    private String lookupAnnotation(int rowIndex, int colIndex) {
        if(annotations == null) {
            return null;
        }

        // The header resolved through extraColumnMap serves as the attribute key.
        String name = getColumnName(colIndex);
        Region region = regions.get(rowIndex);
        RegionFactory.createRegion(region.getLocation(), new AnnotatedEffect(null, null, MutationProcessing.getTypeName((Integer) region.getValue())));

        // filteredRows holds exactly one entry per region, in region order, so the table row
        // indexes it directly.
        String rawValue = filteredRows.get(rowIndex).getValue().annotations;

        if(rawValue != null) {
            Map<String, String> attrs = TextUtil.parseAttributes(rawValue);
            // The column name doubles as the attribute key, so a row without that attribute yields
            // null.
            return attrs.get(name);
        } else {
            return null;
        }
    }

    @Override
    public void setValueAt(Object aValue, int rowIndex, int colIndex) {
        if(colIndex == 0 && aValue instanceof Boolean) {
            Boolean b = (Boolean)aValue;
            // The cell event refreshes the view, and the broadcast then tells outside listeners
            // that the selected set has changed.
            selected[rowIndex] = b;
            fireTableCellUpdated(rowIndex, colIndex);
            listeners.fireStateChanged();
        }
    }

    /**
     * Clears every row first, so only the listed rows end up selected; an index outside the row
     * range throws.
     */
    public void setSelectedRows(int[] rows) {
        Arrays.fill(selected, false);
        for(int i = 0; i < rows.length; i++)
            selected[rows[i]] = true;
        // A whole-table event, since any number of rows may have changed.
        fireTableDataChanged();
        listeners.fireStateChanged();
    }

    public void addChangeListener(ChangeListener l) {
        listeners.addListener(l);
    }

    // ================================================================================================
    // BEGINNING OF RowSource METHODS (for allowing gene map to hook into us)
    // ================================================================================================


    @Override
    public int count() {
        return getRowCount();
    }

    @Override
    public GenomicRange getRow(int i) {
        return regions.get(i).getLocation();
    }

    public int getOriginalIndex(int index) {
        // Returns the region's Integer value, the same type code the Event column names.
        return regions.get(index).getValue();
    }

    /**
     * The zygosity the row's annotation gives (its "Zygosity" attribute), or null when it gives
     * none.
     */
    public String getZygosity(int index) {
        // filteredRows is null before loadFile, so a table without annotations always reports no
        // zygosity.
        if(filteredRows == null || filteredRows.get(index).getValue().annotations == null) {
            return null;
        }
        return TextUtil.parseAttributes(filteredRows.get(index).getValue().annotations).get("Zygosity");
    }

    public String getObjectName(int index) {
        // Null for every row when no annotations were matched.
        return objectNames != null? objectNames[index] : null;
    }

    /**
     * The order matters: annotations must be read before matching, matching must finish before the
     * Type column reads filteredRows, and the class array is sized from the final name list.
     */
    public void loadFile(File f) {
        annotations = MutationProcessing.readAnnotations(f);
        filteredRows = buildFilteredRows();
        addTypeColumn();
        extraColumnNames = collectAnnotationKeys();
        // All annotation columns are typed as String, since their values are raw attribute text.
        extraColumnClasses = new Class[extraColumnNames.length];
        for(int i = 0; i < extraColumnClasses.length; i++) {
            extraColumnClasses[i] = String.class;
        }
    }

    /**
     * If there are annotations present, then a Type column is added, and the original regions'
     * object names are stored.
     */
    private void addTypeColumn() {
        // When there are no regions, no Type column is added and objectNames stays null.
        if(filteredRows == null || filteredRows.isEmpty()) {
            return;
        }
        // find first annotation that is not a synthetic one
        int i = 0;
        while(i < filteredRows.size() && filteredRows.get(i).getValue().effect == null)
            i++;
        // This makes the Type column the fourth fixed column, after which getValueAt can return
        // object names for column 3.
        fixedColumns = TextUtil.appendToArray(fixedColumns, "Type");

        populateObjectNames();
    }

    private void populateObjectNames() {
        // Sized from filteredRows, which has one entry per region, so the indexes line up with
        // table rows.
        objectNames = new String[filteredRows.size()];

        for(int i = 0; i < filteredRows.size(); i++) {
            Region<AnnotatedEffect> r = filteredRows.get(i);
            // Rows that fell back to an empty counterpart have a null effect, so their name stays
            // null.
            if(r != null) {
                objectNames[i] = r.getValue().effect;
            }
        }
    }

    private String[] collectAnnotationKeys() {
        Set<String> names = new HashSet<String>();
        // Keys are gathered from every parsed annotation, not only the matched ones, and
        // duplicates collapse; HashSet order decides the column order.
        for(Region<AnnotatedEffect> r : annotations) {
            // Attributes are parsed afresh for each annotation; their values are not kept here,
            // only the key names.
            Map<String, String> attrs = TextUtil.parseAttributes(r.getValue().annotations);
            for(String name : attrs.keySet()) {
                names.add(name);
            }
        }
        return names.toArray(new String[0]);
    }

    /**
     * Builds a list of regions and annotations where each annotation maps 1:1 to each region in this object;
     * regions with no data present in the imported file get an annotation without data.
     */
    private List<Region<AnnotatedEffect>> buildFilteredRows() {
        // Every region adds exactly one entry, so ret.get(i) belongs to row i. An empty regions
        // list gives an empty result.
        List<Region<AnnotatedEffect>> ret = new ArrayList<Region<AnnotatedEffect>>();
        if(regions != null) {

            // loop over regions for the Type column
            RegionSet<AnnotatedEffect> annotatedRegions = new RegionSet<AnnotatedEffect>();
            annotatedRegions.addAll(annotations);
            // Matches are removed from availableRegions as the loop runs, so later regions search
            // only the annotations still unclaimed.
            RegionList<AnnotatedEffect> availableRegions = annotatedRegions.build();

            for(Region<Integer> r : regions) {
                // create a counterpart region that holds no annotation data
                Region<AnnotatedEffect> annotatedCounterpart = RegionFactory.createRegion(r.getLocation(),
                    new AnnotatedEffect(null, null,
                        MutationProcessing.getTypeName(r.getValue()))
                );

                boolean isMatched = false;
                // Each region scans the remaining annotations linearly, so matching costs regions
                // times annotations in the worst case.
                Iterator<Region<AnnotatedEffect>> it = availableRegions.iterator();
                while(!isMatched && it.hasNext()) {
                    Region<AnnotatedEffect> anno = it.next();
                    // Locations must be equal, not merely overlapping, for a match.
                    if(annotatedCounterpart.getLocation().equals(anno.getLocation())) {
                        ret.add(anno);
                        // Removing the match means each annotation serves at most one region. Two
                        // regions at the same location take successive annotations there, and a
                        // region left without one gets the empty counterpart.
                        it.remove();
                        isMatched = true;
                    }
                }

                if(!isMatched) {
                    ret.add(annotatedCounterpart);
                }
            }
        }
        return ret;
    }

    public int findChromosomeColumn() {
        for(int i = 0; i < fixedColumns.length; i++) {
            // Either the constant name or any casing of "chromosome" matches; with the default
            // columns this returns 1, and -1 if neither is present.
            if(fixedColumns[i].equals(CHROMOSOME_REGION_COLUMN) || fixedColumns[i].toLowerCase().equals("chromosome")) {
                return i;
            }
        }

        return -1;
    }

    // ================================================================================================
    // BEGINNING OF ColumnSpec.StateModel METHODS
    // ================================================================================================


    @Override
    public void bind(ColumnSpec table) {
        // Kept so that getState, refresh and release work on the same column state.
        dataTable = table;
        // Only the annotation names known at this moment are offered, ahead of the gene tracks
        // registered next.
        dataTable.addGroup(Arrays.asList(extraColumnNames), null, (byte) 1);
        geneTableModel.registerTracks(dataTable);
    }

    @Override
    public ColumnSpec getState() {
        return dataTable;
    }

    @Override
    public void refresh() {
        // Passes the current column state on to the gene table model.
        geneTableModel.load(dataTable);
    }

    @Override
    public void release() {
        // The visible indices use the combined annotation-then-gene index space that getColumnName
        // decodes.
        extraColumnMap = dataTable.getVisibleColumns();
        // A structure event is needed because the column count changes, not just cell values.
        fireTableStructureChanged();
    }

    public RegionList<Integer> getSelectedRegions() {
        return filterRegions(true);
    }

    public RegionList<Integer> getUnselectedRegions() {
        return filterRegions(false);
    }

    public RegionList<Integer> filterRegions(boolean state) {
        // Regions are collected into a set and built into a new list; with no regions or no
        // selection the list is empty.
        RegionCollection<Integer> ret = new RegionSet<Integer>();
        if(selected != null && regions != null) {
            for(int i = 0; i < regions.size(); i++)
                if(selected[i] == state)
                    ret.add(regions.get(i));
            return ret.build();
        } else {
            return ret.build();
        }
    }

    public void selectRegions(RegionList<Integer> regions) {
        if(regions == null) return;
        // Every row starts selected, and rows whose position matches a given region are then
        // cleared; regions with no positional match leave their rows untouched.
        Arrays.fill(selected, true);
        for(int i = 0; i < regions.size(); i++) {
            // The parameter shadows the field, so this.regions is the table's own list being
            // searched.
            int index = this.regions.binarySearchWith(regions.get(i), RegionFactory.byPosition);
            // A negative result means no region has that position, and those rows keep their
            // selection.
            if(index >= 0)
                selected[index] = false;
        }
        fireTableDataChanged();
        listeners.fireStateChanged();
    }

    public int indexOfRegion(GenomicRange range) {
        // Returns the first row whose location lies inside the range, so with rows at chr1:100-200
        // and chr1:300-400, a range covering both gives 0; it gives -1 when none fits.
        int n = getRowCount();
        for(int i = 0; i < n; i++)
            if(range.contains(getRow(i)))
                return i;
        return -1;
    }
}
