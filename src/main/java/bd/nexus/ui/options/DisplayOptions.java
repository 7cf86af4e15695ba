/*
 * Holds chart display settings for copy-number views and persists them as an XML subtree through
 * the XmlOptions toXml/readXml pair. The constructor sets defaults and loads call-classification
 * colors from callkeywords.txt in the working directory. setBaseColors must then be called once to
 * seed the drill-down color map before toXml, getDrillDownColor or reading a drill-down color
 * element. Scatter minimum, scatter maximum and baseline each keep a raw and a linear value, and
 * the probeValuesCn flag chooses between them; toggleProbeValuesCn and readXml keep the two in
 * step. clone copies state by writing it to a temporary XML document and reading it into a fresh
 * instance.
 */
package bd.nexus.ui.options;

import nexus.ui.options.SmoothingMode;
import bd.bratetix.ui.options.XmlOptions;
import app.ui.BoundedDoubleModel;
import chart.ui.continuous.BoundedRange;
import app.util.AppException;
import app.util.DelimitedReader;
import app.util.Pair;
import app.util.XmlUtils;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Getters hand out the live BoundedDoubleModel instances rather than copies, so UI edits made
 * through them change this object's state directly.
 */
public class DisplayOptions implements XmlOptions {
    private static final String scatterRangesKey = "ScatterRanges";
    private static final String probeHeatmapRangesKey = "ProbeHeatmapRanges";
    private static final String baselineKey = "Baseline";
    private static final String shadeCallsKey = "ShadeCalls";
    private static final String resizingIdeogramKey = "ResizingIdeogram";
    public static final String verticalValue = "Vertical";
    public static final String horizontalValue = "Horizontal";

    public static final String hideValue = "Hide";

    public static final String drillDownColorSchemeKey = "Drill_Down_Color_Scheme";
    public static final String probeColorKey = "Probe_color";
    public static final String segmentColorKey = "Segment_color";
    public static final String movingAverageLineKey = "Moving_average_line";

    private static final String reportTablePercentageKey = "ReportTablePercentage";
    private static final String showSampleDrillDownKey = "ShowSampleDrillDown";
    private static final String callClassificationColorMapKey = "CallClassificationColorMap";
    private static final String callClassificationColorKey = "CallClassificationColor";
    private static final String rainbowKey = "rainbow";
    private static final String swapCopyNumberColorsKey = "SwapCopyNumberColors";
    private static final String swapAllelicColorsKey = "SwapAllelicColors";
    private static final String numbExonsRelTransKey = "numb_exons_rel_trans";
    private static final String smoothingKey = "Smoothing";
    private static final String yaxisLinearKey = "Yaxis_linear";
    private static final String basePloidyKey = "Base_ploidy";
    private static final String snpProbesDisplayTypeKey = "SnpProbesDisplayType";
    private static final String hideMovingAverageKey = "HideMovingAverage";
    private static final String hideProbeScatterPlotKey = "HideProbeScatterPlot";
    private static final String nameKey = "name";
    private static final String colorKey = "color";
    private static final String probeValuesCnKey = "probe_values_cn";
    private static final String probeVisualizationKey = "ProbeVisualization";
    private static final String probeSizeKey = "ProbeSize";
    private static final String showLabelsKey = "ShowLabels";
    private static final String showGridKey = "ShowGrid";

    /**
     * Supplied once through setBaseColors; its keys decide which drill-down attributes
     * readColorMap accepts.
     */
    private Map<String, Color> baseColors;
    /**
     * Set only by setUseRainbow; unlike rainbowColors it is not written to XML, so a clone has it
     * false.
     */
    private boolean useRainbow;
    public static final String allFrqPlotHeightKey = "BAllFrqPlotHeight";
    private BoundedDoubleModel plotHeight;

    /**
     * Linked to each other in the constructor so that setValue rejects a minimum above the maximum
     * or a maximum below the minimum.
     */
    private final PairedRange scatterMin;
    private final PairedRange scatterMax;
    private BoundedDoubleModel probeHeatmapMin;
    private BoundedDoubleModel probeHeatmapMax;
    /**
     * The constructor sets minimum -10 and maximum 10 on this model; its linear value is scaled by
     * base ploidy in getBaselineValue.
     */
    private CopyNumberRange baseline ;

    private static final String minKey = "min";
    private static final String maxKey = "max";
    private static final String minPowKey = "minpow";
    private static final String maxPowKey = "maxpow";
    /**
     * True means the scatter and baseline models report their linear values; toggleProbeValuesCn
     * and readXml also set those models' linear flags to its negation, while setProbeValuesCn
     * changes only this flag.
     */
    private boolean probeValuesCn = false;

