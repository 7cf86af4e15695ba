// Stands in for the Affymetrix Fusion/Calvin file SDK: a CDF (chip description) file.
package affymetrix.fusion.cdf;

import affymetrix.fusion.LegacyFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A CDF file in either of its layouts:
 * <ul>
 * <li>text (GC3.0): section [Chip] with Rows=, Cols= and NumberOfUnits=; per probe set a section
 * [UnitN] with Name= and NumberBlocks=, and per group a section [UnitN_BlockM] (units in the order of their numbers) with Name=,
 * NumCells=, a CellHeader= naming the tab-separated columns (X, Y, PBASE, TBASE among them) and
 * one CellK= line per cell. A unit named NONE takes its first block's name.</li>
 * <li>XDA binary, little-endian: magic 67, version, columns and rows (unsigned shorts), probe set
 * count, QC set count, reference sequence (string); the probe set names (64 bytes each); the file
 * positions of the QC sets and of the probe sets (ints). At its position a probe set holds its
 * type (unsigned short), direction (byte), atom, group and cell counts, number (ints) and cells
 * per atom (byte), then its groups: atom and cell counts, start and stop (ints), from version 2
 * cells per atom and direction (bytes), and the name (64 bytes), then the group's cells: atom
 * (int), x and y (unsigned shorts), index (int), target and probe base (bytes).</li>
 * </ul>
 * The chip type is the file's name without its extension.
 */
public class FusionCDFData {

    public static final int XDA_MAGIC = 67;
    private static final int NAME_WIDTH = 64;

    private String fileName;
    private String error;
    private String chipType;
    private FusionCDFFileHeader header;
    private String[] names;
    /** Text files: every probe set's groups. */
    private List<List<FusionCDFProbeGroupInformation.Group>> textSets;
    /** XDA files: the mapped file and each probe set's position in it. */
    private ByteBuffer xda;
    private int xdaVersion;
    private int[] positions;

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getError() {
        return error;
    }

    public boolean read() {
        clear();
        try {
            if (LegacyFile.magic(fileName) == XDA_MAGIC) {
                readXda();
            } else {
                readText();
            }
            String base = new File(fileName).getName();
            int dot = base.lastIndexOf('.');
            chipType = dot > 0 ? base.substring(0, dot) : base;
            return true;
        } catch (IOException | RuntimeException e) {
            String msg = e.getMessage();
            clear();
            error = "Unable to read " + fileName + (msg != null ? ": " + msg : "");
            return false;
        }
    }

    private void readXda() throws IOException {
        ByteBuffer buf = LegacyFile.map(fileName);
        try {
            buf.getInt(); // magic
            xdaVersion = buf.getInt();
            int cols = buf.getShort() & 0xffff;
            int rows = buf.getShort() & 0xffff;
            int sets = buf.getInt();
            int qcSets = buf.getInt();
            LegacyFile.readString(buf); // reference sequence
            names = new String[sets];
            for (int i = 0; i < sets; i++) {
                names[i] = LegacyFile.readFixed(buf, NAME_WIDTH);
            }
            // The QC set positions are skipped, so this stub gives no QC probe set data, unlike
            // the SDK's FusionCDFData, which can read QC probe sets.
            buf.position(buf.position() + 4 * qcSets);
            positions = new int[sets];
            for (int i = 0; i < sets; i++) {
                positions[i] = buf.getInt();
                if (positions[i] < 0 || positions[i] >= buf.limit()) {
                    throw new IOException("probe set " + i + " lies outside the file");
                }
            }
            header = new FusionCDFFileHeader(rows, cols, sets);
            xda = buf;
        } catch (BufferUnderflowException | IllegalArgumentException e) {
            throw new IOException("the file is cut short or corrupt", e);
        }
    }

    private List<FusionCDFProbeGroupInformation.Group> readXdaSet(int index) {
        ByteBuffer buf = xda.duplicate().order(xda.order());
        buf.position(positions[index]);
        buf.getShort(); // type
        buf.get(); // direction
        buf.getInt(); // atoms
        int groups = buf.getInt();
        buf.getInt(); // cells
        buf.getInt(); // number
        buf.get(); // cells per atom
        List<FusionCDFProbeGroupInformation.Group> result = new ArrayList<FusionCDFProbeGroupInformation.Group>();
        for (int g = 0; g < groups; g++) {
            buf.getInt(); // atoms
            int cells = buf.getInt();
            buf.getInt(); // start
            buf.getInt(); // stop
            if (xdaVersion >= 2) {
                buf.get(); // cells per atom
                buf.get(); // direction
            }
            LegacyFile.readFixed(buf, NAME_WIDTH);
            FusionCDFProbeGroupInformation.Group group = new FusionCDFProbeGroupInformation.Group(cells);
            for (int c = 0; c < cells; c++) {
                buf.getInt(); // atom
                group.x[c] = buf.getShort() & 0xffff;
                group.y[c] = buf.getShort() & 0xffff;
                buf.getInt(); // index
                group.tBase[c] = (char) (buf.get() & 0xff);
                group.pBase[c] = (char) (buf.get() & 0xff);
            }
            result.add(group);
        }
        return result;
    }

