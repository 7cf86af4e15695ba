/*
 * Shows one call (a genomic range) from a sample in a dialog, with a probe-value plot, an optional
 * SNP plot, optional mutation and zygosity tracks, and summary labels. The static show method
 * builds the dialog and toolbar and wraps the panel in a MessagePanel. The private constructor
 * widens the call by its own length on each side and reads values for that padded range. It builds
 * each chart through createPlot, which pans every panel to the padded range and overlays
 * CallRegionRenderer, then stacks the charts in a GridBagLayout. Summary statistics use only the
 * probes clipped to the unpadded call.
 */
package app.nexus.ui;

import genome.valregs.GenomicRange;
import genome.valregs.RegionMap;
import genome.valregs.ArrayRegion;
import genome.valregs.ArrayValue;
import genome.valregs.Region;
import genome.model.ChromosomeInfo;
import genome.model.SegmentStats;
import genome.model.RegionCollection;
import genome.model.RegionList;
import app.framework.ProductInfo;
import app.framework.license.LicenseManager2;
import nexus.data.BuildSource;
import nexus.data.PloidyAdjuster;
import nexus.data.Sample;
import nexus.data.RegionTransform;
import bd.nexus.ui.dynamed.ProbeFactory;
import bd.nexus.ui.options.DisplayOptions;
import nexus.ui.options.SmoothingMode;
import nexus.ui.options.OptionsManager;
import app.nexus.ui.sampledrilldown.SampleDrilldownTrack;
import app.nexus.ui.sampledrilldown.ValuesRenderer;
import bd.nexus.ui.vis.MutationTrack;
import bd.nexus.ui.vis.FillRenderer;
import bd.nexus.ui.vis.ZygosityRenderer;
import chart.ui.continuous.LineSegment;
import chart.ui.continuous.DiagramPanel;
import chart.ui.continuous.Layer;
import chart.ui.continuous.ChartElement;
import chart.ui.continuous.CompositeChart;
import chart.ui.continuous.Borders;
import app.ui.DialogUtils;
import app.ui.ImageResources;
import app.util.ArrayUtils;
import app.util.AppException;
import app.util.CollectionUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.border.EmptyBorder;

/**
 * Displays a graph with probe plot and selection region for a given call.
 *
 */
public class CallDetailPanel extends JPanel {
  /**
   * The left value (50) and right value (10) are reused by the text, empty and inset borders
   * below, so every chart panel starts and ends at the same x pixels.
   */
  private Insets margin = new Insets(0, 50, 40, 10);

  private GenomicRange call;
  /**
   * Is the call extended by its length on each side and clamped to 0 and the chromosome size. For
   * example, a call from 1000 to 1500 gives 500 to 2000, and a call from 200 to 400 gives 0 to
   * 600.
   */
  private GenomicRange paddedCall;
  private Sample dataSet;
  private String notes;
  private String classification;

