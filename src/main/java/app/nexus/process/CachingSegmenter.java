/*
 * Segments a sample's input values and calls the segments, choosing one of three paths in run: if
 * nothing relevant has changed, it keeps both the stored segments and the stored calls; if an
 * equal segmenter produced the stored segments, it reuses them; otherwise it fetches the input,
 * resegments it and stores the new segments. Both of the last two paths then recompute the calls
 * and thresholds. Equality with the previous stage drives these choices.
 */
package app.nexus.process;

import genome.valregs.RegionMap;
import genome.io.RegionMapper;
import genome.model.RegionList;
import nexus.data.Sample;
import app.ui.UiException;
import app.ui.InputField;
import app.ui.SubProgress;
import app.util.AppException;

import java.io.IOException;

public class CachingSegmenter implements Stage {
    /**
     * Produces the segments, and is compared with the previous stage's segmenter to decide whether
     * the stored segments are still valid.
     */
    private Segmenter cache;
    /**
     * Configures each SegmentCaller and takes part in equality, so a changed config forces the
     * calls to be recomputed.
     */
    private LogRatioCaller config;
    
    public CachingSegmenter(Segmenter cache, LogRatioCaller config) {
        this.cache = cache;
        this.config = config;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof CachingSegmenter) {
            CachingSegmenter ps = (CachingSegmenter) o;
            return cache.equals(ps.cache)
                && config.equals(ps.config);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashing only config stays consistent with equals, because stages that are equal always
        // have equal configs.
        return config.hashCode();
    }

    @Override
    public boolean run(LazyResult in, Sample sample, Stage previous, InputField inputField) throws UiException {
        boolean hasMatchedControls = sample.hasMatchedFile();
        // Nothing relevant changed since the previous run: keep the stored segments and calls
        if (!in.isCached()
            && equals(previous)
            && sample.hasData("segments")
            && sample.hasData("calls")
            && !hasMatchedControls
            && !sample.isAnalysisDirty()
            && !sample.isAnalysisDirty()
            && !sample.hasChanges())
        {
            System.err.println("" + sample + ":using cached segments and calls");
            // False tells the caller this stage did no work; both recomputing paths return true.
            return false;
        }
        Segmenter previousSegmenter = null;
        // When previous is not a CachingSegmenter, previousSegmenter stays null, so
        // cache.equals(null) fails and the sample is resegmented.
        if (previous instanceof CachingSegmenter) {
            previousSegmenter = ((CachingSegmenter) previous).cache;
        }
        // Progress fractions: on the full path, input takes 0.0–0.2, segmentation 0.2–0.9 and
        // calls 0.9–1.0; on the reuse path, calls take 0.2–1.0.
        double segmentProgress = 0.0;
        double segmentSpan = 0.2;
        double callProgress;
        double callSpan;
        // Built before segmenting because an internal segmenter receives this caller through
        // setSegmentCaller.
        SegmentCaller segmentCaller = new SegmentCaller(this.config, sample.getSex(), sample.getControlGender(), hasMatchedControls);
        RegionList segments;
        try {
            // An equal segmenter produced the stored segments, so only the calls are recomputed
            if (!in.isCached()
                    && !cache.isInternal()
                    && cache.equals(previousSegmenter)
                    && sample.hasData("segments"))
            {
                segments = sample.readDoubles("segments").allRegions();
                System.err.println("" + sample + ": using cached segments");
                callProgress = 0.2;
                callSpan = 0.8;
            } else {
                RegionList values = in.getResult(sample, new SubProgress(inputField, segmentProgress, segmentSpan));
                if (cache.isInternal()) {
                    cache.setSegmentCaller(segmentCaller);
                }
                // Derived data is cleared first so that segment, SNP-segment or zygosity data from
                // an earlier run cannot outlive the new segments.
                sample.removeData("segments");
                sample.removeData("snpsegments");
                sample.removeData("zygosity");
                segments = genome.model.SegmentStats.fromIterable(
                        cache.segment(sample, values, new SubProgress(inputField, segmentProgress + segmentSpan, 0.7)));
                callProgress = 0.9;
                callSpan = 0.1;
                sample.writeDoubles(new RegionMap<Double>(segments), "segments");
            }
        } catch (IOException e) {
            // IO failures while reading the input or the stored segments surface as AppException.
            throw new AppException(e);
        }
        // Calls are recomputed on both non-skip paths, filling whatever progress range the branch
        // left.
        sample.saveRecords("calls", segmentCaller.callSegments(segments, new SubProgress(inputField, callProgress, callSpan)), RegionMapper.INTEGER_VALUE_TYPE);
        sample.saveRows("callthresholds", segmentCaller.tableFor(sample.getReference()), ResultLabels.labelNames);
        // Gender and diploid-region state is reset after the new calls are saved.
        sample.resetGenders();
        sample.resetDiploidRegions();
        return true;
    }
}
