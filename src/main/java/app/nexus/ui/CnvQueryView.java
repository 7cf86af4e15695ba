/*
 * Builds and opens a tabbed results window listing what lies inside one or more genomic ranges.
 * The static entry points gather regions from the current project's build (genes, CNVs, miRNAs,
 * probe mappings, custom tracks and external data sources), each through the shared collectRegions
 * overlap search. They then hand everything to openDialog, which adds one table tab per non-empty
 * source. The drill-down path (showRegionQuery) depends on addGainLossTable storing the CNV tab's
 * index in tableIndex, because openDialog later builds a "CNV Bars" panel from that tab. Clickable
 * columns get a blue highlight and a mouse listener that sends left and right clicks to a
 * per-column handler.
 */
package app.nexus.ui;

import genome.valregs.GenomicRange;
import genome.valregs.Region;
import genome.valregs.RegionMap;
import genome.model.RegionList;
import genome.model.SegmentStats;
import app.framework.license.LicenseManager2;
import bd.bratetix.annotations.AnnotationTable;
import app.bratetix.ui.TermPopupMenu;
import app.nexus.ProviderRegistry;
import nexus.data.BuildSource;
import nexus.data.KeyedValue;
import nexus.data.Project;
import nexus.data.SampleResults;
import nexus.data.TrackTable;
import nexus.data.VariantTableModel;
import nexus.externaldata.ExternalDataSource;
import app.nexus.io.CustomTrack;
import app.nexus.query.QueryDialog;
import nexus.ui.options.OptionsManager;
import bd.nexus.ui.options.ResultsViewOptions;
import app.ui.ApplicationUi;
import app.ui.BrowserLauncher;
import app.ui.TabbedTableView;
import app.ui.table.BaseCellRenderer;
import app.ui.table.CombinedTableModel;
import app.ui.table.SizeCellRenderer;
import app.ui.table.SortableTableModel;
import app.util.Pair;
import app.util.Pair.SamePair;

import java.awt.Color;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.TableModel;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.ColorHighlighter;
import org.jdesktop.swingx.decorator.HighlightPredicate;
import org.jdesktop.swingx.table.TableColumnExt;

/**
 * Instances are only created by openDialog through the private constructor, so the static show
 * methods are the only way to open the view.
 */
public class CnvQueryView extends TabbedTableView {

  private static final String CNV_KEY   = "CNV";
  /**
   * Used both as the gene table's column name and as the header that addClickHandler matches
   * clicks against, so the two must stay equal.
   */
  private static final String GENE_LABEL  = "Gene";
  private static final String PROBE_LABEL = "Probe";

  /** Opens the region results view for the given ranges. */
  public static void show(JFrame window, GenomicRange[] viewRange) {
    show(window, viewRange, (SampleResults) null);
  }

  public static void show(JFrame window, GenomicRange[] viewRange,
                          ResultsViewOptions options) {
    // No P/Q bounds or query context, so external data tabs show plain P-values and no Query
    // button is added.
    showResults(window, viewRange, null, null, options);
  }

  public static void show(JFrame window, GenomicRange[] viewRange,
                          SampleResults queryContext) {
    showResults(window, viewRange, null, queryContext, null);
  }

