/*
 * Display options are filled with a fixed set of base colours, flags, ranges and numeric values
 * when the object is built. onLoaded runs last in that setup and sets its own values, so where a
 * value is set in both places, onLoaded's value is the one that remains.
 */
package nexus.ui.options;

import bd.nexus.ui.options.DisplayOptions;
import app.util.XmlUtils;

import java.awt.Color;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Node;

/**
 * Display settings filled with the built-in defaults
 * 
 */
public class DefaultDisplaySettings extends DisplayOptions {
	public DefaultDisplaySettings() {
		initDefaults();
	}
	
	private void initDefaults() {
		Map<String, Color> color = new LinkedHashMap<String, Color>(6);
		color.put("Probe_color", new Color(153, 153, 153));
		color.put("Segment_color", new Color(153, 0, 153));
		color.put("Moving_average_line", new Color(0, 20, 20));
		setBaseColors(color);
		
		setUseRainbow(false);
		setHideMovingAverage(false);
		setProbeValuesCn(true);
		
		setExtraFlag(true);
		
		// Baseline 2 and scatter ranges -3 to 3 and 0 to 4 are default plot values.
		getBaseline().setValue(2.);
		setScatterRanges(-3,3,0,4);
		
		setHideMovingAverage(false);
		getSmoothing().setValue(5.);
		
		updateShadeCalls(true);
		
		// Runs last, so its assignments override any earlier value set here.
		onLoaded();
	}

	@Override
	public DisplayOptions clone() {
		// Copies by writing this object to XML and reading it into a fresh instance; any value
		// missing from the XML keeps the default set by the new instance's constructor.
		Node node = toXml(XmlUtils.createDocument("temp"));
		DisplayOptions ds = new DefaultDisplaySettings();
		ds.readXml(node);
		return ds;
	}

	@Override
	protected void onLoaded() {
		// default probe size
		getProbeSize().setValue(30.);
		
		// Sets a fixed group of display values: probe size 30, heatmap range -0.5 to 0.5, baseline
		// 2 and vertical ideogram resizing.
		updateShowSampleDrillDown(true);
		setSwapCopyNumberColors(false);
		setShowLabels(false);
		updateNumbExonsRelTrans(false);
		
		updateNumbExonsRelTrans(false);
		setSwapCopyNumberColors(false);
		setShowLabels(false);
		setHideMovingAverage(false);
		setShowGrid(false);
		
		// Initialize heatmap min and max values
		getProbeHeatmapMin().setValue(-0.5);
		getProbeHeatmapMax().setValue(0.5);

		// Initialize baseline
		getBaseline().setValue(2.);
		
		updateShadeCalls(true);
		
		setResizingIdeogram("Vertical");
		
		setProbeValuesCn(true);

		setExtraFlag(true);
	}
	
}
