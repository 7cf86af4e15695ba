// Stands in for the Affymetrix Fusion/Calvin file SDK: a CEL file of cell intensities.
package affymetrix.fusion.cel;

import affymetrix.calvin.data.DataSet;
import affymetrix.calvin.data.GenericData;
import affymetrix.calvin.parameter.ParameterNameValue;
import affymetrix.calvin.parsers.GenericFileReader;
import affymetrix.fusion.LegacyFile;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * A CEL file in any of its three layouts:
 * <ul>
 * <li>text (version 3): sections [CEL], [HEADER] with Cols=, Rows= and DatHeader= lines, and
 * [INTENSITY] with NumberCells= and one "X Y MEAN STDV NPIXELS" line per cell;</li>
 * <li>XDA binary (version 4), little-endian: magic 64, version 4, rows, columns, cell count, the
 * header text, algorithm name and parameters (strings), cell margin, outlier, masked and
 * sub-grid counts, then per cell mean and deviation (floats) and pixel count (short);</li>
 * <li>Command Console (file type affymetrix-calvin-intensity): header parameters
 * affymetrix-cel-rows, affymetrix-cel-cols and affymetrix-array-type, and the data set Intensity.</li>
 * </ul>
 * Cell index is y * columns + x.
 */
public class FusionCELData {

    public static final String CALVIN_TYPE_ID = "affymetrix-calvin-intensity";
    public static final int XDA_MAGIC = 64;

    private String fileName;
    private String error;
    private String chipType;
    private int rows;
    private int cols;
    private int cells;
    /**
     * Only each cell's mean intensity is kept. Deviations, pixel counts and masked or outlier
     * cells cannot be had from this stub in any of the three layouts, unlike the SDK's CEL class,
     * which returns them per cell.
     */
    private ByteBuffer intensities;
    private int intensityStart;
    private int intensityStride;

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * @return the reason of the last failed read, or null
     */
    public String getError() {
        return error;
    }

    public boolean read() {
        clear();
        try {
            if (GenericFileReader.isGenericFile(fileName)) {
                readCalvin();
            } else if (LegacyFile.magic(fileName) == XDA_MAGIC) {
                readXda();
            } else {
                readText();
            }
            if (cells != rows * cols) {
                throw new IOException("The cell count " + cells + " is not rows " + rows + " x columns " + cols);
            }
            return true;
        } catch (IOException | RuntimeException e) {
            String msg = e.getMessage();
            clear();
            error = "Unable to read " + fileName + (msg != null ? ": " + msg : "");
            return false;
        }
    }

    private void readCalvin() throws IOException {
        GenericData g = GenericFileReader.read(fileName);
        if (!CALVIN_TYPE_ID.equals(g.getFileTypeId())) {
            throw new IOException("not a CEL file but " + g.getFileTypeId());
        }
        rows = intParameter(g, "affymetrix-cel-rows");
        cols = intParameter(g, "affymetrix-cel-cols");
        ParameterNameValue type = g.findParameter("affymetrix-array-type");
        chipType = type == null ? null : type.getValueText();
        DataSet set = g.findDataSet(null, "Intensity");
        if (set == null) {
            throw new IOException("no Intensity data set");
        }
        cells = set.getRows();
        intensities = ByteBuffer.allocate(4 * cells);
        for (int i = 0; i < cells; i++) {
            intensities.putFloat(4 * i, set.getFloat(i, 0));
        }
        intensityStart = 0;
        intensityStride = 4;
    }

    private static int intParameter(GenericData g, String name) throws IOException {
        ParameterNameValue p = g.findParameter(name);
        if (p == null) {
            throw new IOException("no " + name + " parameter");
        }
        return (int) p.getValueFloat();
    }

    private void readXda() throws IOException {
        ByteBuffer buf = LegacyFile.map(fileName);
        try {
            buf.getInt(); // magic
            int version = buf.getInt();
            if (version != 4) {
                throw new IOException("unknown CEL version " + version);
            }
            rows = buf.getInt();
            cols = buf.getInt();
            cells = buf.getInt();
            String header = LegacyFile.readString(buf);
            LegacyFile.readString(buf); // algorithm
            LegacyFile.readString(buf); // algorithm parameters
            buf.getInt(); // cell margin
            buf.getInt(); // outliers
            buf.getInt(); // masked
            buf.getInt(); // sub-grids
            readHeaderText(header);
            intensityStart = buf.position();
            intensityStride = 10;
            if ((long) intensityStart + 10L * cells > buf.limit()) {
                throw new IOException("the file is cut short");
            }
            intensities = buf;
        } catch (BufferUnderflowException | IllegalArgumentException e) {
            throw new IOException("the file is cut short or corrupt", e);
        }
    }

