/*
 * Checks that callGenotypes returns one code per sample in input order for three interleaved
 * signal clusters. A-dominant samples expect 6, B-dominant ones 7 and balanced ones 8.
 */
package app.nexus.io.affycel;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GenotypeCallerTest {

    @Test
    public void threeSignalClustersGetThreeGenotypeCodesInInputOrder() {
        int n = 30;
        float[] a = new float[n];
        float[] b = new float[n];
        for (int i = 0; i < n; i++) {
            // interleave the clusters so the codes must be mapped back to the input order
            int cluster = i % 3;
            // A jitter factor of 1.00 to 1.08 spreads each cluster without making clusters
            // overlap.
            float jitter = 1 + (i % 5) * 0.02f;
            a[i] = cluster == 0 ? 1000 * jitter : cluster == 1 ? 500 * jitter : 10 * jitter;
            b[i] = cluster == 0 ? 10 * jitter : cluster == 1 ? 500 : 1000 * jitter;
        }

        byte[] calls = new GenotypeCaller().callGenotypes(a, b);

        for (int i = 0; i < n; i++) {
            int cluster = i % 3;
            int expected = cluster == 0 ? 6 : cluster == 1 ? 8 : 7;
            assertEquals("sample " + i, expected, calls[i]);
        }
    }
}
