/*
 * Builds a Swing panel that lists, for each sample, the genomic segments found inside a query
 * region. Each row shows the segments as text, as a total length, as classification and notes
 * text, and as a coloured bar drawn against a zoomable viewport. The static entry point scans
 * every sample in the current project, filters its mutation, copy-number or zygosity segments by
 * overlap and class, and passes per-sample maps keyed by "0_<index>" to the constructor. The
 * constructor sorts the samples by key, works out the overall start and end of all segments, and
 * creates a shared BoundedRange. The range slider, the bar renderer, the labels and click-to-zoom
 * all read and write that range. After applyHighlighters, clicks on the sample and region columns
 * open sample drilldown and call detail windows.
 */
package app.client.ui;

import genome.valregs.GenomicRange;
import app.util.GenomeException;
import genome.valregs.Region;
import genome.model.ChromosomeInfo;
import genome.model.RegionCollection;
import genome.model.RegionList;
import genome.model.SegmentList;
import genome.model.ValueRange;
import app.framework.ProductInfo;
import app.nexus.collections.MutationType;
import nexus.data.BuildSource;
import nexus.data.Project;
import nexus.data.Sample;
import nexus.data.SampleDetail;
import nexus.data.SampleResults;
import genome.model.SegmentStats;
import nexus.settings.mutation.MutationProcessing;
import app.nexus.ui.CallDetailPanel;
import app.nexus.ui.ColorScheme;
import nexus.ui.options.FilterOptions;
import nexus.ui.options.OptionsManager;
import app.nexus.ui.sampledrilldown.CallInfo;
import app.nexus.ui.sampledrilldown.DrilldownPanel;
import app.nexus.ui.sampledrilldown.RangeChartPanel;
import app.nexus.ui.sampledrilldown.SampleDrillDownManager;
import app.nexus.ui.sampledrilldown.SampleDrilldownTrack;
import app.ui.DialogUtils;
import app.ui.ImageResources;
import app.ui.NullTaskMonitor;
import chart.ui.continuous.BoundedRange;
import app.ui.continuous.tool.ZoomTool;
import app.ui.table.SortableTableModel;
import app.ui.table.ReadOnlyCellEditor;
import app.ui.util.DoubleClickAdapter;
import app.util.AppException;
import app.util.EventUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.ColorHighlighter;
import org.jdesktop.swingx.decorator.HighlightPredicate;
import org.jdesktop.swingx.decorator.HighlighterFactory;

public class RegionTablePanel extends JPanel {

  private static final String SAMPLE_NAME = "Sample Name";
  private static final String REGIONS = "Regions";

  /**
   * The unnamed last column holds the bar renderer. When sample id columns are present, two extra
   * columns go after "Id", so every index from 1 on shifts by two.
   */
  private static final String[] COLUMN_NAMES = {"Id", REGIONS, "Length", "Classification", "Notes", ""};

  /**
   * The constructor matches these keys against the mutation argument ignoring case, to pick the
   * bar colour and to decide whether gain and loss colours are used.
   */
  public static final String MT_KEY = "mt";
  public static final String LOH_KEY = "loh";
  public static final String GAIN_KEY = "gain";
  public static final String LOSS_KEY = "loss";
  /**
   * Smallest start and largest end over every row's segments. Both stay infinite when no row has
   * any segment.
   */
  double minStart;
  private double maxEnd;
  /**
   * Sample map keys in sorted order. Row i of the table always refers to sampleKeys[i], and this
   * array also gives the row count.
   */
  private final String[] sampleKeys;
  /**
   * One ValueRange per row: flat start/end pairs, plus an optional per-segment class array that
   * the renderer uses for colour.
   */
  private final ValueRange[] rows;
  /**
   * Base fill colour for bars: white for mutations, the scheme's loss, gain or LOH colour,
   * otherwise gray.
   */
  private final Color regionColor;
  /**
   * Set only for gain or loss queries. When both are non-null, the renderer colours each segment
   * by the sign and size of its class.
   */
  private final Color gainColor;
  private final Color lossColor;

  /**
   * Shared view window in genome coordinates. The slider writes it, and the renderer, the labels
   * and handleClick read it.
   */
  private final BoundedRange viewport;
  private final GenomicRange region;

  private JXTable table;
  private RangeChartPanel rangeSlider;
  private Map<String, String> classifications;
  private Map<String, String> notes;
  private FieldRow queryPanel;
  private String[] sampleLabels;
  /**
   * Stays null unless a sample-directory id map is given. Its null state decides whether the model
   * shows the extra "Sample Name" and "Project Name" columns.
   */
  private String[] sampleIds;
  private String[] projectNames;
  SortableTableModel model;
  /**
   * Set by applyHighlighters. It makes every cell read-only and turns on click navigation to
   * sample and region detail.
   */
  private boolean highlighted;

