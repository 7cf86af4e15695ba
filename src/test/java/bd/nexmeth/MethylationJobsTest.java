package bd.nexmeth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.bratetix.data.Comparison;
import app.bratetix.data.FactorValue;
import app.bratetix.data.FactorValues;
import app.framework.ProductInfo;
import app.framework.license.LicenseManager2;
import app.nexus.ProjectFixture;
import app.nexus.ProviderRegistry;
import app.ui.IntField;
import app.ui.NullTaskMonitor;
import app.ui.table.TableSorter;
import bd.nexmeth.ui.MethylationOptionsPanel;
import bd.nexus.ui.comparison.ComparisonResultTable;
import bd.nexus.ui.comparison.ProfileComparison;
import genome.valregs.GenomicRange;
import nexus.data.Sample;
import nexus.data.SampleResults;
import nexus.ui.options.OptionsManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/**
 * The methylation program after a checkout: its options, the options its clustering saves, and
 * the enrichment window of a comparison.
 */
public class MethylationJobsTest {

    @Rule
    public ProjectFixture fixture = new ProjectFixture().withProject();

    @Before
    public void start() throws Exception {
        ProductInfo.setInstance(new MethylationApp());
        new File(ProductInfo.getPlatformStatic()).mkdir();
        ProjectFixture.checkOut(LicenseManager2.WRITER, LicenseManager2.ANY, LicenseManager2.ENRICHMENT);
        ProviderRegistry.setProvider(new MethylationHooks());
        ProviderRegistry.getProvider().initialize();
    }

    @Test
    public void theOptionsPanelSetsHowFarRegionsExtend() {
        MethylationOptionsPanel panel = new MethylationOptionsPanel();
        IntField extend = (IntField) panel.getComponent(1);
        extend.setText("5");
        extend.postActionEvent();
        assertTrue(panel.isActive());
        assertEquals(5, OptionsManager.getInstance().getMethylationOptions().getExtendUpDown());
    }

    @Test
    public void clusteringSavesTheOptionsWithTheirColours() throws Exception {
        // what the clustering dialog's Done does before it saves the clusters as a factor
        OptionsManager.getInstance().saveOptions(false);
        String saved = new String(Files.readAllBytes(new File(ProductInfo.getPlatformStatic(), "options.xml").toPath()),
                StandardCharsets.UTF_8);
        assertTrue(saved, saved.contains("Segment_color="));
    }

    @Test
    public void aComparisonsEnrichmentSortsItsTermsByPValue() {
        List<Sample> first = new ArrayList<Sample>(), second = new ArrayList<Sample>();
        for (int i = 0; i < 3; i++) {
            first.add(fixture.addSample("m" + i, new String[0], new int[] { 0, 550000, 700000, 1 }));
            second.add(fixture.addSample("u" + i, new String[0]));
        }
        SampleResults results = new SampleResults(fixture.project.getSamples(), null, new NullTaskMonitor());
        FactorValues methylated = new FactorValues(new String[] { "Group" }), unmethylated = new FactorValues(new String[] { "Group" });
        methylated.addValue(new FactorValue("Group", "m"));
        unmethylated.addValue(new FactorValue("Group", "u"));
        ProfileComparison profile = new ProfileComparison(new Comparison(methylated, unmethylated, 0), results, first, second,
                new NullTaskMonitor());

        ComparisonResultTable view = new ComparisonResultTable(profile,
                new GenomicRange[] { new GenomicRange(0, 550000, 700000) }, new String[] { "CN Gain" });
        TableSorter terms = (TableSorter) view.getTable(0).getModel();
        assertEquals("P-Value", terms.getSortColumnName(0));
    }
}
