// Stands in for the Affymetrix Fusion/Calvin file SDK: a Command Console ("generic") data file.
package affymetrix.calvin.data;

import affymetrix.calvin.parameter.ParameterNameValue;

import java.util.ArrayList;
import java.util.List;

/**
 * The contents of a Command Console data file: its header (file type, parameters and the headers
 * of the files it was made from) and its data groups of data sets.
 */
public class GenericData {

    private final String fileName;
    private final String fileTypeId;
    private final List<ParameterNameValue> params;
    private final List<GenericData> parents;
    private final List<String> groupNames = new ArrayList<String>();
    private final List<DataSet> dataSets = new ArrayList<DataSet>();

    public GenericData(String fileName, String fileTypeId, List<ParameterNameValue> params, List<GenericData> parents) {
        this.fileName = fileName;
        this.fileTypeId = fileTypeId;
        this.params = params;
        this.parents = parents;
    }

    public String getFileName() {
        return fileName;
    }

    /** The data type identifier of the file, e.g. affymetrix-calvin-intensity. */
    public String getFileTypeId() {
        return fileTypeId;
    }

    public void addDataSet(String groupName, DataSet set) {
        groupNames.add(groupName);
        dataSets.add(set);
    }

    /**
     * @return the value of the header parameter, searched in this header and then in the
     *         headers of the files it was made from; null when none has it
     */
    public ParameterNameValue findParameter(String name) {
        for (ParameterNameValue p : params) {
            if (p.getName().equals(name)) {
                return p;
            }
        }
        for (GenericData parent : parents) {
            ParameterNameValue p = parent.findParameter(name);
            if (p != null) {
                return p;
            }
        }
        return null;
    }

    /**
     * @return the data set of that name in the group of that name (any group when null), or null
     */
    public DataSet findDataSet(String groupName, String setName) {
        for (int i = 0; i < dataSets.size(); i++) {
            if ((groupName == null || groupName.equals(groupNames.get(i)))
                    && dataSets.get(i).getName().equals(setName)) {
                return dataSets.get(i);
            }
        }
        return null;
    }

    /**
     * @return the first data set of the file, or null when it has none
     */
    public DataSet firstDataSet() {
        return dataSets.isEmpty() ? null : dataSets.get(0);
    }
}
