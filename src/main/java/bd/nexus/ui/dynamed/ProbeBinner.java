/*
 * Groups data indices into per-probe buckets in a first pass through add, then in a second pass
 * renders only the bucket holding the most indices. Buckets are created lazily, so a probe whose
 * slot was never added to stays null and is skipped.
 */
package bd.nexus.ui.dynamed;

import java.awt.geom.AffineTransform;

class ProbeBinner {

    private static final RenderResult EMPTY = new RenderResult(null, null);
    private final Bucket[] buckets;

    ProbeBinner(int probeCount) {
        buckets = new Bucket[probeCount];
    }

    // ── Pass 1: collect indices ──────────────────────────────────────────────

    void add(int probeIndexInGrid, int dataIndex) {
        // The first index goes to the Bucket constructor, which already counts it, so later
        // indices only append.
        if (buckets[probeIndexInGrid] == null) {
            buckets[probeIndexInGrid] = new Bucket(dataIndex);
        } else {
            buckets[probeIndexInGrid].add(dataIndex);
        }
    }

    // ── Pass 2: render the most populous bucket ──────────────────────────────

    RenderResult renderDominant(ProbeData[] probes, ColorMap colorMap,
                                AffineTransform transform,
                                double minX, double maxX) {
        int maxCount = 0;
        ProbeData winner = null;
        Bucket    winnerBucket = null;

        for (ProbeData p : probes) {
            Bucket b = buckets[p.colorIndex];
            // The lookup is keyed by the probe's colorIndex, so add must be called with that same
            // index. The strict comparison keeps the earliest probe on ties: counts 3, 5 and 5
            // pick the second probe.
            if (b != null && maxCount < b.count) {
                maxCount     = b.count;
                winner       = p;
                winnerBucket = b;
            }
        }

        // With no filled bucket, the shared empty result is returned instead of dereferencing a
        // null winner.
        return (maxCount == 0) ? EMPTY : winnerBucket.render(winner, colorMap, transform, minX, maxX);
    }
}
