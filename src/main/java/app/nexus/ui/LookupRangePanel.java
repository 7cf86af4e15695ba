/*
 * A range panel whose axis covers either the whole genome or a single chromosome, as chosen by
 * setLabel. Construction starts with the full genome length and a scale-label ruler that shares
 * the range model. Each setLabel call then swaps the content layer, the frame color bands and the
 * range to fit the query.
 */
package app.nexus.ui;

import genome.model.ChromosomeInfo;
import nexus.data.BuildSource;
import bd.nexus.ui.vis.LabelSetter;
import bd.nexus.ui.vis.ScaleLabelLayer;
import bd.nexus.ui.vis.Track;
import chart.ui.continuous.BoundsOnlyElement;

import java.awt.Color;
import java.awt.Insets;

import javax.swing.JPanel;

/**************************************************************
 * Single bounded range display plot with interaction logic.
 **************************************************************
 */
public class LookupRangePanel extends RangePanel implements LabelSetter
{
	private BuildSource settings;
	Track labelLayer;

	public LookupRangePanel(BuildSource settings, Insets insets, JPanel owner)
	{
		super(insets, owner);

		this.settings = settings;
		setRange(0, 0, settings.getGenomeLength(),
				settings.getGenomeLength());

		labelLayer = new ScaleLabelLayer(settings, getRangeModel());
		setRulerLayer(labelLayer);
	}

	@Override
	public void setLabel(String query)
	{
		labelLayer.setLabel(query);

		double maxX;

		// A null query selects the genome view, with one color band per chromosome taken from the
		// cumulative lengths.
		if (query == null)
		{
			maxX = settings.getGenomeLength();
			addLayer(new GenomeOverviewLayer(settings, null, true));
			setColorBands(settings.getCumulativeLengths(), GenomeOverviewLayer.getBandColors());
		}
		else
		{
			setColorBands(new double[0], new Color[]
			{ Color.WHITE });
			ChromosomeInfo chr = settings.getChromosome(query);

			// A name the build does not know falls back to an empty bounds-only layer over a unit
			// range, 0 to 1.
			if (chr != null)
			{
				addLayer(new ViolinRenderer(chr, true));
				maxX = chr.size;
			}
			else
			{
				addLayer(new BoundsOnlyElement());
				maxX = 1;
			}
		}

		// The base setRange uses its fourth argument as the chart's upper x bound, so maxX is
		// passed as both width and height.
		setRange(0, 0, maxX, maxX);
	}
};