  public RegionTablePanel(String mutation, GenomicRange region,
               Map<String, String> sampleDirIdMap,
               Map<String, String> sampleDirProjMap,
               Map<String, double[]> sampleRegionMap,
               Map<String, String> classificationMap,
               Map<String, String> notesMap,
               boolean useTail) {
    // Convenience form with no per-segment classes. The empty map sends the main constructor down
    // the branch that builds rows without class arrays.
    this(mutation, region, sampleDirIdMap, sampleDirProjMap, sampleRegionMap, classificationMap, notesMap, useTail, Collections.EMPTY_MAP);
  }

  public RegionTablePanel(String mutation, GenomicRange region,
               Map<String, String> sampleDirIdMap,
               Map<String, String> sampleDirProjMap,
               Map<String, double[]> sampleRegionMap,
               Map<String, String> classificationMap,
               Map<String, String> notesMap,
               boolean useTail,
               Map<String, int[]> sampleSegmentClassMap) {

    // Chooses the bar colour by testing the mutation key against each constant in turn. Any
    // unmatched key falls through to gray.
    ColorScheme colors = ColorScheme.defaults();
    regionColor = MT_KEY.equalsIgnoreCase(mutation) ? Color.WHITE
            : LOSS_KEY.equalsIgnoreCase(mutation) ? colors.lossColor
            : GAIN_KEY.equalsIgnoreCase(mutation) ? colors.gainColor
            : LOH_KEY.equalsIgnoreCase(mutation) ? colors.lohColor
            : Color.GRAY;

    this.region = region;

    if (LOSS_KEY.equalsIgnoreCase(mutation) || GAIN_KEY.equalsIgnoreCase(mutation)) {
      gainColor = colors.gainColor;
      lossColor = colors.lossColor;
    } else {
      gainColor = null;
      lossColor = null;
    }

    // The arrays below are sized from the region map, so rows exist only for samples that have
    // region data. The id and project maps can hold more keys than this.
    sampleKeys = new String[sampleRegionMap.keySet().size()];
    double[][] regions = new double[sampleRegionMap.keySet().size()][];
    int i = 0;

    // Sorting by key fixes the row order. The id, project, label and class lookups all follow the
    // same order through sampleKeys.
    TreeMap<String,double[]> sortedSampleRegionMap = new TreeMap<String, double[]>(sampleRegionMap);
    sampleLabels = new String[sampleRegionMap.size()];
    if(sampleDirIdMap != null) {
      sampleIds = new String[sampleRegionMap.size()];
      projectNames = new String[sampleRegionMap.size()];
    }

    // The chromosome length is taken from the current build. It is used to reject region lists
    // that run past the chromosome's end.
    double chromosomeLen = BuildSource.getCurrentInstance().getChromosomes()[region.getChromosome()].size;

    for (Map.Entry<String, double[]> entry : sortedSampleRegionMap.entrySet()) {
      sampleKeys[i] = entry.getKey();
      if(useTail) {
        // With useTail the label is the text after the last underscore, so "0_12" shows as "12". A
        // key with no underscore gives an index of -1, and substring(0) keeps the whole key.
        int index = sampleKeys[i].lastIndexOf('_');
        sampleLabels[i] = sampleKeys[i].substring(index + 1);
      } else {
        sampleLabels[i] = sampleKeys[i];
      }
      if(sampleDirIdMap != null) {
        sampleIds[i] = sampleDirIdMap.get(sampleKeys[i]);
        projectNames[i] = sampleDirProjMap.get(sampleKeys[i]);
      }
      // Each region array must hold at least one value, because its last element is read here.
      // That element is the end of the final segment.
      double lastEnd = entry.getValue()[entry.getValue().length - 1];
      // A list whose last end passes the chromosome length by more than one is logged and replaced
      // with an empty array, so that row draws no bars. For example, an end of 1001 on a 1000-long
      // chromosome is kept, and 1002 is dropped.
      if (lastEnd - 1 > chromosomeLen) {
        System.err.println(
          "Bad call region for " + entry.getKey() + ". Last region for " + mutation +
            " ends at " + (int)lastEnd + " of chromosome " + region.getChromosome());
        regions[i++] = new double[0];
      } else {
        regions[i++] = entry.getValue();
      }
    }

    minStart = Double.POSITIVE_INFINITY;
    maxEnd = Double.NEGATIVE_INFINITY;
    for (int sampleI = 0; sampleI < regions.length; ++sampleI) {
      double[] sampleEntry = regions[sampleI];
      for (int regionI = 0; regionI < sampleEntry.length; ++regionI) {
        // Even slots hold starts and odd slots hold ends. For rows [100,200] and [50,300],
        // minStart becomes 50 and maxEnd becomes 300.
        if (regionI % 2 == 0) {
          if (minStart > sampleEntry[regionI]) {
            minStart = sampleEntry[regionI];
          }
        } else {
          if (maxEnd < sampleEntry[regionI]) {
            maxEnd = sampleEntry[regionI];
          }
        }
      }
    }

    rows = new ValueRange[regions.length];
    // Without class data, each row wraps the checked region arrays. With class data, each row
    // takes its values and classes from the sorted map by key, so the class array lines up with
    // the same sample.
    if(sampleSegmentClassMap.isEmpty()) {
      for (int rowI = 0; rowI < regions.length; ++rowI) {
        rows[rowI] = new ValueRange(region.getChromosomeName(), regions[rowI], null);
      }
    } else {
      int rowIndex = 0;
      for (Map.Entry<String, double[]> entry : sortedSampleRegionMap.entrySet()) {
        int[] segmentClasses = sampleSegmentClassMap.get(entry.getKey());
        rows[rowIndex++] = new ValueRange(region.getChromosomeName(), entry.getValue(), segmentClasses);
      }
    }

    int genomeSize = GenomicRange.getChromosome(region.getChromosome()).size;
    // The viewport is bounded by the chromosome size and starts out covering exactly the span of
    // all segments found.
    viewport = new BoundedRange(0.0, minStart, maxEnd, genomeSize);

    // Both maps are keyed by the same sample keys as the region map. A missing key shows as an
    // empty cell.
    classifications = classificationMap;
    notes = notesMap;
    initComponents();
  }

