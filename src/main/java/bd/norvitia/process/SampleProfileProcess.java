/*
 * Loads one array's signal values from the "[Sample Probe Profile]" section of the parameter-named
 * file, keyed by the "ProbeID" column. The signal column must be set through setSignalColumn
 * first, otherwise getValues throws.
 */
package bd.norvitia.process;

import app.norvitia.ArrayStore;
import bd.norvitia.io.ArrayColumnLoader;
import app.util.AppException;
import app.util.Triple;

import java.io.File;
import java.util.Map;

public class SampleProfileProcess extends AbstractSingleProcess {
    private String signalColumn;

    @Override
    protected Triple<String[], double[], String[]> getValues(ArrayStore s, Map<String, String> params) {
        File file = readFile(params);
        if (signalColumn == null) {
            throw new AppException("Signal column needs to be specified.");
        }
        // The array name picks this array's data out of the section; the loader's triple is
        // returned unchanged.
        return new ArrayColumnLoader(s.getArrayName(), file, "[Sample Probe Profile]", signalColumn, "ProbeID")
                .loadArray();
    }


    public void setSignalColumn(String signalColumn) {
        this.signalColumn = signalColumn;
    }
}
