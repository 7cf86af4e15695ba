/*
 * Builds a Swing table model with one row per genomic range from a RowSource. For each range it
 * lists the gene symbols, miRNAs, probe-mapping names and custom-track names whose regions fall in
 * that range, read from the current BuildSource. There are four fixed columns (count and list for
 * gene symbols, then for miRNAs), followed by three columns per probe mapping and three per custom
 * track: count, summary and full list. load(ColumnSpec) computes only the columns whose flags are
 * set and caches them per column until clearCache() drops them. A column must be loaded before
 * getValueAt reads it, because unloaded slots stay null.
 */
package app.nexus.ui;

import genome.valregs.RegionMap;
import genome.valregs.GenomicRange;
import genome.valregs.Region;
import genome.model.RegionList;
import app.framework.license.LicenseManager2;
import bd.bratetix.annotations.AnnotationTable;
import nexus.data.BuildSource;
import bd.nexus.data.organsim.MappingSource;
import app.nexus.io.CustomTrack;
import app.ui.ButtonBar;
import app.ui.table.ColumnSpec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.table.AbstractTableModel;

public class GeneMappingTableModel extends AbstractTableModel {

  /**
   * These names serve both as column headers and as flag keys in ColumnSpec; BP_GENES and
   * LOCUS_IDS are only checked in load, to decide whether gene data must be built.
   */
  public static final String GENE_SYMBOLS = "Gene Symbols";
  public static final String MIRNAS = "miRNAs";
  public static final String BP_GENES = "B/P Genes";
  public static final String LOCUS_IDS = "Locus IDs";

  private static final String COUNT_PREFIX = "Count of ";
  /**
   * Prefixed to a track name to form the header of its summary column, so it stays distinct from
   * the full-list column that carries the bare name.
   */
  private static final String PLACEHOLDER_PREFIX = "<..>";
  private static final String PM_PREFIX = "pm-";
  private static final String TR_PREFIX = "tr-";
  public static final String GEMI_PREFIX = "gemi-";

  /**
   * Supplies the ranges behind the rows; count() sets the row count and bounds every per-row loop
   * in load and the populate methods.
   */
  public static interface RowSource {
    public GenomicRange getRow(int index);
    public int count();
  }

  private RowSource source;
  private List<String> geneNames;
  private List<String> mirnaNames;
  /**
   * Per row, the sorted symbols of segments that reach past the row's start or end; getGeneSymbols
   * returns these, not the full symbol lists.
   */
  private ArrayList<String[]> outOfRangeLabels;
  private ArrayList<String[]> locusIds;
  private ArrayList<String[]> geneSymbols;
  private ArrayList<String[]> mirnaSymbols;
  /**
   * One slot per entry of geneNames, in the same sorted order; a null slot means that mapping's
   * columns are not loaded yet.
   */
  private ArrayList<String[]>[] pmColumns;
  private ArrayList<String[]>[] trColumns;
  private boolean withLocusIds;

  /**
   * Generic arrays cannot be created directly, so raw ArrayList arrays are assigned to the typed
   * fields, which is an unchecked conversion.
   */
  @SuppressWarnings("unchecked")
  public GeneMappingTableModel(RowSource source, boolean withLocusIds) {
    this.source = source;
    this.withLocusIds = withLocusIds;
    BuildSource buildSource = BuildSource.getCurrentInstance();
    Set<String> set = buildSource.getProbeMappings().getMappingNames();
    this.geneNames = new ArrayList<String>(set);
    Collections.sort(this.geneNames, String.CASE_INSENSITIVE_ORDER);
    this.pmColumns = new ArrayList[geneNames.size()];
    // Arrays.asList gives a fixed-size list backed by the array, which still allows the in-place
    // sort below.
    this.mirnaNames = Arrays.asList(buildSource.listTrackNames(false));
    Collections.sort(this.mirnaNames, String.CASE_INSENSITIVE_ORDER);
    this.trColumns = new ArrayList[this.mirnaNames.size()];
  }