    private boolean shadeCalls;
    private BoundedDoubleModel reportTablePercentage;
    private String resizingIdeogram;
    private boolean showSampleDrillDown;

    private Map<String, Color> callClassificationColors;
    private Map<String, Color> drillDownColors;
    /**
     * Written as the rainbow attribute of the drill-down element; readColorMap, setUseRainbow,
     * setRainbowColors and updateColors all change it.
     */
    private boolean rainbowColors;   //not only in Drill Down.
    private boolean swapCopyNumberColors;
    private boolean swapAllelicColors;

    private boolean numbExonsRelTrans;
    /**
     * Sticky: updateNumbExonsRelTrans sets it true on the first real change, and nothing in this
     * class clears it.
     */
    private boolean numbExonsChanged;
    private BoundedDoubleModel smoothing;
    private BoundedDoubleModel basePloidy;
    private boolean snpProbesDisplayType;
    private boolean hideMovingAverage;
    private boolean hideProbeScatterPlot;
    private SmoothingMode probeVisualization ;
    /**
     * Not written by toXml, so it does not survive clone.
     */
    private boolean extraFlag;
    private BoundedDoubleModel probeSize;
    private boolean showLabels;
    private boolean showGrid;

    public DisplayOptions() {
        plotHeight = new BoundedDoubleModel(40.0, 0.0, 100.0);
        // The pairs give the raw values (-3, 3) and linear values (0, 8) for the scatter minimum
        // and maximum; CopyNumberRange's second argument is a linear value, not an upper bound.
        Pair<Double, Double> pair = Pair.of(-3.0, 3.0);
        Pair<Double, Double> exponentPair = Pair.of(0.0, 8.0 );
        this.scatterMin = new PairedRange(pair.first, exponentPair.first);
        this.scatterMax = new PairedRange(pair.second, exponentPair.second);
        // Must follow creation of both ranges, because each PairedRange.setValue reads its partner
        // through other.
        linkRanges(scatterMin, scatterMax);
        probeHeatmapMin = new BoundedDoubleModel(-0.5);
        probeHeatmapMax = new BoundedDoubleModel(0.5);
        // Raw baseline 0.0, linear baseline 1.0; with the default ploidy 2, getBaselineValue
        // reports 2.0 in linear-value mode.
        baseline = new CopyNumberRange(0.0, 1.0);
        baseline.setMinimum(-10.0);
        baseline.setMaximum(10.0);
        shadeCalls = true;
        resizingIdeogram = verticalValue;
        reportTablePercentage = new BoundedDoubleModel(20.0, 0.0, 100.0);
        showSampleDrillDown = true;
        rainbowColors = true;
        swapCopyNumberColors = false;
        swapAllelicColors = false;
        // Runs on every construction, including the one made by clone.
        loadCallKeywords();

        smoothing = new BoundedDoubleModel( 8.0,  0.0, 10000.0);
        basePloidy = new BoundedDoubleModel( 2.0, 1.0, 10.0);
        snpProbesDisplayType = false;
        hideMovingAverage = false;
        hideProbeScatterPlot = false;
        probeVisualization = SmoothingMode.CLASSIC;
        extraFlag = false;
        probeSize = new BoundedDoubleModel(30.0, 0.0, 100.0);
        showLabels = false;
        showGrid = false;
    }

    /**
     * Accepts the map once and seeds drillDownColors with a LinkedHashMap copy that follows the
     * base map's iteration order; a second call throws IllegalStateException. The base map is kept
     * by reference, and a null map fails on size().
     */
    public void setBaseColors(Map<String, Color> baseColors) {
        if (this.baseColors == null) {
            this.baseColors = baseColors;
            drillDownColors = new LinkedHashMap<>(2 * this.baseColors.size());
            drillDownColors.putAll(getBaseColors());
        } else  {
            throw new IllegalStateException("Should be called only once by CN Behaviors");
        }
    }

    public Map<String, Color> getBaseColors() {
        return baseColors;
    }

    /**
     * Sets both flags, so it overrides any rainbow value read from XML or set through
     * setRainbowColors.
     */
    public void setUseRainbow(boolean useRainbow) {
        this.useRainbow = useRainbow;
        this.rainbowColors = useRainbow;
    }

    public boolean isUseRainbow() {
        return useRainbow;
    }

