// Stands in for the Affymetrix Fusion/Calvin file SDK: a probe set information (PSI) file.
package affymetrix.fusion.psi;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A PSI file: text, a "#Probe Sets=N" line, then one tab-separated line per probe set holding its
 * index, name and probe pair count.
 */
public class FusionPSIData {

    private String fileName;
    private final List<String> names = new ArrayList<String>();

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * @return false when the file cannot be read, a line has no name, or the count line disagrees
     *         with the lines read
     */
    public boolean read() {
        names.clear();
        int declared = -1;
        try (BufferedReader in = new BufferedReader(
                new InputStreamReader(new FileInputStream(fileName), StandardCharsets.ISO_8859_1))) {
            String line;
            while ((line = in.readLine()) != null) {
                if (line.startsWith("#")) {
                    int eq = line.indexOf('=');
                    if (eq > 0 && line.substring(1, eq).trim().equalsIgnoreCase("Probe Sets")) {
                        declared = Integer.parseInt(line.substring(eq + 1).trim());
                    }
                    continue;
                }
                if (line.trim().isEmpty()) {
                    continue;
                }
                String[] f = line.split("\t");
                if (f.length < 2) {
                    return false;
                }
                names.add(f[1]);
            }
        } catch (IOException | NumberFormatException e) {
            return false;
        }
        return declared < 0 || declared == names.size();
    }

    public int getProbeSetCount() {
        return names.size();
    }

    public String getProbeSetName(int index) {
        return names.get(index);
    }
}
