/*
 * Shows a genomic position as a vertical stack of track rows that scroll together, such as genes,
 * exons, variant regions, probe mappings and user-supplied region tracks. applyOptions chooses
 * which rows to build from a ResultsViewOptions, or from the current profile when given null, and
 * adds each one through addTrack. addTrack wraps a Track in a DiagramPanel, registers its range
 * with the shared AxisLinker, gives it an alternating stripe and appends it as the next GridBag
 * row. setLabel sends the selected item to every registered track. refresh keeps the visible x
 * span while it clears the removable rows and rebuilds them. Mouse listeners on the rows open
 * URLs, popups and menus.
 */
package app.nexus.ui;

import genome.valregs.GenomicRange;
import genome.valregs.Region;
import genome.valregs.RegionMap;
import genome.model.Genome;
import genome.model.RegionList;
import nexus.data.TrackTable;
import app.bratetix.ui.TermPopupMenu;
import nexus.data.BuildSource;
import bd.nexus.data.organsim.EditableMappingSource;
import bd.nexus.data.organsim.MappingSource;
import bd.nexus.data.organsim.Transcript;
import app.nexus.io.CustomTrack;
import nexus.ui.options.OptionsManager;
import bd.nexus.ui.options.ResultsViewOptions;
import bd.nexus.ui.vis.LabelSetter;
import bd.nexus.ui.vis.Track;
import bd.nexus.ui.vis.VariantTrack;
import app.ui.BrowserLauncher;
import app.ui.HtmlPopup;
import app.ui.TextBorder;
import chart.ui.continuous.ChartElement;
import chart.ui.continuous.CompositeChart;
import chart.ui.continuous.DiagramPanel;
import chart.ui.continuous.BoundsOnlyElement;
import chart.ui.continuous.FillSeries;
import chart.ui.continuous.RangeModel;
import chart.ui.continuous.AxisLinker;
import chart.ui.continuous.RangeSeries;
import app.ui.continuous.event.TransformedMouseAdapter;
import app.ui.continuous.event.TransformedMouseEvent;
import app.ui.continuous.event.TransformedMouseListener;
import app.util.LabelFormatter;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.SwingUtilities;

/**
 * A label set on this panel is stored in selectedItem and then passed on to every Track in
 * listeners.
 */
public class GenomeTrackPanel extends JPanel implements LabelSetter {

    /**
     * Same value as the height that the six-argument addTrack passes.
     */
    public static final int DEFAULT_TRACK_HEIGHT = 17;
    /**
     * Light grey at alpha 100 of 255. addTrack blends it into the row background instead of
     * painting it translucent.
     */
    private static Color STRIPE_COLOR = new Color(220, 220, 220, 100);

    /**
     * Flipped by every addTrack call, so consecutive rows alternate between the grey stripe and a
     * fully transparent one.
     */
    private boolean stripeToggle;

    private final int labelWidth;
    private final int labelHeight;

    /**
     * Drawn under the content of every row. When the constructor gets no track, a
     * BoundsOnlyElement is used instead.
     */
    private final ChartElement track;
    private final BuildSource dataSource;

    /**
     * Every Track that receives setLabel: the constructor's track, if any, plus each track passed
     * to addTrack.
     */
    private List<Track> listeners = new ArrayList<Track>();
    private RangeSeries view = new RangeModel();
    /**
     * Starts out holding only view. clearTracks removes row ranges from this same set.
     */
    private Set<RangeSeries> viewCharts = new LinkedHashSet<RangeSeries>(Collections.singleton(view));
    private AxisLinker viewRenderer = new AxisLinker(viewCharts, true, false);

    private String selectedItem;
    private DiagramPanel exonTrack;
    /**
     * Remembers, for each gene region, the transcript last picked in the exon menu. It is replaced
     * by a new map on each addExonTrack.
     */
    private Map<Region<String>, Transcript> selectionMap;
    /**
     * Rows and tracks added with added true. clearTracks removes only these.
     */
    private ArrayList<DiagramPanel> addedComponents;
    private ArrayList<Track> addedTracks = new ArrayList<Track>();
    /**
     * Starts true, so rows added through the short addTrack overloads before and during
     * applyOptions can be removed. Once applyOptions finishes it is false, and rows added later
     * through those overloads stay.
     */
    private boolean updating = true;