  public void registerTracks(ColumnSpec spec) {
    ArrayList<String> list = new ArrayList<String>(2);
    list.add(GENE_SYMBOLS);
    if (BuildSource.getCurrentInstance().hasMirnas()) {
      list.add(MIRNAS);
    }
    // The fixed group holds gene symbols, plus miRNAs only when the build has them; mapping and
    // track groups reuse the same sorted name lists that fix column order.
    spec.addGroup(list, GEMI_PREFIX, (byte) 5);
    spec.addGroup(geneNames, PM_PREFIX, (byte) 7);
    spec.addGroup(mirnaNames, TR_PREFIX, (byte) 7);
  }

  public String[] getLocusIds(int index) {
    return locusIds.get(index);
  }

  public String[] getGeneSymbols(int index) {
    return outOfRangeLabels.get(index);
  }

  @Override
  public Object getValueAt(int rowIndex, int columnIndex) {
    switch (columnIndex) {
      case 0:
        return geneSymbols.get(rowIndex).length;
      case 1:
        return geneSymbols.get(rowIndex);
      case 2:
        return mirnaSymbols.get(rowIndex).length;
      case 3:
        return mirnaSymbols.get(rowIndex);
      default:
        // Example: with two mappings, column 10 becomes 6, which is mapping 6 / 3 = 2's... no,
        // index 2 is past the two mappings, so it falls through to track (6 − 6) / 3 = 0, count
        // column.
        columnIndex -= 4;
        // three columns per track: count, summary, full list
        if (columnIndex < 3 * pmColumns.length)
          return cellValue(pmColumns[columnIndex / 3].get(rowIndex), columnIndex);
        columnIndex -= 3 * pmColumns.length;
        return cellValue(trColumns[columnIndex / 3].get(rowIndex), columnIndex);
    }
  }

  /**
   * The column's position within its triple (columnIndex % 3) picks the view; the offset left
   * after subtracting earlier columns still has that position intact.
   */
  private Object cellValue(String[] value, int columnIndex) {
    switch (columnIndex % 3) {
      case 0:
        return value.length;
      case 1:
        switch (value.length) {
          case 0:
            return "";
          case 1:
            return value[0];
          case 2:
            return value[0] + "," + value[1];
          default:
            // Example: {"A","B","C","D"} gives "A...D"; only the first and last names show.
            return value[0] + "..." + value[value.length - 1];
        }
      case 2:
        return value;
      default:
        return null;
    }
  }

  @Override
  public int getRowCount() {
    return source.count();
  }

  @Override
  public int getColumnCount() {
    // Example: two mappings and one track give 4 + 3 × 3 = 13 columns.
    return 4 + 3 * (geneNames.size() + mirnaNames.size());
  }

  @Override
  public String getColumnName(int columnOrdinal) {
    switch (columnOrdinal) {
      case 0:
        return COUNT_PREFIX + GENE_SYMBOLS;
      case 1:
        return GENE_SYMBOLS;
      case 2:
        return COUNT_PREFIX + MIRNAS;
      case 3:
        return MIRNAS;
      default: {
        columnOrdinal -= 4;
        if (columnOrdinal < 3 * geneNames.size())
          return columnHeader(columnOrdinal, geneNames.get(columnOrdinal / 3));
        columnOrdinal -= 3 * geneNames.size();
        return columnHeader(columnOrdinal, mirnaNames.get(columnOrdinal / 3));
      }
    }
  }

  private String columnHeader(int columnOrdinal, String name) {
    switch (columnOrdinal % 3) {
      case 0:
        return COUNT_PREFIX + name;
      case 1:
        return PLACEHOLDER_PREFIX + name;
      default:
        return name;
    }
  }

