package bd.nexus.ui.dynamed;

import java.awt.Color;
import java.util.List;

/**
 * Color grid implementation for two-dimensional probe arrays.
 * Manages the color assignments across multiple probes with a shared color map.
 *
 */
class ColorGrid extends AbstractColorProvider {
	
	private final int[][] indices;
	
	ColorGrid(List<Color> colors) {
		this(colors.toArray(EMPTY_COLORS));
	}
	
	/** Constructs a color provider for a single-row color array. */
	ColorGrid(Color[] colors) {
		this(new Color[][] {colors});
	}
	
	/** Constructs a color provider for a two-dimensional color array. */
	ColorGrid(Color[][] colors) {
		super(colors);
		// Each cell stores indexOf of its colour, giving a map index that Bucket uses to count
		// colours, so it must stay below size().
		indices = new int[colors.length][];
		for (int i = 0; i < colors.length; i++) {
			Color[] row = colors[i];
			int[] tmp = new int[row.length];
			for (int j = 0; j < row.length; j++) {
				tmp[j] = indexOf(row[j]);
			}
			indices[i] = tmp;
		}
	}
	
	@Override
	public int bucketOf(int colorIndex, int probeIndex) {
		// No bounds check; indices outside the grid throw.
		return indices[colorIndex][probeIndex];
	}
}