    /**
     * Only in copy-number mode does this build a BoundedRange, from 0.0, the current scatter min
     * and max (their linear values in that mode, 0 and 8 by default) and positive infinity.
     * Otherwise it returns null, which callers must handle.
     */
    public BoundedRange getScatterRange() {
        return probeValuesCn? new BoundedRange(0.0, getScatterMinValue(), getScatterMaxValue(), Double.POSITIVE_INFINITY) : null;
    }

    /**
     * Only state written by toXml carries over. The base color map is shared, not copied.
     * Drill-down colors whose keys are not base colors are dropped, because readColorMap accepts
     * only known attribute keys. The new instance also reloads callkeywords.txt, so file entries
     * missing here reappear beside the copied ones.
     */
    @Override
    public DisplayOptions clone() {
        Node xml = toXml(XmlUtils.createDocument("temp"));
        DisplayOptions result = new DisplayOptions();
        result.setBaseColors(this.baseColors);
        result.readXml(xml);
        return result;
    }

    /**
     * A range flagged isMax accepts only values at or below its partner, and the other accepts
     * only values at or above. With (scatterMin, scatterMax), the minimum can't exceed the
     * maximum.
     */
    private static void linkRanges(PairedRange range1, PairedRange range2) {
        range1.isMax = true;
        range1.other = range2;
        range2.isMax = false;
        range2.other = range1;
    }

    /**
     * Sets the linear flags from the old flag before flipping it, so each ends up as the negation
     * of probeValuesCn. Going from false to true turns linear off, and the models switch to their
     * linear values. fireChanged runs only after the flag and all three models are updated, so
     * listeners see a consistent state.
     */
    public void toggleProbeValuesCn() {
        scatterMin.linear = probeValuesCn;
        scatterMax.linear = probeValuesCn;
        baseline.linear = probeValuesCn;
        probeValuesCn = !probeValuesCn;
        scatterMin.fireChanged();
        scatterMax.fireChanged();
        baseline.fireChanged();
    }

    private static class PairedRange extends CopyNumberRange {
        private boolean isMax;
        private PairedRange other;

        public PairedRange(Double min, Double max) {
            super(min, max);
        }

        @Override
        public void setValue(double value) {
            // Compares against the partner's current value in whatever mode it is in, and equality
            // is allowed. With raws -3 and 3, setting the minimum to 3 succeeds, but 3.5 throws
            // IllegalArgumentException with no message. other is null until linkRanges runs.
            if ((isMax? value <= other.getValue() : value >= other.getValue())) {
                super.setValue(value);
            } else {
                throw new IllegalArgumentException();
            }
        }
    }

    /**
     * Uses setRange, which bypasses PairedRange's ordering check and the non-negative check.
     * Negative linear values are clamped instead, so a linearMin of -1 is stored as 0.
     */
    public void setScatterRanges(double min, double max, double linearMin, double linearMax) {
        scatterMin.setRange(min, linearMin);
        scatterMax.setRange(max, linearMax);
    }


    /**
     * Leaves the map empty when the file is absent. Each row's first field is the key and the
     * optional second field a color name. Rows with an empty first field are skipped, and a later
     * duplicate key replaces an earlier one. An IOException becomes an AppException carrying only
     * its message.
     */
    private void loadCallKeywords() {
        callClassificationColors = new HashMap<String, Color>();
        File keywordsFile = new File("callkeywords.txt");
        if (keywordsFile.exists()) {
            try {
                DelimitedReader input = new DelimitedReader(new BufferedReader(new FileReader(keywordsFile)));
                String[] parts;
                while ((parts = input.readRow()) != null) {
                    if(!"".equals(parts[0])) {
                        String color = (parts.length >= 2) ? parts[1] : null;
                        // A missing color gives red, but an unrecognized name passes through
                        // parseColorName and becomes black.
                        callClassificationColors.put(parts[0], color != null ? parseColorName(color) : Color.red);
                    }
                }
            } catch (IOException e) {
                throw new AppException(e.getMessage());
            }
        }
    }

    /**
     * Null until setBaseColors runs; updateColors may later replace it with the caller's own map.
     */
    public Map<String, Color> getDrillDownColors() {
        return drillDownColors;
    }

    /**
     * Returns null for a name with no entry, and throws NullPointerException before setBaseColors
     * has run.
     */
    public Color getDrillDownColor(String name) {
        return drillDownColors.get(name);
    }

    public boolean isRainbowColors() {
        return rainbowColors;
    }

    public void setRainbowColors(boolean rainbowColors) {
        this.rainbowColors = rainbowColors;
    }