    private MarkSet callback;
    /**
     * The options last passed to applyOptions, which may be null. clearTracks sets it back to
     * null.
     */
    private ResultsViewOptions options;

    /**
     * If track is null, the background becomes a BoundsOnlyElement and nothing is registered for
     * labels.
     */
    public GenomeTrackPanel(BuildSource dataSource, int labelWidth, int labelHeight, Track track) {
        this.labelWidth = labelWidth;
        this.labelHeight = labelHeight;

        addedComponents = new ArrayList<DiagramPanel>();

        this.dataSource = dataSource;
        this.track = track == null ? new BoundsOnlyElement() : track;

        if (track != null) {
            listeners.add(track);
        }

        setLayout(new GridBagLayout());
    }

    @Override
    public boolean isOpaque() {
        // Reporting non-opaque makes Swing paint whatever is behind this panel.
        return false;
    }

    /**
     * Only removes panels recorded in addedComponents, so a panel added with added set to false
     * stays; the removed panels' tracks no longer get labels nor follow the shared view. Options go
     * back to null until the next applyOptions.
     */
    public void clearTracks() {
        for (DiagramPanel p : addedComponents) {
            remove(p);
            viewCharts.remove(p.getRange());
        }
        addedComponents.clear();
        listeners.removeAll(addedTracks);
        addedTracks.clear();
        options = null;
    }

    /**
     * Each probe type named in the options becomes one row labelled with that type. Types without
     * a mapping are skipped, and unlike custom tracks they are not removed from the profile.
     */
    private void addDataTracks(ResultsViewOptions options, HashMap map) {
        for (final String dc : options.getProbeTypes()) {
            final MappingSource source = dataSource.getProbeMappings().findMapping(dc);
            if (source == null) {
                continue;
            }

            final IntervalAxis regionTrack = createDataTrack(source);
            addTrack(dc, regionTrack, -1, 1, new TransformedMouseAdapter() {
                @Override
                public void onDelegateDrag(TransformedMouseEvent e) {
                    // The hit tolerance is twice the inverse x scale, so it stays the same width
                    // on screen at any zoom.
                    String label = regionTrack.labelAt(e.getTransformedX(), 2 * e.getInverseScaleX());
                    if (label != null && source instanceof EditableMappingSource) {
                        // The settings map a label to an id; if there is no entry, the label
                        // itself is added to the search URL.
                        String id = ((EditableMappingSource) source).getSettings().get(label);
                        BrowserLauncher.openUrl(((EditableMappingSource) source).getSearchUrl() + (id == null ? label : id));
                    }
                }
            }, regionTrack.createFormatter());

            map.put(dc, regionTrack);
        }
    }

    /**
     * Per-interval colors are used only when the source supplies them; otherwise IntervalAxis keeps
     * its own coloring.
     */
    private IntervalAxis createDataTrack(final MappingSource source) {
        if (source.hasColors()) {
            return new IntervalAxis(dataSource, source.getIndex()) {
                @Override
                protected Color tickColor(int i) {
                    // Looks up the colour for each interval by the interval's stored value.
                    return source.getColor(intervals.get(i).getValue());
                }
            };
        } else {
            return new IntervalAxis(dataSource, source.getIndex());
        }
    }

