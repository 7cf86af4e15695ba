/*
 * Draws one row per sample group, where each key maps field names to values and selects a group
 * from the SampleGroupModel. The mode flags choose the renderer: a layered variant track, an
 * allelic-ratio axis track or a group-frequency renderer. setMode resets those flags and repaints,
 * and getTooltip reads the same flags to show either a variant label or the share of the group's
 * samples overlapping the hovered span. The constructors differ only in where the source and flags
 * come from; only the controller-based one can produce variant labels in tooltips.
 */
package app.nexus.ui;

import genome.valregs.GenomicRange;
import genome.model.SegmentStats;
import nexus.data.BuildSource;
import bd.nexus.ui.ProfileAggregate;
import chart.ui.continuous.ChartElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GeneTrack extends ColorBandRenderer
{
	SampleGroupModel trackSource;
	boolean zygosityAvailable, allelicRatio;
	boolean seqVariantMode, entireGene;
	List<String> regionNames;
	ResultsViewController viewController;
	
	public GeneTrack(BuildSource buildSource, SampleGroupModel trackSource, int leftOffset, ChartElement background, 
			boolean zygosityAvailable, boolean seqVariantMode)
	{
		super(buildSource, leftOffset, background, trackSource.getButtons(), trackSource.getColorMap(), false);
		viewController = null;
		initialize(trackSource, zygosityAvailable, seqVariantMode);
	}

	public GeneTrack(ResultsViewController viewController, SampleGroupModel trackSource, int leftOffset, ChartElement background)
	{
		super(viewController.getSource(), leftOffset, background, trackSource.getButtons(), trackSource.getColorMap(), false);
		this.viewController = viewController;
		initialize(trackSource, viewController.isZygosityAvailable(), viewController.hasCallsMutationData());
	}

	private void initialize(SampleGroupModel trackSource, boolean zygosityAvailable, boolean seqVariantMode)
	{
		this.trackSource = trackSource;
		this.zygosityAvailable = zygosityAvailable;
		this.seqVariantMode = seqVariantMode;
		this.entireGene = false;
		this.regionNames = new ArrayList<String>();
		
		// Every mode pans to a height of 1; only the bottom changes: -1.4 with zygosity, -0.1 for
		// variants, -1 otherwise. allelicRatio is not set here, so it starts false until setMode.
		if(zygosityAvailable)
			getChart().panY(-1.4, 1);
		else if(seqVariantMode )
			getChart().panY(-0.1, 1);
		else
			getChart().panY(-1, 1);
	}
	
	public void setMode(String mode, List<String> regionNames)
	{
		// Mode strings are matched exactly; an unrecognised mode clears all three flags and falls
		// back to the frequency renderer.
		this.seqVariantMode = "Seq. Variant Regions".equals(mode)
							|| "Seq. Variant Entire Gene".equals(mode);
		this.entireGene = "Seq. Variant Entire Gene".equals(mode);
		this.allelicRatio = "Allelic Ratio".equals(mode); 
		// The list is stored as given and read when layers are next built.
		this.regionNames = regionNames;
		repaint();
	}
	
	protected ChartElement buildLayer(Map<String, String> key)
	{
		ProfileAggregate region = trackSource.getGroup(key);
		if(seqVariantMode)
			return new LayeredTrack(region, this.label, regionNames, entireGene);
		else if(allelicRatio)
			return new AxisTrack(region, this.label);
		else
			return new GroupFrequencyRenderer(region, this.label);
	}
	
	protected boolean isHighlighted(Map<String, String> key)
	{
		// No group row is ever highlighted.
		return false;
	}

	protected String buildLabel(Map<String, String> key)
	{
		StringBuffer buf = new StringBuffer(100);
		// For a group of 12 samples keyed by values A and B this yields "(12) A, B"; value order
		// follows the key map's iteration order.
		buf.append("("+trackSource.getGroup(key).sampleCount+") ");
		
		// The flag puts the separator before every value except the first.
		boolean pr = false;
		for(String f : key.keySet())
		{
			if(pr)
				buf.append(", ");
			pr = true;
			buf.append(key.get(f));
		}
		return buf.toString();
	}

	protected Map<String, String> keysFor(Map<String, String> key)
	{
		return key;
	}

	@Override
	public String getTooltip(int trackNum, double d, double rawOffsetPos)
	{
		// Rows below threshold are key rows handled by the superclass.
		if(trackNum < threshold)
			return super.getTooltip(trackNum, d, rawOffsetPos);
		else
		{
			// value is the hovered row's key from the superclass, cast to the field-to-value map
			// that selects the group.
			ProfileAggregate group = trackSource.getGroup((Map<String, String>)value);
			// The span width is resScale / scaleX, e.g. a scale of 2 gives a width of 2 in variant
			// mode and 0.5 otherwise.
			double resScale = seqVariantMode ? 4 : 1;
			double rangeWidth = resScale / (this.getChart().getScaleX());
			GenomicRange hoverGenomicPos = dataSource.pointRange(this.label, d);
			GenomicRange hoverSpan = new GenomicRange(hoverGenomicPos.getChromosome(), hoverGenomicPos.getStart(), hoverGenomicPos.getStart()+rangeWidth);
			
			String tStart = null;
			
			if(seqVariantMode)
			{
				// Without a view controller there are no menu labels, so variant tooltips are
				// empty.
				tStart = viewController != null ? group.buildLabel(viewController.getMenuLabels(), hoverSpan, entireGene) : 
					"";
			}
			else
			{
				double value;

				if(allelicRatio)
				{
					// A positive offset selects the allelic-ratio half; otherwise the LOH and total
					// allelic loss profiles are summed.
					if(rawOffsetPos>0)
						value = SegmentStats.overlapSum(group.imbalance.regionsOf(hoverGenomicPos.getChromosomeName()), hoverSpan);
					else
						value = SegmentStats.overlapSum(group.loh.regionsOf(hoverGenomicPos.getChromosomeName()), hoverSpan) + 
								SegmentStats.overlapSum(group.totalLoss.regionsOf(hoverGenomicPos.getChromosomeName()), hoverSpan);
				}
				else
					value = SegmentStats.overlapSum(group.select(rawOffsetPos>0, false).regionsOf(hoverGenomicPos.getChromosomeName()), hoverSpan);
				// The overlap sum counts samples covering the span, so 3 of 12 samples gives
				// "25%".
				String percent = decimalFormat.format(100 * value / group.sampleCount)+"%";
				tStart = "<html>"+percent+"<br>"+(formatValue(d))+"</html>";
			}
			
			return tStart;
		}
	}

	/**
	 * These overrides cast every superclass key to a string map, so each key the superclass passes
	 * must be one.
	 */
	@Override
	protected Map keysFor(Object key)
	{
		return keysFor((Map<String, String>) key);
	}

	@Override
	protected String getLabel(Object key)
	{
		return buildLabel((Map<String, String>) key);
	}

	@Override
	protected ChartElement createStyle(Object key)
	{
		return buildLayer((Map<String, String>) key);
	}
}
