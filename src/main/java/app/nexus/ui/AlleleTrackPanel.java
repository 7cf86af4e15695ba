/*
 * Builds each sample's allele chart as a stack of layers over a fixed vertical band: a bounds
 * rectangle, an optional zygosity strip, a zero baseline, call bars and, when export is licensed,
 * a mutation strip. The constructor fixes the band limits and pans the chart to them, and
 * createStyle reuses the same limits. createStyle keeps the last mutation track it built in a
 * field that labelFor queries, so mutation labels appear only after a style has been created;
 * otherwise labelFor falls back to the formatted position.
 */
package app.nexus.ui;

import genome.valregs.GenomicRange;
import app.framework.license.LicenseManager2;
import nexus.data.BuildSource;
import nexus.data.SampleDetail;
import nexus.data.Sample;
import nexus.settings.mutation.MutationProcessing;
import genome.model.SegmentStats;
import bd.nexus.ui.vis.BarTrack;
import bd.nexus.ui.vis.MutationTrack;
import bd.nexus.ui.vis.ZygosityRenderer;
import chart.ui.continuous.ChartElement;
import chart.ui.continuous.CompositeChart;
import chart.ui.continuous.LineSegment;
import chart.ui.continuous.BoundsOnlyElement;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.ButtonModel;

public class AlleleTrackPanel extends BaseTrack
{
	private Map<Sample,SampleDetail> itemMap;
	private boolean showsMarker;
	private double barTop, barBottom;
	private MutationTrack mutationTrack;
	
	public AlleleTrackPanel(BuildSource buildSource, Map<Sample, SampleDetail> itemMap,
			int leftOffset, ChartElement background, List<ButtonModel> buttonList, Map<String,Map<String,Color>> colorMap, boolean showsMarker)
	{
		super(buildSource, leftOffset, background, buttonList, colorMap);
		this.barTop = 2.5;
		this.showsMarker = showsMarker;
		this.itemMap = itemMap;

		// With the marker the band drops to -3.2 to make room for the zygosity strip at -2.6 to
		// -2.1; without it the band is the symmetric -2.5 to 2.5.
		barBottom = showsMarker ? -3.2 : -2.5;
		mutationTrack = null;
		
		// panY takes the bottom and the height, e.g. 2.5 - (-3.2) = 5.7 when the marker is shown.
		getChart().panY(barBottom, barTop-barBottom);
	}
	
	@Override
	protected ChartElement createStyle(Sample sample)
	{
		SampleDetail data = itemMap.get(sample);
		List<ChartElement> layers = new ArrayList<ChartElement>();
		// Spans x 0 to 1 and the whole band, so the composite's extent matches the pan set in the
		// constructor.
		layers.add(new BoundsOnlyElement(new Rectangle2D.Double(0, barBottom, 1, barTop-barBottom)));
		if(showsMarker)
		{
			ZygosityRenderer rend = new ZygosityRenderer(dataSource, data.zygosityRegions, -2.6, -2.1);
			rend.setLabel(label);
			layers.add(rend);
		}
		layers.add(new LineSegment(0, 0, 1, 0, Color.BLACK));
		BarTrack btr = new BarTrack(dataSource, data.callRegions);
		btr.setLabel(label);
		layers.add(btr);
		
		if(LicenseManager2.isExportAllowed())
		{
			// Samples without analysis get an empty record set instead of loaded notes; the strip
			// sits at 2.1 to 2.8, above the bars. The field is overwritten on every call, so it
			// holds the track of the most recently styled sample.
			mutationTrack = new MutationTrack(dataSource, data.mutationRegions, sample.hasAnalysis() ? sample.loadRecords("mutation notes", MutationProcessing.reader) : SegmentStats.<MutationProcessing.AnnotatedEffect>newEmpty(), sample, 2.1, 2.8);
			mutationTrack.setLabel(label);
			layers.add(mutationTrack);
		}
		return new CompositeChart(layers);
	}

	@Override
	protected String labelFor(double threshold, double direction)
	{
		GenomicRange gr = dataSource.pointRange(this.label, threshold);
		
		if(mutationTrack!=null)
		{
			// A null label means no mutation lies under the point at the current x scale.
			String label = mutationTrack.labelAt(gr, getChart().getScaleX());
			if(label != null)
				return label;
			// if none fall through
		}
		return formatValue(threshold);
	}
}
