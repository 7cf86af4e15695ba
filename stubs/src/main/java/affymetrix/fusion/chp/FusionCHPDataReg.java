// Stands in for the Affymetrix Fusion/Calvin file SDK: the registry of CHP formats.
package affymetrix.fusion.chp;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads a CHP file with the first registered format that recognises it. Each format's class
 * registers itself by its registerReader().
 */
public final class FusionCHPDataReg {

    /** Reads a file of one format; null when the file is not of that format. */
    interface Reader {
        FusionCHPData read(String fileName) throws IOException;
    }

    private static final Map<Class<?>, Reader> READERS = new LinkedHashMap<Class<?>, Reader>();

    private FusionCHPDataReg() {
    }

    static synchronized void register(Class<?> format, Reader reader) {
        READERS.put(format, reader);
    }

    /**
     * @return the file read by the first registered format that recognises it, or null when none
     *         does or the file cannot be read
     */
    public static FusionCHPData read(String fileName) {
        Reader[] readers;
        synchronized (FusionCHPDataReg.class) {
            readers = READERS.values().toArray(new Reader[0]);
        }
        for (Reader r : readers) {
            try {
                FusionCHPData data = r.read(fileName);
                if (data != null) {
                    return data;
                }
            } catch (IOException e) {
                return null;
            }
        }
        return null;
    }
}