  @Override
  public Class getColumnClass(int columnOrdinal) {
    // Fixed columns alternate count and list: 0 and 2 are Integer, 1 and 3 are String[].
    if (columnOrdinal < 4) return columnOrdinal % 2 == 0 ? Integer.class : String[].class;
    columnOrdinal -= 4;
    switch (columnOrdinal % 3) {
      case 0:
        return Integer.class;
      case 1:
        return String.class;
      case 2:
        return String[].class;
    }
    return Object.class;
  }

  /**
   * Returns true if any gene, miRNA, mapping or track column was cached. outOfRangeLabels and
   * locusIds are kept, but they are rebuilt whenever populateGenes runs again.
   */
  public boolean clearCache() {
    boolean hasValues = geneSymbols != null || mirnaSymbols != null;
    geneSymbols = mirnaSymbols = null;
    for (int i = 0; i < geneNames.size(); i++) {
      hasValues |= pmColumns[i] != null;
      pmColumns[i] = null;
    }
    for (int i = 0; i < mirnaNames.size(); i++) {
      hasValues |= trColumns[i] != null;
      trColumns[i] = null;
    }
    return hasValues;
  }

  private String[] collectNames(RegionList<String> source) {
    return source.keySet().toArray(new String[0]);
  }

  public void load(ColumnSpec spec) {
    BuildSource buildSource = BuildSource.getCurrentInstance();
    // Gene data is built if any consumer of it is flagged: the symbol column, B/P genes or locus
    // IDs.
    if (this.geneSymbols == null &&
      (spec.isFlagSet(null, BP_GENES)
        || spec.isFlagSet(null, LOCUS_IDS)
        || spec.isFlagSet(GEMI_PREFIX, GENE_SYMBOLS))) {
      populateGenes(buildSource);
    }
    if (mirnaSymbols == null && spec.isFlagSet(GEMI_PREFIX, MIRNAS))
      populateMirnas(buildSource);

    // Cached columns hold one entry per row present when they were built, so a change in the
    // source's rows needs clearCache before the next load.
    for (int trackOrdinal = 0; trackOrdinal < geneNames.size(); trackOrdinal++) {
      String trackName = geneNames.get(trackOrdinal);
      boolean visible = spec.isFlagSet(PM_PREFIX, trackName);
      if (visible && pmColumns[trackOrdinal] == null) {
        MappingSource mapping = buildSource.getProbeMappings().getMapping(trackName);
        if (mapping != null && !mapping.indexIsEmpty()) {
          RegionMap regionMap = mapping.getIndex();
          ArrayList<String[]> names = new ArrayList<String[]>(source.count());
          for (int rowOrdinal = 0; rowOrdinal < source.count(); rowOrdinal++) {
            GenomicRange range = source.getRow(rowOrdinal);
            RegionList genes = regionMap.regionsOf(range.getChromosome());
            names.add(collectNames(genes.inRange(range.getStart(), range.getEnd())));
          }
          pmColumns[trackOrdinal] = names;
        } else {
          if (mapping != null)
            mapping.invalidateIndex();
          System.err.println("The mapping " + trackName + (mapping == null ? " doesn't exist" : " is empty") + ". Removed from visible tracks.");
          // Clearing the flag hides the mapping, so later loads do not retry it and print the
          // message again.
          spec.resetFlag(PM_PREFIX, trackName);
        }
      }
    }

    for (int trackOrdinal = 0; trackOrdinal < mirnaNames.size(); trackOrdinal++) {
      String trackName = mirnaNames.get(trackOrdinal);
      boolean visible = spec.isFlagSet(TR_PREFIX, trackName);
      if (visible && trColumns[trackOrdinal] == null) {
        CustomTrack track = buildSource.getCustomTrack(trackName);
        // The region map is rebuilt from the track's intervals each time one of its columns is
        // loaded; nothing caches it between loads.
        RegionMap regionMap = new RegionMap(track.getIntervals());
        ArrayList<String[]> names = new ArrayList<String[]>(source.count());
        for (int rowOrdinal = 0; rowOrdinal < source.count(); rowOrdinal++) {
          GenomicRange range = source.getRow(rowOrdinal);
          RegionList genes = regionMap.regionsOf(range.getChromosome());
          names.add(collectNames(genes.inRange(range.getStart(), range.getEnd())));
        }
        trColumns[trackOrdinal] = names;
      }
    }
  }

