/*
 * Holds sample filters, region query flags, filtered-out groups and platforms, sample-count bounds
 * and project selections. Each value is serialized as a child element of the root with a value
 * attribute; the region-size element also carries a Size attribute. List fields are stored as
 * comma-joined strings and split back on commas. getFilterSummary, getFilterText and getRegionType
 * condense the fields into short strings or an enum for callers.
 */
package nexus.ui.options;

import bd.bratetix.ui.options.XmlOptions;
import app.util.TextUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Xml serializable Options for loading database samples.
 */
public class SampleFilterOptions implements XmlOptions {

    /**
     * Shared suffix giving "Include samples with:" and "Exclude samples with:".
     */
    private static final String SAMPLES_WITH_SUFFIX = " samples with:";

    private static final String INCLUDE_KEY = "Include";
    private static final String EXCLUDE_KEY = "Exclude";
    private static final String QUERY_COMPLETE_OVERLAPS_KEY = "QueryCompleteOverlaps";
    private static final String USE_SPECIFIC_SIZE_KEY = "UseSpecificSize";
    private static final String SIZE_KEY = "Size";
    private static final String FILTERED_OUT_GROUPS_KEY = "FilteredOutGroups";
    private static final String FILTERED_OUT_PLATFORMS_KEY = "FilteredOutPlatforms";
    private static final String MAX_SAMPLES_KEY = "MaxSamplesInProject";
    private static final String MIN_SAMPLES_KEY = "MinSamplesInProject";
    private static final String USE_POINT_QUERY_KEY = "UsePointBasedQuery";
    private static final String SELECTED_MY_PROJECTS_KEY = "SelectedMyProjects";
    private static final String SELECTED_VISIBLE_PROJECTS_KEY = "SelectedVisibleProjects";

    /**
     * Comma-separated terms, null until set or read; buildFilterText splits them for the summary.
     */
    private String includeFilter;
    private String excludeFilter;
    private boolean queryCompleteOverlaps; // Whether to include only those regions that completely overlap the query
    private int regionSize; // Include only those regions that are within this size
    /**
     * Only has an effect in getFilterText when true and regionSize is above zero.
     */
    private boolean useSpecificSize;

    private boolean usePointBasedQuery;

    /**
     * These start as empty mutable lists. Setters store the passed list itself, and readXml may
     * replace them with fixed-size lists from Arrays.asList or the immutable empty list, so
     * callers should not rely on adding to what the getters return.
     */
    private List<String> filteredOutGroups = new ArrayList<String>();
    private List<String> filteredOutPlatforms = new ArrayList<String>();

    /**
     * The range stays open, from 0 to Integer.MAX_VALUE, until set or read.
     */
    private int maxSamples = Integer.MAX_VALUE;
    private int minSamples = 0;

    /**
     * Null until set or read. toXml writes null as an empty value, which readXml turns into an
     * empty list rather than null.
     */
    private List<String> selectedMyProjects;
    private List<String> selectedVisibleProjects;

    public String getIncludeLabel() {
        return "Include" + SAMPLES_WITH_SUFFIX;
    }

    @Override
    public String getName() {
        return "DataBaseOptions";
    }

    public String getExcludeLabel() {
        return "Exclude" + SAMPLES_WITH_SUFFIX;
    }

    public String getIncludeFilter() {
        return includeFilter;
    }

    public String getExcludeFilter() {
        return excludeFilter;
    }

    public void setIncludeFilter(String text) {
        includeFilter = text;
    }

    public void setExcludeFilter(String text) {
        excludeFilter = text;
    }

    public boolean isQueryCompleteOverlaps() {
        return queryCompleteOverlaps;
    }

    public void setQueryCompleteOverlaps(boolean queryCompleteOverlaps) {
        this.queryCompleteOverlaps = queryCompleteOverlaps;
    }

    public int getRegionSize() {
        return regionSize;
    }

    public void setRegionSize(int regionSize) {
        this.regionSize = regionSize;
    }

    public boolean isUseSpecificSize() {
        return useSpecificSize;
    }

    public void setUseSpecificSize(boolean useSpecificSize) {
        this.useSpecificSize = useSpecificSize;
    }

    public boolean isUsePointBasedQuery() {
        return usePointBasedQuery;
    }

    public void setUsePointBasedQuery(boolean usePointBasedQuery) {
        this.usePointBasedQuery = usePointBasedQuery;
    }

    public int getMinSamples() {
        return minSamples;
    }

    public void setMinSamples(int minSamples) {
        this.minSamples = minSamples;
    }