  /** Gene, CNV, RNA and external-data tables for the given ranges. */
  private static void showResults(JFrame window, GenomicRange[] viewRange,
                                  Map<String, Map<String, Double>> qBounds,
                                  SampleResults queryContext,
                                  ResultsViewOptions options) {
    // All region sources below come from the organism build of the current project, which must be
    // open.
    BuildSource build = Project.getCurrent().getOrganism();
    double distance = ProviderRegistry.getProvider().getDefaultValue();
    RegionList genes;
    // With a zero default distance the plain overlap search is used. Otherwise only genes are
    // searched within that distance of each range, while CNVs, miRNAs and the other tracks still
    // need a direct overlap.
    if (distance == 0.0) {
      genes = collectRegions(build.getStartRegions(), viewRange);
    } else {
      genes = collectRegions(build.getStartRegions(), viewRange, distance);
    }
    TrackTable table = build.getCnvTrack();
    // The CNV rows keep the track's headers so that VariantTableModel can find columns such as
    // "Gain" and "Reference" by name.
    TrackTable.TableView variations = new TrackTable.TableView(
        collectRegions(table.getTable(), viewRange),
        table.getHeaders());
    RegionList rnas = collectRegions(build.getMirnas(),
                                   viewRange);
    
    List<Pair<String, RegionList<String>>>
                      cnvGroups = buildCnvTracks(viewRange, build);
    
    List<Pair<ExternalDataSource, RegionList<String>>> externalData =
        gatherDatasets(viewRange);
    
    List<Pair<String, RegionList<String>>> tracks =
                        buildGroupedTracks(build, viewRange, options);
    
    // The final false means this is not a drill-down query, so no "CNV Bars" tab is added.
    openDialog(window, viewRange, genes, variations, rnas,
               cnvGroups, build.getAnnotations(),
               build.getPositionAnnotations(), externalData, qBounds,
               tracks, queryContext, false);
  }

  /** Single-range overload with per-source P/Q bounds. */
  public static void show(JFrame window, GenomicRange viewRange,
      Map<String, Map<String, SamePair<Double>>> pEqtslQBounds) {
    show(window, viewRange, pEqtslQBounds, null);
  }

  public static void show(JFrame window, GenomicRange viewRange,
      Map<String, Map<String, SamePair<Double>>> pEqtslQBounds,
      SampleResults queryContext) {
    // The profile's multiple-testing setting decides which value of each P/Q pair is kept.
    Map<String, Map<String, Double>> qBounds
        = selectValues(pEqtslQBounds,
        OptionsManager.getInstance().getCurrentProfile().isMultipleTesting());
    
    showResults(window, new GenomicRange[] { viewRange },
                qBounds, queryContext, null);
  }

  /** Bounding range of all regions in the set. */
  private static GenomicRange spanRegion(RegionList regions) {
    // maxPos ends up holding the smallest start and minPos the largest end. They start at
    // Integer.MAX_VALUE and 0 so that the first region replaces both.
    double minPos = 0, maxPos = Integer.MAX_VALUE;
    
    // For starts 100, 250 and 180 with ends 300, 400 and 220, the loop leaves start 100 and end
    // 400.
    for (int i = 0; i < regions.size(); i++) {
      GenomicRange span = regions.get(i).getRegion();
      if (span.getStart() < maxPos) {
        maxPos = span.getStart();
      }
      
      if (span.getEnd() > minPos) {
        minPos = span.getEnd();
      }
    }
    
    // The chromosome comes from the first region, so the list must not be empty and all regions
    // are assumed to share that chromosome. The result is built as (chromosome, smallest start,
    // largest end).
    return new GenomicRange(regions.get(0).getRegion().getChromosome(),
                       maxPos, minPos);
  }
  
  /** Drill-down query run on a specific span of the genome. */
  public static void showRegionQuery(Window parent,
                                     GenomicRange span,
                                     GenomicRange clickedRegion) {
    BuildSource build = Project.getCurrent().getOrganism();
    for (Region rpr : build.getCnvTrack().getTable()
        .regionsOf(Integer.valueOf(0))) {
      rpr.getRegion();
    }
    
    // CNVs overlapping the span. If there are none the method returns silently, without the
    // "nothing to show" error.
    RegionList genes = collectRegions(build.getCnvTrack()
        .getTable(), new GenomicRange[] { span });
    
    if (genes == null || genes.isEmpty()) {
      return;
    }
    
    // grow the span until it covers every overlapping variation
    RegionList rpr = genes;
    boolean found = false;
    // Each pass widens the range to cover every CNV found so far and searches again. A CNV that
    // only partly overlapped the span can pull in further CNVs. The loop stops once a search
    // returns no more regions than the previous pass. The list never shrinks, because each new
    // range contains the old one.
    do {
      GenomicRange fullRange = spanRegion(rpr);
      RegionList newEnt = collectRegions(build.getCnvTrack()
          .getTable(), new GenomicRange[] { fullRange });
      if (newEnt.size() == rpr.size()) {
        found = true;
        // In a do-while, continue jumps to the condition, which is now false, so the loop ends
        // with rpr holding the last, complete set.
        continue;
      }
      
      rpr = newEnt;
    } while (!found);
    
    // Both the queried span and the clicked region go in the title ranges. Only CNV rows and
    // position annotations are passed, so only the CNV tab is built, and query=true adds the "CNV
    // Bars" panel built from viewRange[0].
    openDialog(parent, new GenomicRange[] { span, clickedRegion },
               null, new TrackTable.TableView(rpr, build.getCnvTrack().getHeaders()),
               null, null, null, build.getPositionAnnotations(), null, null,
               null, null, true /* query */);
  }

