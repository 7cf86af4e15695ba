/*
 * Colours variant regions by the type name in each row's key and finds the stored region that
 * encloses a queried range.
 */
package bd.nexus.ui.vis;

import genome.valregs.RegionMap;
import genome.valregs.GenomicRange;
import genome.valregs.Region;
import genome.model.SegmentStats;
import nexus.data.TrackTable;
import nexus.data.BuildSource;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

public class VariantTrack extends BaseTrack<TrackTable.Row> {
	/**
	 * Shared by all instances; types not listed fall back to black in colorForType.
	 */
	private static final Map<String, Color> colorsByType;
	
	static {
		colorsByType = new HashMap<String, Color>();
		
		colorsByType.put("CopyNumber", Color.MAGENTA);
		colorsByType.put("InversionBreakpoint", Color.CYAN);
		colorsByType.put("Inversion", Color.PINK);
		colorsByType.put("InDel", new Color(150, 75, 0));
		colorsByType.put("CNV", Color.MAGENTA);
	}
	
	public static Color colorForType(String v) {
		Color c = colorsByType.get(v);
		if (c == null) {
			
			return Color.BLACK;
		}
		
		return c;
    }

	public VariantTrack(BuildSource src, RegionMap<TrackTable.Row> source) {
		super(src, source);
	}
	
	public void setColor(Color c) { }
	
	@Override
	protected Color colorOf(TrackTable.Row value) {
		return colorForType(value.key);
	}


	public Region<TrackTable.Row> findFeature(GenomicRange r) {
		// Looks up the region nearest the range's start on its chromosome, across all regions.
		int idx = SegmentStats.nearestIndex(source.allRegions(), r.getChromosomeName(), r.getStart());
		
		Region<TrackTable.Row> match = source.allRegions().get(idx);
		// Only a region fully containing the range counts: 150 to 180 inside 100 to 200 matches,
		// while 150 to 250 returns null.
		if (r.getStart() >= match.getStart() && r.getEnd() <= match.getEnd()) {
			return match;
		}
		
		return null;
	}
}
