/*
 * Tests gene lookups of BuildSource against a second assembly, "t2", written beside the installed
 * fixture organism. The test copies the fixture's cytoband file, writes a genes file holding two
 * transcripts of one gene, then opens the build and asks for transcripts and exons at a clicked
 * range. tearDown uninstalls the fixture after each test.
 */
package bd.nexus.data.organsim;

import app.nexus.process.ProcessingFixture;
import genome.model.RegionList;
import genome.valregs.GenomicRange;
import nexus.data.BuildSource;
import nexus.ui.options.OptionsManager;
import org.junit.After;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.*;

/**
 * The genes of a build as the genome track reads them: a gene's transcripts at a clicked place
 * and the exons of the chosen transcript among the exons the track shows.
 */
public class ExonIndexTest {

    @After
    public void tearDown() {
        ProcessingFixture.uninstall();
    }

    @Test
    public void findsTranscriptsAndExonsOfAGene() throws Exception {
        // a second assembly of the test organism with a gene of two transcripts
        File fixtureDir = ProcessingFixture.install().getOrganismDir();
        // t2 is created in the same parent folder as the fixture's own assembly, so it counts as
        // another build of the test organism.
        File dir = new File(fixtureDir.getParentFile(), "t2");
        ProcessingFixture.write(new File(dir, "cytoband.txt"),
                new String(Files.readAllBytes(new File(fixtureDir, "cytoband.txt").toPath()), "UTF-8"));
        // Both transcripts have two exons, given as comma lists of starts and of ends; they share
        // the first exon, 100000-110000.
        ProcessingFixture.write(new File(dir, BuildSource.GENES_FILE),
                "GENE2\tNM_2\tchr1\t+\t100000\t200000\t0\t0\t2\t100000,150000\t110000,200000\n"
                        + "GENE2\tNM_3\tchr1\t+\t100000\t200000\t0\t0\t2\t100000,160000\t110000,200000\n");
        BuildSource build = BuildSource.getOrCreate(ProcessingFixture.ORGANISM, "t2", OptionsManager.getInstance());
        assertEquals(1, build.getSymbols().countAll());
        // The exons make three distinct regions: the shared 100000-110000, plus 150000-200000 and
        // 160000-200000.
        assertEquals(3, build.getEndRegions().countAll());
        GenomicRange click = GenomicRange.create("chr1", 105000, 105001);

        // The lower-case "gene2" still finds GENE2, so the gene name lookup ignores case.
        List<Transcript> transcripts = build.getTranscripts("gene2", click);
        assertEquals(2, transcripts.size());
        assertArrayEquals(new String[] {"NM_2", "NM_3"}, build.getTranscriptNames("GENE2", click));
        // The same coordinates on chr2 find nothing, since the gene lies on chr1.
        assertEquals(0, build.getTranscripts("GENE2", GenomicRange.create("chr2", 105000, 105001)).size());

        RegionList<String> exons = build.getExonsOfTranscript("NM_3", "GENE2", click);
        assertEquals(2, exons.size());
        assertEquals(GenomicRange.create("chr1", 100000, 110000), exons.get(0).getRange());
        assertEquals(GenomicRange.create("chr1", 160000, 200000), exons.get(1).getRange());
        assertEquals("3", exons.get(1).getValue());
    }
}
