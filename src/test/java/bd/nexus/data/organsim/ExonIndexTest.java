package bd.nexus.data.organsim;

import app.nexus.process.ProcessingFixture;
import genome.model.RegionList;
import genome.valregs.GenomicRange;
import nexus.data.BuildSource;
import org.junit.After;
import org.junit.Test;

import java.util.List;

import static org.junit.Assert.*;

/**
 * The genes of a build as the genome track reads them: a gene's transcripts at a clicked place
 * and the exons of the chosen transcript.
 */
public class ExonIndexTest {

    @After
    public void tearDown() {
        ProcessingFixture.uninstall();
    }

    @Test
    public void findsTranscriptsAndExonsOfAGene() throws Exception {
        BuildSource build = ProcessingFixture.install();
        assertEquals(1, build.getSymbols().countAll());
        GenomicRange click = GenomicRange.create("chr1", 610000, 610001);

        List<Transcript> transcripts = build.getTranscripts("gene1", click);
        assertEquals(1, transcripts.size());
        assertEquals("NM_1", transcripts.get(0).transcriptId);
        assertArrayEquals(new String[] {"NM_1"}, build.getTranscriptNames("GENE1", click));
        assertEquals(0, build.getTranscripts("GENE1", GenomicRange.create("chr2", 610000, 610001)).size());

        RegionList<String> exons = build.getExonsOfTranscript("NM_1", "GENE1", click);
        assertFalse(exons.isEmpty());
        assertEquals(600000, exons.get(0).getStart(), 0);
    }
}
