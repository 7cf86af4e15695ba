/*
 * Holds one custom data type definition as mutable values: a name fixed at construction, plus
 * column names and a structure flag filled in through setters. The settings classes in this
 * package fill it from a table row and hand it to the process they create.
 */
package bd.norvitia.settings.custom;

public class CustomDataType {
    private String name;

    /**
     * True when the row's Structure column reads Multiple, ignoring case; for single channel types
     * it decides whether flagged spot removal is offered.
     */
    private boolean multiple;

    private String probe;

    private String experimentSignal;

    private String controlSignal;

    private String flag;

    private String logRatio;

    private String headerStarts;

    public CustomDataType(String name) {
        this.name = name;
    }

    public void setMultiple(boolean multiple) {
        this.multiple = multiple;
    }

    public void setExperimentSignal(String experimentSignal) {
        this.experimentSignal = experimentSignal;
    }

    public void setControlSignal(String controlSignal) {
        this.controlSignal = controlSignal;
    }

    public void setProbe(String probe) {
        this.probe = probe;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }

    public void setLogRatio(String logRatio) {
        this.logRatio = logRatio;
    }

    public void setHeaderStarts(String headerStarts) {
        this.headerStarts = headerStarts;
    }

    public boolean isMultiple() {
        return multiple;
    }

    public String getExperimentSignal() {
        return experimentSignal;
    }

    public String getControlSignal() {
        return controlSignal;
    }

    public String getProbe() {
        return probe;
    }

    public String getFlag() {
        return flag;
    }

    public String getLogRatio() {
        return logRatio;
    }

    public String getHeaderStarts() {
        return headerStarts;
    }

    public String getName() {
        return name;
    }

}