    public int getMaxSamples() {
        return maxSamples;
    }

    public void setMaxSamples(int maxSamples) {
        this.maxSamples = maxSamples;
    }

    public List<String> getFilteredOutGroups() {
        return filteredOutGroups;
    }

    public void setFilteredOutGroups(List<String> filteredOutGroups) {
        this.filteredOutGroups = filteredOutGroups;
    }

    public List<String> getFilteredOutPlatforms() {
        return filteredOutPlatforms;
    }

    public void setFilteredOutPlatforms(List<String> filteredOutPlatforms) {
        this.filteredOutPlatforms = filteredOutPlatforms;
    }

    public List<String> getSelectedMyProjects() {
        return selectedMyProjects;
    }

    public void setSelectedMyProjects(List<String> selectedMyProjects) {
        this.selectedMyProjects = selectedMyProjects;
    }

    public List<String> getSelectedVisibleProjects() {
        return selectedVisibleProjects;
    }

    public void setSelectedVisibleProjects(List<String> selectedVisibleProjects) {
        this.selectedVisibleProjects = selectedVisibleProjects;
    }

    @Override
    public void readXml(Node node) {
        NodeList nodeList = node.getChildNodes();

        for (int i = 0; i < nodeList.getLength(); i++) {
            Node next = nodeList.item(i);
            // Whitespace and comment nodes are skipped.
            if (next.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            String nodeName = next.getNodeName();
            NamedNodeMap attr = next.getAttributes();
            // Each recognised element is expected to carry a value attribute; elements with other
            // names are ignored.
            Node val = attr.getNamedItem("value");

            if (nodeName.equals(INCLUDE_KEY)) {
                setIncludeFilter(val.getNodeValue());
            }
            else if (nodeName.equals(EXCLUDE_KEY)) {
                setExcludeFilter(val.getNodeValue());
            }
            else if (nodeName.equals(QUERY_COMPLETE_OVERLAPS_KEY)) {
                // Boolean.valueOf returns true only for "true" in any letter case; any other text
                // becomes false.
                setQueryCompleteOverlaps(Boolean.valueOf(val.getNodeValue()));
            }
            else if (nodeName.equals(USE_POINT_QUERY_KEY)) {
                setUsePointBasedQuery(Boolean.valueOf(val.getNodeValue()));
            }
            else if (nodeName.equals(USE_SPECIFIC_SIZE_KEY)) {
                setUseSpecificSize(Boolean.valueOf(val.getNodeValue()));
                // The size sits in a second attribute on the same element, so both fields come
                // from one node; a non-numeric Size throws NumberFormatException.
                Node sizeNode = next.getAttributes().getNamedItem(SIZE_KEY);
                setRegionSize(Integer.parseInt(sizeNode.getNodeValue()));
            }
            else if (nodeName.equals(FILTERED_OUT_GROUPS_KEY)) {
                setFilteredOutGroups(parseList(val.getNodeValue()));
            }
            else if (nodeName.equals(FILTERED_OUT_PLATFORMS_KEY)) {
                setFilteredOutPlatforms(parseList(val.getNodeValue()));
            }
            else if (nodeName.equals(MAX_SAMPLES_KEY)) {
                setMaxSamples(Integer.parseInt(val.getNodeValue()));
            }
            else if (nodeName.equals(MIN_SAMPLES_KEY)) {
                setMinSamples(Integer.parseInt(val.getNodeValue()));
            }
            else if (nodeName.equals(SELECTED_MY_PROJECTS_KEY)) {
                setSelectedMyProjects(parseList(val.getNodeValue()));
            }
            else if (nodeName.equals(SELECTED_VISIBLE_PROJECTS_KEY)) {
                setSelectedVisibleProjects(parseList(val.getNodeValue()));
            }
        }

    }

    private List<String> parseList(String listStr) {
        // Null, empty or blank strings give Collections.emptyList().
        if (listStr == null || "".equals(listStr.trim())) {
            return Collections.emptyList();
        }
        // Items are not trimmed, so "a, b" gives "a" and " b". Empty entries in the middle are
        // kept, while String.split drops trailing empty ones.
        String[] array = listStr.split(",");
        // Arrays.asList gives a fixed-size list backed by the split array.
        return Arrays.asList(array);
    }

    @Override
    public Node toXml(Document document) {
        // Elements are written in a fixed order; readXml matches by name, so the order does not
        // matter on reading.
        Element root = document.createElement(getName());

        Element include = document.createElement(INCLUDE_KEY);
        include.setAttribute("value", getIncludeFilter());
        root.appendChild(include);

        Element exclude = document.createElement(EXCLUDE_KEY);
        exclude.setAttribute("value", getExcludeFilter());
        root.appendChild(exclude);

        Element usePointQuery = document.createElement(USE_POINT_QUERY_KEY);
        usePointQuery.setAttribute("value", Boolean.toString(usePointBasedQuery));
        root.appendChild(usePointQuery);

        Element queryCompleteOverlaps = document.createElement(QUERY_COMPLETE_OVERLAPS_KEY);
        queryCompleteOverlaps.setAttribute("value", Boolean.toString(this.queryCompleteOverlaps));
        root.appendChild(queryCompleteOverlaps);

        // The flag and the size share one element, matching the readXml branch that reads both
        // from it.
        Element size = document.createElement(USE_SPECIFIC_SIZE_KEY);
        size.setAttribute("value", Boolean.toString(useSpecificSize));
        size.setAttribute(SIZE_KEY, Integer.toString(regionSize));
        root.appendChild(size);

        Element groups = document.createElement(FILTERED_OUT_GROUPS_KEY);
        // A null list is written as an empty value.
        groups.setAttribute("value", filteredOutGroups != null ? TextUtil.joinStrings(filteredOutGroups, ",") : "");
        root.appendChild(groups);

        Element platforms = document.createElement(FILTERED_OUT_PLATFORMS_KEY);
        platforms.setAttribute("value", filteredOutPlatforms != null ? TextUtil.joinStrings(filteredOutPlatforms, ",") : "");
        root.appendChild(platforms);

        Element minSamples = document.createElement(MIN_SAMPLES_KEY);
        minSamples.setAttribute("value", Integer.toString(this.minSamples));
        root.appendChild(minSamples);

        Element maxSamples = document.createElement(MAX_SAMPLES_KEY);
        maxSamples.setAttribute("value", Integer.toString(this.maxSamples));
        root.appendChild(maxSamples);

        Element projects = document.createElement(SELECTED_MY_PROJECTS_KEY);
        projects.setAttribute("value", selectedMyProjects != null ? TextUtil.joinStrings(selectedMyProjects, ",") : "");
        root.appendChild(projects);

        Element visibleProjects = document.createElement(SELECTED_VISIBLE_PROJECTS_KEY);
        visibleProjects.setAttribute("value", selectedVisibleProjects != null ? TextUtil.joinStrings(selectedVisibleProjects, ",") : "");
        root.appendChild(visibleProjects);

        return root;
    }

    public String getFilterSummary() {
        // Example: include "a, b" and exclude "c" give " +a +b -c".
        return buildFilterText(" +", getIncludeFilter()) + buildFilterText(" -", getExcludeFilter());
    }

    private String buildFilterText(String prefix, String filterText) {
        // Null or empty filter text adds nothing to the summary.
        if (filterText == null || filterText.length() == 0) return "";
        StringBuilder buf = new StringBuilder();
        for (String include : filterText.split(",")) {
            // The length check runs before trimming, so a blank segment such as " " still adds a
            // bare prefix.
            if (include.length() > 0) {
                buf.append(prefix);
                buf.append(include.trim());
            }
        }
        return buf.toString();
    }


    public String getFilterText(boolean suppressOverlaps) {
        // Example: with complete overlaps on, suppressOverlaps false, useSpecificSize true and
        // size 500, the result is "[queryCompleteOverlaps,regionSize<500]". When neither term
        // applies it returns an empty string, not null.
        String txt = null;

        // suppressOverlaps drops the overlap term even when the option is set.
        if (!suppressOverlaps && isQueryCompleteOverlaps()) {
            txt = "queryCompleteOverlaps";
        }

        int size = getRegionSize();
        // A size of zero or less is left out even when useSpecificSize is set.
        if (useSpecificSize && size > 0) {
            if (txt != null) {
                txt = txt + ",regionSize<" + size;
            }
            else {
                txt = "regionSize<" + size;
            }
        }

        if (txt != null) {
            txt = "[" + txt + "]";
        }

        return txt != null ? txt : "";
    }

    public enum RegionType {COMPLETE_REGION, ANYWHERE, POINT_REGION}

    public RegionType getRegionType() {
        // The point-based flag takes precedence and hides queryCompleteOverlaps; otherwise that
        // flag chooses COMPLETE_REGION over ANYWHERE.
        return usePointBasedQuery ? RegionType.POINT_REGION :
                queryCompleteOverlaps ? RegionType.COMPLETE_REGION : RegionType.ANYWHERE;
    }


}
