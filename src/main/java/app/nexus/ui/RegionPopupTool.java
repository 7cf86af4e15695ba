/*
 * Turns a drag on a plot into a genomic range and opens a database query for it. onDelegateDrag
 * takes the range from getRegionAt or, failing that, spans a few pixel widths around the pointer
 * on the subclass's chromosome. Copy-number categories build a gain, loss or loh filter string at
 * once. The two sequence-variant categories gather mutation regions from one sample or from every
 * sample in the current results, then either query the single hit or offer a popup menu of hits.
 * Subclasses supply the chromosome and category and may override showCount and getRegionAt.
 */
package app.nexus.ui;

import genome.valregs.GenomicRange;
import genome.valregs.Region;
import genome.valregs.RegionFactory;
import genome.valregs.RegionMap;
import genome.model.RegionList;
import genome.model.RegionCollection;
import genome.model.SegmentStats;
import app.client.LoginManager;
import bd.net.User;
import app.nexus.ProjectManager;
import app.nexus.collections.MutationType;
import nexus.data.BuildSource;
import nexus.data.Sample;
import nexus.data.SampleResults;
import nexus.ui.options.OptionsManager;
import app.ui.ApplicationUi;
import app.ui.ImageResources;
import app.ui.continuous.event.TransformedMouseEvent;
import app.ui.continuous.tool.NullTool;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JPopupMenu;

public abstract class RegionPopupTool extends NullTool {
   private BuildSource source;
   private Frame frame;
   /**
    * Single sample whose own mutation regions are searched; when null, every sample in the
    * project's current results is searched instead.
    */
   private Sample item;
   /**
    * Flips which side of the zero axis counts as gain: when set, points at or below zero are gain.
    */
   private boolean inverted;

   public final String queryLabel = "Query Database";
   public final Icon icon = ImageResources.loadImageIcon("selectPointsOnPlots.gif");

   public RegionPopupTool(BuildSource source, Frame frame, Sample item, boolean inverted) {
      this.source = source;
      this.frame = frame;
      this.item = item;
      this.inverted = inverted;
   }

   /**
    * No single sample and no inversion, so drags search all samples and treat y at or above zero
    * as gain.
    */
   public RegionPopupTool(BuildSource source, Frame frame) {
      this(source, frame, null, false);
   }

   public void setFrame(Frame frame) {
      this.frame = frame;
   }

   /**
    * Keeps regions on the range's chromosome whose span, mapped through findContainingRegion,
    * overlaps the range; each is rebuilt on the mapped span with its integer value, and regions
    * that map to null are dropped.
    */
   private RegionList<Integer> findOverlapping(RegionList<Integer> regions, GenomicRange range) {
      RegionCollection builder = SegmentStats.newList();

      Iterator iterator = regions.iterator();

      while(iterator.hasNext()) {
         Region region = (Region)iterator.next();
         GenomicRange regionRange = region.getRange();
         if (regionRange.getChromosome() == range.getChromosome()) {
            // map the region onto the current build before testing the overlap
            GenomicRange mapped = this.source.findContainingRegion(regionRange);
            if (mapped != null && mapped.overlaps(range)) {
               builder.add(RegionFactory.createIntegerRegion(mapped, (Integer)region.getValue()));
            }
         }
      }

      return builder.build();
   }

   /**
    * Builds key:chromosome:start-end plus the filter text, with rounded bounds; e.g. key K,
    * chromosome chr7 and bounds 1200.4 to 5600.6 give K:chr7:1200-5601. The key comes from mapping
    * the value id to a label, then to a MutationType.
    */
   private static String describe(Region<Integer> region) {
      String prefix = "";
      GenomicRange range = region.getRange();
      long start = Math.round(range.getStart());
      long end = Math.round(range.getEnd());
      String key = MutationType.fromName(MutationType.labelForId(region.getValue().intValue())).getKey();
      String location = range.getChromosomeName() + ":" + start + "-" + end;
      return prefix + key + ":" + location + OptionsManager.getInstance().getSampleFilterOptions().getFilterText(false);
   }

   /**
    * The filter name comes from the region's value id, and the filter range is the region's own
    * unrounded range, unlike the copy-number path, which passes rounded bounds.
    */
   private void showDetails(Region<Integer> region) {
      String query = describe(region) + OptionsManager.getInstance().getSampleFilterOptions().getFilterSummary();
      CnQueryTask dialog = new CnQueryTask(this.frame, LoginManager.loginFromMainFrame(), query, false);
      dialog.setFilterName(MutationType.xmlKeyForId(region.getValue().intValue()));
      dialog.setFilter(region.getRange());
      dialog.start(false);
   }