  /**
   * Flattens source -> type -> (first, second) into source -> type -> one value. useMin picks the
   * second value and otherwise the first. The input map must not be null.
   */
  private static Map<String, Map<String, Double>> selectValues(Map<
      String, Map<String, SamePair<Double>>> tfValues, boolean useMin) {
    Map<String, Map<String, Double>> out = new HashMap<String,
        Map<String, Double>>();
    for (String tf : tfValues.keySet()) {
      Map<String, SamePair<Double>> tfPairs = tfValues.get(tf);
      Map<String, Double> tfOut = new HashMap<String, Double>();
      for (String type : tfPairs.keySet()) {
        SamePair<Double> pair = tfPairs.get(type);
        tfOut.put(type, useMin ? pair.second : pair.first);
      }
      
      out.put(tf, tfOut);
    }
    
    return out;
  }

  private static List<Pair<ExternalDataSource, RegionList<String>>> gatherDatasets(GenomicRange[] spans) {
    List<Pair<ExternalDataSource, RegionList<String>>> vals
        = new ArrayList<Pair<ExternalDataSource, RegionList<String>>>();
    // Every external source gets an entry even when no symbol overlaps. openDialog later skips
    // sources whose list model is empty.
    for (ExternalDataSource source : Project.getCurrent()
        .getExternalSources()) {
      vals.add(Pair.of(source, collectRegions(source.getSymbols(),
                                                    spans)));
    }
    
    return vals;
  }

  private static List<Pair<String, RegionList<String>>> buildCnvTracks(GenomicRange[] spans,
                                              BuildSource build) {
    // A null mapping list returns null rather than an empty list. openDialog accepts both.
    List<KeyedValue<String>> tracks = build.getProbeMappings().getMappingEntries();
    if (tracks == null) {
      return null;
    }
    
    List<Pair<String, RegionList<String>>> cnvTracks =
      new ArrayList<Pair<String, RegionList<String>>>();
    
    for (KeyedValue<String> track : tracks) {
      // One tab per mapping entry, keyed by the entry's name and shown with a "Probe" column.
      RegionList<String> trackCnvs = collectRegions(track.getValue(),
                                                    spans);
      
      cnvTracks.add(Pair.of(track.getKey(), trackCnvs));
    }
    
    return cnvTracks;
  }

  private static <T> RegionList<T> collectRegions(RegionMap<T> cnvMap,
                                                    GenomicRange[] spans) {
    // A limit of 0 means a region must overlap a span directly.
    return collectRegions(cnvMap, spans, 0);
  }

  /** Regions lying within limit of any of the spans. */
  private static <T> RegionList<T> collectRegions(RegionMap<T> cnvMap,
                                                    GenomicRange[] spans, double limit) {
    // A missing source map yields the shared empty series, so callers see an empty list and skip
    // that tab.
    if (cnvMap == null) {
      return SegmentStats.emptySeries;
    }
    
    // The TreeSet drops a region that overlaps more than one span and orders the result by the
    // regions' natural ordering. For example, a CNV crossing both of two adjacent spans is listed
    // once.
    Set<Region<T>> set = new TreeSet<Region<T>>();
    for (int i = 0; i < spans.length; i++) {
      for (Region<T> rpr : cnvMap.regionsOverlapping(spans[i], limit)) {
        set.add(rpr);
      }
    }
    
    return SegmentStats.fromIterable(set);
  }

