package app.nexus.process;

import genome.valregs.ArrayRegion;
import genome.valregs.Region;
import genome.valregs.RegionMap;
import genome.model.RegionCollection;
import genome.model.RegionList;
import genome.model.SegmentStats;
import app.framework.ProductInfo;
import nexus.data.Sample;
import nexus.io.probeloader.ProbeLoader;
import bd.nexus.operations.GenderAssigner;
import bd.nexus.operations.Transform;
import bd.nexus.operations.ValueTransform;
import bd.nexus.settings.ProcessSettings;
import app.ui.InputField;
import app.ui.SubProgress;
import app.ui.UiException;
import app.util.AppException;
import app.util.Mapper;

import java.io.IOException;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs one sample through probe loading, filtering, optional gender assignment, the gate stage and
 * quality scoring. Saved settings are compared with this processor's settings to decide whether
 * stored probes can be reused.
 */
public class ProbeProcessor extends AbstractProcessStep
{
    private ProbeLoader probeLoader;
    private CorrectionPipeline probeFilter;
    private Transform transform;
    private Stage gate;
    private ValueTransform scorer;
    private GenderAssigner writer;

    /**
     * The scorer is not passed here; it comes only from setScorer, and run calls it whenever the
     * quality branch is taken.
     */
    public ProbeProcessor(ProbeLoader probeLoader, CorrectionPipeline probeFilter,
                          Transform transform, Stage gate,
                          GenderAssigner writer)
    {
        this.probeLoader = probeLoader;
        this.probeFilter = probeFilter;
        this.transform = transform;
        this.gate = gate;
        this.writer = writer;
    }

    public final void setScorer(ValueTransform scorer)
    {
        this.scorer = scorer;
    }

    @Override
    public final void run(Sample sample, InputField progress)
    {
        try
        {
            // The sample's saved settings rebuild the process that last ran on it. That process
            // counts as the previous run only if it is itself a ProbeProcessor; otherwise other
            // stays null and everything is treated as new.
            ProcessSettings settings = SettingsLoader.loadSettings(sample);
            ProbeProcessor other = null;

            if (settings != null)
            {
                AnalysisProcess process = settings.createProcess(sample.getReference());

                if (process instanceof ProbeProcessor)
                    other = (ProbeProcessor) process;
            }

            LazyResult result = prepareSample(sample, other, progress);

            // Gender is assigned only when the attribute is missing or empty, so an existing value
            // is kept.
            if (sample.getAttribute("Gender") == null || sample.getAttribute("Gender").isEmpty())
                writer.apply(sample, new RegionMap<>(result.getValues(sample, progress)));

            // The gate gets the previous run's gate, or null when there was none. It reports its
            // progress over the first 90% of the bar.
            Stage otherGate = (other == null ? null : other.gate);
            boolean handled = gate.run(result, sample, otherGate,
                                       new SubProgress(progress, 0.0, 0.9));

            // Quality is rescored when the product code is not "NM" and either the result reports
            // isCached or no quality is stored yet. Scoring reports over the 0.9 to 0.95 span of
            // the bar.
            if (!"NM".equals(ProductInfo.getProductCodeStatic())
                    && (result.isCached() || sample.getQcMetrics().getQuality() == null))
            {
                double score = scorer.apply(result.getValues(sample, new SubProgress(progress, 0.9, 0.05)));
                sample.getQcMetrics().setQuality(score);
            }

            // When the gate reports it handled the sample, the manually-altered flag is cleared.
            if (handled)
                sample.getQcMetrics().setManuallyAltered(false);

            sample.writeDescriptor("Post Processing");
            progress.setValue(1.0);
        }
        catch (UiException e)
        {
            Logger.getGlobal().log(Level.INFO, "Canceled processing sample {0}",
                                   sample.getLabel());
            sample.clearUnprotectedFiles();
            sample.deleteMutationResults();
        }
    }

