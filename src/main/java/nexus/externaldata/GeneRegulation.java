/*
 * Collects the regulation labels and the up and down numbers for one named feature. It reduces the
 * labels to one of four summary strings and turns each number list into comma-joined text.
 */
package nexus.externaldata;

import app.util.TextUtil;

import java.util.ArrayList;
import java.util.List;

public class GeneRegulation {

	private String name;
	private List<String> regulations;
	private List<Float> upValues;
	private List<Float> downValues;

	public GeneRegulation(String featureName) {
        this.name = featureName;
        initLists();
    }

    /**
     * Up and down text is comma-separated. Null or blank text gives an empty list, and items that
     * are blank after trimming are skipped, so "1.5,2" gives [1.5, 2.0].
     */
    public GeneRegulation(String featureName, String regulation, String upValue, String downValue) {
        initLists();
        this.name = featureName;
        this.regulations.add(regulation);
        this.upValues = parseValues(upValue);
        this.downValues = parseValues(downValue);
    }

    private void initLists() {
        regulations = new ArrayList<String>();
        upValues = new ArrayList<Float>();
        downValues = new ArrayList<Float>();
    }

    public String getName() {
		return name;
	}

    /**
     * Unlike the constructor, each value here is parsed as one number. A null value is skipped,
     * and text that is not a number throws NumberFormatException.
     */
    void addRegulation(String regulation, String upValue, String downValue) {
        regulations.add(regulation);
        if (upValue != null) {
            upValues.add(Float.parseFloat(upValue));
        }
        if (downValue != null) {
            downValues.add(Float.parseFloat(downValue));
        }
    }

    public String getRegulation() {
        // Labels match exactly and are case-sensitive; any label other than "up" or "down" counts
        // toward "not regulated".
        if (regulations.contains("up") && regulations.contains("down")) {
            return "up_down";
        } else if (regulations.contains("up")) {
            return "up";
        } else if (regulations.contains("down")) {
            return "down";
        }
        return "not regulated";
    }

    public String getUpValuesText() {
        return joinValues(upValues);
    }

    public String getDownValuesText() {
        return joinValues(downValues);
    }

    private String joinValues(List<Float> values) {
        StringBuffer result = new StringBuffer();
        int i = 0;
        for (Float value : values) {
            result.append(value.toString());
            // Adds a comma after every value except the last, so [1.5, 2.0] becomes "1.5,2.0".
            if (i++ < values.size() - 1) {
                result.append(",");
            }
        }
        return result.toString();
    }

    private List<Float> parseValues(String valuesText) {
        List<Float> result = new ArrayList<Float>(1);
        if (valuesText != null && !"".equals(valuesText.trim())) {
            String[] strValues = TextUtil.split(valuesText, ',');
            for (String strValue : strValues) {
                if (strValue != null && !"".equals(strValue.trim())) {
                    result.add(Float.parseFloat(strValue));
                }
            }
        }

        return result;
    }

}
