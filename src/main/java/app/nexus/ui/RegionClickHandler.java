/*
 * Turns mouse activity over a list of sample rows into drill-down actions. mouseClicked maps the
 * click to a row and its sample, then opens the sample tabs for clicks in the label column, shows
 * a popup menu for popup triggers, or else tries the mutation overlap popup before opening a call
 * detail panel. The horizontal pixel is converted to a genomic position through the chart, and the
 * click's vertical fraction within the row decides which overlapping track is meant. scaleX, the
 * chart's units per pixel, sets how near a region a click must land to hit it.
 */
package app.nexus.ui;

import genome.valregs.RegionMap;
import genome.model.RegionList;
import genome.model.RegionCollection;
import genome.model.SegmentStats;
import genome.valregs.GenomicRange;
import genome.valregs.Region;
import genome.valregs.RegionFactory;
import app.framework.ProductInfo;
import app.nexus.io.CopyStateNamer;
import nexus.data.BuildSource;
import nexus.data.Project;
import nexus.data.Sample;
import nexus.data.SampleDetail;
import app.nexus.ui.sampledrilldown.CallInfo;
import nexus.settings.mutation.MutationProcessing;
import app.nexus.ui.sampledrilldown.SampleDrillDownTabs;
import app.util.EventUtil;
import app.util.WrappedException;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

/**
 * A mouse listener that handles clicks on the results panel.
 */
public class RegionClickHandler extends MouseAdapter{
  private JPanel panel;
  private ResultsViewController model;
  private SeriesView view;
  /**
   * Its selected label, when non-null, is used as the chromosome name for position lookups and
   * region opening.
   */
  private GenomeViewPanel.PositionHandler regionFinder;
  private chart.ui.continuous.RangeSeries chart;
  private BuildSource genome;

  RegionClickHandler(JPanel panel,
      SeriesView view,
      ResultsViewController model,
      GenomeViewPanel.PositionHandler regionFinder,
      chart.ui.continuous.RangeSeries chart,
      BuildSource genome) {
    this.panel = panel;
    this.view = view;
    this.model = model;
    this.regionFinder = regionFinder;
    this.chart = chart;
    this.genome = genome;
  }

  @Override
  public void mouseClicked(MouseEvent e){

    int index = view.list.locationToIndex(e.getPoint());

    // A negative index means the point maps to no row, so the click is ignored.
    if (index<0)
      return;

    Sample s = model.getEntries().get(index);

    // Clicks in the label column open the sample tabs on a fresh Sample built from the same
    // directory and reference; an IOException is rethrown unchecked.
    if (e.getX() < GenomeViewPanel.LABEL_WIDTH) {
      try {
        SampleDrillDownTabs.showWithSettings(genome,
            new Sample(s.getDirectory().getParentFile(), s.getDirectory().getName(),
                s.getReference(), new CopyStateNamer(Project.getCurrent())), model.getStateHolder());
      } catch (IOException e1) {
        throw new WrappedException(e1);
      }

      return;
    }

    Point p = view.list.indexToLocation(index);
    Rectangle entryBounds = view.list.getCellBounds(index, index);
    int entryY = p.y;

    // Fraction of the row height above the click: a row starting at y=100 with height 50 clicked
    // at y=120 gives 0.4. Below 0.4 targets the mutation track, above 0.8 prefers zygosity.
    double up = ((double) (e.getPoint().y - entryY)) / entryBounds.height;

    String classification = regionFinder.getSelectedLabel();
    Rectangle2D dataArea = chart.getModelBounds();

    final double position = chart.toUnitX(e.getX());

		// Units per pixel, so the later 2x and 4x multiples act as pixel tolerances at any zoom.
		final double scaleX = 1.0 / chart.getAffineTransform().getScaleX();
    final GenomicRange gp = getPositionAt(position);

    // The menu actions capture the sample, position and row fraction computed here, so they use
    // this click's values when chosen later.
    if (EventUtil.isPopupTrigger(e)) {
      JPopupMenu menu = new JPopupMenu();
      menu.add(new AbstractAction("Open Region in Sample Window") {
        @Override
        public void actionPerformed(ActionEvent event) {
          openRegion(false, s, classification, gp, dataArea, scaleX);
        }
      });
      // The two event-browsing entries are left out when the product code is "NS".
      if (!ProductInfo.isProductCode("NS")) {
        menu.add(new AbstractAction("Show similar cases") {
          @Override
          public void actionPerformed(ActionEvent event) {
            showRegionInfo(s, gp, up, scaleX, true);
          }
        });
        menu.add(new AbstractAction("Show All Events") {
          @Override
          public void actionPerformed(ActionEvent event) {
            showRegionInfo(s, gp, up, scaleX, false);
          }
        });
      }

      menu.show(e.getComponent(), e.getX(), e.getY());
    } else {
      // A plain click first offers the mutation overlap popup; only when that does not handle it
      // does the detail panel open.
      if (!tryShowOverlap(s, up, e, gp, scaleX)){
        openRegion(true, s, classification, gp, dataArea, scaleX);
      }
    }
  }

