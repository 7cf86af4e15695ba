package app.nexus.ui;

import genome.model.SegmentStats;
import genome.valregs.RegionMap;
import nexus.data.BuildSource;

import java.awt.Color;
import java.util.EnumMap;

/**
 * Adapts a ChartData to ChartSource. The high thresholds come from the wrapped data, while the
 * plain up thresholds are rebuilt from defaults on every call.
 */
public class ChartDataSource implements ChartSource {
	
	private ChartData wrapped;

	public ChartDataSource(ChartData wrapped) {
		this.wrapped = wrapped;
	}
	
	@Override
	public RegionMap<Integer> getHighUpStarts() {
		return wrapped.highUpStarts;
	}

	@Override
	public RegionMap<Integer> getUpStarts() {
		// A new empty RegionMap on each call, unrelated to the
		// wrapped data.
		return new RegionMap<Integer>(SegmentStats.<Integer>newEmpty());
	}

	@Override
	public RegionMap<Integer> getHighUpEnds() {
		return wrapped.highUpEnds;
	}

	@Override
	public RegionMap<Integer> getUpEnds() {
		return new RegionMap<Integer>(SegmentStats.<Integer>newEmpty());
	}

	@Override
	public BuildSource getRegions() {
		return wrapped.regions;
	}

	@Override
	public int getCount() {
		return wrapped.count;
	}

	@Override
	public EnumMap<Threshold, Color> getColors() {
		// A new map is built on each call from the current ColorScheme, so a caller
		// may change it without affecting others.
		ColorScheme colors = ColorScheme.defaults();
		EnumMap<ChartSource.Threshold, Color> map =
		new EnumMap<ChartSource.Threshold, Color>(ChartSource.Threshold.class);
		map.put(ChartSource.Threshold.LOW_DOWN, colors.bigLossColor);
		map.put(ChartSource.Threshold.DOWN, colors.lossColor);
		map.put(ChartSource.Threshold.UP, colors.gainColor);
		map.put(ChartSource.Threshold.HIGH_UP, colors.highGainColor);
		return map;
	}

}