    public boolean isSwapCopyNumberColors() {
        return swapCopyNumberColors;
    }

    public void setSwapCopyNumberColors(boolean swapCopyNumberColors) {
        this.swapCopyNumberColors = swapCopyNumberColors;
    }

    public boolean isSwapAllelicColors() {
        return swapAllelicColors;
    }

    public void setSwapAllelicColors(boolean swapAllelicColors) {
        this.swapAllelicColors = swapAllelicColors;
    }

    /**
     * Reports whether the flag has ever changed through this method, not just on this call. From
     * false, update(true) returns true, and a following update(true) still returns true. readXml
     * sets the flag without touching numbExonsChanged.
     */
    public boolean updateNumbExonsRelTrans(boolean b) {
        if (numbExonsRelTrans != b) {
            numbExonsRelTrans = b;
            numbExonsChanged = true;
        }
        return numbExonsChanged;
    }

    public boolean isNumbExonsRelTrans() {
        return numbExonsRelTrans;
    }

    @Override
    public String getName() {
        // Also the tag name of the root element that toXml creates.
        return "DisplayOptions";
    }

    public BoundedDoubleModel getPlotHeight() {
        return plotHeight;
    }

    public BoundedDoubleModel getScatterMin() {
        return scatterMin;
    }

    public BoundedDoubleModel getScatterMax() {
        return scatterMax;
    }

    public BoundedDoubleModel getProbeHeatmapMin() {
        return probeHeatmapMin;
    }

    public BoundedDoubleModel getProbeHeatmapMax() {
        return probeHeatmapMax;
    }

    public BoundedDoubleModel getBaseline() {
        return baseline;
    }

    public double getPlotHeightValue() {
        return plotHeight.getValue();
    }

    public double getScatterMinValue() {
        return scatterMin.getValue();
    }

    public double getScatterMaxValue() {
        return scatterMax.getValue();
    }

    /**
     * In raw mode the stored value is returned unchanged. In linear mode the linear value is
     * multiplied by base ploidy, so linear 1.0 with ploidy 2 gives 2.0.
     */
    public double getBaselineValue() {
        double value = baseline.getValue();
        return baseline.linear ? value : value * getBasePloidyValue();
    }


    public BoundedDoubleModel getReportTablePercentage() {
        return reportTablePercentage;
    }

    public double getReportTablePercentageValue() {
        return reportTablePercentage.getValue();
    }

    public BoundedDoubleModel getSmoothing() {
        return smoothing;
    }

    public BoundedDoubleModel getBasePloidy() {
        return basePloidy;
    }

    public double getBasePloidyValue() {
        return basePloidy.getValue();
    }
    /**
     * These Boolean setters unbox their argument, so null throws NullPointerException.
     */
    public void setSnpProbesDisplayType(Boolean selected) {
        this.snpProbesDisplayType = selected;
    }

    public boolean isSnpProbesDisplayType() {
        return snpProbesDisplayType;
    }

    public void setHideMovingAverage(Boolean selected) {
        this.hideMovingAverage = selected;
    }

    public boolean isHideMovingAverage() {
        return hideMovingAverage;
    }
    public void setHideProbeScatterPlot(Boolean selected) {
        this.hideProbeScatterPlot = selected;
    }

    public boolean isHideProbeScatterPlot() {
        return hideProbeScatterPlot;
    }

    /**
     * Unlike toggleProbeValuesCn and readXml, this leaves the range models' linear flags as they
     * are and fires nothing.
     */
    public void setProbeValuesCn(Boolean probeValuesCn) {
        this.probeValuesCn = probeValuesCn;
    }

    public boolean isProbeValuesCn() {
        return probeValuesCn;
    }

    public void setProbeVisualization(SmoothingMode probeVisualization) {
        this.probeVisualization = probeVisualization;
    }

    public SmoothingMode getProbeVisualization() {
        return probeVisualization;
    }

    public void setExtraFlag(boolean extraFlag) {
        this.extraFlag = extraFlag;
    }

    public boolean isExtraFlag() {
        return extraFlag;
    }

    public BoundedDoubleModel getProbeSize() {
        return probeSize;
    }

    public void setShowLabels(boolean showLabels) {
        this.showLabels = showLabels;
    }

    public void setShowGrid(boolean showGrid) {
        this.showGrid = showGrid;
    }