  /**
   * Picks the event nearest the clicked position and hands it on to the case browser.
   */
  private void showRegionInfo(Sample s, GenomicRange gp,
      double up, double scaleX, boolean similar) {
    // Mutation hits take priority; otherwise call and zygosity regions within two pixels of the
    // click are compared.
    SampleDetail regions = model.getSampleDetails().get(s);
    RegionList mutationHits = regions.mutationRegions == null ? null
        : regions.mutationRegions.regionsOverlapping(gp, 2.0 * scaleX);
    Region region;
    String type;
    if (mutationHits != null && !mutationHits.isEmpty()) {
      region = mutationHits.get(0);
      type = "mt";
    } else {
      RegionList callHits = regions.callRegions.regionsOverlapping(gp, 2.0 * scaleX);
      RegionList zygosityHits = regions.zygosityRegions.regionsOverlapping(gp, 2.0 * scaleX);
      boolean showCall = !callHits.isEmpty();
      boolean showZygosity = !zygosityHits.isEmpty();

      // When both tracks hit, the row fraction decides: up 0.5 picks the call, up 0.9 picks
      // zygosity.
      if (showCall && showZygosity) {
        // both sets of regions were found
        showCall = up <= 0.8;
        showZygosity = !showCall;
      }
      if (showCall) {
        region = callHits.get(0);
        // A positive value is reported as gain; zero or negative counts as loss.
        type = ((Integer) region.getValue()).intValue() > 0 ? "gain" : "loss";
      } else {
        if (!showZygosity) {
          JOptionPane.showMessageDialog(null, "Nothing was found");
          return;
        }
        region = zygosityHits.get(0);
        type = "loh";
      }
    }

    app.client.ui.RegionTablePanel.showResults(s.getLabel(), type, region.getLocation(), (Integer) region.getValue(), similar);
  }

  boolean tryShowOverlap(Sample s,
      double up, MouseEvent e, final GenomicRange gp,
      double scaleX) {
    
    RegionMap<Integer> overlap = model.getSampleDetails().get(s).mutationRegions;
    // Only the top 40% of a row, and only samples with at least one mutation region, reach the
    // popup; its result tells the caller whether to go on.
    if (up < 0.4 && overlap != null && overlap.countAll()>0){
      return PopupMenus.handlePopup(e, model, s, gp, scaleX);
    }
    return false;
  }

  private void openRegion(boolean onlySearchRegions, Sample s,
      String classification, final GenomicRange gp,
      Rectangle2D dataArea, double scaleX) {
    double startX;
    double endX;
    String chrName;
    
    // Without a selected label, the chromosome comes from the click; the range is clipped to the
    // visible edges when they fall on that chromosome, else to 0 and the chromosome size.
    if (classification == null){
      final GenomicRange gp0 = getPositionAt(dataArea.getMinX());
      final GenomicRange gp1 = getPositionAt(dataArea.getMaxX());        
      chrName = gp.getChromosomeName();
      int currentChromosome = GenomicRange.indexOfChromosome(chrName);
      startX = currentChromosome == gp0.getChromosome() ? gp0.getStart()
          : 0;
      endX = currentChromosome == gp1.getChromosome() ? gp1.getStart()
          : genome.getChromosome(chrName).size;
    }else{
      // With a selected label, the data area's x bounds are used directly as the range.
      chrName = classification;
      startX = dataArea.getMinX();
      endX = dataArea.getMaxX();
    }
 
    // True shows the call detail panel for the clicked segment; false opens the drill-down tabs
    // over the computed range.
    if(onlySearchRegions) {
      showPlot(s, gp, scaleX);
    } else {
      SampleDrillDownTabs.showAtPosition(genome, s, chrName, startX, endX, model
          .getStateHolder());
    }
  }