  /**
   * The constructor reads the sample's value files, so it can throw an IOException. That exception
   * is rethrown unchecked as an AppException.
   */
  public static void show(Window parent,
                          Sample dataSet,
                          RegionList<Integer> probeValues,
                          RegionList<Integer> probeIndices,
                          RegionMap<Integer> annotation,
                          RegionList<nexus.settings.mutation.MutationProcessing.AnnotatedEffect> mutations,
                          GenomicRange c,
                          final String notes,
                          String classification
  ){
    final JDialog dialog = new JDialog(parent, dataSet.getDisplayName() + " " + c);
    dialog.setIconImage(ImageResources.findImage(ProductInfo.getDistributionStatic()));
    dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    final MessagePanel messagePanel = new MessagePanel("");

    JMenuBar menuBar = new JMenuBar();
    JToolBar toolbar = new JToolBar();
    toolbar.setFloatable(false);
    JButton printButton = new JButton(ImageResources.loadImageIcon("plot_print.gif"));

    printButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        messagePanel.refresh();
      }
    });
    toolbar.add(printButton);
    toolbar.add(messagePanel.createTask());
    menuBar.add(toolbar);
    dialog.setJMenuBar(menuBar);

    try {
        messagePanel.add(new CallDetailPanel(dataSet, probeValues,probeIndices,annotation, mutations , c,notes,classification));
        dialog.getContentPane().add(messagePanel, BorderLayout.CENTER);
        dialog.setSize(700,500);
        dialog.setLocation(DialogUtils.getCenteredLocation(dialog));
        dialog.setVisible(true);
    } catch (IOException ex) {
        throw new AppException(ex);
    }
  }
  /**
   * paddedCall must be assigned before the first createPlot call, because createPlot pans each
   * panel to it. Likewise, dataSet and call must be set before any CallRegionRenderer is created.
   */
  private CallDetailPanel(final Sample dataSet,
                          RegionList<Integer> probeValues,
                          RegionList<Integer> probeIndices,
                          RegionMap<Integer> annotation,
                          RegionList<nexus.settings.mutation.MutationProcessing.AnnotatedEffect> mutations,
                          final GenomicRange c,
                          final String notes,
                          final String classification) throws IOException {

    this.dataSet = dataSet;

    setLayout(new GridBagLayout());

      call = c;

      this.notes = notes;
      this.classification = classification;
      setBackground(Color.WHITE);
      ChromosomeInfo chromosome = dataSet.getReference().getChromosome(call.getChromosome());
      double start = Math.max(0, c.getStart() - c.getLength());
      double end = Math.min(chromosome.size, c.getEnd() + c.getLength());
      paddedCall = new GenomicRange(c.getChromosome(), start, end);

      RegionTransform levelTransform ;
      // Ploidy adjustment applies only when probe values are shown as copy number and the organism
      // is Human. It takes into account whether a snps file exists, whether the processing type is
      // a self-reference BAM type, the control gender and a platform scale. Every other case uses
      // the identity transform.
      if (OptionsManager.getInstance().getDataOptions().isProbeValuesCn()
            && "Human".equals(BuildSource.getCurrentInstance().getOrganism())){
        levelTransform = new PloidyAdjuster(BuildSource.getCurrentInstance(),
                                         dataSet.getIvgFile("snps").exists(),
                                         "BAM (self-reference)".equals(dataSet.getProcessingType()) ||
                                                 "PG-Find BAM (self-reference)".equals(dataSet.getProcessingType()),
                                       dataSet.getControlGender(),
                                         PloidyAdjuster.platformScale(dataSet.getProcessingType()));}
      else{
        levelTransform = new nexus.data.IdentityTransform();
      }

      // Probes are read for the padded range and passed through the level transform. When the
      // sample has no probes file, an empty list stands in.
      RegionList probes =  dataSet.getIvgFile("probes").exists()
              ? asArrayValues(levelTransform.transform(new RegionMap<Double>(dataSet.readIndexedDoubleValues("probes", paddedCall))).allRegions()):SegmentStats.newEmpty();

      // Only this clipped list feeds the summary labels. The plotted probes keep the padded
      // extent.
      RegionList probesRaw = clipTo(probes, c);
      String ivgFile = "snps";
      // The allele-peaks file replaces plain SNP values only when that display option is on and
      // the file exists. Otherwise SNP values come from the snps file, or are left empty when it
      // is missing.
      if (OptionsManager.getInstance().getDataOptions().isSnpProbesDisplayType()){
        if (dataSet.getIvgFile("snps_allele_peaks").exists())
          ivgFile = "snps_allele_peaks";
      }
      RegionList snps = dataSet.getIvgFile(ivgFile).exists() ? asArrayValues(dataSet.readIndexedDoubleValues(ivgFile, paddedCall)) : SegmentStats.newEmpty();
      // A value of 1 reserves grid row 0 for the mutation track. That happens only when there is
      // at least one annotation and export is allowed, and every later row is then shifted down by
      // one.
      int startY = annotation != null && annotation.countAll() > 0 && LicenseManager2.isExportAllowed() ? 1:0;

      // This track is built from the probeValues argument rather than from the probes read above.
      // It is shown unboxed as the top chart.
      SampleDrilldownTrack igvEmulator = new SampleDrilldownTrack(dataSet.getReference().getChromosome(c.getChromosome()), probeValues, true, true);

      DisplayOptions options = OptionsManager.getInstance().getDataOptions();
      Layer probeValuesRenderer;
      if (options.getProbeVisualization() == SmoothingMode.DYNAMIC_MEDIAN) {
        probeValuesRenderer = ProbeFactory.fromValues(probes, options);
      }else {
        probeValuesRenderer = new ValuesRenderer(probes, options);
      }

      DiagramPanel probeValueChart = createPlot(igvEmulator, false);

      // The baseline passes through the same transform as the probe values, so the line stays at
      // the matching level after ploidy adjustment. Both end points share one y value, which makes
      // it a horizontal line.
      double baseLineLevel = levelTransform.scale(options.getBaselineValue(), c.getChromosome());
      LineSegment baseline = new LineSegment(0, baseLineLevel, 10, baseLineLevel, Color.BLACK, 2);

      probeValueChart.getRange().panY(-1, 2);
      probeValueChart.setPreferredSize(new Dimension(10000, 60));
      probeValueChart.setMinimumSize(new Dimension(0, 60));
      applyChromBorder(probeValueChart);
      // This border replaces the one set on the line above, labelling the chart with the
      // chromosome name and keeping the shared left and right margins.
      probeValueChart.setBorder(new app.ui.TextBorder(c.getChromosomeName(), margin.left, margin.right));

      CompositeChart probeChart = new CompositeChart(probeValuesRenderer, baseline);

      DiagramPanel probePlot = createPlot(probeChart);

      applyPlotBorder(probePlot);
      DiagramPanel snpChart = null;

      if (!snps.isEmpty()){
        ValuesRenderer snpValuesRenderer = new ValuesRenderer(snps, options);
        CompositeChart snpChartLayers = new CompositeChart(snpValuesRenderer);
        snpChart = createPlot(snpChartLayers);
        applyPlotBorder(snpChart);
      }

      // Summary rows begin at startY + gridHeight. Without SNPs the charts fill rows startY and
      // startY+1, so labels start at startY+3. With SNPs the charts fill rows startY to startY+3,
      // gridHeight becomes 4, and labels start at startY+4.
      int gridHeight = 3;
      GridBagConstraints gbc = new GridBagConstraints();
      gbc.fill = GridBagConstraints.BOTH;
      gbc.gridwidth = 3; // number of columns
      gbc.weightx = 1.0;


      //Add probe chart
      gbc.gridy = startY;
      add(probeValueChart, gbc);

      //add the archdiagram
      if (startY != 0) {
        // The mutation track takes row 0, above the probe-value chart that was placed at startY =
        // 1.
        gbc.gridy = 0;
        MutationTrack chart = new MutationTrack<>(dataSet.getReference(), annotation, mutations, dataSet,
                0.1,0.5);
        chart.setLabel(c.getChromosomeName());

        DiagramPanel ideogram = createPlot(new CompositeChart(chart), false);
        ideogram.setBorder(new EmptyBorder(new Insets(0, margin.left, 0, margin.right)));
        add(ideogram, gbc);
      }


      if (snpChart != null){
        //add the snp diagram
        ZygosityRenderer vRenderer = new ZygosityRenderer(dataSet.getReference(), new RegionMap<>(probeIndices), 0,0.5);
        vRenderer.setLabel(c.getChromosomeName());
        DiagramPanel vPanel = createPlot(new CompositeChart(vRenderer), false);
        vPanel.setBorder(new EmptyBorder(new Insets(0, margin.left, 10, margin.right)));

        gbc.gridy = startY + 1;
        add(vPanel, gbc);
        gbc.weighty = 1;
        gbc.gridy = startY+2;
        add(probePlot, gbc);
        gridHeight++;
        gbc.gridy = startY+3;
        add(snpChart, gbc);

      }else {
        gbc.weighty = 1;
        gbc.gridy = startY + 1;
        add(probePlot, gbc);
      }

    //Summary labels below the charts, three per row
      gbc.fill = GridBagConstraints.NONE;
      // A gridwidth of 1, together with gridx = i % 3, puts three labels on each row. The insets
      // indent the labels by the same 50 pixels as the left chart margin.
      gbc.gridwidth = 1;
      gbc.weighty = 0;
      gbc.anchor = GridBagConstraints.WEST;
      gbc.insets = new Insets(0, 50, 10, 0);
      List<String> summaryLines = summaryLines(probesRaw);
      for (int i = 0; i < summaryLines.size(); i++) {
        // For example, the eighth label (i = 7) goes in column 1 of row startY + gridHeight + 2.
        // With eight labels, the last row holds only two.
        gbc.gridx = i % 3;
        gbc.gridy = startY + gridHeight + i / 3;
        add(new JLabel(summaryLines.get(i)), gbc);
      }

  }


  /**
   * The sample's values as the array values the probe renderers and the summary read.
   */
  private static RegionList<ArrayValue> asArrayValues(RegionList<Double> values) {
    RegionCollection regions = SegmentStats.newList();
    for (Region<Double> value : values) {
      regions.add(new ArrayRegion(value.getRegion(), value.getValue(), 0));
    }
    return regions.build();
  }

  /**
   * Start, end and length are rounded and formatted with locale grouping. The mean skips NaN
   * values, and the count is the number of probes inside the call. Null notes or a null
   * classification appear as the text "null" through string concatenation.
   */
  private List<String> summaryLines(RegionList<ArrayValue> probes) {
    double[] probeValues = SegmentStats.toPairArray(probes);
    List<String> result = new ArrayList<>();
    result.add("Call Start: " + numberFormat.format(Math.round(call.getStart())));
    result.add("Call End:   " + numberFormat.format(Math.round(call.getEnd())));
    result.add("Call Length:  " + numberFormat.format(Math.round(call.getLength())));
    result.add("Probe count: " + numberFormat.format(probes.size()));
    result.add("Probe Mean:   " + String.format("%.4f", ArrayUtils.meanIgnoringNaN(probeValues)));
    result.add("Probe Median: " + String.format("%.4f", ArrayUtils.median(probeValues)));
    result.add("Notes: " + notes);
    result.add("Classification: " + classification);
    return result;
  }

  private void applyPlotBorder(DiagramPanel c) {
    c.setBorder(Borders.createInsetBorder(c.getRange(), margin, 100, 30));
  }

  private void applyChromBorder(DiagramPanel c) {
    // Sets a text border with a fixed label and the shared left and right margins.
    c.setBorder(new app.ui.TextBorder("chr??", margin.left, margin.right));
  }


  /**
   * Boxed by default. Only the top probe-value chart, the mutation track and the zygosity track
   * are created unboxed.
   */
  private DiagramPanel createPlot(ChartElement probeValuesTrack) {
    return createPlot(probeValuesTrack, true);
  }

  /**
   * Wraps the track in a white diagram spanning the padded call region, with the call region marked.
   */
  private DiagramPanel createPlot(ChartElement probeValuesTrack, boolean boxed) {
    // The call-region overlay is drawn after the track. Because every panel is panned to the same
    // padded x range, the shading lines up vertically across all the charts.
    DiagramPanel c = new DiagramPanel(new CompositeChart(probeValuesTrack, new CallRegionRenderer()), false, boxed);
    c.setBackground(Color.WHITE);
    c.getRange().panX(paddedCall.getStart(), paddedCall.getEnd());

    return c;
  }

  /**
   * This assumes v is sorted by start and keeps regions whose start lies in the half-open interval
   * from the call start to the call end. For example, starts 100, 250, 400 and 600 with a call
   * from 200 to 500 give indices 1 to 3, which keeps 250 and 400. A region that starts before the
   * call but overlaps it is dropped.
   */
  private <T> RegionList<T> clipTo(RegionList<T> v, GenomicRange c){
    int cursor = 0;
    int start =0, end = v.size();

    while (cursor < v.size() && v.get(cursor).getStart() < c.getStart()){
      cursor++;
    }

    start = cursor;
          while (cursor < v.size() && v.get(cursor).getStart() < c.getEnd()){
            cursor++;
          }
    end = cursor;
    return v.subList(start, end);
  }

  /**
   * Uses the default locale, so 1234567 prints as "1,234,567" in an English locale.
   */
  private static final NumberFormat numberFormat = NumberFormat.getInstance();


  /**
   * Returns two rectangles covering the parts of the plot to the left and right of the call,
   * leaving the call itself unshaded. As an inner class, it reads call and dataSet from the
   * enclosing panel.
   */
  private class CallRegionRenderer extends FillRenderer {

    CallRegionRenderer() {
      super(dataSet.getReference());
      setLabel(call.getChromosomeName());
    }

    @Override
    protected List<Rectangle2D> shapesFor(String chromosome, double start, Rectangle bounds, AffineTransform t) {

      double stretchFactor = t.getScaleX();
      double translate = t.getTranslateX();
      // Call start and end are mapped to pixels with the transform's x scale and translation plus
      // the start offset. For example, a scale of 0.01, a translation of -1000 and a call from
      // 150000 to 160000 give 500 and 600. Ceil and floor round both edges to whole pixels toward
      // the inside of the call.
      double cropLeft = Math.ceil(stretchFactor * call.getStart() + translate + start);
      double cropRight = Math.floor(stretchFactor * call.getEnd() + translate + start);

      double y = bounds.getMinY();
      double h = bounds.getHeight();
    return CollectionUtil.listOf(new Rectangle2D.Double(bounds.getMinX(), y, cropLeft - bounds.getMinX(), h),
              new Rectangle2D.Double(cropRight, y,
                      bounds.getMaxX() - cropRight, h));
    }
  }

}