  /** Describe a region list for a view title. */
  private static String describeRegions(GenomicRange[] spans) {
    StringBuilder sb = new StringBuilder();
    // Sorting a copy leaves the caller's array order alone, which matters because the query path
    // reads viewRange[0] afterwards.
    spans = spans.clone();
    Arrays.sort(spans);
    
    for (int i = 0; i < spans.length; i++) {
      GenomicRange span = spans[i];
      // Each range becomes its own text followed by its rounded, formatted length in parentheses,
      // with "; " between ranges.
      sb.append(span.toString()).append(" (")
        .append(GenomicRange.formatNumber(Math.round(span.getLength())))
        .append(")");
      if (i < spans.length - 1) {
        sb.append("; ");
      }
    }
    
    return sb.toString();
  }

  /** Click handler for a linked table column. */
  private interface ClickHandler {
    void onRightClick(JXTable table, int x, int y, Object geneValue);
    void onLeftClick(JXTable table, int x, int y, Object geneValue);
  }
  // --- view state -----------------------------------------------------
  private SampleResults queryContext;
  /**
   * -1 until addGainLossTable stores the CNV tab's index. The query path of openDialog reads it to
   * find the table for the bar panel.
   */
  private int tableIndex = -1;

  /** Show the dialog with the supplied results. */
  private static void openDialog(Window window, GenomicRange[] viewRange,
      RegionList<String> genes, TrackTable.TableView variations,
      RegionList<String> rnas,
      List<Pair<String, RegionList<String>>> cnvGroups,
      AnnotationTable<String> genesData,
      AnnotationTable<GenomicRange> variationsData,
      List<Pair<ExternalDataSource, RegionList<String>>> externalData,
      Map<String, Map<String, Double>> qBounds,
      List<Pair<String, RegionList<String>>> customTracks,
      SampleResults queryContext,
      boolean query) {
    // nothing to show: warn instead of opening the view
    if ((genes == null || genes.isEmpty())
        && (variations == null || variations.rows.isEmpty())
        && (rnas == null || rnas.isEmpty())
        && (cnvGroups == null || cnvGroups.isEmpty())) { 
      ApplicationUi.getInstance().showError(window,
           "No genes, CNVs or selected annotation data are present in this region.",
           "Nexus", -1);
      return;
    }
    
    CnvQueryView dialog = new CnvQueryView(
        describeRegions(viewRange), queryContext);
    // Tabs are added in a fixed order: genes, CNVs, miRNA, probe groups, custom tracks, then
    // external data. Tab indexes follow that order.
    if (genes != null && !genes.isEmpty()) {
      dialog.addGeneTable(genes, genesData);
    }
    
    if (variations != null && !variations.rows.isEmpty()) {
      dialog.addGainLossTable(variations, variationsData);
    }
    
    //add miRNA table
    if (rnas != null && !rnas.isEmpty()) {
      dialog.addListTable(rnas, "miRNA", "miRNA");
    }
    
    if (cnvGroups != null) {
      for (int i = 0; i < cnvGroups.size(); i++) {
        dialog.addListTable(cnvGroups.get(i).second, cnvGroups.get(i).first,
            PROBE_LABEL);
      }
    }
    
    if (customTracks != null && !customTracks.isEmpty()) {
      for (Pair<String, RegionList<String>> track : customTracks) {
        dialog.addListTable(track.second, track.first, "Name");
      }
    }
    
    if (externalData != null) {
      for (Pair<ExternalDataSource, RegionList<String>> pair : externalData) {
        ExternalDataSource source = pair.first;
        // Sources with an empty list model get no tab.
        if (source.getListModel().getSize() > 0) {
          // Without bounds, the comparison model gets only the overlapping symbols. With bounds,
          // it also gets that source's value map, looked up by tab title, which may be null if the
          // source has no entry.
          if (qBounds == null) {
            TableModel data = source.createComparisonModel(pair.second);
            dialog.addTable(source.getTabTitle() + " P-Values", data);
          } else {
            boolean showBounding = OptionsManager.getInstance()
              .getCurrentProfile().isMultipleTesting();
            
            Map<String, Double> tfQBounds = qBounds.get(source.getTabTitle());
            TableModel data = source.createComparisonModel(pair.second, tfQBounds,
                                              showBounding);
            dialog.addTable(source.getTabTitle()
              + (showBounding ? " Q-Bounds" : " P-Values"), data);
          }
        }
      }
    }
    
    // The query title is set before the window is shown and reset to the plain range text
    // afterwards.
    if (query) {
      dialog.title = "CNV query: " + viewRange[0];
    }
    
    dialog.showInDialog(window);
    if (query) {
      dialog.title = viewRange[0].toString();
      // put a CNV bar panel in front of the other tabs
      VariationTablePanel panel = new VariationTablePanel(
                                              dialog.tables.get(dialog
                                                  .tableIndex), viewRange);
      
      // After the panel is inserted at tab 0, the tables and tabNames lists get an entry at 0 too,
      // so list positions keep matching tab positions.
      dialog.getTabbedPane().add(panel, 0);
      dialog.getTabbedPane().setTitleAt(0, "CNV Bars");
      dialog.getTabbedPane().setSelectedIndex(0);
      dialog.tables.add(0, panel.getTable());
      dialog.tabNames.add(0, "CNV Bars");
      
      // VariationID cells open the variation database on left click
      String browserUrl = BuildSource.getCurrentInstance()
        .getCnvLinks().second;
      
      // The link handler is only attached when the build supplies a variation link prefix.
      if (browserUrl != null) {
        addColumnClickHandler(panel.getTable(), "VariationID",
            new ClickHandler() {
          @Override
          public void onRightClick(JXTable table, int x, int y, Object value) {
          }
          
          @Override
          public void onLeftClick(JXTable table, int x, int y, Object value) {
            // The click point is turned into a model row, and the identifier is read from model
            // column 0.
            Object id = table.getModel().getValueAt(modelRowAt(table, x, y), 0);
            if (id != null && browserUrl != null) {
              BrowserLauncher.openUrl(browserUrl + id.toString());
            }
          }
        });
      }
    }

    // The window becomes visible only here, after all tabs and handlers are in place.
    dialog.showDialog(true);
  }

