/*
 * Checks two ways that reading a BAM can fail. BamHeaders.mapChromosomes must line a BAM's
 * sequence dictionary up with the build's chromosomes or throw when nothing matches.
 * BamCounter.count must report a truncated BAM through an AppException that names the file. The
 * class-wide ProjectFixture supplies the build, and a temporary folder per test holds the BAM
 * copies.
 */
package bd.nexus.mdbam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.nexus.ProjectFixture;
import app.ui.NullTaskMonitor;
import app.util.AppException;
import htsjdk.samtools.SAMSequenceDictionary;
import htsjdk.samtools.SAMSequenceRecord;
import nexus.settings.bam.SelfReferenceBamTest;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BamCounterTest {

    @ClassRule
    public static ProjectFixture fixture = new ProjectFixture();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Builds a dictionary holding the given names in order, each 1,000,000 long; the lengths play
     * no part in the assertions.
     */
    private static SAMSequenceDictionary dictionary(String... names) {
        SAMSequenceDictionary dictionary = new SAMSequenceDictionary();
        for (String name : names)
            dictionary.addSequence(new SAMSequenceRecord(name, 1000000));
        return dictionary;
    }

    @Test
    public void bamSequencesAreMatchedToTheBuildWithOrWithoutChrPrefix() {
        // There is one entry per BAM sequence, holding the build chromosome index or -1: "1" and
        // "chr2" match with and without the prefix, "Y" gives 3, and "MT" and lowercase "x" give
        // -1.
        assertArrayEquals(new int[] {0, 1, 3, -1, -1},
                BamHeaders.mapChromosomes(fixture.build.getChromosomes(), dictionary("1", "chr2", "Y", "MT", "x")));
        try {
            // When no sequence matches at all, the call throws instead of returning an array of
            // -1s.
            BamHeaders.mapChromosomes(fixture.build.getChromosomes(), dictionary("scaffold1", "chrUn"));
            fail();
        } catch (AppException e) {
            assertTrue(e.getMessage().contains("None of the chromosomes"));
        }
    }

    @Test
    public void damagedBamIsReportedAsUnreadable() throws Exception {
        byte[] bam = Files.readAllBytes(SelfReferenceBamTest.bam(folder.newFile("whole.bam")).toPath());
        File damaged = folder.newFile("damaged.bam");
        FileOutputStream out = new FileOutputStream(damaged);
        // Writes only the first half of a valid BAM, so its header can still be opened but its
        // stream breaks partway.
        out.write(Arrays.copyOf(bam, bam.length / 2));
        out.close();
        ReadCountClassifier classifier = new ReadCountClassifier();
        try {
            new BamCounter(classifier).count(fixture.build, damaged.toPath(), new NullTaskMonitor());
            fail();
        } catch (AppException e) {
            // The message is also passed as the assertion text, so a failure shows what was
            // reported in place of the file name.
            assertTrue(e.getMessage(), e.getMessage().contains("damaged.bam"));
        }
    }
}