  private void showPlot(Sample s, final GenomicRange gp,
      double scaleX) {
    // Copy-number and allelic segments for the clicked chromosome are merged so the clicked
    // segment can be found across both; nothing opens when both are empty.
    RegionList copyNumberRegions = model.getCopyNumberValue(s, gp.getChromosome());
    
    RegionList allelicRegions = model.getAllelicRatioValue(s, gp.getChromosome());

    if (!copyNumberRegions.isEmpty() || !allelicRegions.isEmpty()) {
      RegionCollection all = SegmentStats.newList();
      all.addAll(copyNumberRegions);
      if (!allelicRegions.isEmpty()) {
        all.addAll(allelicRegions);
      }      
      Region<Integer> clicked = createRegionFromPosition(all.build(), gp, scaleX);
      Region editedRegion = null;
      int editedRegionIdx = -1;
      // Saved call notes are searched by the clicked region's position; when none matches and
      // zygosity is available, the zygosity notes file is searched if it exists.
      RegionList annotations = s.loadRecords("call notes", CallInfo.callInfoCodec);
      if(annotations != null) {
        Region tmp = RegionFactory.createRegion(clicked.getRegion(), (CallInfo) null);
        editedRegionIdx = annotations.binarySearchWith(tmp, RegionFactory.byPosition);  
      }
      if(editedRegionIdx >= 0) {
        editedRegion = annotations.get(editedRegionIdx); 
      } else if(model.isZygosityAvailable()) {
        annotations = s.getTxtFile("zygosity notes").exists() ? s.loadRecords("zygosity notes", CallInfo.callInfoCodec) : null;
        if(annotations != null) {
          Region tmp = RegionFactory.createRegion(clicked.getRegion(), (CallInfo) null);
          editedRegionIdx = annotations.binarySearchWith(tmp, RegionFactory.byPosition);
          if(editedRegionIdx >= 0) {  
            editedRegion = annotations.get(editedRegionIdx);
          }
        }
      }
      // With no matching note, notes and classification start empty.
      String notes = editedRegion != null ? ((CallInfo)editedRegion.getValue()).notes : "";
      String classification = editedRegion != null ? ((CallInfo)editedRegion.getValue()).classification : "";
      RegionMap<Integer> overlap = model.getSampleDetails().get(s).mutationRegions;
      // Mutation notes are loaded only when the sample has an analysis, otherwise an empty list is
      // passed.
      RegionList<MutationProcessing.AnnotatedEffect> mutationNotes = s.hasAnalysis() ? s.loadRecords("mutation notes", MutationProcessing.reader) : SegmentStats.<MutationProcessing.AnnotatedEffect>newEmpty();
      CallDetailPanel.show(
          (Window) panel.getTopLevelAncestor(),
          s, copyNumberRegions, allelicRegions, overlap,
          mutationNotes, clicked.getRegion(),notes,classification);
    }
  }

  /**
   * Returns the segment near the click, or a value-0 gap between neighbours. With segments
   * [100,200] and [300,400], a click at 250 and scaleX 1, if the lookup yields [300,400] the
   * distance 50 exceeds 4, so the gap [200,300] is returned.
   */
  private Region<Integer> createRegionFromPosition(RegionList<Integer> byRegions, GenomicRange gp, double scaleX) {
    int chr = gp.getChromosome();
    int endX = genome.getChromosome(chr).size;
    double click = gp.getMidpoint();
    // With no segments, the whole chromosome is returned with value 0.
    if (byRegions.isEmpty()){
      return RegionFactory.createIntegerRegion(chr, 0.0, endX, 0);      
    }
    int N = SegmentStats.indexAtOrAfter(byRegions, chr, click);
    Region r = byRegions.get(N);
    double distToRegion = r.getRegion().contains(gp) ? 0 :
      Math.min(Math.abs(r.getStart() - click), Math.abs(r.getEnd() - click));

    // A click inside the segment has distance 0; otherwise the nearer edge counts.
    if (distToRegion < scaleX * 4) { // click is proximal to a segment, show that
      return r;
    } else if (click < r.getStart()) {
      // Before the first segment the gap starts at chromosome position 0.
      if (N == 0) {
        return RegionFactory.createIntegerRegion(chr, 0.0, r.getStart(), 0);
      } else {
        return RegionFactory.createIntegerRegion(chr, byRegions.get(N - 1).getEnd(),
            r.getStart(), 0);
      }
    } else if (N == byRegions.size() - 1) {
      // After the last segment the gap runs to the chromosome's end.
      return RegionFactory.createIntegerRegion(chr, r.getEnd(), endX, 0);
    } else {
      return RegionFactory.createIntegerRegion(chr, r.getEnd(),
          byRegions.get(N + 1).getStart(), 0);
    }
  }

  private GenomicRange getPositionAt(double x) {
    // The selected label chooses the chromosome against which x is resolved.
    return genome.pointRange(regionFinder.getSelectedLabel(), x);
  }

  @Override
  public void mouseEntered(MouseEvent e) {
    // The hand cursor signals a clickable row; outside any row the default cursor is restored.
    int index = view.list.locationToIndex(e.getPoint());
    if (index>=0){
      panel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    } else {
      panel.setCursor(Cursor.getDefaultCursor());
    }    
  }

  @Override
  public void mouseExited(MouseEvent e) {
    // Leaving the panel always resets the cursor so the hand does not linger.
    panel.setCursor(Cursor.getDefaultCursor());
  }
}