  public String[] getSampleIds() {
    return sampleIds;
  }

  /**
   * Adds a listener in each direction, so a value change on either model is copied to the other.
   */
  public void linkModels(final SortableTableModel other) {
    other.addListener(new ChangeListener() {
      public void stateChanged(ChangeEvent event) {
        model.setValue(other.getValue());
      }
    });

    model.addListener(new ChangeListener() {
      public void stateChanged(ChangeEvent event) {
        other.setValue(model.getValue());
      }
    });
  }

  /**
   * Builds the result panel and shows it in its own frame, or shows a message when no sample had a
   * matching segment. The title count is the number of rows, because sampleIds has one entry per
   * sample with regions.
   */
  public static void showResults(String mutation,
                  String subclassificationFilter,
                  GenomicRange range,
                  int segmentClassFilter,
                  boolean sameClassFilter) {
    RegionTablePanel panel = buildResults(mutation, subclassificationFilter, range, segmentClassFilter, sameClassFilter);
    if (panel == null) {
      JOptionPane.showMessageDialog(null, "Nothing was found");
      return;
    }
    String title = "Results of query of " + subclassificationFilter + " for region " + range.toString() +
      " (Present in " + Integer.toString(panel.getSampleIds().length) + " other samples)";
    final JFrame frame = new JFrame();
    frame.add(panel);
    frame.setIconImage(ImageResources.findImage(ProductInfo.getDistributionStatic()));
    frame.setTitle(title);
    frame.setSize(DialogUtils.getClampedDialogSize(0.8, 0.45));
    frame.setLocation(DialogUtils.getCenteredLocation(frame));
    frame.setVisible(true);
  }

