/*
 * Holds two independent probe filters, one by variance and one by low intensity, as plain fields
 * with defaults, exposed through getters, setters and a string-keyed map. getMap writes all five
 * values under fixed keys, and setMap reads them back, keeping the current value for any key that
 * is absent. shouldFilter reports whether either filter is switched on, and the listener and load
 * hooks do nothing.
 */
package app.norvitia.settings;

import app.framework.ProductInfo;
import app.io.MapHolder;
import app.bratetix.ui.PlotListener;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * ProbeFilterSettings holds the options for filtering probes by variance
 * and by low intensity.
 */
public class ProbeFilterSettings implements PlotListener, MapHolder {
	
	private static final String FILTER_PROBES_KEY = "Filter Probes";
	private static final String PROBE_VARIANCE_KEY = "Probe Variance";
	
	private static final String FILTER_LOW_INTENSITY_KEY = "Filter Low Intensity Probes";
	private static final String LOW_INTENSITY_PERCENTAGE_KEY = "Low Intensity Sample Percentage";
	private static final String LOW_INTENSITY_THRESHOLD_KEY = "Low Intensity Threshold";
	
	private boolean filterProbes;
	/**
	 * Default variance cutoff, kept until a setter or setMap replaces it.
	 */
	private double probeVariance = 0.2;
	
	private boolean filterLowIntensity;
	/**
	 * Defaults are a percentage of 70.0 and a threshold of 8.0, kept until replaced.
	 */
	private double lowIntensityPercentage = 70.0;
	private double lowIntensityThreshold = 8.0;
	
	@Override
	public void load() {
	}	
	
	@Override
	public void notifyUpdate() {
	}	
	
	/**
	 * Builds the path as the platform directory, the system separator, then options.txt.
	 */
	private File optionsFile() {
		return new File( ProductInfo.getPlatformStatic() + File.separator + "options.txt" );
	}
	
	/**
	 * Returns the fallback when the entry is null; any other value must be a Boolean or the cast
	 * throws ClassCastException.
	 */
	private boolean orDefaultBoolean( Object value , boolean defaultValue ) {
		if ( value == null )
			return defaultValue;
		return (Boolean)value;
	}
	
	/**
	 * Any non-null value must be a Double; an Integer such as 8 fails the cast rather than
	 * converting.
	 */
	private double orDefaultDouble( Object value , double defaultValue ) {
		if ( value == null )
			return defaultValue;
		return (Double)value;
	}
	
	public void setFilterProbes( boolean filter ) {
		filterProbes = filter;
	}
	
	public boolean getFilterProbes() {
		return filterProbes;
	}
	
	public void setProbeVariance( double variance ) {
		probeVariance = variance;
	}
	
	public double getProbeVariance() {
		return probeVariance;
	}	
	
	public void setFilterLowIntensity( boolean filter ) {
		filterLowIntensity = filter;
	}
	
	public boolean getFilterLowIntensity() {
		return filterLowIntensity;
	}
	
	public void setLowIntensityThreshold( double threshold ) {
		lowIntensityThreshold = threshold;
	}
	
	public double getLowIntensityThreshold() {
		return lowIntensityThreshold;
	}
	
	public void setLowIntensityPercentage( double percentage ) {
		lowIntensityPercentage = percentage;
	}
	
	public double getLowIntensityPercentage() {
		return lowIntensityPercentage;
	}	
	
	@Override
	public Map getMap() {
		
		Map map = new HashMap();
		
		// Fields are autoboxed to Boolean and Double, matching the casts setMap applies on the way
		// back.
		map.put( FILTER_PROBES_KEY , filterProbes );
		map.put( PROBE_VARIANCE_KEY , probeVariance );
		
		map.put( FILTER_LOW_INTENSITY_KEY , filterLowIntensity );
		map.put( LOW_INTENSITY_PERCENTAGE_KEY , lowIntensityPercentage );
		map.put( LOW_INTENSITY_THRESHOLD_KEY , lowIntensityThreshold );		
		
		return map;
	}
	
	@Override
	public void setMap( Map map ) {
		
		// Each field passes itself as the fallback, so a partial map changes only the keys it
		// contains; a map holding only Probe Variance 0.3 sets the variance to 0.3 and leaves the
		// other four values as they were.
		filterProbes = orDefaultBoolean( map.get( FILTER_PROBES_KEY ) , filterProbes );
		probeVariance = orDefaultDouble( map.get( PROBE_VARIANCE_KEY ) , probeVariance );
		
		filterLowIntensity = orDefaultBoolean( map.get( FILTER_LOW_INTENSITY_KEY ) , filterLowIntensity );
		lowIntensityPercentage = orDefaultDouble( map.get( LOW_INTENSITY_PERCENTAGE_KEY ) , lowIntensityPercentage );
		lowIntensityThreshold = orDefaultDouble( map.get( LOW_INTENSITY_THRESHOLD_KEY ) , lowIntensityThreshold );
	}
	
	/**
	 * True when at least one flag is set; the numeric settings never affect the result.
	 */
	public boolean shouldFilter() {
		return filterProbes || filterLowIntensity;
	}

}