  private CnvQueryView(String description, SampleResults queryContext) {
    super(description);
    this.queryContext = queryContext;
  }

  private int addListTable(RegionList<String> hits, String title,
      String column) {
    // addTable returns the new tab's index, which also indexes the tables list used right after.
    int index = addTable(title, new ListTableModel(hits, column));
    applyColorRenderer(tables.get(index));
    return index;
  }

  private int addRenderedTable(RegionList<String> hits, String title,
      String column, TableModel renderer) {
    ListTableModel inner = new ListTableModel(hits, column);
    
    // The combined model puts the list's own columns first and the given model's columns after
    // them. Horizontal scrolling is turned on because the combined table is wide.
    int index = addTable(title, new CombinedTableModel(inner, renderer));
    JXTable table = tables.get(index);
    applyColorRenderer(table);
    table.setHorizontalScrollEnabled(true);
    
    return index;
  }
  /** Add a filterable table for a gene list. */
  private int addAnnotatedTable(RegionList<String> hits, String title,
      String column, AnnotationTable<String> data) {
    TableModel baseTable = new ListTableModel(hits, column);
    // Stays 0 unless annotation columns are added. It then holds their first column index in the
    // combined model.
    int annotationStart = 0;
    // Extra columns from the external data handler are appended when it returns a model for these
    // gene names.
    TableModel extraTable = Project.getCurrent().getExternalDataHandler()
              .getTableModel(hits.getValues());
    if (extraTable != null) {
      baseTable = new CombinedTableModel(baseTable, extraTable);
    }
    
    boolean showSynGenes = (data != null && data.getKeys().size() > 0);
    
    if (showSynGenes) {
      AnnotatedTableModel synGenesTable = new AnnotatedTableModel(
              data, hits);
      // Annotation columns start after all columns already present. For example, 1 list column
      // plus 2 external columns gives annotationStart 3.
      annotationStart = baseTable.getColumnCount();
      baseTable = new CombinedTableModel(baseTable, synGenesTable);
    }
    
    int tableIndex = addTable(title, baseTable);
    JXTable geneTable = tables.get(tableIndex);
    applyColorRenderer(geneTable);
    
    if (showSynGenes) {
      geneTable.setHorizontalScrollEnabled(true);
      BaseCellRenderer renderer = new BaseCellRenderer();
      // Each annotation column gets a fixed preferred width of 130 and the shared base renderer,
      // counted from annotationStart.
      for (int i = 0; i < data.getColumnNames().length; i++) {
        TableColumnExt col = geneTable.getColumnExt(annotationStart + i);
        col.setPreferredWidth(130);
        col.setCellRenderer(renderer);
      }
      
    }
    
    return tableIndex;
  }

