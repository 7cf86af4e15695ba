/*
 * Mouse tool that turns the pointer's transformed x position into a genomic range for the
 * subclass's dataset and passes it to subclass hooks. accepts asks checkRegion whether to take the
 * event, and drags pass the same range to applyRegion. Subclasses supply the dataset key, and the
 * track name that picks the data type code.
 */
package app.nexus.ui.sampledrilldown;

import genome.valregs.GenomicRange;
import nexus.data.BuildSource;
import app.ui.continuous.event.TransformedMouseEvent;
import app.ui.ImageResources;

import javax.swing.Icon;

public abstract class LocateRegionTool extends app.ui.continuous.tool.NullTool {
	private BuildSource buildSource;
	public final String locateRegionLabel = "Locate Region";
	public final Icon icon = ImageResources.loadImageIcon("selectPointsOnPlots.gif");
	
	public LocateRegionTool(BuildSource buildSource) {
		this.buildSource = buildSource;
	}

	@Override
	public boolean accepts(TransformedMouseEvent e) {
		String dataType = getTrackType();
		
		GenomicRange region = computeRegion(e, dataType);
		return checkRegion(region, dataType, e);
	}

	private GenomicRange computeRegion(TransformedMouseEvent e, String dataType) {
		GenomicRange region = buildSource.pointRange(getDatasetKey(), e.getTransformedX());
		// Mutation tracks widen the range by three screen pixels on each side, converted to data
		// units; an inverse x scale of 0.5 gives 1.5 per side.
		double expansion = dataType.equals("mt")?e.getInverseScaleX() * 3:0;
		
		double start = region.getStart() - expansion;
		double end = region.getEnd() + expansion;
		
		return new GenomicRange(region.getChromosome(), start, end);
	}

	@Override
	public void onDelegateDrag(TransformedMouseEvent e) {
		String dataType = getTrackType();
		GenomicRange region = computeRegion(e, dataType);
		applyRegion(region, dataType, e);
	}

	private String getTrackType() {
		String trackName = getTrackName();
		String dataType;
		// Any other track name, including null, falls through to "cn".
		if ("Mutation".equals(trackName)) {
			dataType = "mt";
		} else if ("Allelic Ratio".equals(trackName)) {
			dataType = "loh";
		} else {
			dataType = "cn";
		}
		return dataType;
	}

	protected abstract void applyRegion(GenomicRange region, String dataType, TransformedMouseEvent e);

	protected abstract boolean checkRegion(GenomicRange region, String dataType, TransformedMouseEvent e);
	protected abstract String getDatasetKey();
	protected abstract String getTrackName();
}
