/*
 * Loads a VCF into a sample's mutation calls and mutation notes. The first test uses a genotyped
 * VCF and the mutation track type. Only passing records on known chromosomes become calls: chr1
 * 1000 (SNV, value 1), chr1 2000 (insertion, value 2) and chr2 3000 (deletion, value 3). The
 * LowQual record is dropped, and the chr9 record is reported through the handler's headers. The
 * second test uses a sites-only VCF and the B allele frequency setting, on a sample that already
 * has a "snps" track.
 */
package nexus.settings.mutation;

import static org.junit.Assert.assertEquals;

import app.bratetix.FileSpec;
import app.nexus.ProjectFixture;
import app.nexus.process.ProcessingFixture;
import app.ui.NullTaskMonitor;
import genome.model.RegionCollection;
import genome.model.SegmentStats;
import genome.valregs.RegionFactory;
import genome.valregs.RegionMap;
import nexus.data.Sample;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A sample's VCF file is loaded into its mutation calls and notes.
 */
public class VcfMutationTrackTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @ClassRule
    public static ProjectFixture fixture = new ProjectFixture();

    @Test
    public void passingSnvsInsertionsAndDeletionsOfKnownChromosomesBecomeMutations() throws IOException {
        File vcf = folder.newFile("sample.vcf");
        ProcessingFixture.write(vcf, "##fileformat=VCFv4.1\n"
                + "##FORMAT=<ID=GT,Number=1,Type=String,Description=\"Genotype\">\n"
                + "#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO\tFORMAT\tS1\n"
                + "chr1\t1000\t.\tA\tG\t50\tPASS\t.\tGT\t0/1\n"
                + "chr1\t2000\t.\tA\tAT\t50\tPASS\t.\tGT\t0/1\n"
                + "chr2\t3000\t.\tCT\tC\t50\tPASS\t.\tGT\t1/1\n"
                + "chr2\t4000\t.\tG\tT\t50\tLowQual\t.\tGT\t0/1\n"
                + "chr9\t5000\t.\tG\tT\t50\tPASS\t.\tGT\t0/1\n");
        VcfMutationTrack track = new VcfMutationTrack();
        // The sample's files map names the VCF under the track's type, which is where the handler
        // looks for it.
        Sample sample = new Sample(folder.newFolder("samples"), new FileSpec("s1", new HashMap<String, String>(),
                "NoProcessingType", new HashMap<String, String>(), new HashMap<String, String>(), null,
                track.getTypeName(), vcf.getPath()), fixture.build);

        MutationProcessing.Handler handler = track.createHandler(fixture.build);
        handler.process(sample, new NullTaskMonitor());

        // The deletion CT to C at 3000 ends at 3000 + 2 - 1 = 3001; the SNV and the insertion
        // start and end at their position.
        assertEquals(Arrays.asList("Chromosome\tStart\tEnd\tValue", "chr1\t1000\t1000\t1", "chr1\t2000\t2000\t2",
                "chr2\t3000\t3001\t3"), Files.readAllLines(new File(sample.getDirectory(), "calls-mutation.txt").toPath()));
        // The notes line for the SNV carries its reference and alternative alleles.
        assertEquals("chr1\t1000\t1000\tREF=A,ALT=G",
                Files.readAllLines(new File(sample.getDirectory(), "mutation notes.txt").toPath()).get(1));
        assertEquals(Arrays.asList("Unknown chromosome: chr9"), handler.getHeaders());
    }

    @Test
    public void aSitesOnlyVcfLoadedWithBAlleleFrequenciesStillGivesItsMutations() throws IOException {
        File vcf = folder.newFile("sites.vcf");
        ProcessingFixture.write(vcf, "##fileformat=VCFv4.1\n"
                + "#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO\n"
                + "chr1\t1000\t.\tA\tG\t50\tPASS\t.\n"
                + "chr1\t2000\t.\tA\tAT\t50\tPASS\t.\n");
        BAlleleFrequencyVcfSetting setting = new BAlleleFrequencyVcfSetting();
        Sample sample = new Sample(folder.newFolder("samples"), new FileSpec("s1", new HashMap<String, String>(),
                "NoProcessingType", new HashMap<String, String>(), new HashMap<String, String>(), null,
                setting.getTypeName(), vcf.getPath()), fixture.build);
        RegionCollection snps = SegmentStats.newList();
        // One value at chr1 500, written as the sample's "snps" track before the handler runs.
        snps.add(RegionFactory.createDoubleRegion(0, 500, 500, 0.5));
        sample.writeDoubles(new RegionMap<Double>(snps.build()), "snps");

        setting.createHandler(fixture.build).process(sample, new NullTaskMonitor());

        // Only the insertion at 2000 appears among the calls, not the SNV at 1000.
        assertEquals(Arrays.asList("Chromosome\tStart\tEnd\tValue", "chr1\t2000\t2000\t2"),
                Files.readAllLines(new File(sample.getDirectory(), "calls-mutation.txt").toPath()));
    }
}
