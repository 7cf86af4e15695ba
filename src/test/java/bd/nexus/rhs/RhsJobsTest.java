/*
 * Checks what RhsResultsModel sets up once it is the registered provider. This covers whether the
 * BAM self-reference settings accept any sample, which sample table columns are hidden, the one
 * analysis operation offered, and the drill-down columns and their values. Every test goes through
 * start, which in turn sets AppInfo as product info, checks out its features, builds the model
 * from an activation text, registers it and initializes it. The fixture is a per-test rule with a
 * project, so samples added in one test do not carry over.
 */
package bd.nexus.rhs;

import static org.junit.Assert.assertEquals;

import app.framework.ProductInfo;
import app.nexus.ProjectFixture;
import app.nexus.ProviderRegistry;
import app.nexus.ui.sampledrilldown.DrilldownDataLoader;
import app.nexus.ui.sampledrilldown.SampleDrillDownTableModel;
import app.ui.StateRegistry;
import app.ui.table.ColumnStateTable;
import bratetix.settings.OperationSettings;
import genome.model.RegionCollection;
import genome.model.SegmentStats;
import genome.valregs.ArrayValue;
import genome.valregs.RegionFactory;
import genome.valregs.RegionMap;
import nexus.data.Sample;
import nexus.settings.bam.BamSelfReferenceSettings;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;

/**
 * The RHS program after a checkout of its features: the BAM type it processes with, as the
 * activation text sets it, the sample table columns it shows and its drill-down columns.
 */
public class RhsJobsTest {

    @Rule
    public ProjectFixture fixture = new ProjectFixture().withProject();

    /**
     * Product info and the feature checkout must be in place before the model is built, and
     * initialize is called through the registry after setProvider, so it runs on the provider just
     * registered.
     */
    private RhsResultsModel start(String activationText) throws Exception {
        ProductInfo.setInstance(new AppInfo());
        ProjectFixture.checkOut(new AppInfo().getAdditionalInfo());
        RhsResultsModel model = new RhsResultsModel(activationText);
        ProviderRegistry.setProvider(model);
        ProviderRegistry.getProvider().initialize();
        return model;
    }

    private static boolean acceptsAnySample(RhsResultsModel model) throws Exception {
        // Reads the private boolean forReturn through reflection from the settings registered
        // under BamSelfReferenceSettings.NAME.
        Field forReturn = BamSelfReferenceSettings.class.getDeclaredField("forReturn");
        forReturn.setAccessible(true);
        return forReturn.getBoolean(model.lookupIntSettings(BamSelfReferenceSettings.NAME));
    }

    @Test
    public void theActivationTextTurnsOffTheSampleCheckOnlyWhenItSaysExactlyTrue() throws Exception {
        // "disable_validation:TRUE" at the end of the text switches the check off even after other
        // words, while the same key with a word after its value, or an empty text, leaves it on.
        assertEquals(true, acceptsAnySample(start("rhs features disable_validation:TRUE")));
        assertEquals(false, acceptsAnySample(start("disable_validation:true x")));
        assertEquals(false, acceptsAnySample(start("")));
    }

    @Test
    public void theSampleTableHidesGenderAndTheDataTypeColumns() throws Exception {
        StateRegistry columns = start("").getStateRegistry();
        // Column states are stored as Visibility ordinals, so each one is cast to int and compared
        // with an ordinal.
        assertEquals(ColumnStateTable.Visibility.HIDE_ALWAYS.ordinal(), (int) columns.getState("Gender"));
        assertEquals(ColumnStateTable.Visibility.HIDE_PERMANENT.ordinal(), (int) columns.getState("Data Type"));
        assertEquals(ColumnStateTable.Visibility.HIDE_PERMANENT.ordinal(), (int) columns.getState("BAM Reference File"));
        // The CN aberrations column stays AUTOMATIC while the LOH column is hidden permanently.
        assertEquals(ColumnStateTable.Visibility.AUTOMATIC.ordinal(), (int) columns.getState("Total CN aberrations"));
        assertEquals(ColumnStateTable.Visibility.HIDE_PERMANENT.ordinal(), (int) columns.getState("% LOH"));
    }

    @Test
    public void theBamTypeSegmentsByRankAlone() throws Exception {
        BamSelfReferenceSettings type = (BamSelfReferenceSettings) start("").lookupIntSettings(BamSelfReferenceSettings.NAME);
        List<String> names = new ArrayList<String>();
        // Collects the names of every operation under the "Analysis" option, so an extra operation
        // would fail the list comparison below.
        for (Object operation : type.getOption("Analysis").getOperations())
            names.add(((OperationSettings) operation).getName());
        assertEquals(Arrays.asList("Rank Segmentation"), names);
    }

    @Test
    public void theDrillDownShowsTheCnvOverlapColumns() throws Exception {
        start("");
        Sample sample = fixture.addSample("a", new String[0], new int[] { 0, 100000, 300000, 1 });
        RegionCollection<ArrayValue> probes = SegmentStats.newList();
        for (int p = 0; p < 1000000; p += 50000)
            probes.add(RegionFactory.createRegion(0, p, p + 1, new ArrayValue(p >= 100000 && p < 300000 ? 0.5 : 0, 0)));
        sample.writeCalls(new RegionMap<ArrayValue>(probes.build()), "probes");

        SampleDrillDownTableModel events = new SampleDrillDownTableModel(new DrilldownDataLoader().load(fixture.project.getOrganism(), sample));
        List<String> columns = new ArrayList<String>();
        for (int c = 0; c < events.getColumnCount(); c++)
            columns.add(events.getColumnName(c));
        assertEquals(Arrays.asList("Include", "Chromosome Region", "Event", "Length", "Cytoband", "Probe Median",
                "% of CNV Overlap"), columns);
        // Row 0, column 2 is the Event column of the first event.
        assertEquals("CN Gain", events.getValueAt(0, 2));
        // the median is shown as a copy number: the Illumina log ratio 0.5 on a diploid chromosome
        assertEquals(2 * Math.pow(2, 0.5 * 2.237136465324385), (Double) events.getValueAt(0, 5), 1e-9);
    }
}
