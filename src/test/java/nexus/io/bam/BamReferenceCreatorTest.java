/*
 * Drives BamReferenceCreator through its own Swing controls, then checks what it writes. Three
 * seeded synthetic BAM files and a three-region BED file go in, and the builder is run by clicking
 * Run on the event thread. The test then polls the progress bar until the build stops. The depth
 * files and the binary pooled reference in CONSENSUS_DIR are checked, and a tumour sample is then
 * processed against that reference. The references outlive single tests because the project
 * fixture is class-wide, so removeBuild clears the directory once both tests are done.
 */
package nexus.io.bam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.nexus.ProjectFixture;
import app.nexus.process.ProcessingFixture;
import app.bratetix.FileSpec;
import app.ui.table.PropertyModel;
import genome.model.RegionList;
import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMFileWriter;
import htsjdk.samtools.SAMFileWriterFactory;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMSequenceRecord;

import java.awt.Component;
import java.awt.Container;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.List;
import java.util.Random;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import nexus.data.BuildSource;
import nexus.data.Sample;
import nexus.settings.bam.PooledReferenceSettings;

import org.junit.AfterClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Builds a pooled panel reference from three small BAM files and a BED file of three regions,
 * through the reference builder's own controls.
 */
public class BamReferenceCreatorTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Shared by both tests, so the organism and build set up once stay current for each reference
     * and sample.
     */
    @ClassRule
    public static ProjectFixture fixture = new ProjectFixture();

    @AfterClass
    public static void removeBuild() {
        // listFiles gives null when the directory was never created.
        File[] references = BamReferenceCreator.CONSENSUS_DIR.listFiles();
        if (references != null)
            for (File reference : references)
                reference.delete();
        // Removed only after emptying, since File.delete does not remove a non-empty directory.
        BamReferenceCreator.CONSENSUS_DIR.delete();
    }

    /** 3000 reads of 100 bases, 1000 on each of chr1, chr2 and chrX. */
    private File bam(String name, long seed) {
        SAMFileHeader header = new SAMFileHeader();
        // chrY is declared but receives no reads.
        for (String chr : new String[] {"chr1", "chr2", "chrX", "chrY"})
            header.addSequence(new SAMSequenceRecord(chr, 1000000));
        header.setSortOrder(SAMFileHeader.SortOrder.coordinate);
        File file = new File(folder.getRoot(), name + BamReferenceCreator.BAM_EXTENSION);
        SAMFileWriter writer = new SAMFileWriterFactory().makeBAMWriter(header, false, file);
        // Seeded, so each file is reproducible while different seeds give different reads.
        Random random = new Random(seed);
        for (int chr = 0; chr < 3; chr++) {
            int[] starts = new int[1000];
            for (int i = 0; i < starts.length; i++)
                starts[i] = 1 + random.nextInt(999000);
            // Sorting keeps reads in the coordinate order the header declares.
            java.util.Arrays.sort(starts);
            for (int start : starts) {
                SAMRecord read = new SAMRecord(header);
                read.setReadName(name + chr + "_" + start);
                read.setReferenceIndex(chr);
                read.setAlignmentStart(start);
                read.setCigarString("100M");
                read.setReadString(new String(new char[100]).replace('\0', 'A'));
                read.setBaseQualityString(new String(new char[100]).replace('\0', 'I'));
                writer.addAlignment(read);
            }
        }
        writer.close();
        return file;
    }

    /**
     * Runs the builder on three normal BAM files and a BED file of three panel regions, as its Run
     * button does, and returns it once it is done.
     */
    private BamReferenceCreator buildReference(String name) throws Exception {
        final List<File> bams = new ArrayList<File>();
        for (int i = 0; i < 3; i++)
            bams.add(bam(name + i, i));
        final File regions = folder.newFile(name + ".bed");
        ProcessingFixture.write(regions, "chr1\t100000\t400000\ta\nchr2\t200000\t800000\tb\nchrX\t0\t500000\tc\n");

        // The controls are reached by their position among components of each type, so these
        // indices depend on the builder's layout order.
        final BamReferenceCreator creator = new BamReferenceCreator(null);
        final List<JTextField> fields = collect(creator, JTextField.class);
        final List<JList> lists = collect(creator, JList.class);
        final JProgressBar progress = collect(creator, JProgressBar.class).get(0);
        final String reference = name;
        // invokeAndWait makes the control changes and the click happen on the event thread, and
        // returns only after Run has been pressed.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                // the working folder also ships Human, the builder's default
                collect(creator, JComboBox.class).get(0).setSelectedItem(ProcessingFixture.ORGANISM);
                fields.get(0).setText(regions.getPath());
                for (File bam : bams)
                    ((DefaultListModel<File>) lists.get(0).getModel()).addElement(bam);
                // 1000 reads of 100 bases cover each 1 Mb chromosome 0.1 times
                fields.get(2).setText("0.05");
                fields.get(4).setText(reference);
                for (JButton button : collect(creator, JButton.class))
                    if ("Run".equals(button.getText()))
                        button.doClick();
            }
        });
        // Waits while the progress bar shows, up to 60 seconds; on timeout it still returns, and
        // the asserts then fail on missing output.
        long deadline = System.currentTimeMillis() + 60000;
        while (progress.isVisible() && System.currentTimeMillis() < deadline)
            Thread.sleep(100);
        return creator;
    }

    @Test
    public void bamFilesAndRegionFileMakeDepthFilesAndAPooledReference() throws Exception {
        BamReferenceCreator creator = buildReference("panel");
        List<JList> lists = collect(creator, JList.class);

        DefaultListModel<?> depthFiles = (DefaultListModel<?>) lists.get(1).getModel();
        assertEquals(3, depthFiles.getSize());
        int[] reads = new int[1];
        // Fills reads[0] with the read count of the first depth file.
        BamReferenceCreator.loadDepthFile((File) depthFiles.get(0), 0, reads, creator);
        // reads overlapping the three regions, about 1/3 + 3/5 + 1/2 of each chromosome's 1000
        assertEquals(1430, reads[0], 60);

        DataInputStream reference = new DataInputStream(new FileInputStream(
                new File(BamReferenceCreator.CONSENSUS_DIR, "panel")));
        try {
            // The reference starts with the organism and assembly as UTF strings and then a
            // boolean. Each chromosome follows as an index, a bin count, and 12 bytes per bin.
            assertEquals(ProcessingFixture.ORGANISM, reference.readUTF());
            assertEquals(ProcessingFixture.ASSEMBLY, reference.readUTF());
            assertEquals(false, reference.readBoolean());
            List<Integer> chromosomes = new ArrayList<Integer>();
            while (reference.available() > 0) {
                chromosomes.add(reference.readInt());
                int bins = reference.readInt();
                // The threshold of 0.05 against about 0.1 coverage yields one bin per chromosome.
                assertEquals(1, bins);
                reference.skipBytes(bins * 12);
            }
            // chr1, chr2 and chrX, indices 0 to 2, must all be present; chrY has no reads and may
            // be absent.
            assertTrue(chromosomes.toString(), chromosomes.containsAll(java.util.Arrays.asList(0, 1, 2)));
        } finally {
            reference.close();
        }
    }

    @Test
    public void sampleBamIsRatioedAgainstThePooledReference() throws Exception {
        buildReference("pool");
        PooledReferenceSettings type = new PooledReferenceSettings();
        // no SNP track for B allele frequencies
        ((PropertyModel) type.setReadOnly(false)).setValue("Reject bases with base quality less than", 0);
        Map<String, String> files = new HashMap<String, String>();
        files.put("File", bam("tumour", 9).getPath());
        // The reference is named by the name given to buildReference.
        files.put("Pooled Reference", "pool");
        Sample sample = new Sample(folder.newFolder("samples"), new FileSpec("tumour", type.getTypeName(),
                new HashMap<String, String>(), files), BuildSource.getCurrentInstance());

        ProcessingFixture.process(type, sample);

        RegionList<Double> probes = sample.readDoubles("probes").allRegions();
        // One probe per BED region; the first matches the chr1 row's 100000-400000 span.
        assertEquals(3, probes.size());
        assertEquals(100000, probes.get(0).getStart(), 0);
        assertEquals(400000, probes.get(0).getEnd(), 0);
        assertTrue(sample.getTxtFile("calls").exists());
    }

    /**
     * Depth-first collection in component order, each parent before its children, which is the
     * order the index-based lookups above rely on.
     */
    private static <T> List<T> collect(Container container, Class<T> type) {
        List<T> found = new ArrayList<T>();
        for (Component component : container.getComponents()) {
            if (type.isInstance(component))
                found.add(type.cast(component));
            if (component instanceof Container)
                found.addAll(collect((Container) component, type));
        }
        return found;
    }
}