    // Attributes of known keys hold colors; child elements hold name/color pairs.
    private void readColorMap(Node node, Map<String, Color> result) {
        // Attributes are applied only when their name is already a key of the map, so unknown keys
        // are ignored. The one other recognized attribute is rainbow, which updates the shared
        // rainbowColors field whichever map is being read.
        int numAttrs = node.getAttributes().getLength();
        for (int i = 0; i < numAttrs; i ++) {
            Node curAttr = node.getAttributes().item(i);
            String attr = curAttr.getNodeName();
            String value = curAttr.getNodeValue();
            if (result.containsKey(attr)) {
                // Colors are eight hex ARGB digits as toXml writes them. Long.parseLong handles
                // values like ffff0000 (4294901760) that exceed int range, and the cast gives
                // -65536. Color(int) treats the value as opaque RGB, so any alpha byte is dropped.
                long argb = Long.parseLong(value, 16) & 0xffffffffL;
                result.put(attr, new Color((int) argb));
            } else if(rainbowKey.equals(attr)){
                rainbowColors = Boolean.valueOf(value);
            }
        }
        // Unlike attributes, child elements may add new keys; non-element children such as
        // whitespace text are skipped.
        NodeList callKeywords = node.getChildNodes();
        for (int i=0; i < callKeywords.getLength(); i++) {
            Node currColor = callKeywords.item(i);
            if (currColor.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            // Every child element must have name and color attributes.
            String callClassification = currColor.getAttributes().getNamedItem(nameKey).getNodeValue();
            // A missing name or color attribute throws NullPointerException; the color uses the
            // same hex ARGB parsing as the attributes.
            long argb = Long.parseLong(currColor.getAttributes().getNamedItem(colorKey).getNodeValue(), 16) & 0xffffffffL;
            result.put(callClassification, new Color((int) argb));
        }
    }

    /**
     * Returns the default when the attribute is absent, so a partial ScatterRanges or Baseline
     * element keeps current values; a malformed number throws NumberFormatException.
     */
    private double readDoubleAttribute(Node item, String attrName, double defaultValue) {
        Node attr = item.getAttributes().getNamedItem(attrName);
        return attr == null ? defaultValue : Double.parseDouble( attr.getNodeValue());
    }

    /**
     * Protected and empty; an override runs once at the end of each readXml, after every element
     * is applied.
     */
    protected void onLoaded() {
    }

    /**
     * Applies each child of xml by tag name and ignores unknown tags and text nodes, so elements
     * may come in any order and missing ones leave current values. Most branches need a value
     * attribute and throw NullPointerException without it. A Drill_Down_Color_Scheme element needs
     * setBaseColors to have run first.
     */
    @Override
    public void readXml(Node xml) {
        NodeList nodes = xml.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node item = nodes.item(i);
            String nodeName = item.getNodeName();
            if (nodeName.equals(allFrqPlotHeightKey)) {
                Node attribute = item.getAttributes().getNamedItem("value");
                this.plotHeight.setValue(Double.parseDouble(attribute.getNodeValue()));
            } else if (nodeName.equals(scatterRangesKey)) {
                // Missing attributes fall back to current raw and linear values; setScatterRanges
                // writes through setRange, so PairedRange's ordering check does not apply here.
                this.setScatterRanges(readDoubleAttribute(item, minKey, scatterMin.getRawValue()),
                        readDoubleAttribute(item, maxKey, scatterMax.getRawValue()),
                        readDoubleAttribute(item, minPowKey, scatterMin.getLinearValue()),
                        readDoubleAttribute(item, maxPowKey, scatterMax.getLinearValue()));
            } else if (nodeName.equals(probeHeatmapRangesKey)) {
                Node minAttr = item.getAttributes().getNamedItem(minKey);
                this.probeHeatmapMin.setValue(Double.parseDouble(minAttr.getNodeValue()));
                Node maxAttr = item.getAttributes().getNamedItem(maxKey);
                this.probeHeatmapMax.setValue(Double.parseDouble(maxAttr.getNodeValue()));
            } else if(baselineKey.equals(nodeName)){
               // value is the raw baseline and valuepow the linear one, matching what toXml
               // writes.
               double value = readDoubleAttribute(item, "value", baseline.getRawValue());
               double linear = readDoubleAttribute(item, "valuepow", baseline.getLinearValue());
               baseline.setRange(value, linear);
            } else if(shadeCallsKey.equals(nodeName)){
                shadeCalls = Boolean.parseBoolean(item.getAttributes().getNamedItem("value").getNodeValue());
            } else if(resizingIdeogramKey.equals(nodeName)){
                String resizeValue = item.getAttributes().getNamedItem("value").getNodeValue();
                // A blank value keeps the previous setting rather than storing an empty string.
                if (resizeValue != null && ! "".equals(resizeValue.trim())) {
                    this.resizingIdeogram = resizeValue;
                }
            } else if(nodeName.equals(reportTablePercentageKey)){
                Node valueNode = item.getAttributes().getNamedItem("value");
                this.reportTablePercentage.setValue(Double.parseDouble(valueNode.getNodeValue()));
            } else if(showSampleDrillDownKey.equals(nodeName)){
                showSampleDrillDown = Boolean.parseBoolean(item.getAttributes().getNamedItem("value").getNodeValue());
            } else if(callClassificationColorMapKey.equals(nodeName)){
                readColorMap(item, callClassificationColors);
            } else if (drillDownColorSchemeKey.equals(nodeName)) {
                readColorMap(item, drillDownColors);
            } else if(swapCopyNumberColorsKey.equals(nodeName)){
                swapCopyNumberColors = Boolean.parseBoolean(item.getAttributes().getNamedItem("value").getNodeValue());
            } else if(swapAllelicColorsKey.equals(nodeName)){
                swapAllelicColors = Boolean.parseBoolean(item.getAttributes().getNamedItem("value").getNodeValue());
            } else if (numbExonsRelTransKey.equals(nodeName)) {
                numbExonsRelTrans = Boolean.parseBoolean(item.getAttributes().getNamedItem("value").getNodeValue());
            } else if (smoothingKey.equals(nodeName)) {
                Node valueNode = item.getAttributes().getNamedItem("value");
                this.smoothing.setValue(Double.parseDouble(valueNode.getNodeValue()));
            } else if (basePloidyKey.equals(nodeName)) {
                Node valueNode = item.getAttributes().getNamedItem("value");
                this.basePloidy.setValue(Double.parseDouble(valueNode.getNodeValue()));
            } else if (snpProbesDisplayTypeKey.equals(nodeName)) {
                this.snpProbesDisplayType = Boolean.parseBoolean(item.getAttributes().getNamedItem("value").getNodeValue());
            } else if (hideMovingAverageKey.equals(nodeName)) {
                this.hideMovingAverage = Boolean.parseBoolean(item.getAttributes().getNamedItem("value").getNodeValue());
            } else if (hideProbeScatterPlotKey.equals(nodeName)) {
                this.hideProbeScatterPlot = Boolean.parseBoolean(item.getAttributes().getNamedItem("value").getNodeValue());
            } else if (probeValuesCnKey.equals(nodeName)) {
                // Sets the linear flags to the negation, as toggleProbeValuesCn does, but fires no
                // change events.
                this.probeValuesCn = Boolean.parseBoolean(item.getAttributes().getNamedItem("value").getNodeValue());
                boolean b = !this.probeValuesCn;
                scatterMin.linear = b;
                scatterMax.linear = b;
                baseline.linear = b;
            } else if (probeVisualizationKey.equals(nodeName)) {
                // toXml writes this with name(), and it is mapped back here through
                // SmoothingMode.fromName.
                probeVisualization = SmoothingMode.fromName(item.getAttributes().getNamedItem("value").getNodeValue());
            } else if (probeSizeKey.equals(nodeName)) {
                this.probeSize.setValue(Double.parseDouble(item.getAttributes().getNamedItem("value").getNodeValue()));
            } else if (showLabelsKey.equals(nodeName)) {
                this.showLabels = Boolean.parseBoolean(item.getAttributes().getNamedItem("value").getNodeValue());
            } else if (showGridKey.equals(nodeName)) {
                this.showGrid = Boolean.parseBoolean(item.getAttributes().getNamedItem("value").getNodeValue());
            }
        }
        onLoaded();
    }