   @Override
   public void onDelegateDrag(TransformedMouseEvent event) {
      // Nothing happens without a logged-in user; the same user is handed to the copy-number query
      // dialog.
      User user = LoginManager.loginFromMainFrame();
      if (user != null) {
         // Fallback window is two pixel widths on each side of the pointer; e.g. a width of 0.5 at
         // x 1000 asks spanRegion for 999 to 1001.
         double margin = event.getPixelBounds().getWidth() * 2.0D;
         // true when the point lies on the gain side of the axis
         boolean flag = this.inverted ? event.getTransformedY() <= 0.0D : event.getTransformedY() >= 0.0D;
         GenomicRange clicked = this.getRegionAt(event);
         // A region from getRegionAt wins; the default returns null, so the pixel span is used.
         GenomicRange range = clicked != null ? clicked : this.source.spanRegion(this.getChromosome(), event.getTransformedX() - margin, event.getTransformedX() + margin);
         String category = this.getCategory();
         Object selection = null;
         // Every category except the two sequence-variant ones takes the copy-number path.
         if (!"Seq. Variant Regions".equals(category) && !"Seq. Variant Entire Gene".equals(category)) {
            String eventType;
            if ("Allelic Ratio".equals(category)) {
               // On the allelic-ratio plot only the non-gain side maps to an loh query; the gain
               // side shows a message and stops.
               if (flag) {
                  ApplicationUi.getInstance().showMessage(this.frame, "Allelic Imbalance events are not stored in Nexus DB.", "Message");
                  return;
               }

               eventType = "loh";
            } else {
               // y equal to zero counts as gain in either orientation because both tests include
               // zero; e.g. y 0.3 with inverted false gives gain.
               eventType = flag ? "gain" : "loss";
            }

            long start = Math.round(range.getStart());
            long end = Math.round(range.getEnd());
            String location = range.getChromosomeName() + ":" + start + "-" + end;
            // The filter reads +type:chromosome:start-end followed by the filter text, whose form
            // depends on showCount; the summary is appended only for the query string.
            String filter = "+" + eventType + ":" + location + OptionsManager.getInstance().getSampleFilterOptions().getFilterText(this.showCount());
            String query = filter + OptionsManager.getInstance().getSampleFilterOptions().getFilterSummary();
            CnQueryTask dialog = new CnQueryTask(this.frame, user, query, false);
            dialog.setFilterName(eventType);
            // The dialog gets the rounded bounds, so its range matches the text in the query.
            dialog.setFilter(new GenomicRange(range.getChromosome(), start, end));
            dialog.start(false);
         } else {
            List list;
            SampleResults results;
            // With a fixed sample its detail mutation regions are searched; results stays null and
            // is read only when item is null.
            if (this.item != null) {
               list = new ArrayList();
               list.add(this.item);
               results = null;
            } else {
               results = ProjectManager.getInstance().getSampleService().getResultsController().getDataSource();
               list = results.getSamples();
            }

            RegionCollection builder = SegmentStats.newList();
            Iterator iterator = list.iterator();

            while(iterator.hasNext()) {
               Sample sample = (Sample)iterator.next();
               RegionMap<Integer> values = this.item != null ? SampleResults.createDetail(sample).mutationRegions : results.getSnpValues(sample);
               // Entire-gene mode remaps every region through findOverlapping; region mode asks
               // the map directly for regions overlapping the range.
               RegionList<Integer> overlapping = "Seq. Variant Entire Gene".equals(category) ? this.findOverlapping(values.allRegions(), range) : values.regionsOverlapping(range);
               if (!overlapping.isEmpty()) {
                  builder.addAll(overlapping);
               }
            }

            // Hits from all samples are merged; no hit does nothing, one hit opens its query at
            // once, and several produce a menu.
            RegionList found = builder.buildCompacted();
            if (!found.isEmpty()) {
               if (found.size() == 1) {
                  this.showDetails(found.get(0));
               } else {
                  JPopupMenu menu = new JPopupMenu();

                  // Each entry reads start - end(label), e.g. 100 - 250(label), using rounded
                  // bounds.
                  for(int i = 0; i < found.size(); ++i) {
                     Region region = found.get(i);
                     long start = Math.round(region.getRange().getStart());
                     long end = Math.round(region.getRange().getEnd());
                     String startText = Long.toString(start);
                     String rangeText = startText + " - " + Long.toString(end);
                     String labelStart = rangeText + "(";
                     String labelBody = labelStart + MutationType.fromName(MutationType.labelForId((Integer)region.getValue())).getLabel();
                     String label = labelBody + ")";
                     AbstractAction action = new AbstractAction(label) {
                        @Override
                        public void actionPerformed(ActionEvent evt) {
                           Region<Integer> vr = (Region)this.getValue("vr");
                           RegionPopupTool.this.showDetails(vr);
                        }
                     };
                     // The region is stored on the action under key vr and read back when chosen,
                     // so each entry opens its own region.
                     action.putValue("vr", region);
                     menu.add(action);
                  }

                  // The menu opens at the event's component coordinates, not the transformed ones.
                  menu.show(event.getComponent(), event.getX(), event.getY());
               }

            }
         }
      }
   }

   protected abstract String getChromosome();

   protected abstract String getCategory();

   /**
    * Passed to getFilterText for copy-number queries; subclasses return true to change that text.
    */
   protected boolean showCount() {
      return false;
   }

   /**
    * Overriding lets a subclass supply the region under the pointer; null falls back to the pixel
    * span.
    */
   protected GenomicRange getRegionAt(TransformedMouseEvent event) {
      return null;
   }
}