  private void addGeneTable(RegionList<String> hits, AnnotationTable<String> data) {
    // The click handler is bound to the "Gene" column of the tab that addAnnotatedTable has just
    // created.
    addClickHandler(addAnnotatedTable(hits, "Genes", GENE_LABEL, data),
        GENE_LABEL, new ClickHandler() {
      private TermPopupMenu popupMenu;
      
      @Override
      public void onRightClick(JXTable table, int x, int y, Object geneValue) {
        // A right click opens a term menu for the clicked gene at the click point. A left click
        // builds the same menu and applies its selection without showing it.
        popupMenu = new TermPopupMenu(Project.getCurrent()
            .getOrganism().getGeneBases(),
            geneValue.toString());
        popupMenu.show(table, x, y);
      }

      @Override
      public void onLeftClick(JXTable table, int x, int y, Object geneValue) {
        popupMenu = new TermPopupMenu(Project.getCurrent()
            .getOrganism().getGeneBases(),
            geneValue.toString());
        popupMenu.applySelection();
      }
    });
  }
  /** In demo mode, swaps the renderer of columns 0, 2, 3 and 4. */
  private void applyColorRenderer(JXTable table) {
    // The table must have at least five columns, since indexes 0, 2, 3 and 4 are used directly.
    if (LicenseManager2.isDemo()) {
      SizeCellRenderer renderer = new SizeCellRenderer();
      int[] cols = new int[] {0, 2, 3, 4};
      for (int i = 0; i < cols.length; i++) {
        table.getColumn(cols[i]).setCellRenderer(renderer);
      }
    }
  }
  
  /** Row at a point, translated to the underlying model, or -1. */
  private static int modelRowAt(JXTable table, int x, int y) {
    // A point outside any row gives -1. Inside a row, the view row is converted to a model row
    // when the model is sortable, so that later getValueAt calls on the model read the right
    // record.
    int r = table.rowAtPoint(new Point(x, y));
    if (r < 0 || r >= table.getRowCount()) {
      return -1;
    }
    
    if (table.getModel() instanceof SortableTableModel) {
      r = ((SortableTableModel) table.getModel())
        .toModelRow(r);
    }
    
    return r;
  }

  private int intValueAt(TableModel tableModel, int row, int column) {
    Object val = tableModel.getValueAt(row, column);
    // An empty cell counts as 0. Any other value must be an Integer, or the cast fails.
    return val == null ? 0 : (Integer) val;
  }