    /**
     * Produces the one-attribute element shape, a tag with a value attribute, that readXml's value
     * branches expect.
     */
    private void addValueElement(Document doc, Node parent, String param, String value) {
        Element paramNode = doc.createElement(param);
        paramNode.setAttribute("value", value);
        parent.appendChild(paramNode);
    }

    /**
     * Builds an element named by getName whose children readXml can consume. Scatter ranges and
     * baseline write both raw and linear values, so either mode survives a round trip.
     * drillDownColors is iterated, so setBaseColors must have run.
     */
    @Override
    public Node toXml(Document doc) {
        Element displayOptions = doc.createElement(getName());
        Element plotHeight = doc.createElement(allFrqPlotHeightKey);
        plotHeight.setAttribute("value", Double.toString(this.plotHeight.getValue()));
        displayOptions.appendChild(plotHeight);
        Element scatterRanges = doc.createElement(scatterRangesKey);
        scatterRanges.setAttribute(minKey, Double.toString(this.scatterMin.getRawValue()));
        scatterRanges.setAttribute(maxKey, Double.toString(this.scatterMax.getRawValue()));
        scatterRanges.setAttribute(minPowKey, Double.toString(this.scatterMin.getLinearValue()));
        scatterRanges.setAttribute(maxPowKey, Double.toString(this.scatterMax.getLinearValue()));
        displayOptions.appendChild(scatterRanges);
        Element heatmapRanges = doc.createElement(probeHeatmapRangesKey);
        heatmapRanges.setAttribute(minKey, Double.toString(this.probeHeatmapMin.getValue()));
        heatmapRanges.setAttribute(maxKey, Double.toString(this.probeHeatmapMax.getValue()));
        displayOptions.appendChild(heatmapRanges);
        Element baselineEl = doc.createElement(baselineKey);
        baselineEl.setAttribute("value", Double.toString(baseline.getRawValue()));
        baselineEl.setAttribute("valuepow", Double.toString(baseline.getLinearValue()));
        displayOptions.appendChild(baselineEl);
        addValueElement(doc, displayOptions, shadeCallsKey, Boolean.toString(getShadeCalls()));
        addValueElement(doc, displayOptions, resizingIdeogramKey, getResizingIdeogram());
        addValueElement(doc, displayOptions, reportTablePercentageKey, Double.toString(getReportTablePercentage().getValue()));
        addValueElement(doc, displayOptions, showSampleDrillDownKey, Boolean.toString(isShowSampleDrillDown()));
        addValueElement(doc, displayOptions, smoothingKey, Double.toString(smoothing.getValue()));
        addValueElement(doc, displayOptions, basePloidyKey, Double.toString(basePloidy.getValue()));
        addValueElement(doc, displayOptions, snpProbesDisplayTypeKey, Boolean.toString(snpProbesDisplayType));
        addValueElement(doc, displayOptions, hideMovingAverageKey, Boolean.toString(hideMovingAverage));
        addValueElement(doc, displayOptions, hideProbeScatterPlotKey, Boolean.toString(hideProbeScatterPlot));
        addValueElement(doc, displayOptions, swapCopyNumberColorsKey, Boolean.toString(swapCopyNumberColors));
        addValueElement(doc, displayOptions, swapAllelicColorsKey, Boolean.toString(swapAllelicColors));
        addValueElement(doc, displayOptions, probeValuesCnKey, Boolean.toString(probeValuesCn));
        addValueElement(doc, displayOptions, probeVisualizationKey, probeVisualization.name());
        addValueElement(doc, displayOptions, probeSizeKey, Double.toString(probeSize.getValue()));
        addValueElement(doc, displayOptions, showLabelsKey, Boolean.toString(showLabels));
        addValueElement(doc, displayOptions, showGridKey, Boolean.toString(showGrid));
        // Call colors become child elements with name and color attributes, so their keys may be
        // any string. Drill-down keys below become attribute names and so must be valid XML names.
        Node callKeywords = displayOptions.appendChild(doc.createElement(callClassificationColorMapKey));
        for (String key : callClassificationColors.keySet()) {
            // The 0xffffffffL mask keeps the value to 32 unsigned bits. Opaque red (-65536) prints
            // as ffff0000 rather than the sign-extended ffffffffffff0000.
            String colorARGB = Long.toHexString(callClassificationColors.get(key).getRGB() & 0xffffffffL);
            Element callColor =  doc.createElement(callClassificationColorKey);
            callColor.setAttribute(nameKey, key);
            callColor.setAttribute(colorKey, colorARGB);
            callKeywords.appendChild(callColor);
        }
        Element drillDown = doc.createElement(drillDownColorSchemeKey);
        for (String key: drillDownColors.keySet()) {
            drillDown.setAttribute(key, Long.toHexString(drillDownColors.get(key).getRGB() & 0xffffffffL));
        }
        // The rainbow flag rides on the same element as an attribute, which readColorMap reads
        // back into rainbowColors.
        drillDown.setAttribute(rainbowKey, Boolean.toString(rainbowColors));
        displayOptions.appendChild(drillDown);
        Element excons = doc.createElement(numbExonsRelTransKey);
        excons.setAttribute("value", Boolean.toString(numbExonsRelTrans));
        displayOptions.appendChild(excons);
        return displayOptions;
    }

