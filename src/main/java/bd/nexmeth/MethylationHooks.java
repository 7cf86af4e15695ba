/*
 * Connects the methylation product to the application framework: it creates the settings objects,
 * gives a default display range and baseline, builds table models that turn region calls into
 * methylated percentages, and sets up clustering. configureClustering fills a new options manager
 * with four ClusterMethod variants and installs it, and createClusterAnalysis later returns
 * whichever algorithm the registry has selected.
 */
package bd.nexmeth;

import app.nexus.SettingsRegistry;

import genome.valregs.GenomicRange;
import genome.valregs.RegionMap;
import genome.model.SegmentStats;
import genome.model.RegionList;
import bd.nexmeth.cluster.ClusterMethod;
import app.nexus.AbstractResultsModel;
import app.nexus.AbstractTemplateProvider;
import app.nexus.NexusSettingsProvider;
import bd.nexus.cluster.ClusterAlgorithm;
import bd.nexus.cluster.ClusteringRegistry;
import nexus.data.Sample;
import nexus.data.SampleResults;
import bd.nexus.settings.IntSettings;
import bd.nexus.settings.ProcessSettings;
import bd.nexus.settings.expresults.ExpResultsProvider;
import bd.nexus.settings.expresults.ExpressionResultsSettings;
import nexus.settings.mutation.MutationSettingsCatalog;
import app.nexus.ui.ColumnVisibility;
import bd.nexus.ui.comparison.ProfileComparison;
import nexus.ui.options.OptionsManager;
import app.ui.table.ArrayTableModel;
import app.util.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.table.TableModel;

/**
 * Implementation of the hooks into Nexus Framework for Methylation.
 */
public class MethylationHooks extends AbstractTemplateProvider implements NexusSettingsProvider
{


    @Override
    public IntSettings createSettings() { return new MethylationSettings(); }

    @Override
    public MutationSettingsCatalog createMutationSettings() { return new MutationSettingsCatalog(); }

    @Override
    public ExpResultsProvider createExpResultsSettings() { return new ExpressionResultsSettings(); }

    @Override
    public boolean isEnabled() { return false; }

    /**
     * Spans 0 to 1, widened by 0.08 at each end.
     */
    @Override
    public Pair<Double,Double> getDefaultRange() { return Pair.of(-0.08, 1.08); }

    @Override
    public ProcessSettings lookupIntSettings(String key) {
        return SettingsRegistry.lookupSetting(key);
    }

    /**
     * The baseline of the data options times 1000, e.g. 0.5 gives 500.
     */
    @Override
    public double getDefaultValue() { return 1000.* OptionsManager.getInstance().getDataOptions().getBaselineValue(); }

    @Override
    public TableModel createTableModel(ProfileComparison comparison, List<GenomicRange> regions) {
        List<double[]> rows = new ArrayList<double[]>();
        // Scales turn a group's count into a percentage of that group's size, e.g. size1 of 20
        // gives 5.0, so a maximum of 5 becomes 25; a size of zero gives an infinite scale.
        final double scale1 = 100.0/comparison.size1;
        final double scale2 = 100.0/comparison.size2;
        for (GenomicRange region : regions) {
            String chr = region.getChromosomeName();
            double start = region.getStart(), end = region.getEnd();
            // Methylation calls are gain calls; every region's chromosome must have a pair in the
            // gain set. The value is the maximum of that group's series between start and end.
            double group1 = scale1*SegmentStats.maxInRange((RegionList) comparison.gain.getComparison(chr).first, start, end);
            double group2 = scale2*SegmentStats.maxInRange((RegionList) comparison.gain.getComparison(chr).second, start, end);
            // Each row holds both group percentages in the same order as the two columns added
            // below.
            rows.add(new double[] { group1, group2 });
        }
        List<String> columns = new ArrayList<String>();
        columns.add(comparison.getSource().getLeftLabel()+" methylated %");
        columns.add(comparison.getSource().getRightLabel()+" methylated %");
        return new ArrayTableModel(columns, rows);
    }

    @Override
    public TableModel createSummaryTableModel(SampleResults results, List<GenomicRange> regions) {
        // Kept as a double so 100 * amps / sampleCount divides in floating point, e.g. 3 of 8
        // samples gives 37.5; with no samples every row is 0/0.0, which is NaN.
        double sampleCount = results.getSamples().size();
        List<double[]> rows = new ArrayList<double[]>();
        for (GenomicRange region : regions) {
            int amps = 0;
            for (Sample sample : results.getSamples()) {
                // A sample counts for the region only when the smallest of its probe values there
                // is above zero.
                if (RegionMap.minIn(results.getProbeValues(sample), region) > 0) { amps++; }
            }
            rows.add(new double[] { 100 * amps / sampleCount });
        }
        return new ArrayTableModel(Arrays.asList(new String[] { "Methylated %" }), rows);
    }

    @Override
    public boolean isSortable() { return false; }

    @Override
    public ClusterAlgorithm createClusterAnalysis() {
        // Returns the current selection of the ClusteringRegistry singleton.
        return ClusteringRegistry.getInstance().getSelectedAlgorithm();
    }

    @Override
    public void configureClustering() {
        // The new manager is filled and loaded before setInstance, so code that reads
        // OptionsManager.getInstance() afterwards sees the registered algorithms.
        final OptionsManager newOptions = new OptionsManager(AbstractResultsModel.baseColorOptions());
        final ClusteringRegistry clusterFactories = newOptions.getClusteringRegistry();

        // Only the k-means variant carries a cluster count, defaulting to 5.
        clusterFactories.register(ClusterMethod.kMeans());
        clusterFactories.register(ClusterMethod.averageHierarchical());
        ClusterAlgorithm completeHierarchical = ClusterMethod.completeHierarchical();
        // Complete hierarchical is named as the selected algorithm; the selection is made by name,
        // just before that algorithm is registered.
        clusterFactories.setSelectedName(completeHierarchical.getName());
        clusterFactories.register(completeHierarchical);
        clusterFactories.register(ClusterMethod.singleHierarchical());

        newOptions.load();
        OptionsManager.setInstance(newOptions);
    }

    @Override
    protected ColumnVisibility.VisibilityPolicy createTemplateBuilder() {
        return new ColumnVisibility.DefaultVisibilityRules();
    }


}