  private void addGainLossTable(TrackTable.TableView variations,
      AnnotationTable<GenomicRange> data) {
    VariantTableModel model
      = new VariantTableModel(data, variations);
    int gainColumn = model.columnIndex("Gain");
    int lossColumn = model.columnIndex("Loss");
    int invColumn = model.columnIndex("TotalGainLossInv");
    for (int i = 0; i < model.getRowCount(); i++) {
      int gain = intValueAt(model, i, gainColumn);
      int loss = intValueAt(model, i, lossColumn);
      int inv = intValueAt(model, i, invColumn);
    }
    
    // The list rows come from the same CNV rows as the model, so CombinedTableModel lines up list
    // columns and variant columns row by row.
    tableIndex = addRenderedTable(
        SegmentStats.fromIterable(variations.getRowEntries()),
        "CNVs", "CNV", model);
    
    JXTable table = tables.get(tableIndex);
    // Outside demo mode, every non-numeric column gets the base renderer. In demo mode,
    // applyColorRenderer has already replaced columns 0, 2, 3 and 4.
    if (!LicenseManager2.isDemo()) {
      BaseCellRenderer renderer = new BaseCellRenderer();
      for (int i = 0; i < table.getColumnCount(); i++) {
        if (!Number.class.isAssignableFrom(table.getColumnClass(i))) {
          table.getColumn(i).setCellRenderer(renderer);
        }
      }
    }
    
    // The position columns are hidden only if the CNV track defines them. They stay in the model.
    TableColumnExt col = table.getColumnExt("Chromosome");
    if (col != null) {
      col.setVisible(false);
    }
    
    col = table.getColumnExt("Start");
    if (col != null) {
      col.setVisible(false);
    }
    
    col = table.getColumnExt("End");
    if (col != null) {
      col.setVisible(false);
    }
    
    // Clicks on "Reference" look up the PubMed id in the "PubMedID" column of the same model row.
    // The value must be an Integer or null. When it is null, a message is shown instead of opening
    // the browser.
    final int refScoreColumn = model.columnIndex("PubMedID");
    int refColumn = model.columnIndex("Reference");
    // The handler is only added when the track has a "Reference" column.
    if (refColumn != -1) {
      addClickHandler(tableIndex, "Reference", new ClickHandler() {
        @Override
        public void onRightClick(JXTable table, int x, int y, Object value) {
        }
        
        @Override
        public void onLeftClick(JXTable table, int x, int y, Object value) {
          int row = modelRowAt(table, x, y);
          if (row == -1) {
            return;
          }
          
          Integer id = (Integer) model.getValueAt(row, refScoreColumn);
          if (id == null) {
            ApplicationUi.getInstance()
              .showMessage("No PubMed Id was found in the cnv file.");
            
            return;
          }
          
          BrowserLauncher.openUrl("http://www.ncbi.nlm.nih.gov/sites/entrez?"
              + "cmd=search&db=pubmed&term=" + id.toString());
        }
      });
    }
    
    String browserUrl = BuildSource.getCurrentInstance()
        .getCnvLinks().second;
    if (browserUrl != null) {
      addClickHandler(tableIndex, "VariationID", new ClickHandler() {
        @Override
        public void onRightClick(JXTable table, int x, int y, Object value) {
        }
        
        @Override
        public void onLeftClick(JXTable table, int x, int y, Object value) {
          int row = modelRowAt(table, x, y);
          if (row == -1) {
            return;
          }
          
          // Column 0 of the variant model is read as the variation identifier and appended to the
          // build's link prefix.
          Object id = model.getValueAt(row, 0);
          if (id != null && browserUrl != null) {
            BrowserLauncher.openUrl(browserUrl + id.toString());
          }
        }
      });
    }
  }

  /**
   * Binds the handler to the tab at index, which must already exist in tables.
   */
  private void addClickHandler(int index, String column, ClickHandler clickHandler) {
    addColumnClickHandler(tables.get(index), column, clickHandler);
  }