    private void readText() throws IOException {
        Map<String, Map<String, String>> sections = new HashMap<String, Map<String, String>>();
        try (BufferedReader in = new BufferedReader(
                new InputStreamReader(new FileInputStream(fileName), StandardCharsets.ISO_8859_1))) {
            String line = in.readLine();
            if (line == null || !line.trim().equals("[CDF]")) {
                throw new IOException("not a CDF file");
            }
            Map<String, String> section = new HashMap<String, String>();
            sections.put("CDF", section);
            while ((line = in.readLine()) != null) {
                String t = line.trim();
                if (t.startsWith("[") && t.endsWith("]")) {
                    section = new HashMap<String, String>();
                    sections.put(t.substring(1, t.length() - 1), section);
                } else {
                    int eq = t.indexOf('=');
                    if (eq > 0) {
                        section.put(t.substring(0, eq), t.substring(eq + 1));
                    }
                }
            }
        }
        Map<String, String> chip = sections.get("Chip");
        if (chip == null) {
            throw new IOException("no [Chip] section");
        }
        int rows = Integer.parseInt(chip.get("Rows").trim());
        int cols = Integer.parseInt(chip.get("Cols").trim());
        int units = Integer.parseInt(chip.get("NumberOfUnits").trim());
        List<Integer> unitNumbers = new ArrayList<Integer>();
        for (String key : sections.keySet()) {
            if (key.matches("Unit\\d+")) {
                unitNumbers.add(Integer.valueOf(key.substring(4)));
            }
        }
        if (unitNumbers.size() != units) {
            throw new IOException(unitNumbers.size() + " units found of " + units);
        }
        Collections.sort(unitNumbers);
        names = new String[units];
        textSets = new ArrayList<List<FusionCDFProbeGroupInformation.Group>>(units);
        for (int u : unitNumbers) {
            Map<String, String> s = sections.get("Unit" + u);
            int blocks = Integer.parseInt(s.get("NumberBlocks").trim());
            List<FusionCDFProbeGroupInformation.Group> groups = new ArrayList<FusionCDFProbeGroupInformation.Group>();
            String firstBlockName = null;
            for (int b = 1; b <= blocks; b++) {
                Map<String, String> block = sections.get("Unit" + u + "_Block" + b);
                if (block == null) {
                    throw new IOException("no block " + b + " of unit " + u);
                }
                if (firstBlockName == null) {
                    firstBlockName = block.get("Name");
                }
                groups.add(textGroup(block, "Unit" + u + "_Block" + b));
            }
            String name = s.get("Name");
            names[textSets.size()] = name == null || name.equals("NONE") ? firstBlockName : name;
            textSets.add(groups);
        }
        header = new FusionCDFFileHeader(rows, cols, units);
    }

    private static FusionCDFProbeGroupInformation.Group textGroup(Map<String, String> block, String where)
            throws IOException {
        int cells = Integer.parseInt(block.get("NumCells").trim());
        String[] head = block.get("CellHeader").split("\t");
        int xCol = indexOf(head, "X", where), yCol = indexOf(head, "Y", where);
        int pCol = indexOf(head, "PBASE", where), tCol = indexOf(head, "TBASE", where);
        FusionCDFProbeGroupInformation.Group group = new FusionCDFProbeGroupInformation.Group(cells);
        for (int c = 0; c < cells; c++) {
            String cell = block.get("Cell" + (c + 1));
            if (cell == null) {
                throw new IOException("no cell " + (c + 1) + " in " + where);
            }
            String[] f = cell.split("\t");
            group.x[c] = Integer.parseInt(f[xCol].trim());
            group.y[c] = Integer.parseInt(f[yCol].trim());
            group.pBase[c] = f[pCol].trim().charAt(0);
            group.tBase[c] = f[tCol].trim().charAt(0);
        }
        return group;
    }

    private static int indexOf(String[] head, String column, String where) throws IOException {
        for (int i = 0; i < head.length; i++) {
            if (head[i].trim().equals(column)) {
                return i;
            }
        }
        throw new IOException("no " + column + " column in " + where);
    }

    public String getChipType() {
        return chipType;
    }

    public FusionCDFFileHeader getHeader() {
        return header;
    }

    public String getProbeSetName(int index) {
        return names[index];
    }

    public void getProbeSetInformation(int index, FusionCDFProbeSetInformation info) {
        info.set(textSets != null ? textSets.get(index) : readXdaSet(index));
    }

    /**
     * Forgets everything read.
     */
    public void clear() {
        error = null;
        chipType = null;
        header = null;
        names = null;
        textSets = null;
        xda = null;
        positions = null;
    }
}