    /**
     * Builds a row for each custom track name that resolves to a track with a table. Names that do
     * not resolve are then removed from the current profile. For example, names {a, b, c} with b
     * unknown give knownNames of length 3 - 1 = 2, holding {a, c}. Duplicates are handled the same
     * way, because each unknown copy is counted and all of them are excluded.
     */
    private void addOptionTracks(ResultsViewOptions options, HashMap map) {
        String[] names = options.getCustomTracks();
        ArrayList unknownNames = new ArrayList();
        for (String name : names) {
            final CustomTrack bedTrack = dataSource.getCustomTrack(name);
            if (bedTrack != null && bedTrack.hasTable()) {
                final IntervalAxis regionTrack = bedTrack.getTrack();
                addTrack(name, regionTrack, -1, 1, new TransformedMouseAdapter() {

                    private HtmlPopup popup = null;
                    // The screen point of the press that last opened the popup.
                    private int popupX, popupY;
                    int selectedIndex = -1;

                    // Treats a press inside a 10 by 10 pixel box at the last popup anchor as a
                    // press on the popup. For an anchor at (100, 50), this accepts x from 100 to
                    // 109 and y from 51 to 59.
                    private boolean insidePopup(int x, int y) {
                        if (popup != null && popup.isVisible()) {
                            if (popupX <= x && popupX + 10 > x && popupY < y && popupY + 10 > y) {
                                return true;
                            }
                        }
                        return false;
                    }

                    // The description depends on both the selected item's index, or -1 when
                    // nothing is selected, and the interval index. If there is no description,
                    // nothing changes. A single popup is reused, and it opens 4 pixels below the
                    // press point.
                    private void showPopup(int index, TransformedMouseEvent e) {
                        final int i = selectedItem == null ? -1 : dataSource.indexOf(selectedItem);
                        String annot = bedTrack.getDescription(i, index);
                        if (annot != null) {
                            selectedIndex = index;
                            if (popup == null) {
                                popup = new HtmlPopup(annot);
                                popup.setModal(false);
                            } else {
                                popup.setContent(annot);
                            }
                            popupX = e.getX();
                            popupY = e.getY();
                            popup.showRelativeTo(e.getComponent(), popupX, popupY + 4);
                        }
                    }

                    @Override
                    public void onDelegatePress(TransformedMouseEvent e) {
                        if (!insidePopup(e.getX(), e.getY())) {
                            int index = regionTrack.findIndex(e.getTransformedX(), 2 * e.getInverseScaleX());
                            if (popup == null) {
                                if (index != -1) {
                                    showPopup(index, e);
                                }
                            } else {
                                if (index == -1) {
                                    popup.setVisible(false);
                                } else {
                                    showPopup(index, e);
                                }
                            }
                        } else {
                            if (popup != null) {
                                popup.setVisible(true);
                                popup.setFocused(true);
                            }
                        }
                    }

                    @Override
                    public void onDelegateDrag(TransformedMouseEvent e) {
                        // Builds the URL from the track's prefix and the interval's id, falling
                        // back to its name. A leading "hs" is removed first. Nothing opens when
                        // the prefix is missing or both values are empty.
                        int index = regionTrack.findIndex(e.getTransformedX(), 2 * e.getInverseScaleX());
                        if (index > -1) {
                            int i = selectedItem == null ? -1 : dataSource.indexOf(selectedItem);
                            String prefix = bedTrack.getUrl();
                            String url = bedTrack.getId(i, index);
                            if (url == null || url.isEmpty()) {
                                url = bedTrack.getName(i, index);
                            }
                            if (url != null && !url.isEmpty() && prefix != null && url != null) {
                                if (url.startsWith("hs")) {
                                    url = url.substring(2);
                                }
                                BrowserLauncher.openUrl(prefix + url);
                            }
                        }
                    }

                    @Override
                    public void onDelegateRelease(TransformedMouseEvent e) {
                        if (popup != null) {
                            if (!popup.isFocused()) {
                                popup.dispose();
                                popup = null;
                            }
                        }
                    }
                }, regionTrack.createFormatter());
                map.put(name, regionTrack);
            } else {
                unknownNames.add(name);
            }
        }
        if (!unknownNames.isEmpty()) {
            String[] knownNames = new String[names.length - unknownNames.size()];
            int i = 0;
            for (String name : names) {
                if (!unknownNames.contains(name)) {
                    knownNames[i++] = name;
                }
            }
            OptionsManager.getInstance().getCurrentProfile().setCustomTracks(knownNames);
        }
    }

