/*
 * Default probe-loader behaviour: preprocessing is never requested, and releasing a sample calls
 * its clearUnprotectedFiles.
 */
package nexus.io.probeloader;

import nexus.data.Sample;

abstract class AbstractProbeFilter
        implements ProbeLoader
{
    @Override
    public boolean needsPreprocessing(Sample sample)
    {
        return false;
    }

    @Override
    public void release(Sample sample)
    {
        sample.clearUnprotectedFiles();
    }
}