    public boolean getShadeCalls() {
        return shadeCalls;
    }

    /**
     * Returns true only when the stored value actually changed.
     */
    public boolean updateShadeCalls(boolean shadeCalls) {
        if(shadeCalls != this.shadeCalls){
            this.shadeCalls = shadeCalls;
            return true;
        }
        return false;
    }

    public String getResizingIdeogram() {
        return resizingIdeogram;
    }

    public void setResizingIdeogram(String resizingIdeogram){
        this.resizingIdeogram = resizingIdeogram;
    }

    public boolean isShowSampleDrillDown() {
        return showSampleDrillDown;
    }

    /**
     * Same change-reporting contract as updateShadeCalls.
     */
    public boolean updateShowSampleDrillDown(boolean showSampleDrillDown) {
        if(showSampleDrillDown != this.showSampleDrillDown){
            this.showSampleDrillDown = showSampleDrillDown;
            return true;
        }
        return false;
    }

    public Map<String, Color> getCallClassificationColors() {
        return callClassificationColors;
    }

    /**
     * Replaces each part only when it differs by Map.equals, and reports whether anything changed.
     * A null call map leaves the current one in place, but the drill-down map must be non-null.
     * The given maps are stored themselves, so later edits by the caller show through here.
     */
    public boolean updateColors(Map<String, Color> callClassificationColors, Map<String, Color> drillDownColors, boolean rainbowColors) {
        boolean updated = false;
        if(callClassificationColors != null && !callClassificationColors.equals(this.callClassificationColors)){
            this.callClassificationColors = callClassificationColors;
            updated = true;
        }
        if(!drillDownColors.equals(this.drillDownColors)){
            this.drillDownColors = drillDownColors;
            updated = true;
        }
        if(this.rainbowColors != rainbowColors){
            this.rainbowColors = rainbowColors;
            updated = true;
        }
        return updated;
    }

