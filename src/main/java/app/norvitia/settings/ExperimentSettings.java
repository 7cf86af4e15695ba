/*
 * Keeps an experiment's settings and saves them in a directory as two files. settings.txt is a
 * text map holding the project type, dye correction, probe filter and heat-map entries.
 * uistate.xml holds the sample table layout. buildSettingsMap and applySettingsMap convert the
 * sub-objects to and from one map, which saveTo writes and loadFrom reads back. loadFrom fills the
 * existing objects in place, so references obtained from the getters see the loaded values.
 */
package app.norvitia.settings;

import app.io.TextMapFile;
import app.ui.ColumnLayout;
import app.util.AppException;
import app.util.XmlUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ExperimentSettings {

    public static final String MRNA = "mRNA";
    public static final String MIRNA = "miRNA";

    private static final String PROJECT_TYPE_KEY = "Project Type";

    /**
     * Top-level experiment-specific settings
     */
    private static final String SAMPLE_ANALYSIS_KEY = "Sample Analysis";

    private static final String PROBE_FILTERS_KEY = "Probe Filters";

    private static final String SAMPLE_HEATMAP_KEY = "Sample HeatMap";

    private static final String UISTATE_FILE_NAME = "uistate.xml";

    /**
     * Storage keys for experiment UI state
     */
    private static final String EXP_SAMPLE_TABLE_NAME = "exp-sample-table";

    private DyeCorrectionSettings sampleAnalysis = new DyeCorrectionSettings();

    private ProbeFilterSettings probeFilters = new ProbeFilterSettings();

    private ColorSettings sampleHeatMap = new ColorSettings();

    private String projectType;

    /**
     * The same name tags the table element in uistate.xml, and loadFrom matches on it.
     */
    private ColumnLayout sampleTable = new ColumnLayout(EXP_SAMPLE_TABLE_NAME);

    private Map buildSettingsMap() {
        Map map = new HashMap();
        map.put(PROJECT_TYPE_KEY, projectType);
        map.put(SAMPLE_ANALYSIS_KEY, sampleAnalysis.getMap());
        map.put(PROBE_FILTERS_KEY, probeFilters.getMap());
        map.put(SAMPLE_HEATMAP_KEY, sampleHeatMap.toMap());
        return map;
    }

    /**
     * A missing sub-key leaves that object unchanged. The project type, however, is always
     * reassigned, and falls back to mRNA when absent.
     */
    private void applySettingsMap(Map map) {
        if(map.containsKey(SAMPLE_ANALYSIS_KEY)) {
            sampleAnalysis.setMap((Map)map.get(SAMPLE_ANALYSIS_KEY));
        }
        if(map.containsKey(PROBE_FILTERS_KEY)) {
            probeFilters.setMap((Map)map.get(PROBE_FILTERS_KEY));
        }
        if(map.containsKey(SAMPLE_HEATMAP_KEY)) {
            sampleHeatMap.fromMap((Map)map.get(SAMPLE_HEATMAP_KEY));
        }
        projectType = (String)map.get(PROJECT_TYPE_KEY);
        if(projectType == null) {
            projectType = ExperimentSettings.MRNA;
        }
    }

    public void loadFrom(File directory) {
        File settingsFile = new File(directory, "settings.txt");
        // Without settings.txt the map is not applied at all, so projectType keeps its current
        // value, which is null on a new instance.
        if(settingsFile.exists()) {
            applySettingsMap(TextMapFile.readFile(settingsFile));
        }
        
        File uiStateFile = new File(directory, UISTATE_FILE_NAME);
        if(!uiStateFile.exists()) {
            return;
        }
        try {
            Document doc = XmlUtils.readXml(new FileInputStream(uiStateFile));
            // Every "table" element anywhere under the root is checked, and each one named
            // EXP_SAMPLE_TABLE_NAME is applied in document order.
            NodeList tableList = doc.getDocumentElement().getElementsByTagName(
                    "table");
            for(int i = 0; i < tableList.getLength(); i++) {
                Element tableElement = (Element)tableList.item(i);
                if(EXP_SAMPLE_TABLE_NAME.equals(tableElement.getAttribute("name"))) {
                    sampleTable.fromXml(tableElement);
                }
            }
        } catch(FileNotFoundException e) {
        } catch(SAXException e) {
            // A parse failure is reported as a corrupted file with its path. A file that cannot be
            // opened is ignored by the empty catch above.
            throw new AppException(e, "Corrupted file\n" + uiStateFile.getPath());
        }
    }

    public void saveTo(File directory) {
        // settings.txt is written before uistate.xml is opened, so a failure opening the second
        // file still leaves the first one saved.
        TextMapFile.writeFile(new File(directory, "settings.txt"), buildSettingsMap());
        File uiStateFile = new File(directory, UISTATE_FILE_NAME);
        boolean success = false;
        FileOutputStream os;
        try {
            os = new FileOutputStream(uiStateFile);
        } catch(FileNotFoundException e) {
            throw new AppException(e);
        }
        try {
            Document doc = XmlUtils.createDocument("ui_state");
            Element root = doc.getDocumentElement();
            // An unbound table is left out, giving an empty ui_state root. loadFrom then finds no
            // table and keeps its current layout.
            if(sampleTable.isBound()) {
                root.appendChild(sampleTable.toXml(doc));
            }
            XmlUtils.writeXml(doc, os);
            success = true;
        } finally {
            try {
                os.close();
            } catch(IOException e) {
                // ignore
            }
            // success is set only after writeXml returns, so any exception while building or
            // writing deletes the partial file.
            if(!success && uiStateFile.exists()) {
                uiStateFile.delete();
            }
        }
    }

    public DyeCorrectionSettings getSampleAnalysis() {
        return sampleAnalysis;
    }

    public ProbeFilterSettings getProbeFilters() {
        return probeFilters;
    }

    public ColorSettings getSampleHeatMap() {
        return sampleHeatMap;
    }

    public String getProjectType() {
        return projectType;
    }

    public void setProjectType(String type) {
        this.projectType = type;
    }

    public ColumnLayout getSampleTable() {
        return sampleTable;
    }
}