  /** Highlight a named column in blue and add a left/right-click handler to it. */
  private static void addColumnClickHandler(
      final JXTable table, final String column, final ClickHandler handler) {
    // The column is looked up by its header name when the handler is added, so the name must exist
    // or getColumn fails. Its model index drives a blue foreground highlight that stays on the
    // column even after it is moved.
    final int modelIndex = table.getColumn(column).getModelIndex();
    table.addHighlighter(new ColorHighlighter(
        new HighlightPredicate.ColumnHighlightPredicate(new int[] {modelIndex}),
        null, Color.BLUE));
    
    table.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        //find out if the column under the
        //cursor is the desired column
        int col = table.columnAtPoint(e.getPoint());
        Object header = table.getColumnModel()
          .getColumn(col).getHeaderValue();
        // Clicks are filtered by comparing the header value under the pointer with the column
        // name, so moved columns still match.
        if (!header.equals(column)) {
          return;
        }
        
        int row = table.rowAtPoint(e.getPoint());
        if (row < 0 || row >= table.getRowCount()) {
          return;
        }
        
        Object value = table.getValueAt(row, col);
        // BUTTON3 is treated as a right click. Every other button, including the middle one, goes
        // to onLeftClick. The value passed is the view cell value.
        if (e.getButton() == MouseEvent.BUTTON3) {
          handler.onRightClick(table, e.getX(), e.getY(), value);
        } else {
          handler.onLeftClick(table, e.getX(), e.getY(), value);
        }
      }
    });
  }

  private static List<Pair<String, RegionList<String>>> buildGroupedTracks(BuildSource build, GenomicRange[] regions,
      ResultsViewOptions viewOptions) {
    // With no explicit options, the current profile's custom track list is used.
    if (viewOptions == null) {
      viewOptions = OptionsManager.getInstance()
          .getCurrentProfile();
    }
    
    String[] trackNames = viewOptions.getCustomTracks();
    List<Pair<String, RegionList<String>>> tracks =
                    new ArrayList<Pair<String, RegionList<String>>>();
    
    for (String trackName : trackNames) {
      // Names with no matching custom track in the build are skipped. The others keep the
      // profile's order, each with its regions overlapping the ranges.
      CustomTrack peaks = build.getCustomTrack(trackName);
      if (peaks == null) {
        continue;
      }
      
      RegionList<String> bmpts = collectRegions(
        new RegionMap(peaks.getIntervals()), regions);
      tracks.add(Pair.of(trackName, bmpts));
    }
    
    return tracks;
  }

  /** Dialog actions with an added "Query" button. */
  @Override
  protected Action[] getActions() {
    // Only views opened with a query context get the extra "Query" button, appended after the
    // inherited actions.
    if (queryContext == null) {
      return super.getActions();
    }
    
    Action[] acts = super.getActions();
    Action[] newActs = new Action[acts.length + 1];
    System.arraycopy(acts, 0, newActs, 0, acts.length);
    newActs[acts.length] = createQueryAction();
    return newActs;
  }

  /** Query action, enabled only for supported result tabs. */
  private Action createQueryAction() {
    final Action queryAction = new AbstractAction("Query") {
      @Override
      public void actionPerformed(ActionEvent e) {
        // The selected tab's name, the first column name of its model and the table itself are
        // passed to the query dialog, with the window holding the tabs as parent.
        int index = getSelectedIndex();
        String tabName = getTabName(index);
        JXTable table = getTable(index);
        QueryDialog.runQuery(tabName, 
            table.getModel().getColumnName(0), table, queryContext,
            (Window) tabbedPane.getTopLevelAncestor()); 
      }
    };
    
    final Set<String> queryTypes = QueryDialog.getQueryTypes().keySet();
    // The action is enabled only while the selected tab's name is a known query type. Until the
    // tab first changes, it keeps the default enabled state of an AbstractAction.
    tabbedPane.addChangeListener(new ChangeListener() {
      @Override
      public void stateChanged(ChangeEvent e) {
        String tabName = getTabName(getSelectedIndex());
        queryAction.setEnabled(queryTypes.contains(tabName));
      }
    });
    
    return queryAction;
  }
}
