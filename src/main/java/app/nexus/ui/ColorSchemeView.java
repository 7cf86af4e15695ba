package app.nexus.ui;

import genome.valregs.RegionMap;
import nexus.data.BuildSource;

import java.awt.Color;
import java.util.EnumMap;

/**
 * Exposes the GeneProfiles fields through ChartSource, returning the same map objects held by the
 * profiles.
 */
public class ColorSchemeView implements ChartSource
{
	GeneProfiles profiles;

	public ColorSchemeView(GeneProfiles profiles)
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
	public EnumMap<ChartSource.Threshold, Color> getThresholdColors()
	{
		// A new map is built on every call from the current ColorSettings, so later color changes
		// show on the next call. Only these four thresholds get entries.
		ColorSettings colors = ColorSettings.getInstance();
		EnumMap<ChartSource.Threshold, Color> m = new EnumMap<ChartSource.Threshold, Color>(ChartSource.Threshold.class);
		m.put(ChartSource.Threshold.LOW_DOWN, colors.lowDownColor);
		m.put(ChartSource.Threshold.DOWN, colors.downColor);
		m.put(ChartSource.Threshold.UP, colors.upColor);
		m.put(ChartSource.Threshold.HIGH_UP, colors.highUpColor);
		return m;
	}
}
