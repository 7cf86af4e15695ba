package app.nexus.ui;

import genome.valregs.RegionMap;
import nexus.data.BuildSource;

import java.awt.Color;
import java.util.EnumMap;

/**
 * Exposes the ChartData fields through ChartSource, returning the same map objects held by the
 * profiles.
 */
public class ColorSchemeView implements ChartSource
{
	ChartData profiles;

	public ColorSchemeView(ChartData profiles)
	{
		this.profiles = profiles;
	}

	@Override
	public RegionMap<Integer> getHighUpStarts()
	{
		return profiles.highUpStarts;
	}

	@Override
	public RegionMap<Integer> getUpStarts()
	{
		return profiles.upStarts;
	}

	@Override
	public RegionMap<Integer> getHighUpEnds()
	{
		return profiles.highUpEnds;
	}

	@Override
	public RegionMap<Integer> getUpEnds()
	{
		return profiles.upEnds;
	}
	
	@Override
	public BuildSource getRegions()
	{
		return profiles.regions;
	}

	@Override
	public int getCount()
	{
		return profiles.count;
	}

	@Override
	public EnumMap<ChartSource.Threshold, Color> getColors()
	{
		// A new map is built on every call from the current ColorScheme, so later color changes
		// show on the next call. Only these four thresholds get entries.
		ColorScheme colors = ColorScheme.defaults();
		EnumMap<ChartSource.Threshold, Color> m = new EnumMap<ChartSource.Threshold, Color>(ChartSource.Threshold.class);
		m.put(ChartSource.Threshold.LOW_DOWN, colors.bigLossColor);
		m.put(ChartSource.Threshold.DOWN, colors.lossColor);
		m.put(ChartSource.Threshold.UP, colors.gainColor);
		m.put(ChartSource.Threshold.HIGH_UP, colors.highGainColor);
		return m;
	}
}