  /**
   * Returns null when no sample has a segment that passes the filter. Otherwise it returns a panel
   * with highlighters already applied, so the id-based click navigation is active.
   */
  private static RegionTablePanel buildResults(String mutation,
                                              String subclassificationFilter,
                                              GenomicRange range,
                                              int segmentCallFilter,
                                              boolean sameSignFilter) {
    // "mt" selects mutation regions, "gain" or "loss" selects copy-number call regions, and any
    // other value selects zygosity regions.
    boolean isMutationFilter = subclassificationFilter.equals(MT_KEY);
    boolean isCNCall = subclassificationFilter.equals("gain") || subclassificationFilter.equals("loss");

    Map<String,String> sampleDirIds = new HashMap<String, String>();
    Map<String,String> sampleDirProjects = new HashMap<String, String>();
    Map<String,String> sampleDirClassifications = new HashMap<String, String>();
    Map<String,String> sampleDirNotes = new HashMap<String, String>();
    Map<String,double[]> sampleDirRegionMap = new HashMap<String, double[]>();
    Map<String,int[]> sampleDirSegmentClasses = new HashMap<String, int[]>();

    // Build filtered list of regions and map them to sample names
    SampleResults results = new SampleResults(Project.getCurrent().getSamples(), null, new NullTaskMonitor());
    List<Sample> sampleDirs = results.getSamples();
    int numDirs = sampleDirs.size();
    for (int sampleDirI = 0; sampleDirI < numDirs; ++sampleDirI) {
      Sample sampleDir = sampleDirs.get(sampleDirI);
      // The sample whose name equals the mutation argument is skipped, so it is left out of the
      // results.
      if(sampleDir.getName().equals(mutation)) {
        continue;
      }

      SampleDetail stats = results.sampleDetails.get(sampleDir);

      // The first step is to get the appropriate list of segments from either the mutation stats,
      // or the CN stats. This is done using various flags.
      RegionList<Integer> mutationList =
        (isMutationFilter ? stats.mutationRegions :
          isCNCall ? stats.callRegions : stats.zygosityRegions).regionsOverlapping(range);
      if(mutationList.isEmpty()) {
        // No data for this sample.
        continue;
      }

      List<Double> regionList = new ArrayList<Double>();
      List<Integer> segmentClassList = new ArrayList<Integer>();
      // The id and project are recorded before any filtering, so samples whose segments are all
      // filtered out still have entries here. The constructor only builds rows for keys in the
      // region map.
      sampleDirIds.put("0_" + Integer.toString(sampleDirI), sampleDir.getDirectory().getName());
      sampleDirProjects.put("0_" + Integer.toString(sampleDirI), Project.getCurrent().getName());

      // Call notes exist only for copy-number and zygosity queries. Mutation queries get no
      // classification or notes text.
      RegionList<CallInfo> callList =
        isMutationFilter ? null :
          isCNCall ? results.callNotes.get(sampleDir) : results.zygosityNotes.get(sampleDir);
      if(callList != null && !callList.isEmpty()) {
        StringBuilder classificationStr = new StringBuilder();
        StringBuilder notesStr = new StringBuilder();
        // Only notes whose region overlaps the query are used. Non-empty classifications and notes
        // are each joined with ", " in list order.
        for(Region region : callList) {
          if (!region.getRange().overlaps(range)) {
            continue;
          }
          CallInfo callInfo = (CallInfo) region.getValue();
          if (callInfo == null) {
            continue;
          }
          if(callInfo.classification != null && !callInfo.classification.isEmpty()) {
            if(classificationStr.length() > 0) {
              classificationStr.append(", ");
            }
            classificationStr.append(callInfo.classification);
          }
          if(callInfo.notes != null && !callInfo.notes.isEmpty()) {
            if(notesStr.length() > 0) {
              notesStr.append(", ");
            }
            notesStr.append(callInfo.notes);
          }
        }
        sampleDirClassifications.put("0_" + Integer.toString(sampleDirI), classificationStr.toString());
        sampleDirNotes.put("0_" + Integer.toString(sampleDirI), notesStr.toString());
      }

      // Add all segments that satisfy the filter. Start with the special case of just MTs.
      for(int i = 0; i < mutationList.size(); ++i) {
        Region region = mutationList.get(i);
        // Mutation queries keep every overlapping segment. Copy-number queries with the same-sign
        // flag keep segments where value times filter is zero or more: filter -1 keeps -2 (product
        // 2) and drops 2 (product -2). Other queries with the flag keep only an exact class match.
        // Without the flag, every segment is kept.
        if(!(subclassificationFilter.equals(MT_KEY) ||
          (isCNCall && (!sameSignFilter || (Integer)region.getValue()*segmentCallFilter >= 0)) ||
          (!isCNCall && (!sameSignFilter || (Integer)region.getValue() == segmentCallFilter)))) {
          continue;
        }

        // add the region
        regionList.add(region.getStart());
        regionList.add(region.getEnd());
        segmentClassList.add((Integer) region.getValue());
      }

      if(!regionList.isEmpty()) {
        sampleDirRegionMap.put("0_" + Integer.toString(sampleDirI), toDoubleArray(regionList));
        sampleDirSegmentClasses.put("0_" + Integer.toString(sampleDirI), toIntArray(segmentClassList));
      }
    }

    if(sampleDirRegionMap.isEmpty()) {
      return null;
    }

    // Labels use full keys (useTail false). The id and project maps are non-null, so the panel
    // shows the two extra columns.
    RegionTablePanel panel = new RegionTablePanel(subclassificationFilter, range, sampleDirIds, sampleDirProjects, sampleDirRegionMap, sampleDirClassifications, sampleDirNotes, false, sampleDirSegmentClasses);
    panel.applyHighlighters();
    return panel;
  }