    /**
     * Returns a LazyResult. After a fresh load it carries the new value pair with the flag true.
     * Otherwise it carries no pair and a flag telling whether the transform differs from the
     * previous run's.
     */
    private LazyResult prepareSample(Sample sample,
                                     ProbeProcessor other,
                                     InputField progress)
    {
        String previousText = progress.getText();

        // Reload the probes unless the previous run used an equivalent loader and filter
        if (other == null || !sample.hasData("probes") ||
              !probeLoader.isSameKind(other.probeLoader) ||
              !probeFilter.sameSettings(other.probeFilter)
              || sample.isAnalysisDirty()
              || probeLoader.needsPreprocessing(sample))
        {
            // If the loader cannot supply this sample, control falls through to the availability
            // check below.
            if (probeLoader.isAvailable(sample))
            {
                // Data the loader still holds for the sample is released before loading again.
                probeLoader.release(sample);

                progress.setText("Loading probes for " + sample.getLabel());
                ResultSeries probes = probeLoader.load(sample, progress);

                progress.setText("Processing probes for " + sample.getLabel());
                ResultSeries scoredProbes = probeFilter.apply(sample, probes, progress);
                // Warnings from the filter become errors of this step.
                addErrors(probeFilter.getWarnings());

                progress.setText("Saving probes for " + sample.getLabel());
                ValuePair pair = buildResult(sample, scoredProbes);
                probes = null;
                // The progress text set by the caller is restored once loading is done.
                progress.setText(previousText);

                // Combined probes built from the earlier data are removed after new probes are
                // saved.
                if (sample.hasData("combinedprobes"))
                    sample.removeData("combinedprobes");

                return new LazyResult(pair, transform, true);
            }
        }

        if (!probeLoader.isAvailable(sample))
            requireProbes(sample, other);

        // With no previous run, changed is false. With equal transforms it is false, and with
        // different transforms it is true.
        boolean changed = !(other == null || transform.equals(other.transform));

        return new LazyResult(null, transform, changed);
    }

    /**
     * Throws when no stored probes exist. Otherwise it discards the sample's saved settings.
     */
    private void requireProbes(Sample sample, ProbeProcessor other)
    {
        if (!sample.hasData("probes"))
            throw new AppException("The source file is absent for sample " + sample.getLabel());
        else
            SettingsLoader.discardSettings(sample);
    }

    /**
     * Both mappers read the same series entry by key, taking its first or second member. Probe
     * values are saved under "probes" and SNP values under "snps".
     */
    private ValuePair buildResult(Sample sample, final ResultSeries resultSeries)
    {
        Mapper<Integer, RegionList<Double>> firstMapper = new Mapper<Integer, RegionList<Double>>() {
            @Override
            public RegionList<Double> apply(Integer integer) {
                return resultSeries.get(integer.intValue()).first;
            }
        };
        Mapper<Integer, RegionList<Double>> secondMapper = new Mapper<Integer, RegionList<Double>>() {
            @Override
            public RegionList<Double> apply(Integer integer) {
                return resultSeries.get(integer.intValue()).second;
            }
        };
        RegionList<Double> probeValues = computeValues(sample, resultSeries.keys(), firstMapper, "probes");
        RegionList<Double> snpValues = computeValues(sample, resultSeries.keys(), secondMapper, "snps");
        return new ValuePair(probeValues, snpValues);
    }

    private RegionList<Double> computeValues(Sample sample,
                                             Set<Integer> set,
                                             Mapper<Integer, RegionList<Double>> values,
                                             String key)
    {
        // A single series under key 0 is written as is
        if (set.size() == 1 && set.contains(0))
        {
            try
            {
                sample.writeDoubles(new RegionMap<Double>(values.apply(0)),
                                    key);
            }
            catch (IOException e)
            {
                throw new AppException(e);
            }

            return values.apply(0);
        }

        // Several series are merged, each region tagged with its series id
        RegionCollection regions = SegmentStats.newList();

        // Every region of every series is copied with its Double value and tagged with its series
        // id, so merged regions stay traceable to their source.
        for (int id : set)
        {
            for (Region region : values.apply(id))
            {
                regions.add(new ArrayRegion(region.getRegion(),
                                            ((Double) region.getValue()).doubleValue(), id));
            }
        }

        RegionList regionList = regions.build();
        Object released = null;

        try
        {
            // A write failure is rethrown as AppException, which the UiException handler in run
            // does not catch.
            sample.writeCalls(new RegionMap<>(regionList), key);
        }
        catch (IOException e)
        {
            throw new AppException(e);
        }

        // The merged regions are written with their ids, but the returned list is converted back
        // to plain double regions.
        return SegmentStats.toDoubleRegions(regionList);
    }
}