  @SuppressWarnings("unchecked")
  private void populateGenes(BuildSource buildSource) {
    // All three lists are replaced together, so they stay index-aligned with rows; locusIds exists
    // only when withLocusIds is set.
    geneSymbols = new ArrayList<String[]>(source.count());
    outOfRangeLabels = new ArrayList<String[]>(source.count());
    if (withLocusIds) locusIds = new ArrayList<String[]>(source.count());
    List<String> ids = null;
    String[] demo = null;
    // Demo mode builds 50 labels from ButtonBar.getLabel for indices 0 to 49, to stand in for real
    // symbols.
    if(LicenseManager2.isDemo()){
      demo = new String[50];
      for (int i = 0; i < demo.length; i++) {
        demo[i] = ButtonBar.getLabel(i);
      }
    }
    for (int rowOrdinal = 0; rowOrdinal < source.count(); rowOrdinal++) {
      GenomicRange range = source.getRow(rowOrdinal);
      RegionList chromosome = buildSource.getSymbols().regionsOf(range.getChromosome());
      AnnotationTable annotations = buildSource.getAnnotations();
      chromosome = chromosome.inRange(range.getStart(), range.getEnd());
      if (withLocusIds) ids = new ArrayList<String>();
      final HashSet<String> outOfRangeSymbols = new HashSet<String>();
      for (Region seg : (Iterable<Region>) chromosome) {
        // The collection was already filtered by overlap, so a segment out of range reaches past
        // the row start or end: a breakpoint falls inside it. The bounds are inclusive, so a
        // segment starting exactly at the start counts as inside.
        if (seg.getStart() < range.getStart() || seg.getEnd() > range.getEnd()) {
          outOfRangeSymbols.add((String) seg.getValue());
        }
        Map map = annotations.getRow((String) seg.getValue());
        if (withLocusIds && null != map) {
          // Only non-empty "LocusLink ID" values from the symbol's annotation row are kept;
          // repeated IDs stay repeated, since a list is used.
          String locusId = (String) map.get("LocusLink ID");
          if (locusId != null && locusId.length() > 0)
            ids.add(locusId);
        }
      }

      String[] geneSymbols_row = collectNames(chromosome);

      // in demo mode the symbols are replaced by placeholder labels
      if(LicenseManager2.isDemo()){
        for (int i = 0; i < geneSymbols_row.length; i++) {
          // Each symbol is replaced by the label whose index equals the symbol's length, so
          // symbols of equal length map to the same label.
          geneSymbols_row[i] = demo[geneSymbols_row[i].length()];
        }
      }
      geneSymbols.add(geneSymbols_row);

      // The set drops duplicate symbols, and sorting gives a stable order; the main symbol row
      // keeps the keySet order instead.
      String[] oorSymbols = outOfRangeSymbols.toArray(new String[0]);
      Arrays.sort(oorSymbols);
      outOfRangeLabels.add(oorSymbols);
      if (withLocusIds) {
        String[] a = ids.toArray(new String[0]);
        Arrays.sort(a);
        locusIds.add(a);
      }
    }
  }

  /**
   * Each row gets the keys of the miRNA regions on its chromosome that lie within its start and
   * end.
   */
  public void populateMirnas(BuildSource buildSource) {
    this.mirnaSymbols = new ArrayList<String[]>(source.count());
    for (int rowOrdinal = 0; rowOrdinal < source.count(); rowOrdinal++) {
      GenomicRange range = source.getRow(rowOrdinal);
      RegionList chromosome = buildSource.getMirnas().regionsOf(range.getChromosome());
      chromosome = chromosome.inRange(range.getStart(), range.getEnd());
      mirnaSymbols.add(collectNames(chromosome));
    }
  }

}
