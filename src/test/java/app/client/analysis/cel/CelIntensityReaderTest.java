/*
 * Runs CelIntensityReader.analyze on small text CEL and CDF files written to a temporary folder.
 * The tests check the lines analyze prints to System.out, which the helper captures into a buffer.
 */
package app.client.analysis.cel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertTrue;

/**
 * Average intensities of a 2 x 2 text CEL file, over the whole array and over each copy-number
 * probe set of a text CDF file.
 */
public class CelIntensityReaderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File write(String name, String text) throws Exception {
        File f = tmp.newFile(name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
        return f;
    }

    /**
     * System.out is swapped for a buffer while the reader runs and restored in finally, even if
     * analyze throws, so later output goes to the real console.
     */
    private String analyze(File cel, File cdf) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream saved = System.out;
        System.setOut(new PrintStream(out, true));
        try {
            new CelIntensityReader().analyze(cel.getPath(), cdf.getPath());
        } finally {
            System.setOut(saved);
        }
        return new String(out.toByteArray());
    }

    @Test
    public void theArrayAndEachCopyNumberProbeSetAreAveraged() throws Exception {
        // Four cells at (0,0), (1,0), (0,1) and (1,1) with intensities 1, 2, 3 and 6; the array
        // average is 12/4 = 3.0.
        File cel = write("a.CEL", "[CEL]\nVersion=3\n[HEADER]\nCols=2\nRows=2\n[INTENSITY]\nNumberCells=4\n"
                + "CellHeader=X\tY\tMEAN\tSTDV\tNPIXELS\n0 0 1.0 0 9\n1 0 2.0 0 9\n0 1 3.0 0 9\n1 1 6.0 0 9\n");
        String cell = "CellHeader=X\tY\tPROBE\tFEAT\tQUAL\tEXPOS\tPOS\tCBASE\tPBASE\tTBASE\n";
        // CN_0001 uses cells (0,0) and (1,1), so its average is (1 + 6)/2 = 3.5. SNP_A uses the
        // other two cells and is not reported. The counts are 2 probe sets, 2 groups and 4 probes.
        File cdf = write("chip.cdf", "[CDF]\nVersion=GC3.0\n[Chip]\nName=chip\nRows=2\nCols=2\nNumberOfUnits=2\n"
                + "[Unit1]\nName=NONE\nNumberBlocks=1\n[Unit1_Block1]\nName=CN_0001\nNumCells=2\n" + cell
                + "Cell1=0\t0\tN\tc\t\t0\t0\tA\tA\tT\nCell2=1\t1\tN\tc\t\t0\t0\tA\tA\tT\n"
                + "[Unit2]\nName=NONE\nNumberBlocks=1\n[Unit2_Block1]\nName=SNP_A\nNumCells=2\n" + cell
                + "Cell1=1\t0\tN\tc\t\t0\t0\tA\tA\tT\nCell2=0\t1\tN\tc\t\t0\t0\tA\tA\tT\n");

        String log = analyze(cel, cdf);

        assertTrue(log, log.contains("The average intensity is 3.0\n"));
        assertTrue(log, log.contains("The average intensity for probeset CN_0001 is 3.5\n"));
        assertTrue(log, !log.contains("SNP_A"));
        assertTrue(log, log.contains("probe Set count = 2\n") && log.contains("group count = 2\n")
                && log.contains("probe count = 4\n"));
    }

    @Test
    public void aFileThatIsNoCelFileEndsTheAnalysis() throws Exception {
        // When the CEL file cannot be read, only the failure line is printed and nothing about the
        // CDF follows.
        String log = analyze(write("b.CEL", "not a cel file\n"), write("c.cdf", "[CDF]\n"));

        assertTrue(log, log.equals("AffyCellFileReader: Failed to read the CEL file.\n"));
    }
}