    /**
     * Reads Cols=, Rows= and the chip type from the DatHeader= line of header text.
     */
    private void readHeaderText(String header) {
        for (String line : header.split("[\r\n]+")) {
            int eq = line.indexOf('=');
            if (eq < 0) {
                continue;
            }
            String key = line.substring(0, eq).trim();
            String value = line.substring(eq + 1);
            if (key.equals("Cols")) {
                cols = Integer.parseInt(value.trim());
            } else if (key.equals("Rows")) {
                rows = Integer.parseInt(value.trim());
            } else if (key.equals("DatHeader")) {
                chipType = chipTypeOf(value);
            }
        }
    }

    /**
     * The chip type is the DatHeader's word naming the array's .1sq file, without that ending.
     */
    static String chipTypeOf(String datHeader) {
        int end = datHeader.indexOf(".1sq");
        if (end < 0) {
            return null;
        }
        int start = end;
        while (start > 0 && datHeader.charAt(start - 1) > ' ' && datHeader.charAt(start - 1) != 0x14) {
            start--;
        }
        return datHeader.substring(start, end);
    }

    private void readText() throws IOException {
        try (BufferedReader in = new BufferedReader(
                new InputStreamReader(new FileInputStream(fileName), StandardCharsets.ISO_8859_1))) {
            String line = in.readLine();
            if (line == null || !line.trim().equals("[CEL]")) {
                throw new IOException("not a CEL file");
            }
            String section = "CEL";
            StringBuilder header = new StringBuilder();
            int read = 0;
            while ((line = in.readLine()) != null) {
                String t = line.trim();
                if (t.startsWith("[") && t.endsWith("]")) {
                    section = t.substring(1, t.length() - 1);
                    continue;
                }
                if (section.equals("HEADER")) {
                    header.append(line).append('\n');
                } else if (section.equals("INTENSITY")) {
                    if (t.startsWith("NumberCells=")) {
                        readHeaderText(header.toString());
                        cells = Integer.parseInt(t.substring("NumberCells=".length()).trim());
                        if (cells != rows * cols) {
                            throw new IOException("NumberCells " + cells + " is not Rows x Cols");
                        }
                        intensities = ByteBuffer.allocate(4 * cells);
                        intensityStart = 0;
                        intensityStride = 4;
                    } else if (!t.isEmpty() && !t.startsWith("CellHeader=")) {
                        if (intensities == null) {
                            throw new IOException("cells before NumberCells");
                        }
                        String[] f = t.split("\\s+");
                        int x = Integer.parseInt(f[0]);
                        int y = Integer.parseInt(f[1]);
                        if (x < 0 || x >= cols || y < 0 || y >= rows) {
                            throw new IOException("cell " + x + "," + y + " is outside the array");
                        }
                        // Only the X, Y and MEAN fields of each cell line are used; STDV and
                        // NPIXELS are ignored in this stub, unlike the SDK, which keeps them.
                        intensities.putFloat(4 * (y * cols + x), Float.parseFloat(f[2]));
                        read++;
                    }
                }
            }
            if (intensities == null || read != cells) {
                throw new IOException(read + " intensities read of " + cells);
            }
        }
    }

    public String getChipType() {
        return chipType;
    }

    public int getRows() {
        return rows;
    }

    public int getCols() {
        return cols;
    }

    public int getCells() {
        return cells;
    }

    public float getIntensity(int index) {
        if (intensities == null) {
            throw new IllegalStateException("No CEL file is open");
        }
        if (index < 0 || index >= cells) {
            throw new IndexOutOfBoundsException("Cell " + index + " of " + cells);
        }
        return intensities.getFloat(intensityStart + index * intensityStride);
    }

    public float getIntensity(int x, int y) {
        if (x < 0 || x >= cols || y < 0 || y >= rows) {
            throw new IndexOutOfBoundsException("Cell " + x + "," + y + " of " + cols + "x" + rows);
        }
        return getIntensity(y * cols + x);
    }

    /**
     * Lets go of the file's contents; the sizes and chip type stay.
     */
    public void close() {
        intensities = null;
    }

    /**
     * Forgets everything read.
     */
    public void clear() {
        intensities = null;
        chipType = null;
        error = null;
        rows = 0;
        cols = 0;
        cells = 0;
    }
}
