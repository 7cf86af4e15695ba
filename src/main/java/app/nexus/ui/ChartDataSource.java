package app.nexus.ui;

import genome.valregs.ValueRegions;
import genome.model.ModelDefaults;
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
	public ValueRegions<Integer> getHighUpStarts() {
		return wrapped.highUpStarts;
	}

	@Override
	public ValueRegions<Integer> getUpStarts() {
		// A new ValueRegions from ModelDefaults.DEFAULT_REGIONS on each call, unrelated to the
		// wrapped data.
		return new ValueRegions<Integer>(ModelDefaults.DEFAULT_REGIONS);
	}

	@Override
	public ValueRegions<Integer> getHighUpEnds() {
		return wrapped.highUpEnds;
	}

	@Override
	public ValueRegions<Integer> getUpEnds() {
		return new ValueRegions<Integer>(ModelDefaults.DEFAULT_REGIONS);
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
	public EnumMap<Threshold, Color> getThresholdColors() {
		// A new map is built on each call from the shared ThresholdColors instance, so a caller
		// may change it without affecting others.
		ThresholdColors colors = ThresholdColors.getInstance();
		EnumMap<ChartSource.Threshold, Color> map =
		new EnumMap<ChartSource.Threshold, Color>(ChartSource.Threshold.class);
		map.put(ChartSource.Threshold.LOW_DOWN, colors.lowDownColor);
		map.put(ChartSource.Threshold.DOWN, colors.downColor);
		map.put(ChartSource.Threshold.UP, colors.upColor);
		map.put(ChartSource.Threshold.HIGH_UP, colors.highUpColor);
		return map;
	}

}