  /**
   * Unboxes each element in order. The list must not contain null.
   */
  static int[] toIntArray(List<Integer> list) {
    int[] ret = new int[list.size()];
    int size = list.size();
    for (int i=0; i<size; ++i) {
      ret[i] = list.get(i).intValue();
    }
    return ret;
  }

  static double[] toDoubleArray(List<Double> list) {
    int size = list.size();
    double[] ret = new double[size];
    for (int i=0; i<size; ++i) {
      ret[i] = list.get(i).doubleValue();
    }
    return ret;
  }

  /**
   * Converts a column index from the six-column layout into the model's layout. With sample
   * columns present, indices from 3 up gain two: mapColumn(5) gives 7, the bar column. Indices 0
   * to 2, or any index without sample columns, stay the same.
   */
  private int mapColumn(int column) {
    if(column == 0 || sampleIds == null) {
      return column;
    }
    if(column <= 2) {
      return column;
    }
    return column + 2;
  }

  private void initComponents() {
    setLayout(new MigLayout());

    // Clicks and the cell lookups below go through this wrapper, while the inner model reads the
    // panel's arrays directly.
    model = new SortableTableModel(new RegionTableModel());

    table = new JXTable(model) {
      @Override
      public String getToolTipText(MouseEvent e) {
        java.awt.Point p = e.getPoint();
        int column = getColumnModel().getColumnIndexAtX(p.x);
        int row = rowAtPoint(p);
        if (row >= 0 && column >= 0) {
          final Object value = getValueAt(row, column);
          return value != null ? value.toString() : "";
        }
        return null;
      }
    };
    table.setSortable(false);

    model.setTableHeader(table.getTableHeader());

    // Sample mode has eight columns and plain mode has six. mapColumn(5) picks the last one in
    // either case, which is the one that draws bars.
    table.getColumn(mapColumn(5)).setCellRenderer(new RegionBarRenderer());
    table.setAutoResizeMode(JXTable.AUTO_RESIZE_NEXT_COLUMN);
    table.setFillsViewportHeight(true);
    table.setPreferredScrollableViewportSize(new Dimension(10000, 10000));
    table.getColumn(0).setPreferredWidth(200);
    if(sampleIds != null) {
      table.getColumn(1).setPreferredWidth(50);
      table.getColumn(1).setPreferredWidth(50);
    }
    table.getColumn(mapColumn(1)).setPreferredWidth(200);
    table.getColumn(mapColumn(2)).setPreferredWidth(200);
    table.getColumn(mapColumn(3)).setPreferredWidth(200);
    table.getColumn(mapColumn(4)).setPreferredWidth(200);
    table.getColumn(mapColumn(5)).setPreferredWidth(500);
    table.setAutoResizeMode(JXTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
    table.addMouseListener(new DoubleClickAdapter() {
      @Override
      public void onSingleClick(MouseEvent event) {
        handleClick(event, false);
      }

      @Override
      public void onDoubleClick(MouseEvent event) {
        handleClick(event, true);
      }

    });
    table.setDefaultEditor(String.class, new ReadOnlyCellEditor());
    // Shows the zoom cursor only while the pointer is over the bar column. This matches the column
    // where handleClick zooms.
    table.addMouseMotionListener(new MouseMotionListener() {
      public void mouseDragged(MouseEvent e) {
      }

      public void mouseMoved(MouseEvent e) {
        int col = table.columnAtPoint(e.getPoint());
        int row = table.rowAtPoint(e.getPoint());
        if (row >= 0 && col >= 0 && table.getColumn(col).getModelIndex() == mapColumn(5)) {
          table.setCursor(ZoomTool.zoomCursor);
        } else {
          table.setCursor(Cursor.getDefaultCursor());
        }
      }
    });

    add(new JScrollPane(table, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER), "growx,wrap");

    rangeSlider = new RangeChartPanel(40);
    RegionCollection<Integer> regionCollection = SegmentStats.newListWithCapacity(0);
    ChromosomeInfo chromosome = BuildSource.getCurrentInstance().getChromosome(region.getChromosome());
    // The track has no regions of its own. Its bounds are stretched horizontally to the viewport's
    // minimum and maximum, so the slider spans the whole allowed range while keeping the track's
    // own height.
    SampleDrilldownTrack track = new SampleDrilldownTrack(chromosome, regionCollection.build(), true, true) {
      @Override
      public Rectangle2D getBounds() {
        Rectangle2D base = super.getBounds();
        double h = base.getMinY();
        double hh = base.getMaxY();
        base.setFrameFromDiagonal(viewport.getMinimum(),
                     h,
                     viewport.getMaximum(),
                     hh);
        return base;
      }

    };
    rangeSlider.setData(track);
    // Moving the slider copies its selection into the viewport, refreshes the labels, and fires a
    // data change so every bar is redrawn at the new scale.
    rangeSlider.getRange().addListener(new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        Rectangle2D sel = rangeSlider.getRange().getModelBounds();
        viewport.setValueRange(sel.getX(), sel.getX() + sel.getWidth());
        updateLabels();
        AbstractTableModel model = (AbstractTableModel) table.getModel();
        model.fireTableDataChanged();
      }
    });
    add(rangeSlider, "growx,wrap");