    /**
     * Matches exact lowercase names only; anything else, including capitalized names like Red,
     * yields black.
     */
    private Color parseColorName(String colorName) {
        if("blue".equals(colorName)){
            return Color.blue;
        }
        if("cyan".equals(colorName)){
            return Color.cyan;
        }
         if("darkgray".equals(colorName)){
            return Color.darkGray;
        }
        if("gray".equals(colorName)){
            return Color.gray;
        }
        if("green".equals(colorName)){
            return Color.green;
        }
        if("lightgray".equals(colorName)){
            return Color.lightGray;
        }
        if("magenta".equals(colorName)){
            return Color.magenta;
        }
        if("orange".equals(colorName)){
            return Color.orange;
        }
        if("pink".equals(colorName)){
            return Color.pink;
        }
        if("red".equals(colorName)){
            return Color.red;
        }
        if("yellow".equals(colorName)){
            return Color.yellow;
        }
        return Color.black;

    }

    /**
     * A BoundedDoubleModel carrying a second, non-negative value. When linear is true, getValue
     * and setValue use the parent's bounded raw value; when false, they use linearValue.
     */
    private static class CopyNumberRange extends BoundedDoubleModel {
        boolean linear = true;

        Double linearValue;

        CopyNumberRange(Double min, Double max) {
            super(min.doubleValue());
            // The first argument becomes the raw value and the second the linear value, with
            // negatives clamped to 0, so (0.0, -2.0) stores linear 0.
            linearValue = max.doubleValue() >= 0 ? max.doubleValue() : 0;
        }

        @Override
        public double getValue() {
            return linear? super.getValue() : linearValue;
        }
        /**
         * getRawValue and getLinearValue read each value regardless of the linear flag, which is
         * how toXml saves both.
         */
        double getRawValue() {
            return super.getValue();
        }

        double getLinearValue() {
            return linearValue;
        }

        @Override
        public void setValue(double value) {
            // In linear-value mode, negatives throw IllegalArgumentException; a valid value fires
            // a state change here, since the parent setter is not used.
            if (linear) {
                super.setValue(value);
            } else {
                if (value >= 0) {
                    linearValue = value;
                    fireStateChanged();
                } else {
                    throw new IllegalArgumentException("Assigning negative value " + value + " to linear copy number");
                }
            }
        }

        /**
         * Sets both values without consulting linear or any subclass override. The raw value goes
         * through the parent setter, and the linear value is clamped to at least 0 with no event
         * fired for it.
         */
        public void setRange(double min, double linearMax) {
            super.setValue(min);
            linearValue = linearMax >= 0 ? linearMax : 0;
        }
    }
}