    /**
     * Records the current x span before the rows are rebuilt and then pans back to it. For bounds
     * at x = 1000 with width 500, this calls panX(1000, 1500). Revalidation is queued on the event
     * thread, after this call returns.
     */
    public void refresh(ResultsViewOptions options) {
        RangeSeries series = getView();
        Rectangle2D bounds = series.getModelBounds();
        double x = bounds.getX();
        double maxX = bounds.getWidth() + x;

        clearTracks();
        applyOptions(options);
        series.panX(x, maxX);

        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                revalidate();
            }
        });
    }

    public void setCallback(MarkSet callback) {
        this.callback = callback;
    }

    /**
     * Adds the row only when the variant table exists. It passes no formatter, so the row shows no
     * tooltip.
     */
    private void addCnvTrack(ResultsViewOptions options) {
        Object unused = null;
        RegionMap<TrackTable.Row> cnvRegions = dataSource.getCnvTrack().getTable();
        if (cnvRegions != null) {
            addTrack("CNVs", new VariantTrack(dataSource, cnvRegions), -1, 1, new TransformedMouseAdapter() {
                @Override
                public void onDelegateDrag(TransformedMouseEvent e) {
                    // Passes the horizontal extent of the event's bounds to alignToRegion as a
                    // start and end.
                    Rectangle2D.Double bounds = e.getPixelBounds();
                    alignToRegion(bounds.x, bounds.x + bounds.width);
                }
            }, null);
        }
    }

    /**
     * Dragging over a labelled interval adds that label to a fixed lookup address and opens it in
     * the browser.
     */
    private void addMirnaTrack() {
        RegionMap<String> mirnaRegions = dataSource.getMirnas();
        if (mirnaRegions != null) {
            final IntervalAxis mirnaTrack = new IntervalAxis(dataSource, mirnaRegions);
            addTrack("miRNA", mirnaTrack, -1, 1, new TransformedMouseAdapter() {
                @Override
                public void onDelegateDrag(TransformedMouseEvent e) {
                    String label = mirnaTrack.labelAt(e.getTransformedX(), 2 * e.getInverseScaleX());
                    if (label != null) {
                        BrowserLauncher.openUrl("http://microrna.sanger.ac.uk/cgi-bin/sequences/mirna_entry.pl?id=" + label);
                    }
                }
            }, mirnaTrack.createFormatter());
        }
    }

    /**
     * Turns a single x value into a range for the selected item.
     */
    private GenomicRange locationAt(double v) {
        return dataSource.pointRange(selectedItem, v);
    }

    /**
     * Computes both the visible range and the dragged range for the selected item, then opens the
     * region query with the top-level window as owner.
     */
    private void alignToRegion(double start, double end) {
        Rectangle2D bounds = view.getModelBounds();
        GenomicRange visible = dataSource.spanRegion(selectedItem, bounds.getX(), bounds.getX() + bounds.getWidth());
        GenomicRange selected = dataSource.spanRegion(selectedItem, start, end);
        CnvQueryView.showRegionQuery((Window) getTopLevelAncestor(), selected, visible);
    }

    /**
     * Dragging over a gene label either shows the term menu at the pointer, when the meta key is
     * held, or applies its selection at once.
     */
    private void addGeneTrack() {
        final IntervalAxis geneTrack = new IntervalAxis(dataSource, dataSource.getStartRegions());
        addTrack("Genes", geneTrack, -1, 1, new TransformedMouseAdapter() {
            @Override
            public void onDelegateDrag(TransformedMouseEvent e) {
                String label = geneTrack.labelAt(e.getTransformedX(), 2 * e.getInverseScaleX());
                TermPopupMenu menu = new TermPopupMenu(dataSource.getGeneBases(), label);
                if (label != null) {
                    if (e.hasMetaMask()) {
                        menu.show(GenomeTrackPanel.this, e.getX(), e.getY());
                    } else {
                        menu.applySelection();
                    }
                }
            }
        }, geneTrack.createFormatter());
    }

    /**
     * geneLabels covers the start regions and is never added as a row. It only serves hit tests,
     * and the setLabel override keeps its label in step, because only exonHighlight is registered
     * in listeners. exonHighlight covers the end regions and is the row that is drawn.
     */
    private void addExonTrack() {
        selectionMap = new HashMap<Region<String>, Transcript>();
        final IntervalAxis geneLabels = new IntervalAxis(dataSource, dataSource.getStartRegions());
        final HighlightTrack exonHighlight = new HighlightTrack(dataSource, dataSource.getEndRegions()) {
            @Override
            public void setLabel(String label) {
                super.setLabel(label);
                geneLabels.setLabel(label);
            }
        };
        exonTrack = addTrack("Exons", exonHighlight, -1, 1, new TransformedMouseAdapter() {
            @Override
            public void onDelegateDrag(TransformedMouseEvent e) {
                // Only a left-button drag acts, and only when the pointer's position lies inside
                // the gene region that was hit.
                if (e.isLeftButton()) {
                    final Region r = geneLabels.findInterval(e.getTransformedX(), 2 * e.getInverseScaleX());
                    if (r == null) {
                        return;
                    }
                    final String key = (String) r.getValue();
                    final GenomicRange range = locationAt(e.getTransformedX());
                    if (!r.getRange().contains(range)) {
                        return;
                    }
                    final List transcripts = dataSource.getTranscripts(key, range);
                    // The chooser is given the transcripts in range and the one last picked for
                    // this gene region.
                    new RadioMenuChooser(transcripts, selectionMap.get(r), new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent actionEvent) {
                            // clear is set only when the chosen item's text is Clear and it is the
                            // last item in its popup menu.
                            boolean clear = false;
                            String menuName = ((JRadioButtonMenuItem) actionEvent.getSource()).getText();
                            if (menuName == "Clear") {
                                JRadioButtonMenuItem src = (JRadioButtonMenuItem) actionEvent.getSource();
                                Container parent = src.getParent();
                                if (parent instanceof JPopupMenu) {
                                    JPopupMenu popup = (JPopupMenu) parent;
                                    clear = popup.getComponent(popup.getComponentCount() - 1) == src;
                                }
                            }
                            // Records the picked transcript for this gene region. When no
                            // transcript id matches, such as for Clear, the earlier entry is kept.
                            for (Object t : transcripts) {
                                Transcript transcript = (Transcript) t;
                                if (transcript.transcriptId.equals(menuName)) {
                                    selectionMap.put(r, transcript);
                                    break;
                                }
                            }
                            // Every transcript's exons in range are unmarked, and their labels
                            // cleared unless the source is RefSeq-only, before the chosen one is
                            // marked. Done the other way round, an exon shared with another
                            // transcript would end up unmarked.
                            for (String name : dataSource.getTranscriptNames(key, range)) {
                                RegionList<String> regions = dataSource.getExonsOfTranscript(name, key, range);
                                // The array is sized by size(), which must equal the number of
                                // regions iterated.
                                int[] indices = new int[regions.size()];
                                int j = 0;
                                for (Region<String> rr : (Iterable<Region<String>>) regions) {
                                    indices[j] = exonHighlight.indexOfPosition(rr);
                                    if (!dataSource.isRefSeqOnly()) {
                                        exonHighlight.getInterval(indices[j]).setValue("");
                                    }
                                    j++;
                                }
                                exonHighlight.unmarkSelected(indices);
                            }
                            if (!clear) {
                                RegionList<String> regions = dataSource.getExonsOfTranscript(menuName, key, range);
                                int[] indices = new int[regions.size()];
                                int j = 0;
                                for (Region<String> rr : (Iterable<Region<String>>) regions) {
                                    indices[j] = exonHighlight.indexOfPosition(rr);
                                    if (!dataSource.isRefSeqOnly()) {
                                        exonHighlight.getInterval(indices[j]).setValue(rr.getValue());
                                    }
                                    j++;
                                }
                                exonHighlight.markSelected(indices);
                            }
                            // Repaints the exon row so the new tick colours show.
                            exonTrack.refresh();
                        }
                    }).show(GenomeTrackPanel.this, e.getX(), e.getY(), range);
                }
            }
        }, exonHighlight.createFormatter());
    }

    public RangeSeries getView() {
        return view;
    }

    public ResultsViewOptions getOptions() {
        return options;
    }

    /**
     * applyOptions calls this after building rows, so newly added tracks get the current
     * selection.
     */
    @Override
    public void setLabel(String label) {
        selectedItem = label;
        for (Track ma : listeners) {
            ma.setLabel(selectedItem);
        }
    }

    /**
     * Stores the given options even when null, but builds the rows from the current profile in
     * that case. Rows are added in a fixed order: genes, exons, variants, miRNA if present, probe
     * tracks, then custom tracks. All of them are recorded for clearTracks because updating is
     * true.
     */
    public void applyOptions(ResultsViewOptions options) {
        this.options = options;

        if (options == null) {
            options = OptionsManager.getInstance().getCurrentProfile();
        }

        updating = true;

        if (options.isShowGenes()) {
            addGeneTrack();
        }
        if (options.isShowExons()) {
            addExonTrack();
        }
        if (options.isShowCnvs()) {
            addCnvTrack(options);
        }
        if (options.isShowMirna()) {
            if (dataSource.hasMirnas()) {
                addMirnaTrack();
            }
        }

        // Collects each data and custom row by its name.
        HashMap map = new HashMap();
        addDataTracks(options == null ? OptionsManager.getInstance().getCurrentProfile() : options, map);
        addOptionTracks(options == null ? OptionsManager.getInstance().getCurrentProfile() : options, map);

        setLabel(selectedItem);
        updating = false;
    }

    public DiagramPanel addTrack(String label, Track track, double min, double max, TransformedMouseListener listener, LabelFormatter<TransformedMouseEvent, String> formatter) {
        // Uses a default row height of 17 pixels.
        return addTrack(label, track, min, max, 17, listener, formatter);
    }

    public DiagramPanel addTrack(String label, Track track, double min, double max, int height, TransformedMouseListener listener, LabelFormatter<TransformedMouseEvent, String> formatter) {
        // The row is removable exactly when it is added during construction or applyOptions.
        return addTrack(label, track, min, max, height, listener, formatter, updating);
    }

    /**
     * Registers track for labels and links the row's range to the shared view. The row is placed
     * at gridy equal to the current component count, so it goes below the existing rows. Every row
     * has weighty 1, so extra height is shared equally.
     */
    public DiagramPanel addTrack(String label, Track track, double min, double max, int height, TransformedMouseListener listener, LabelFormatter<TransformedMouseEvent, String> formatter, boolean added) {
        listeners.add(track);
        DiagramPanel newTrack = new DiagramPanel(new BoundsOnlyElement(), false, true);
        if (formatter != null) {
            newTrack.setTooltipProvider(formatter);
        }
        viewRenderer.addChart(newTrack.getRange());
        newTrack.setPreferredSize(new Dimension(10, height));
        newTrack.setMinimumSize(new Dimension(10, height));

        /* Add a stripe */
        Color stripeColor = getStripeColor(true);
        newTrack.setBackground(blendColor(getBackground(), stripeColor));
        // Every caller in this class gives a vertical range of -1 to 1.
        newTrack.getRange().panY(min, max);
        newTrack.setBorder(new TextBorder(label, labelWidth, labelHeight));
        // Paints the shared background element, then the track, then the stripe fill.
        newTrack.setContent(new CompositeChart(this.track, track, new FillSeries(stripeColor)));

        if (listener != null) {
            newTrack.addListener(listener);
        }
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridx = 0;
        constraints.gridy = getComponentCount();
        constraints.fill = GridBagConstraints.BOTH;
        constraints.weightx = 1;
        constraints.weighty = 1;
        add(newTrack, constraints);

        if (added) {
            addedComponents.add(newTrack);
            addedTracks.add(track);
        }
        return newTrack;
    }

    /**
     * Alpha-composites fg over bg into an opaque colour. For a white background and the stripe
     * grey, ratio = 100/255 ≈ 0.392, and red = (255 × 0.608 + 220 × 0.392) / 255 ≈ 0.946, which is
     * about 241.
     */
    private Color blendColor(Color bg, Color fg) {
        float ratio = (float) fg.getAlpha() / 255;
        float red = ((float) bg.getRed() * (1f - ratio) + (float) fg.getRed() * ratio) / 255;
        float green = ((float) bg.getGreen() * (1f - ratio) + (float) fg.getGreen() * ratio) / 255;
        float blue = ((float) bg.getBlue() * (1f - ratio) + (float) fg.getBlue() * ratio) / 255;
        return new Color(red, green, blue);
    }

    /**
     * Returns grey when the toggle is false and fully transparent when it is true, flipping the
     * toggle only if update is set. clearTracks does not reset the toggle, so the stripe pattern
     * continues from its last state.
     */
    private Color getStripeColor(boolean update) {
        Color stripe;
        if (!stripeToggle) {
            stripe = STRIPE_COLOR;
        } else {
            stripe = new Color(0, 0, 0, 0);
        }
        if (update) {
            stripeToggle = !stripeToggle;
        }
        return stripe;
    }

    /**
     * Adds one 0/1 flag per interval to the interval axis: flagged intervals are drawn red and the
     * rest black.
     */
    class HighlightTrack extends IntervalAxis {

        private int[] marked;

        HighlightTrack(Genome dataSource, RegionMap<String> rm) {
            super(dataSource, rm);
            // The array size is fixed at the interval count at construction, so indices given to
            // markSelected and unmarkSelected must lie below that count.
            marked = new int[getCount()];
        }

        public void markSelected(int[] index) {
            for (int i = 0; i < index.length; i++) {
                marked[index[i]] = 1;
            }
        }

        public void unmarkSelected(int[] index) {
            for (int i = 0; i < index.length; i++) {
                marked[index[i]] = 0;
            }
        }

        @Override
        public Color tickColor(int intervalIndex) {
            return marked[intervalIndex] == 0 ? Color.BLACK : Color.RED;
        }
    }
}