    queryPanel = new FieldRow(new String[]{"Query:", "Results range:", "View:"});
    add(queryPanel, "growx,wrap");

    // Sets the slider to the viewport's initial window. The labels are then filled once directly.
    rangeSlider.getRange().panX(viewport.getValue(), viewport.getUpper());
    updateLabels();
  }

  /**
   * The three fields show the query region, the span of all results (minStart to maxEnd), and the
   * current viewport window.
   */
  private void updateLabels() {
    queryPanel.setValue(0, region.toString());
    queryPanel.setValue(1, new GenomicRange(
        region.getChromosome(), minStart, maxEnd).toString());
    queryPanel.setValue(2, new GenomicRange(
        region.getChromosome(), viewport.getValue(), viewport.getUpper()).toString());
  }

  /**
   * Looks up a model column by header text and returns -1 when it is absent. For example, "Sample
   * Name" exists only when sample ids were given.
   */
  private int findColumn(String columnName) {
    for (int i = 0; i < model.getColumnCount(); ++i) {
      if (model.getColumnName(i).equals(columnName)) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Needs both a sample directory name and a region value. If either column is missing or the
   * sample is not in the current project, nothing opens.
   */
  private void showSampleRegion(int row) {
    int sampleIdColumn = findColumn(SAMPLE_NAME);
    String sampleId = (sampleIdColumn == -1) ? null : (String) model.getValueAt(row, sampleIdColumn);
    int sampleRegionColumn = findColumn(REGIONS);
    ValueRange valueRange = (sampleRegionColumn == -1) ? null : (ValueRange) model.getValueAt(row, sampleRegionColumn);
    if (sampleId == null || valueRange == null) {
      return;
    }
    Sample sample = Project.getCurrent().getSampleByDirectoryName(sampleId);
    if (sample == null) {
      JOptionPane.showMessageDialog(getTopLevelAncestor(), "Could not find sample " + sampleId);
      return;
    }
    SampleDetail stats = SampleResults.createDetail(sample);
    GenomicRange rangeToShow = null;
    try {
      // The detail view opens on the row's first segment, taken from the first start/end pair.
      rangeToShow = GenomicRange.create(valueRange.name,
          valueRange.values[0], valueRange.values[1]);
    } catch (GenomeException e) {
      throw new AppException(e.getMessage());
    }
    // Mutation notes are loaded only for samples that have an analysis. Otherwise an empty
    // collection is passed.
    CallDetailPanel.show(
        null,
        sample,
        stats.callRegions.regionsOf(valueRange.name),
        stats.zygosityRegions.regionsOf(valueRange.name),
        stats.mutationRegions,
        sample.hasAnalysis() ? sample.loadRecords("mutation notes", MutationProcessing.reader) : SegmentStats.<MutationProcessing.AnnotatedEffect>newEmpty(),
        rangeToShow,
        "",
        "");
  }

  /**
   * Adds a blue foreground to columns 1 and 3 and quicksilver row striping, hides two columns, and
   * sets the flag that locks editing and turns on click navigation.
   */
  public void applyHighlighters() {
    table.addHighlighter(new ColorHighlighter(
      new HighlightPredicate.ColumnHighlightPredicate(1), null, Color.BLUE));
    table.addHighlighter(new ColorHighlighter(
      new HighlightPredicate.ColumnHighlightPredicate(3), null, Color.BLUE));
    table.addHighlighter(HighlighterFactory.createSimpleStriping(HighlighterFactory.QUICKSILVER));
    table.getColumnExt(0).setVisible(false);
    table.getColumnExt(1).setVisible(false);
    highlighted = true;
  }

  /**
   * Opens the sample in a drilldown window, using the current mutation filter options. The panel
   * is added only when the manager returns a frame.
   */
  private void showSampleDetail(int row) {
    int sampleIdColumn = findColumn(SAMPLE_NAME);
    String sampleId = (sampleIdColumn == -1) ? null : (String) model.getValueAt(row, sampleIdColumn);
    if (sampleId == null) {
      return;
    }
    Sample sample = Project.getCurrent().getSampleByDirectoryName(sampleId);
    if (sample == null) {
      JOptionPane.showMessageDialog(getTopLevelAncestor(), "Could not find sample " + sampleId);
      return;
    }

    JFrame frame = SampleDrillDownManager.getInstance().openWindow(sample);
    if (frame != null) {
      FilterOptions filter = OptionsManager.getInstance().getMutationOptions();
      frame.add(new DrilldownPanel(frame, sample, false, filter));
      frame.setVisible(true);
    }
  }

  /**
   * With highlighting on, a click on the Regions column opens region detail and stops there. A
   * click on Sample Name opens drilldown and then still reaches the zoom check.
   */
  private void handleClick(java.awt.event.MouseEvent event, boolean isDoubleClick) {
    int col = table.columnAtPoint(event.getPoint());
    int row = table.rowAtPoint(event.getPoint());
    if (col == -1 || row == -1) {
      return;
    }
    if(highlighted) {
      String colName = table.getColumnName(col);
      if (REGIONS.equals(colName)) {
        showSampleRegion(row);
        return;
      } else if (SAMPLE_NAME.equals(colName)) {
        showSampleDetail(row);
      }
    }
    if (row >= 0 && col >= 0 && table.getColumn(col).getModelIndex() == mapColumn(5)) {
      // Subtracting the widths of the columns to the left turns the event x into a position inside
      // the bar cell.
      int x = event.getX();
      for (int i = 0; i < col; ++i) {
        x -= table.getColumn(i).getWidth();
      }
      if (x > 0) {
        int w = table.getColumn(col).getWidth();
        // Maps the cell position to a genome coordinate. For a view of 1000..1999 (range 1000),
        // cell width 500 and x 250, the center is 1000 + 1000/500*250 = 1500.
        double range = viewport.getUpper() - viewport.getValue() + 1;
        double center = viewport.getValue() + range / w * x;
        double newRange = 0;
        // On a popup trigger, a double click resets the slider to the full bounds. A single click
        // sets newRange to the current width, but only while the view is narrower than the full
        // bounds.
        if (EventUtils.isPopupTrigger(event)) {
          if (isDoubleClick) {
            rangeSlider.getRange().panX(viewport.getMinimum(), viewport.getMaximum());
            return;
          }
          if (range < viewport.getMaximum() - viewport.getMinimum()) {
            newRange = range;
          }
        } else {
          // A normal click narrows the view to half its width around the center, once the width is
          // over 40. From the example, newRange 250 gives 1250..1750.
          if (range > 40) {
            newRange = range / 4;
          }
        }
        if (newRange != 0) {
          // The new window runs from center minus newRange to center plus newRange, clamped to the
          // viewport bounds. The slider listener then applies it to the viewport.
          rangeSlider.getRange().panX(
              Math.max(center - newRange, viewport.getMinimum()),
              Math.min(viewport.getMaximum(), center + newRange));
        }
      }
      return;
    }
  }

  /**
   * Shared renderer for the bar column. Each call stores the row's segments and classes, and the
   * following paint draws them scaled to the viewport.
   */
  private class RegionBarRenderer extends JPanel implements TableCellRenderer {

    private double[] segments;
    private int[] segmentClasses;

    private RegionBarRenderer() {
      setBackground(Color.WHITE);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table,
        Object valueObj, boolean isSelected, boolean hasFocus,
        int row, int column) {
      ValueRange value = (ValueRange) valueObj;
      segments = value.values;
      segmentClasses = value.phases;
      return this;
    }

    @Override
    public void paintComponent(Graphics g) {
      super.paintComponent(g);
      Dimension size = getSize();
      double rangeStart = viewport.getValue();
      double rangeEnd = viewport.getUpper();
      // Pixels per base across the visible window. For a view of 1000..2000 and a width of 500,
      // the scale is 0.5, so position 1200 is drawn at x 100.
      double scale = size.width / (rangeEnd - rangeStart);
      Color color = g.getColor();
      g.setColor(new Color(200, 200, 200));
      // Draws the query region as a light gray band behind the segments, with one pixel added so a
      // zero-width region still shows.
      int x1 = (int) ((region.getStart() - rangeStart) * scale);
      int x2 = (int) ((region.getEnd() - rangeStart) * scale);
      g.fillRect(x1, 0, x2 - x1 + 1, size.height);
      g.setColor(regionColor);
      Color negativeColor = regionColor.darker();

      // Colours each segment by class only when there is exactly one class per start/end pair.
      // Otherwise every segment uses the base colour.
      boolean colorSegments = (segmentClasses != null && segmentClasses.length * 2 == segments.length);
      for (int i = 0; i < segments.length; i += 2) {
        double start = segments[i];
        double endCoord = segments[i+1];
        double startX = (start - rangeStart) * scale;
        double endX = (endCoord - rangeStart) * scale;
        if (colorSegments) {
          int sign = (segmentClasses[i / 2]);
          if(regionColor.equals(Color.WHITE)) {
            g.setColor(MutationType.colorForId(sign));
          } else if(gainColor != null && lossColor != null) {
            // For gain or loss queries, class 1 uses the gain colour and 2 a darker gain. Class -1
            // uses the loss colour, and any other value a darker loss.
            g.setColor(sign == 1 ? gainColor : sign == 2 ? gainColor.darker()
                       : sign == -1 ? lossColor : lossColor.darker());
          } else {
            // Other queries use the darker base colour for classes with a magnitude over 1, such
            // as 2 or -2.
            g.setColor(Math.abs(sign) > 1 ? negativeColor : regionColor);
          }
        }
        // Adding 1.5 before truncating gives each segment a width of at least one pixel, even when
        // its scaled width is near zero.
        g.fillRect((int) Math.round(startX), 2, (int) ((endX - startX) + 1.5), size.height - 4);
      }
      g.setColor(color);
    }

  }

  /**
   * Supplies the table data from the panel's arrays. In sample mode there are two extra string
   * columns after Id, and every later index is shifted back by two before the shared switch.
   */
  private class RegionTableModel extends AbstractTableModel {

    @Override
    public int getRowCount() {
      return sampleKeys.length;
    }

    @Override
    public int getColumnCount() {
      return (sampleIds != null) ? COLUMN_NAMES.length + 2 : COLUMN_NAMES.length;
    }

    @Override
    public String getColumnName(int column) {
      if(sampleIds == null) {
        return COLUMN_NAMES[column];
      }
      switch (column) {
        case 0:
          return COLUMN_NAMES[column];
        case 1:
          return SAMPLE_NAME;
        case 2:
          return "Project Name";
        default:
          return COLUMN_NAMES[column - 2];
      }
    }

    @Override
    public boolean isCellEditable(int row, int column) {
      if(highlighted) {
        return false;
      }
      // Only the Regions column can be edited: column 3 with sample columns or column 1 without
      // them, and only before highlighting is applied.
      return (sampleIds != null) ? (column == 3) : (column == 1);
    }

    @Override
    public Class getColumnClass(int column) {
      if(column == 0) {
        return String.class;
      }
      if(sampleIds != null) {
        if(column <= 2) {
          return String.class;
        }
        column -= 2;
      }
      switch(column) {
        case 1:
          return String.class;
        case 2:
          return Integer.class;
        case 3:
        case 4:
          return String.class;
        default:
          return ValueRange.class;
      }
    }

    @Override
    public Object getValueAt(int row, int column) {
      // Column 1 after the shift returns the whole ValueRange. Any unmatched index, which is the
      // bar column, returns it as well, for the renderer.
      double[] rowData = rows[row].values;
      if(column == 0) {
        return sampleLabels[row];
      }
      if(sampleIds != null) {
        if (column == 1) {
          return sampleIds[row];
        } else if(column == 2) {
          return projectNames[row];
        }
        column -= 2;
      }
      switch (column) {
        case 1:
          return rows[row];
        case 2:
          double size = 0;
          // Length sums end minus start over the pairs and truncates the total. For
          // [100,200,300,350] it gives 100 + 50 = 150.
          for (int i = 0; i < rowData.length; i+=2) {
            size += rowData[i+1] - rowData[i];
          }
          return (int)size;
        case 3:
          // Classification and notes are looked up by sample key. A key missing from either map
          // gives a null cell.
          return classifications.get(sampleKeys[row]);
        case 4:
          return notes.get(sampleKeys[row]);
      }
      return rows[row];
    }
 }
}
